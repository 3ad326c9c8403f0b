package control;

public interface KeepAliveListener {
    void onAliveTrigger(int type, int value);
}
