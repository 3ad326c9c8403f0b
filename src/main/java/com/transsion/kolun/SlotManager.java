/*
 * Process-wide coordinator for the slot keyword files kept in the app cache. initConfig must run
 * first: it sets the slot folder and, if no timestamp file exists there, queues a copy of the
 * bundled slot_kb assets. Asset copies, update batches and cache cleaning run one at a time on a
 * single worker thread, while queries go straight to the similarity and CMS managers. An update
 * batch where at least one file arrived writes the timestamp that checkUpdate compares against a
 * three-day lifetime, and clears CountyConfig's data.
 */
package com.transsion.kolun;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.kolun.cms.CmsManager;
import com.transsion.kolun.cms.CountyConfig;
import com.transsion.kolun.jacard.SimilarityBean;
import com.transsion.kolun.jacard.SimilarityManager;
import com.transsion.kolun.jacard.TextFileStore;

import java.io.File;
import java.util.List;

import download.Downloader;
import flow.Emitter;
import flow.Flow;
import flow.Subscriber;

public class SlotManager {

    private static final String TAG = "SlotManager";
    /**
     * File in the slot folder that records the last update time as epoch milliseconds in text. If
     * it is missing, initConfig queues the asset copy.
     */
    private static final String TIME_STAMP = "timeStamp.t";
    private Handler mWorker;
    /**
     * Null until initConfig runs; download targets, timestamp reads and cleaning all build on it.
     */
    private String mSlotFile = null;
    private Context mContext;
    /**
     * Three days in milliseconds, 259,200,000, which still fits in int arithmetic.
     */
    private static final long SLOT_LIFETIME = 1000 * 60 * 60 * 24 * 3;
    private static volatile SlotManager sManager;
    /**
     * Gives each thread its own Gson instance, created lazily.
     */
    private ThreadLocal<Gson> mGsonThreadLocal = new ThreadLocal<>();

    private SlotManager() {
        // A single background looper thread, so posted tasks run in submission order and never
        // overlap.
        HandlerThread wokThread = new HandlerThread("slot_worker");
        wokThread.start();
        mWorker = new Handler(wokThread.getLooper());
    }

    public static SlotManager getInstance() {
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (sManager == null) {
            synchronized (SlotManager.class) {
                if (sManager == null) {
                    sManager = new SlotManager();
                }
            }
        }
        return sManager;
    }

    public String getSlotFile() {
        return mSlotFile;
    }

    private void clearCMSCache() {
        CountyConfig.clearAll();
    }

    /**
     * You must call at first
     */
    public synchronized void initConfig(Context context) {
        mContext = context;
        SlotLog.i(TAG, "initConfig");
        // For example, a cache dir C gives C/py/slot_kb, the same place the asset copy writes to.
        mSlotFile = mContext.getCacheDir() + "/py/" + "slot_kb";
        File file = new File(mSlotFile + "/" + TIME_STAMP);
        // Once a timestamp file exists, the bundled assets are not copied again, so files from
        // later updates are not overwritten.
        if (!file.exists()) {
            if (mWorker != null) {
                mWorker.post(copyConfigFromAssets);
            }
        }
    }

    private final Runnable copyConfigFromAssets = () -> {
        // Returns early if initConfig has not yet stored a context.
        if (mContext == null) {
            return;
        }
        try {
            SlotLog.i(TAG, "copyConfigFromAssets");
            AssetCopier copier = new AssetCopier(mContext);
            List<String> assetFiles = copier.listAssetFiles("slot_kb");
            for (String filePath : assetFiles) {
                // Asset paths already start with slot_kb, so each file lands under the slot folder
                // at the same relative path.
                copier.copyAsset(filePath, mContext.getCacheDir() + "/py/" + filePath);
            }
        } catch (Exception e) {
        }
    };

    /**
     * Runs the similarity check on the calling thread and returns the result as JSON, or an empty
     * string if any exception occurs.
     */
    public synchronized String similar(Context context, String content, String packageName, String currentLanguage, long lifetime) {
        SlotLog.i(TAG, "similar is:" + content + "packageName is:" + packageName + "lifeTime is:" + lifetime);
        SimilarityBean similarityBean = null;
        try {
            similarityBean = SimilarityManager.getInstance().checkSimilarity(content, packageName, currentLanguage, lifetime);
            return getGson().toJson(similarityBean);
        } catch (Exception e) {
            Log.e(TAG, "similar err:" + e.getMessage());
            return "";
        }
    }

    public synchronized String queryCMS(Context context, String content) {
        SlotLog.i(TAG, "queryCMS message is:" + content);
        // Delegates to CmsManager and returns its result unchanged, logging both input and output.
        String result = CmsManager.getInstance().filterByLanguage(content);
        SlotLog.i(TAG, "queryCMS result is:" + result);
        return result;
    }

    public synchronized String queryCMS(Context context, String content, String currentLanguage) {
        SlotLog.i(TAG, "queryCMS message is:" + content);
        String result = CmsManager.getInstance().filterWithDictionary(content, currentLanguage);
        SlotLog.i(TAG, "queryCMS result is:" + result);
        return result;
    }


    /**
     * Any Throwable from parsing or posting is logged and swallowed, so a bad config string cannot
     * crash the caller.
     */
    public synchronized void upDataConfig(String jsonConfig) {
        try {
            exeUpdate(jsonConfig);
        } catch (Throwable t) {
            SlotLog.e(TAG, "upDataConfig err:", t);
        }
    }


