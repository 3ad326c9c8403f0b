// Stand-in for the phone vendor's OS framework class com.transsion.os.Build (not available off the device).
// PLATFORM_SDK_VERSION comes from the system property "transsion.platform.sdk"; the default is high
// enough that every path gated on the vendor SDK level runs.
package com.transsion.os;

public class Build {
    public static final String PLATFORM_SDK_VERSION = System.getProperty("transsion.platform.sdk", "30.2.1.4.0");
}
