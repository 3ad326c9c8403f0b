/*
 * Static file helpers for the update flow: recursive deletion and filtered clearing of
 * directories, the MD5 of a downloaded file, and the cache path where update packages live.
 * Deletion stops at the first child that cannot be removed and reports false, leaving the
 * remaining children in place.
 */
package app.tpms.update;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileUtils {
    /**
     * Clears every child but keeps the directory; a path that is a plain file returns false and is
     * untouched.
     */
    public static boolean clearDirectory(File directory) {
        return clearDirectoryFiltered(directory, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    /**
     * Clears the contents of the directory at path and keeps the directory itself; a null or blank
     * path gives false.
     */
    public static boolean deleteByPath(String path) {
        return clearDirectory(toFileOrNull(path));
    }

    /**
     * 递归删除文件夹及其内容
     *
     * @param fileOrDirectory 要删除的文件夹，不是文件夹时返回 false
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // A path that does not exist already counts as deleted and returns true; null returns
        // false.
        if (fileOrDirectory == null) {
            return false;
        }

        if (!fileOrDirectory.exists()) {
            return true;
        }

        boolean deleted = false;
        // Children go first because File.delete fails on a non-empty directory; a plain file
        // leaves deleted false, so it is not removed.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files) {
                    if (child.isFile()) {
                        if (!child.delete()) {
                            return false;
                        }
                    } else if (child.isDirectory() && !deleteRecursively(child)) {
                        return false;
                    }
                }
            }
            deleted = true;
        }
        // 需要删除所有内容再删除空文件夹
        return deleted && fileOrDirectory.delete();
    }

    /**
     * 删除文件夹下文件
     *
     * @param directory 要删除的文件夹路径
     * @return 是否删除成功
     */
    public static boolean clearDirectoryFiltered(File directory,
                                                 FileFilter filter) {
        if (directory == null) {
            return false;
        }

        if (!directory.exists()) {
            return true;
        }

        boolean deleted = false;
        // An existing non-directory leaves deleted false; an empty or unlistable directory still
        // returns true.
        if (directory.isDirectory()) {
            deleted = true;
            File[] files = directory.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files) {
                    // Only children the filter accepts are removed, each directory child via
                    // deleteRecursively; rejected children stay.
                    if (filter.accept(child)) {
                        if (child.isFile()) {
                            if (!child.delete()) {
                                return false;
                            }
                        } else if (child.isDirectory()
                                && !deleteRecursively(child)) {
                            return false;
                        }
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }

    public static File toFileOrNull(String path) {
        // Whitespace-only strings such as "  " count as blank and give null, just like null
        // itself.
        return path == null || isBlank(path) ? null : new File(path);
    }

    /**
     * 获取文件的MD5校验码
     *
     * @param file 下载文件的文件路径
     */
    public static String getFileMd5(File file) {
        if (file == null) return null;
        if (!file.isFile()) return null;
        // Reads 1024 bytes at a time into the digest; a missing path or a directory returns null
        // before any reading.
        byte[] buffer = new byte[1024];
        int length = 0;
        MessageDigest messageDigest = null;
        FileInputStream fileInputStream = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            fileInputStream = new FileInputStream(file);
            while ((length = fileInputStream.read(buffer, 0, 1024)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("TPMS", "getFileMD5 e = " + e.getMessage());
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                Log.e("TPMS", "getFileMD5 e = " + e.getMessage());
            }
        }
        if (messageDigest == null) return null;
        // Encodes the 16-byte digest as unwrapped Base64, a 24-character string ending in "==",
        // not as hex.
        String hashed = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        return hashed;
    }

    public static String getUpdateDir(Context context) {
        // The update APK is stored as tpms_new_pkg inside this directory under the app cache.
        return context.getCacheDir() + "/tpms_update";
    }

    private static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
