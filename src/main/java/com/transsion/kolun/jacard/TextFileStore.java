package com.transsion.kolun.jacard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes one small UTF-8 text file.
 */
public class TextFileStore {

    /**
     * Returns null when the file is missing or unreadable.
     */
    public String readFile(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates dir when needed and overwrites dir + name.
     */
    public boolean writeFile(String content, String dir, String name) {
        try {
            new File(dir).mkdirs();
            Files.write(new File(dir + name).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
