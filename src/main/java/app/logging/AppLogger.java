package app.logging;

/** The application's logger; its class name names the logger. */
public class AppLogger {
}
