/*
 * Reads the binder configuration from a content provider row as a JSON string and turns it into a
 * BinderConfig. The JSON holds a global enableBinder flag and a binderList array of per-entry
 * settings; entries lacking a package or class name are logged and dropped. A missing resolver, an
 * empty cursor or any exception yields null, and the cursor is closed in every case.
 */
package repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Default implementation of {@link BinderConfigLoader} which loads from the remote config provider. */
public class ProviderBinderConfigLoader implements BinderConfigLoader {

  @Override
  public binder.BinderConfig loadBinderConfig(Context context) {
    Cursor cursor = null;
    binder.BinderConfig binderConfig = null;
    try {
      Uri pathUri = Uri.parse("content://com.obdaza.cloudControl.RemoteConfigProvider/config/os_transsion_iotservice_binder");
      ContentResolver contentResolver = context.getContentResolver();
      if (contentResolver == null) {
        Log.e("TpmsRepository", "bind queryRemoteConfig contentResolver is null");
        return null;
      }
      cursor = contentResolver.query(pathUri, null, null, null);
      // Only the first row is read; a null or empty cursor leaves the result null.
      if (cursor != null && cursor.moveToNext()) {
        final int index = cursor.getColumnIndex("os_transsion_iotservice_binder");
        final String configStr = cursor.getString(index);
        Log.d("TpmsRepository", "bind queryRemoteConfig configStr:" + configStr);
        // Malformed JSON throws here and is caught below, so the method returns null.
        JSONObject configJson = new JSONObject(configStr);
        // Missing keys fall back to the opt defaults (false, empty string, 0), so absent fields do
        // not throw.
        boolean enableBinder = configJson.optBoolean("enableBinder");
        final JSONArray binderListJson = configJson.optJSONArray("binderList");
        ArrayList<binder.BinderInfo> binderList = new ArrayList<>();
        if (binderListJson != null && binderListJson.length() > 0) {
          for (int i = 0; i < binderListJson.length(); i++) {
            // getJSONObject throws if an element is not an object, which aborts the whole load
            // before binderConfig is assigned, giving null.
            final JSONObject binderInfoJson = binderListJson.getJSONObject(i);
            final boolean enable = binderInfoJson.optBoolean("enable");
            final String packageName = binderInfoJson.optString("packageName");
            final String className = binderInfoJson.optString("className");
            final long interval = binderInfoJson.optLong("interval");
            final boolean screenOffBind = binderInfoJson.optBoolean("screenOffBind");
            final int maxRetryCount = binderInfoJson.optInt("maxRetryCount");
            final binder.BinderInfo binderInfo = new binder.BinderInfo(
                enable,
                packageName,
                className,
                interval,
                screenOffBind,
                maxRetryCount);
            // Because optString returns an empty string for a missing key, this check drops
            // entries whose names are absent as well as empty.
            if(packageName.isEmpty() || className.isEmpty()) {
              Log.e("TpmsRepository", "binderInfo error:"+binderInfo.toString());
            } else {
              binderList.add(binderInfo);
            }
          }
        }
        // An empty or missing binderList still yields a config carrying only the global flag.
        binderConfig = new binder.BinderConfig(enableBinder, binderList);
      } else {
        Log.e("TpmsRepository", "bind queryRemoteConfig cursor is null");
      }
    } catch (Exception e) {
      Log.e("TpmsRepository", "getTpmsBinderConfig error:" + e.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return binderConfig;
  }
}
