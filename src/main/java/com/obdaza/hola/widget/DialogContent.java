package com.obdaza.hola.widget;

import java.io.Serializable;

/**
 * Serializable carrier for the dialog's title, target package and message, so the three travel
 * together as a single intent extra.
 */
public class DialogContent implements Serializable {
    public String title, pkgName, message;

    public DialogContent(String title, String pkgName, String message) {
        this.title = title;
        this.pkgName = pkgName;
        this.message = message;
    }
}
