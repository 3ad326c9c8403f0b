package listener;

public interface ScreenStateListener {
    void onScreenStateChange(boolean isScreenOn);
}
