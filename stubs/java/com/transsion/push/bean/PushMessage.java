/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push.bean;

/** A notification message the push server sent. */
public class PushMessage {
    public long messageId;
    public Integer type;
    public String notiDes;
    public long timeStamp;
    public String notiTitle;
    public int notiExType;
    public String notiImgEx;
    public String notiTxtEx;
    public int notiOpenType;
    public String notiOpenContent;
    public String packageName;

    @Override
    public String toString() {
        return "PushMessage{messageId=" + messageId + ", type=" + type + ", notiTitle=" + notiTitle
                + ", notiDes=" + notiDes + ", timeStamp=" + timeStamp + ", packageName=" + packageName + "}";
    }
}
