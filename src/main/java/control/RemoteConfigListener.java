package control;

public interface RemoteConfigListener {
    void onConfigChange();
}
