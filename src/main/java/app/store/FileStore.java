/*
 * Keeps one string, encrypted with AesCipher, in a file under the app's private files directory.
 * The constructor fixes the file. read loads the whole file, joins its lines and decrypts the
 * result. write encrypts into a temporary sibling file and renames it over the target, and delete
 * removes the file. If the constructor got a null context or a null or empty name, the file stays
 * null, so read returns null and write and delete return false.
 */
package app.store;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jobs.Obdaza;

/**
 * {@code FileStore} represent a ValueStore to store data on file system.
 */
public class FileStore implements ValueStore<String> {

    /**
     * Null when the constructor arguments were invalid; each method checks for that first.
     */
    private File file;

    public FileStore(final Context context, final String filename) {
        if (filename == null || filename.isEmpty() || context == null) {
            Log.w("FileEncryptIO", "FileEncryptIO: construction filed! context = " + context + ", fileName = " + filename);
        } else {
            this.file = new File(context.getFilesDir(), filename);
        }
    }

    /** Delete local file in sync thread.*/
    public boolean delete() {
        // Removes only a regular file; if a directory sits at that path, it is left alone and
        // false is returned.
        if (file != null && file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /** Read any value from this store. */
    @Override
    public String read() {

        // Stays null when the file is missing, reading fails, or AesCipher.decrypt returns null
        // for contents it cannot decrypt, so callers cannot tell these cases apart.
        String result = null;
        // read from a file
        if (file != null && file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                StringBuilder str = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator; the stored text is a single encoded
                    // line, so joining restores it exactly.
                    str.append(line);
                }
                result = AesCipher.decrypt(str.toString());
            } catch (FileNotFoundException e) {
                Log.e("FileEncryptIO", "read: file not filed, file = " + file);
                if (Obdaza.debug) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e("FileEncryptIO", "read: read filed, file = " + file);
                if (Obdaza.debug) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /** Write value to this store, overwrite if exist. */
    @Override
    public boolean write(String input) {
        if (file == null || input == null) {
            return false;
        }

        // Writing to a ".tmp" sibling first means the target is replaced only after the whole
        // ciphertext is written, by the rename below; if the write throws, the old file is
        // untouched.
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(tmp))) {
            writer.append(AesCipher.encrypt(input));
        } catch (IOException e) {
            Log.e("FileEncryptIO", "FileEncryptIO: Json save filed! name = " + file);
            if (Obdaza.debug) {
                e.printStackTrace();
            }
            return false;
        }
        // Returns whether the rename succeeded; a failed rename leaves the new data in the .tmp
        // file and the old file unchanged.
        return tmp.renameTo(file);
    }
}
