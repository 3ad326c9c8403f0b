package flow;

public interface Subscriber<T> {
    void onResult(T result);
}
