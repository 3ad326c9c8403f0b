package app.config;

import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jobs.Obdaza;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OsConfig {
    private String upgrade;
    private int version;
    private Map<String, String> entries = Collections.emptyMap();
    private final Set<String> removedKeySet = new HashSet<>(20);


    /**
     * 解析全量配置文件的json数据。
     * @param configJson 全量配置文件json数据
     * @return 解析出的配置，configJson为null时返回null
     */
    @Nullable
    public static OsConfig fromJson(String configJson) {
        if (configJson == null) {
            return null;
        }

        OsConfig config = new OsConfig();

        try {
            JSONObject obj = new JSONObject(configJson);

            config.setUpgrade(obj.optString("upgrade"));
            config.setVersion(obj.optInt("version"));
            JSONArray jsonArray = obj.optJSONArray("list");
            if (jsonArray != null) {
                Map<String, String> map = new ArrayMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = (JSONObject) jsonArray.get(i);
                    map.put(jo.optString("name"), jo.optString("value"));
                }
                config.setEntries(map);
            }
        } catch (JSONException e) {
            Log.e("OSConfigBean", "json2Ben: formate filed, json = " + configJson);
            if (Obdaza.debug) {
                e.printStackTrace();
            }

        }
        return config;
    }


    /**
     * @param configJson  服务端返回的json数据，可能是全量的配置文件，也可能是增量配置文件
     * @param originConfig 本地存储的配置文件
     * @return 返回合并过后的或者服务端返回的全量配置文件
     */
    @Nullable
    public static OsConfig mergeUpgrade(String configJson, OsConfig originConfig) {

        if (configJson == null) {
            return null;
        }

        OsConfig config = new OsConfig();
        try {
            JSONObject obj = new JSONObject(configJson);
            //存储服务端回传的upgrade字段
            config.setUpgrade(obj.optString("upgrade"));
            //存储服务端回传的版本号
            config.setVersion(obj.optInt("version"));

            Map<String, String> map = new ArrayMap<>();

            if (obj.has("upgradeList")) {
                if (originConfig != null) {
                    //首先将上次缓存的配置文件拷贝过来
                    map.putAll(originConfig.entries);
                }

                //服务端更新的配置
                JSONArray upgradeArray = obj.optJSONArray("upgradeList");
                JSONArray removeArray = obj.optJSONArray("removeList");


                //最后将增量文件中的参数更新到原始的本地配置中
                if (upgradeArray != null) {
                    for (int i = 0; i < upgradeArray.length(); i++) {
                        JSONObject jo = (JSONObject) upgradeArray.get(i);
                        map.put(jo.optString("name"), jo.optString("value"));
                        //收集变更的关键字
                        config.addRemovedKey(jo.optString("name"));
                    }
                }
                if (removeArray != null) {
                    for (int i = 0; i < removeArray.length(); i++) {
                        JSONObject jo = (JSONObject) removeArray.get(i);
                        map.remove(jo.optString("name"));
                        //收集移除的关键字
                        config.addRemovedKey(jo.optString("name"));
                    }
                }
            } else {
                JSONArray jsonArray = obj.optJSONArray("list");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = (JSONObject) jsonArray.get(i);
                        map.put(jo.optString("name"), jo.optString("value"));
                    }
                }
            }
            //返回最新的配置
            config.setEntries(map);

        } catch (JSONException e) {
            Log.e("OSConfigBean", "json2Ben: formate filed, json = " + configJson);
            if (Obdaza.debug) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public void addRemovedKey(String removedKey) {
        removedKeySet.add(removedKey);
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    public Set<String> getRemovedKeys() {
        return removedKeySet;
    }

    public int getVersion() {
        return version;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    public void setUpgrade(String upgrade) {
        this.upgrade = upgrade;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * 存储成json的格式
     * @return 返回最新的参数
     */
    public String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("version", this.version);
            JSONArray ja = new JSONArray();
            for (String key : this.entries.keySet()) {
                String value = this.entries.get(key);
                JSONObject item = new JSONObject();
                item.put("name", key);
                item.put("value", value);
                ja.put(item);
            }
            jo.put("list", ja);
        } catch (JSONException ignore) {
            //能保证不出现异常
        }
        return jo.toString();
    }
}
