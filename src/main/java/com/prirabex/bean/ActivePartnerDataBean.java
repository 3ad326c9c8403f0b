package com.prirabex.bean;

/** The partner server's answer to an activation request. */
public class ActivePartnerDataBean {
    public int code;
    public String message;
    public Result result;

    public static class Result {
        /** Hex text; the device layer checks it. */
        public String verifyCode;
        public int partnerId;
        public boolean antiCracking;
    }
}
