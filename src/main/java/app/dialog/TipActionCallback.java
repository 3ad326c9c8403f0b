package app.dialog;

/**
 * Answer of a hola tip dialog: the accepting button, the declining button, or a dismiss.
 */
public interface TipActionCallback {
    void onConfirm();

    void onCancel();

    void onDismiss();
}
