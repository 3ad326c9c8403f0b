package com.obdaza.cloudControl;

import android.text.TextUtils;

import jobs.Obdaza;

/** Test keys for the stores and requests, set only where the start has set none. */
public class Keys {
    public static void set() {
        if (TextUtils.isEmpty(Obdaza.getHostUrl())) {
            Obdaza.setHostUrl("0123456789abcdef");
        }
        if (TextUtils.isEmpty(Obdaza.getApiBaseUrl())) {
            Obdaza.setApiBaseUrl("0123456789abcdef");
        }
        if (Obdaza.getServerUrl() == null || Obdaza.getServerUrl().length() < 56) {
            Obdaza.setServerUrl("https://server.example/0123456789abcdefghijklmnopqrstuvwxyz0123456789");
        }
    }
}
