/*
 * Handles a broadcast that carries a shortcut id by looking up the matching rule in CommandManager
 * and reporting that the shortcut was added. A missing or empty "id" extra is ignored.
 */
package com.obdaza.hola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.guard.CommandManager;

import app.keepalive.ShortcutTipRule;

public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String feature = intent.getStringExtra("id");
        if (feature != null && !feature.equals("")) {
            // The command registered under this id must be a ShortcutTipRule for the cast to hold.
            ShortcutTipRule command = (ShortcutTipRule) CommandManager.getInstance().getCommand(feature);
            command.onAddSuccess();
        }
    }
}
