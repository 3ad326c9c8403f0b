package control;

public interface CommandListener {
    void onUidChanged(int fgUid, int bgUid);
}
