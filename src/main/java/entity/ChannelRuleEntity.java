package entity;

/**
 * A stored channel rule, keyed "pkg##channelId".
 */
public class ChannelRuleEntity {
    public String pkgChid;
    public String remote;

    public ChannelRuleEntity(String pkgChid, String remote) {
        this.pkgChid = pkgChid;
        this.remote = remote;
    }

    @Override
    public String toString() {
        return "ChannelRuleEntity{pkgChid=" + pkgChid + ", remote=" + remote + "}";
    }
}
