/*
 * Copies files from the app's bundled assets onto the file system. listAssetFiles walks an asset
 * folder into a flat list of file paths. copyAsset streams one such path to a destination and
 * creates parent folders first. Used together, the two mirror an asset tree.
 */
package com.transsion.kolun;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetCopier {
    private Context context;
    private AssetManager assetManager;

    public AssetCopier(Context context) {
        this.context = context;
        this.assetManager = context.getAssets();
    }

    public void copyAsset(String filePath, String destinationPath) {
        InputStream in = null;
        OutputStream out = null;
        File outFile = new File(destinationPath);


        try {
            // Parent folders are created so the output stream can open a file in a cache tree that
            // does not exist yet.
            File parent = outFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            in = assetManager.open(filePath);
            out = new FileOutputStream(outFile);

            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            // I/O errors are only printed; the caller gets no signal and may be left with a
            // partial file.
            e.printStackTrace();
        } finally {
            if (out != null) {
                // A failure to close the output is ignored, while a failure to close the input is
                // rethrown unchecked.
                try {
                    out.close();
                } catch (IOException e) {
                    //NOOP
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    public List<String> listAssetFiles(String path) {
        List<String> files = new ArrayList<>();
        try {
            String[] list;
            // AssetManager.list returns a folder's entry names and an empty array for a plain
            // file, which is how leaves are recognized here.
            list = assetManager.list(path);

            if (list.length > 0) {
                for (String file : list) {
                    // For example, slot_kb holding a/b.txt yields slot_kb/a/b.txt; an empty folder
                    // is also returned as if it were a file path.
                    files.addAll(listAssetFiles(path + "/" + file));
                }
            } else {
                files.add(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return files;
    }
}
