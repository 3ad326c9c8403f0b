package app.load;

/**
 * How a request is loaded: the target that shows the result, or null when nothing waits for it.
 */
public class LoadOptions {
    private final Object target;

    public LoadOptions(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
