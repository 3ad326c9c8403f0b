/*
 * Holds one message with its key, similarity score, match flag, creation time, uuid and lifetime
 * for the per-key history kept by SimilarityManager. Every constructor chains to the
 * seven-argument one, which keeps the default three-hour lifetime when given 0 and normalizes a
 * non-empty message by turning punctuation into spaces. SimilarList reads createTime and lifetime
 * to expire entries, and its similar() writes result and flag on the best match it returns.
 */
package com.transsion.kolun.jacard;

import android.text.TextUtils;

public class SimilarityBean {
    /** 待比较的文本 */
    private String message;

    /** 特征码 */
    private String identification;

    /** 相似度结果 */
    private double result;

    /** 该条文本是否存有相似文本 */
    private boolean flag = false;

    /** 创建时间 */
    private long createTime = 0;

    /** 相似消息的uuid */
    private String uuid;

    /** 相似消息过期时间 */
    private long lifetime = SimilarityManager.SimilarList.EXPIRED_TIME;


    public SimilarityBean(String message, String identification,double result){
        this(message, identification, result, false);
    }

    public SimilarityBean(String message, String identification, double result, boolean flag) {
        this(message, identification, result, flag, 0, "", 0);
    }

    /**
     * A lifetime of 0 keeps the field default, SimilarList.EXPIRED_TIME; the two shorter
     * constructors always pass 0 here, with createTime 0 and an empty uuid.
     */
    public SimilarityBean(String message, String identification,
                          double result, boolean flag, long createTime, String uuid , long lifetime) {
        this.message = message;
        this.identification = identification;
        this.result = result;
        this.flag = flag;
        this.createTime = createTime;
        this.uuid = uuid;
        if(lifetime != 0){
            this.lifetime = lifetime;
        }
        // A null or empty message is stored as given. Only this stored copy is normalized; the
        // text compared against it in SimilarList.similar is passed in unchanged.
        if(!TextUtils.isEmpty(message)){
            this.message  = formatString(this.message);
        }
    }

    /**
     * Replaces each ASCII or full-width punctuation mark and each space with a space, collapses
     * runs of spaces into one and trims. For example, "hi,  there!" becomes "hi   there " and then
     * "hi there". If the regex throws, the input is returned unchanged.
     */
    private static String formatString(String originStr){
        try{
            String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& ;*（）——+|{}【】‘；：”“’。，、？|-]";
            originStr =originStr.replaceAll(regEx," ").replaceAll(" +"," ").trim();
            return originStr;
        }catch(Exception ignored){}
        return originStr;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getIdentification() {
        return identification;
    }

    public long getLifetime() {
        return lifetime;
    }

    public String getMessage() {
        return message;
    }

    public double getResult() {
        return result;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "SimilarityBean{" +
                "message='" + message + '\'' +
                ", identification='" + identification + '\'' +
                ", result=" + result +
                ", flag=" + flag +
                ", createTime=" + createTime +
                ", uuid='" + uuid + '\'' +
                ", lifetime=" + lifetime +
                '}';
    }
}
