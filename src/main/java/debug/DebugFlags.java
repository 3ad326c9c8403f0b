package debug;

/** Debug switches set from the dump commands and the remote service. */
public class DebugFlags {
    public static volatile boolean enabled;
    public static volatile boolean remoteDebug;
}
