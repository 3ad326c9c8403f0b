/*
 * Handles the telephony secret-code broadcast by loading partner configuration through PartnerApi.
 * It ignores null intents and intents without an action. It makes sure PriraBex has an application
 * context, then stops if the ROM version is below 1. Other actions are logged and then ignored.
 */
package com.prirabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import partner.api.PartnerApi;

import app.common.PtLog;

import device.PartnerStateManager;

public class ExportedStaticReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            PtLog.logWarning("ExportedStaticReceiver", "intent is null");
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            PtLog.logWarning("ExportedStaticReceiver", "action is empty");
            return;
        }
        // A broadcast can arrive before PriraBex.init, so only the context is set here.
        if (PriraBex.appContext == null) {
            PriraBex.initContext(context);
        }
        int romVersion = PartnerStateManager.getInstance().getRomVersion();
        if (romVersion < 1) {
            PtLog.logWarning("PriraBex", "rom not support");
            return ;
        }
        PtLog.logDebugAlways("ExportedStaticReceiver", "action: " + action);

        switch (action) {
            case "android.provider.Telephony.SECRET_CODE":
                handleSecretCode(context);
                break;
            default:
                // ignore
        }
    }

    private void handleSecretCode(Context context) {
        PartnerApi.loadConfig(context);
    }
}
