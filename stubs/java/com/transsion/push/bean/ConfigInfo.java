/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push.bean;

import java.util.List;

/** The push server's config: the white list of apps. */
public class ConfigInfo {
    public static class Whitelist {
        public int version;
        public List<Apps> apps;
    }

    public static class Apps {
        public String pkg;
    }
}
