/*
 * Serializable holder for a cloud-control payload: an id and token, a list of per-entry records
 * that each carry their own package name and key pairs, and MQTT settings.
 */
package com.obdaza.cloudControl.gardevan;

import java.io.Serializable;
import java.util.List;

public class GardeVanBean implements Serializable {
    private static final long serialVersionUID = -3949942550904294869L;
    public String mid;
    public String token;
    public List<TpmsBean> beIds;
    public boolean mqttEnable;
    public String mqttHost;

    public static class TpmsBean implements Serializable {
        private static final long serialVersionUID = -7628623343009650481L;
        public String beId;
        public String appId;
        public String deviceUniqueId;
        public String isPushMerchant;
        public List<AppItem> appItems;
    }

    public static class AppItem implements Serializable {
        private static final long serialVersionUID = 413203041714992407L;
        public String pkgName;
        public String secretKey;
    }

    @Override
    public String toString() {
        // Only mid and token are joined, with a comma, so the lists and MQTT fields never appear
        // in the string form.
        return mid + "," + token;
    }
}
