package control;

/** Background control of other apps: force-stop, background whitelist, keep-alive alarms and listeners. */
public interface BackgroundController {
    void sendCommand(String pkg);

    void whitelistPackage(String pkg);

    void keepAlive(int interval);

    void releaseKeepAlive(int method);

    String queryState(int method);

    void addKeepAliveListener(KeepAliveListener listener);

    void removeKeepAliveListener(KeepAliveListener listener);

    void addCommandListener(CommandListener listener);

    void removeCommandListener(CommandListener listener);
}
