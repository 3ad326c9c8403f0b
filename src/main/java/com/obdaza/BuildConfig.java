package com.obdaza;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obdaza";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "os";
    public static final int VERSION_CODE = 60003193;
    public static final String VERSION_NAME = "6.0.3.193";
}
