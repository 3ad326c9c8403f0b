package engine;

/**
 * Settings of a Downloader; the download client itself comes from HttpManager.
 */
public class DownloaderConfig {
}
