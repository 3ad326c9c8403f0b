/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push.bean;

/** An app that uses the push channel, as stored in the active-apps table. */
public class PushAppInfo {
    public String pkg;
    public String appId;
    public String appKey;
    public String vaid;
    public String token;
    public String sdkVersion;
    public String appVersion;
    public int sdkVersionCode;
    public int noticeEnable;
    public long updateTime;
    public long appVersionCode;

    @Override
    public String toString() {
        return "PushAppInfo{pkg=" + pkg + ", appId=" + appId + ", sdkVersion=" + sdkVersion + ", updateTime=" + updateTime + "}";
    }
}
