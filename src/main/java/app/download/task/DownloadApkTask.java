/*
 * Tracks one APK download, keeps its progress and state in fields that are stored in a SQLite
 * table, and passes events to an optional callback. The constructor installs a WeakTaskListener as
 * the inherited listener. Each event that listener receives is routed into a private handler here.
 * The handler updates state, syncs with the manager (syncTask on progress, markFinished or
 * markFailed at the end) and then calls the callback. The base row layout is extended with the
 * isMultiDomain and pkgName columns.
 */
package app.download.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.plugin.common.Priority;
import com.plugin.strategy.common.DownloadState;

import download.DownloadManager;
import app.download.listener.AbstractDownloadListener;
import app.download.listener.DownloadListener;
import util.Logger2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadApkTask extends DownloadTask {

    /**
     * Stored as the isMultiDomain column; it is true after construction and after reset().
     */
    private boolean multiDomain;
    private String apkName;
    /**
     * Set by pause() and cleared by prepare() and by every progress event; while it is true,
     * onFailed still records the failure but does not call the callback's onDownloadFail.
     */
    private boolean paused = false;

    /**
     * External listener held strongly and told about every event, as opposed to the inherited
     * listener, which receives the raw events.
     */
    private DownloadListener callback;

    /**
     * Package-private, so outside code builds tasks through DownloadTaskFactory. The listener
     * holds the task only weakly, so once the task is garbage collected its events are dropped.
     */
    DownloadApkTask() {
        this.startTime = System.currentTimeMillis();
        // 默认支持多域名
        multiDomain = true;
        // 默认高优先级
        this.priority = Priority.HIGH;
        // 文件状态默认为初始状态
        this.state = DownloadState.INITIAL;
        this.listener = new WeakTaskListener(this);
    }

    public void cancel() {

    }

    private void removeFile(String filePath, String fileName) {
        File f = new File(filePath + File.separator + fileName);
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    private boolean shouldRetry() {
        return false;
    }

    /**
     * Order is state FAILED, failType, then manager.markFailed, and only then the callback, so the
     * callback sees the manager already updated.
     */
    private void onFailed(int failType, String msg, String exceptionMsg) {
        Logger2.info("AndroidNetwork_DownloadApkTask", "下载结果为失败");
        this.state = DownloadState.FAILED;
        this.failType = failType;
        notifyFailed();
        if (!paused && callback != null) {
            callback.onDownloadFail(failType, msg, exceptionMsg);
        }
    }

    /**
     * Both sizes come from the file on disk: a 2048-byte file gives finishedSize 2048 and
     * totalSize 2048, whatever progress reported earlier.
     */
    private void handleFinished(File file) {
        long fileLegth = file.length();
        Logger2.info("AndroidNetwork_DownloadApkTask","下载成功，校验成功 " + fileLegth + "/" + fileLegth);

        this.state = DownloadState.FINISHED;
        this.finishedSize = fileLegth;
        this.totalSize = fileLegth;
        if (callback != null) {
            callback.onDownloadFinish(file);
        }
    }

    /**
     * State and callback are handled before manager.markFinished, the reverse of the failure
     * order.
     */
    private void onFinished(File file) {
        handleFinished(file);
        notifyFinished();
    }

    /**
     * Chooses between retry and onFailed through shouldRetry; as shown, shouldRetry returns false,
     * so errors reach onFailed.
     */
    private void handleError(int failType, String msg, String exceptionMsg) {
        if (shouldRetry()) {
            retry();
        } else {
            onFailed(failType, msg, exceptionMsg);
        }
    }

    /**
     * Changes only the local state and the callback; the manager is not told here.
     */
    private void onPaused() {
        Logger2.debug("AndroidNetwork_DownloadApkTask","onPaused tag = " + tag);
        this.state = DownloadState.PAUSE;
        if (callback != null) {
            callback.onDownloadPause();
        }
    }

    /**
     * Every progress event writes the task back through enqueue, which calls manager.syncTask, so
     * a manager must be set before the download runs. paused is cleared last, so a progress event
     * after pause() turns failure callbacks back on.
     */
    private void onProgress(long finished, long total) {
        this.finishedSize = finished;
        this.totalSize = total;
        this.state = DownloadState.DOWNLOADING;
        Logger2.debug("AndroidNetwork_DownloadApkTask","下载进度：" + finishedSize + "/" + totalSize + "  " + url);
        enqueue(this);
        if (callback != null) {
            callback.onDownloadProgress(finished, total);
        }
        paused = false;
    }

    private void onStarted() {
        Logger2.debug("AndroidNetwork_DownloadApkTask","开始下载：" + finishedSize + "/" + totalSize + "  " + url);
        if (callback != null) {
            callback.onDownloadStart();
        }
    }

    /**
     * Resets the state to INITIAL and hands the same instance back to the manager to start again.
     */
    private void retry() {
        this.setState(DownloadState.INITIAL);
        manager.startTask(this);
    }

    /**
     * Both notify methods call the manager directly, so they throw NullPointerException if
     * setDownloadManager was never called.
     */
    public void notifyFinished() {
        manager.markFinished(this);
    }

    public void notifyFailed() {
        manager.markFailed(this);
    }


    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public DownloadApkTask setCallback(DownloadListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns null when url is null or empty, and callers must treat that as a refused task.
     * Otherwise the tag defaults to the url and any earlier pause is forgotten.
     */
    @Override
    public DownloadApkTask prepare() {
        if (TextUtils.isEmpty(this.url)) {
            return null;
        }
        if (tag == null) {
            this.tag = this.url;
        }
        paused = false;
        return this;
    }

    /**
     * A null cursor yields null. The base columns are read first, and isMultiDomain is true for
     * any non-zero integer.
     */
    @Override
    public DownloadApkTask loadFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        super.loadFromCursor(cursor);
        this.multiDomain = cursor.getInt(cursor.getColumnIndex("isMultiDomain")) != 0;
        this.apkName = cursor.getString(cursor.getColumnIndex("pkgName"));
        return this;
    }

    /**
     * The manager is used both to sync the task and to name its table, as getTableName shows.
     */
    @Override
    public void setDownloadManager(DownloadManager manager) {
        this.manager = manager;
    }

    /**
     * Restores only the persisted fields; paused, callback, tag, listener and manager keep their
     * values.
     */
    public void reset() {
        super.reset();
        multiDomain = true;
        apkName = null;
    }

    /**
     * These names must match the keys in toContentValues and the columns in getColumnDefinitions.
     */
    public List<String> getColumnNames() {
        List<String> names = super.getColumnNames();
        names.add("isMultiDomain");
        names.add("pkgName");
        return names;
    }

    @Override
    public void deleteFile() {
        removeFile(filePath, fileName);
    }

    /**
     * The base definitions end in ", ", so the two extra columns can be appended; the result ends
     * without a comma, ready for the closing parenthesis.
     */
    @Override
    protected String getColumnDefinitions() {
        StringBuffer sql = new StringBuffer(super.getColumnDefinitions());
        return sql.append("isMultiDomain")
                .append(" integer, ")
                .append("pkgName")
                .append(" text ").toString();
    }

    /**
     * Does not append isMultiDomain as the base version does, because getColumnDefinitions here
     * already includes it.
     */
    @Override
    public String getCreateTableSql() {
        StringBuffer sql = new StringBuffer();
        return sql.append("create table if not exists ")
                .append(getTableName())
                .append("(")
                .append(getColumnDefinitions())
                .append(")").toString();
    }

    /**
     * Tasks that share a manager share a table named by it; without a manager a fixed fallback
     * name is used.
     */
    @Override
    public String getTableName() {
        if (manager != null) {
            return manager.getName();
        }
        Logger2.info("AndroidNetwork_DownloadApkTask"," getTableName task has not binder manager,use default table name!");
        return "tr_apk_download";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        // The boolean goes into ContentValues as is, and loadFromCursor reads it back as an
        // integer compared against zero.
        cv.put("isMultiDomain", multiDomain);
        cv.put("pkgName", apkName);
        return cv;
    }

    /**
     * Sets paused before routing through the listener, so onPaused runs with the flag already set.
     * If setListener has replaced the listener, the call goes there instead.
     */
    @Override
    public void pause() {
        paused = true;
        listener.onDownloadPause();
    }

    /**
     * Only fires a start event, which reaches onStarted and the callback; the state is left
     * unchanged.
     */
    @Override
    public void resume() {
        listener.onDownloadStart();
    }

    @Override
    public String toString() {
        return "DownloadApkTask{" +
                "apkName='" + apkName + '\'' +
                ", tag=" + tag +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", finishedSize=" + finishedSize +
                ", totalSize=" + totalSize +
                ", filePath='" + filePath + '\'' +
                ", downloadState=" + state +
                ", fileName='" + fileName + '\'' +
                ", downloadFailType=" + failType +
                ", downloadManager=" + manager +
                '}';
    }

    /**
     * Each method calls the superclass handler first and then forwards to the task if it is still
     * reachable. Failures go to handleError rather than straight to onFailed.
     */
    public static class WeakTaskListener extends AbstractDownloadListener {
        WeakReference<DownloadApkTask> taskRef;

        public WeakTaskListener(DownloadApkTask task) {
            taskRef = new WeakReference<>(task);
        }

        @Override
        public void onDownloadProgress(long finished, long total) {
            super.onDownloadProgress(finished, total);
            DownloadApkTask task = taskRef.get();
            if (task != null) {
                task.onProgress(finished, total);
            }
        }

        @Override
        public void onDownloadStart() {
            super.onDownloadStart();
            DownloadApkTask task = taskRef.get();
            if (task != null) {
                task.onStarted();
            }
        }

        @Override
        public void onDownloadPause() {
            super.onDownloadPause();
            DownloadApkTask task = taskRef.get();
            if (task != null) {
                task.onPaused();
            }
        }

        @Override
        public void onDownloadFinish(File apk) {
            super.onDownloadFinish(apk);
            DownloadApkTask task = taskRef.get();
            if (task != null) {
                task.onFinished(apk);
            }
        }

        @Override
        public void onDownloadFail(int failType, String msg, String exMsg) {
            super.onDownloadFail(failType, msg, exMsg);
            DownloadApkTask task = taskRef.get();
            if (task != null) {
                task.handleError(failType, msg, exMsg);
            }
        }
    }
}