    private void exeUpdate(String jsonConfig) {
        // Null or empty input is ignored without touching the worker.
        if (TextUtils.isEmpty(jsonConfig)) {
            return;
        }
        SlotLog.i(TAG, "upDataConfig:" + jsonConfig);
        // Expects a JSON array of entries such as [{"languageCode":"en","keywordsUrl":"..."}];
        // Gson fills the fields by name.
        List<RemoteDownLoadConfig> configs = getGson().fromJson(jsonConfig, new TypeToken<List<RemoteDownLoadConfig>>() {
        }.getType());
        // Parsing happens on the caller's thread, so parse errors surface in upDataConfig; the
        // download batch runs on the worker.
        mWorker.post(() -> {
            Flow.from(configs)
                    .map((remoteDownLoadConfig, emitter) -> {
                        return remoteDownLoadConfig;
                    })
                    .mapAsync((remoteDownLoadConfig, fileEmitter) -> {
                        SlotManager.this.downLoadSlot(remoteDownLoadConfig, new DownloadCallback(fileEmitter));
                        return null;
                    })
                    .toArray()
                    .subscribe(new Subscriber<File[]>() {
                        @Override
                        public void onResult(File[] object) {
                            // Starts true for a null or empty result, so an empty config list
                            // still refreshes the timestamp; otherwise one non-null file is
                            // enough.
                            boolean anyDownloaded = object == null || object.length == 0;
                            if (object != null) {
                                for (File downloaded : object) {
                                    if (downloaded != null) {
                                        anyDownloaded = true;
                                        break;
                                    }
                                }
                            }
                            // The timestamp is left alone only when every download failed, so
                            // checkUpdate keeps reporting that an update is due.
                            if (!anyDownloaded) {
                                SlotLog.i(TAG, "upDate jsonConfig files all failed");
                                return;
                            }
                            SlotLog.i(TAG, "upDate jsonConfig files success");
                            writeTimeStamp(System.currentTimeMillis());
                            // Clears CountyConfig's data once new files are in place.
                            SlotManager.this.clearCMSCache();
                        }
                    });
        });
    }

    /**
     * Starts one download from the config's URL into its folder under the slot directory, using
     * its file name. A null config, a rejected name or any other exception thrown here goes to the
     * callback's onFailure.
     */
    public void downLoadSlot(RemoteDownLoadConfig remoteDownLoadConfig, Downloader.Callback downloadCallback) {
        if (remoteDownLoadConfig == null) {
            downloadCallback.onFailure(new RuntimeException("url is empty"));
            return;
        }
        try {
            Downloader.getInstance().download(remoteDownLoadConfig.getKeywordsUrl(), remoteDownLoadConfig.getDownloadFile(mSlotFile), remoteDownLoadConfig.getFileName(), downloadCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // A rejected name still emits, so the batch finishes.
            downloadCallback.onFailure(e);
        }
    }

    /**
     * Forwards Downloader outcomes to a Flow emitter: each success or failure emits once, and
     * progress is ignored.
     */
    private static class DownloadCallback implements Downloader.Callback {
        private Emitter callback;

        public DownloadCallback(Emitter fileEmitter) {
            callback = fileEmitter;
        }

        @Override
        public void onSuccess(File downloadFile) {
            SlotLog.i(TAG, downloadFile.getAbsolutePath() + "downLoad Success!!!");
            callback.emit(downloadFile);
        }

        @Override
        public void onFailure(Exception e) {
            SlotLog.e(TAG, "onDownloadFailed err:", e);
            callback.emit(null);
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    private long readTimeStamp() {
        TextFileStore textFileStore = new TextFileStore();
        String s = textFileStore.readFile(mSlotFile + "/" + TIME_STAMP);
        // A missing or empty file reads as 0, which makes checkUpdate report that an update is
        // due.
        if (TextUtils.isEmpty(s)) {
            return 0;
        }

        long time = 0;
        try {
            time = Long.parseLong(s);
        } catch (Exception e) {
        }

        // A malformed value also leaves time at 0.
        return time;
    }

    private void writeTimeStamp(long timeStamp) {
        String time = String.valueOf(timeStamp);
        TextFileStore textFileStore = new TextFileStore();
        // The timestamp is written into the slot folder, so cleanCache deletes it along with the
        // keyword files.
        textFileStore.writeFile(time, mSlotFile + "/", TIME_STAMP);
    }

    public boolean checkUpdate() {
        long time = readTimeStamp();
        // For example, a timestamp written four days ago gives a difference above 259,200,000 ms,
        // so this returns true.
        return System.currentTimeMillis() - time > SLOT_LIFETIME;
    }

    public synchronized void cleanCache() {
        // Posted to the worker, so deletion runs after any copy or update already queued rather
        // than in the middle of one.
        mWorker.post(() -> {
            try {
                if (!TextUtils.isEmpty(mSlotFile)) {
                    File file = new File(mSlotFile);
                    if (file.exists()) {
                        deleteDir(file);
                    }
                }
                // CountyConfig's data is cleared even when the slot folder did not exist.
                clearCMSCache();
            } catch (Throwable t) {
                SlotLog.e(TAG, "upDataConfig err:", t);
            }
        });
    }

    /**
     * Deletes depth-first, children before their folder, and deletes a plain file directly. It
     * returns false at the first entry that cannot be deleted and leaves the rest in place.
     */
    boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String file : children) {
                boolean success = deleteDir(new File(dir, file));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Each thread gets its own Gson, created the first time that thread asks for one.
     */
    public Gson getGson() {
        if (mGsonThreadLocal.get() == null) {
            mGsonThreadLocal.set(new Gson());
        }
        return mGsonThreadLocal.get();
    }
}
