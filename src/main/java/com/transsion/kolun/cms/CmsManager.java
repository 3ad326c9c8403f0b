/*
 * Routes text to the sensitive-word filter for its detected language or for a named dictionary,
 * and wraps the outcome in a JSON string. A lazily created singleton keeps a three-entry LruCache
 * that maps language codes to CountyConfig constants. filterByLanguage resolves a constant through
 * that cache and calls its two-argument filter with the slot directory from SlotManager.
 * filterWithDictionary always uses COMMON_WORD_COUNT with a dictionary subdirectory. Both methods
 * add model, timestamp and content fields, and return an empty string if anything throws.
 */
package com.transsion.kolun.cms;

import android.util.LruCache;

import app.text.LanguageDetector;
import app.text.Pair;

import com.transsion.kolun.SlotLog;
import com.transsion.kolun.SlotManager;

import org.json.JSONObject;

public class CmsManager {

    public static CmsManager instance;
    private LruCache<String, CountyConfig> cache;

    private CmsManager() {
        cache = new LruCache<>(3);
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing threads from each creating one.
     */
    public static CmsManager getInstance() {
        if (null == instance) {
            synchronized (CmsManager.class) {
                if (null == instance) {
                    instance = new CmsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps a language code to a CountyConfig and memoizes the choice in the LRU cache. Unlisted
     * codes fall back to ENGLISH, so every path returns a constant; for example "DE" yields
     * ENGLISH and is cached under "DE". Eviction only drops the mapping, because the loaded word
     * filters live in the enum constants themselves.
     */
    private CountyConfig resolveConfig(String language) {
        CountyConfig earliestCache = cache.get(language);
        if (earliestCache == null) {
            // 缓存未命中，按语言选择配置
            switch (language) {
                case "ZH":
                    earliestCache = CountyConfig.CHINESE;
                    break;
                case "EN":
                case "FR":
                    earliestCache = CountyConfig.ENGLISH;
                    break;
                case "AR":
                    earliestCache = CountyConfig.ARABIC;
                    break;
                default:
                    earliestCache = CountyConfig.ENGLISH;
                    break;
            }
            prepareConfig(earliestCache);
            cache.put(language, earliestCache);
        }
        return earliestCache;
    }

    public String filterByLanguage(String content){
        JSONObject jsonObject = new JSONObject();
        try {
            Pair<String, String> languagePair = LanguageDetector.detectLanguage(content);
            SlotLog.i("CmsManager",content + "language is "+ languagePair.toString());
            CountyConfig cache = resolveConfig(languagePair.first);
            if (cache != null) {
                JSONObject result = cache.filter(SlotManager.getInstance().getSlotFile(),content);
                // A null result means the filter had no words loaded or threw, and it is reported
                // as flag false.
                if (result != null){
                    jsonObject.put("flag",result.optBoolean("flag",false));
                    jsonObject.put("sensitive_keywords",result);
                }else{
                    jsonObject.put("flag",false);
                }
            }else{
                SlotLog.i("CmsManager",content + "not find CountyConfig in:"+content);
            }
            jsonObject.put("model","dfa");
            jsonObject.put("timestamp",System.currentTimeMillis());
            jsonObject.put("content",content);
            return jsonObject.toString();
        }catch (Exception e){
            SlotLog.e("CmsManager",content + "filter:",e);
            return "";
        }
    }

    public String filterWithDictionary(String content,String dictionaryName){
        JSONObject jsonObject = new JSONObject();
        try {
            int type = LanguageDetector.getScriptType(content);
            SlotLog.i("CmsManager",content + "participleType is " + type);
            // The script type only decides harsh mode: any type other than 2 turns it on.
            // COMMON_WORD_COUNT reads the slot-plus-dictionary path only while it has no filter
            // loaded, so a later dictionary name reuses the first loaded filter.
            JSONObject result = CountyConfig.COMMON_WORD_COUNT.filter(SlotManager.getInstance().getSlotFile() + "/" + dictionaryName,content, type != 2);
            if (result != null){
                jsonObject.put("flag",result.optBoolean("flag",false));
                jsonObject.put("sensitive_keywords",result);
            }else{
                jsonObject.put("flag",false);
            }
            jsonObject.put("model","dfa");
            jsonObject.put("timestamp",System.currentTimeMillis());
            jsonObject.put("content",content);
            return jsonObject.toString();
        }catch (Exception e){
            SlotLog.e("CmsManager",content + "filter:",e);
            return "";
        }
    }

    private void prepareConfig(CountyConfig countyConfig) {

    }
}
