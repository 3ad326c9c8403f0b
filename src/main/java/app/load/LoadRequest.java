package app.load;

/**
 * One image to load: its id, the url it comes from and its options.
 */
public class LoadRequest {
    private final int id;
    private final String url;
    private final LoadOptions options;

    public LoadRequest(int id, String url, LoadOptions options) {
        this.id = id;
        this.url = url;
        this.options = options;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public LoadOptions getOptions() {
        return options;
    }
}
