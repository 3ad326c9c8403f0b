/* Stand-in for the vendor push SDK (com.transsion.push), which is not published: only the members this app calls. */
package com.transsion.push.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.transsion.push.PushManager;
import com.transsion.push.bean.ConfigInfo;

/**
 * The push SDK's stored settings (what its server sent): the preferences file "tpush_sp" of the
 * context given to PushManager.init. The white list is kept there as JSON under "white_list".
 */
public class PushRepository {
    public static final String SP_NAME = "tpush_sp";
    private static final PushRepository INSTANCE = new PushRepository();

    public static PushRepository getInstance() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        Context context = PushManager.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public <T> T getSpValue(String key, T def) {
        SharedPreferences sp = sp();
        Object value = sp == null ? null : sp.getAll().get(key);
        return value != null && (def == null || def.getClass().isInstance(value)) ? (T) value : def;
    }

    public ConfigInfo.Whitelist getWhiteList() {
        String json = getSpValue("white_list", (String) null);
        return json == null ? null : new Gson().fromJson(json, ConfigInfo.Whitelist.class);
    }
}
