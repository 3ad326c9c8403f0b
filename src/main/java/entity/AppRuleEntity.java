package entity;

/**
 * A stored app rule: the pushed rule and the app's settings before it was first applied.
 */
public class AppRuleEntity {
    public String pkg;
    public String origin;
    public String remote;

    public AppRuleEntity(String pkg, String origin, String remote) {
        this.pkg = pkg;
        this.origin = origin;
        this.remote = remote;
    }

    @Override
    public String toString() {
        return "AppRuleEntity{pkg=" + pkg + ", origin=" + origin + ", remote=" + remote + "}";
    }
}
