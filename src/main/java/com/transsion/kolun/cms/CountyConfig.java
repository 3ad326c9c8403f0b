/*
 * Each constant owns a lazily built WordFilter, a harsh-mode setting, a set of characters to skip
 * and one or more list names. The language constants load files named after each name in lower
 * case plus _spam from a slot directory. COMMON_WORD_COUNT overrides the loader to read every file
 * in a directory plus a sibling directory named after its first name. Once built, the filter stays
 * in the constant and later slot arguments are ignored until clean or clearAll drops it.
 */
package com.transsion.kolun.cms;

import com.transsion.kolun.SlotLog;

import java.io.File;

import org.json.JSONObject;

/**
 * 用于提供敏感词滤波器WordFilter
 */
public enum  CountyConfig {
    /**
     * 中文编码，特殊符号跳过
     */
    CHINESE(true, new char[]{'!', '*', '-', '+',' ', '_', '=', ',','.', '@'}, "ZH"),

    /**
     * 英文编码
     */
    ENGLISH(false, new char[0], "EN", "FR"),

    /**
     * 阿拉伯语编码
     */
    ARABIC(false, new char[0], "AR"),

    /**
     * 通用国家敏感词
     */
    COMMON_WORD_COUNT(false, new char[0], "common") {
        /**
         * 获取敏感词过滤工具
         * @return 过滤器
         */
        @Override
        public WordFilter getSensitiveWordFilter(String slot) {
            return getCommonCountrySensitiveWordFilter(slot);
        }
    };

    private static final String TAG = "CountyConfig";

    private String[] name;
    private WordFilter mSensitiveWordFilter;
    private boolean mHarshMode;
    private char[] mSkipCode;

    /**
     * Drops every constant's filter so the next filter call reloads from disk.
     */
    public static void clearAll() {
        CHINESE.clean();
        ENGLISH.clean();
        ARABIC.clean();
        COMMON_WORD_COUNT.clean();
    }

    /**
     * 从dir文件夹文件导入敏感词，默认使用第一个文件作为基础
     */
    private void loadFromDir(File dir) {
        // listFiles returns null for a non-directory or unreadable path. The first file creates
        // the filter and each later file is appended rather than replacing it, in the unspecified
        // order that listFiles gives.
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (mSensitiveWordFilter == null) {
                mSensitiveWordFilter = WordFilter.create(file.getAbsolutePath());
            } else {
                mSensitiveWordFilter.loadFile(file.getAbsolutePath(), true);
            }
        }
    }
    /**
     * 释放内存
     */
    public void clean() {
        if (mSensitiveWordFilter != null) {
            mSensitiveWordFilter.clear();
        }
        mSensitiveWordFilter = null;
    }

    /**
     * Uses the constant's own harsh mode; on an exception it returns a JSON object with err and
     * flag false instead of null.
     */
    public JSONObject filter(String slot, String content) {
        try {
            WordFilter wordFilter = getSensitiveWordFilter(slot);
            if (wordFilter != null) {
                return wordFilter.filter(content, mHarshMode);
            }
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("flag", false);
            jsonObject1.put("result", "load WordFilter err from:" + slot);
            return jsonObject1;
        } catch (Exception e) {
            JSONObject jsonObject1 = new JSONObject();
            try {
                jsonObject1.put("err", e.getMessage());
                jsonObject1.put("flag", false);
            } catch (Exception ex) {}
            SlotLog.e(TAG, content + "filter:", e);
            return jsonObject1;
        }
    }

    /**
     * 获取敏感词过滤工具
     * @return 过滤器
     */
    public WordFilter getCommonCountrySensitiveWordFilter(String slot) {
        // Loads only while no filter is cached; if neither directory yields a file the field stays
        // null and the next call tries again.
        if (this.mSensitiveWordFilter == null) {
            File assetsDir = new File(slot);
            if (assetsDir.exists() && assetsDir.isDirectory()) {
                loadFromDir(assetsDir);
            }
            if (assetsDir.getParentFile() != null) {
                // For COMMON_WORD_COUNT this is the directory common beside the given one, e.g.
                // /slots/dict gives /slots/common.
                loadFromDir(new File(assetsDir.getParentFile(), name[0]));
            }
            if (mSkipCode != null && mSensitiveWordFilter != null) {
                mSensitiveWordFilter.setSkipChars(mSkipCode);
            }
        }
        return mSensitiveWordFilter;
    }

    /***
     * 获取敏感词过滤工具
     * @return 过滤器
     */
    public WordFilter getSensitiveWordFilter(String slot) {
        // For ENGLISH and slot /s this tries /s/en_spam, then /s/fr_spam. WordFilter.create
        // returns an object even when the file is missing, so the field is non-null after the loop
        // and missing files show up later as a null filter result.
        if (mSensitiveWordFilter == null) {
            // 尝试从对应文件夹内加载
            for (String s : name) {
                String path = slot + "/" + s.toLowerCase() + "_spam";
                if (mSensitiveWordFilter == null) {
                    mSensitiveWordFilter = WordFilter.create(path);
                } else {
                    mSensitiveWordFilter.loadFile(path, true);
                }
            }
            // Replaces WordFilter's default skip set of '@'. For ENGLISH and ARABIC the empty
            // array means no character is skipped while matching, though words were already
            // inserted with the skip set in force at load time.
            if (mSkipCode != null) {
                mSensitiveWordFilter.setSkipChars(mSkipCode);
            }
        }
        return mSensitiveWordFilter;
    }

    public char[] getSkipCode() {
        return mSkipCode;
    }

    public boolean isHarshMode() {
        return mHarshMode;
    }

    public void setHarshMode(boolean mHarshMode) {
        this.mHarshMode = mHarshMode;
    }

    public void setSkipCode(char[] mSkipCode) {
        this.mSkipCode = mSkipCode;
    }

    /**
     * @param name 多个来源的敏感词列表目录
     */
    CountyConfig(boolean harshMode, char[] skipCode, String... name) {
        this.name = name;
        this.mHarshMode = harshMode;
        this.mSkipCode = skipCode;
    }

    /**
     * Same lookup as the two-argument filter, but the caller supplies harsh mode, and an exception
     * yields null.
     */
    public JSONObject filter(String slot, String content, boolean harshMode) {
        try {
            WordFilter wordFilter = getSensitiveWordFilter(slot);
            if (wordFilter != null) {
                return wordFilter.filter(content, harshMode);
            }
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("flag", false);
            jsonObject1.put("result", "load WordFilter err from:" + slot);
            return jsonObject1;
        } catch (Exception e) {
            SlotLog.e(TAG, content + "filter:", e);
            return null;
        }
    }
}
