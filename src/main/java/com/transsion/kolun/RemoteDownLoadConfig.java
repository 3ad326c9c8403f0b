/*
 * Holds one remote download entry parsed from JSON and works out where its file goes. getFileName
 * picks the file name, and getDownloadFile picks the folder under the slot directory. Both throw
 * IllegalArgumentException for values that would leave that directory. A generated name is kept in
 * downFileName, so repeated calls agree.
 */
package com.transsion.kolun;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class RemoteDownLoadConfig {
    public String languageCode;
    public String keywordsUrl;
    /**
     * Optional subfolder below the slot directory. When it is empty, files go straight into the
     * slot directory and are named by language.
     */
    public String groupFile;
    public String downFileName;

    public String getLanguageCode() {
        return languageCode;
    }

    public String getKeywordsUrl() {
        return keywordsUrl;
    }

    public String getGroupFile() {
        return groupFile;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setKeywordsUrl(String keywordsUrl) {
        this.keywordsUrl = keywordsUrl;
    }

    public void setGroupFile(String groupFile) {
        this.groupFile = groupFile;
    }

    public String getDownFileName() {
        return downFileName;
    }

    public void setDownFileName(String downFileName) {
        this.downFileName = downFileName;
    }

    public String getFileName() {
        if (TextUtils.isEmpty(groupFile)) {
            // For example, languageCode en gives en_spam, and a null code gives null_spam.
            return requireFileName(languageCode + "_spam");
        }
        if (TextUtils.isEmpty(downFileName)) {
            // The random name is stored, so later calls and toString show the same value.
            downFileName = UUID.randomUUID().toString();
        }
        return  requireFileName(downFileName + "_spam");
    }

    private static String requireFileName(String name) {
        // File.getName returns only the last path segment, so any name that contains a separator
        // fails; for example, ../x_spam gives x_spam and is rejected.
        if (!new File(name).getName().equals(name)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return name;
    }

    public String getDownloadFile(String slotFilePath) {
        if (TextUtils.isEmpty(groupFile)) {
            return slotFilePath;
        }
        // Both paths are resolved canonically, so .. segments and links are accounted for before
        // the comparison.
        File base = new File(slotFilePath);
        File target = new File(base, groupFile);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator suffix stops a sibling such as slot_kb2 from passing as inside
            // slot_kb. For example, groupFile ../other resolves outside the base and throws.
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid group file: " + groupFile);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid group file: " + groupFile, e);
        }
        // The plain joined path is returned, not the canonical one.
        return slotFilePath + "/" + groupFile;
    }

    @Override
    public String toString() {
        return "RemoteDownLoadConfig{" +
                "languageCode='" + languageCode + '\'' +
                ", keywordsUrl='" + keywordsUrl + '\'' +
                ", groupFile='" + groupFile + '\'' +
                ", downFileName='" + downFileName + '\'' +
                '}';
    }
}
