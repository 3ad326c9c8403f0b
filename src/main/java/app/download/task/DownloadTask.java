/*
 * Base class for download tasks that are stored as rows in a SQLite table. It holds the shared
 * fields and maps them to and from a row through getColumnNames, getColumnDefinitions,
 * toContentValues and loadFromCursor. All four must name the same columns, and subclasses extend
 * each one with their own. Tasks sort by priority, compare equal by class, url and tag, and sync
 * with their DownloadManager through enqueue.
 */
package app.download.task;

import android.content.ContentValues;
import android.database.Cursor;

import com.plugin.common.Priority;
import com.plugin.strategy.common.DownloadState;

import download.DownloadManager;
import app.download.listener.DownloadListener;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloadTask implements Cloneable, Comparable<DownloadTask> {
    /**
     * Identifies the task together with url; getTag falls back to url when this is null.
     */
    protected Object tag;

    //下载网址,启动下载任务的必要条件
    protected String url;

    // MD5
    protected String md5;
    // 文件已经下载到的位置，即文件当前下载的长度。
    protected long finishedSize;
    // 文件的总长度
    protected long totalSize;
    //文件的存储路径
    protected String filePath;
    //当前下载状态
    protected DownloadState state;

    //创建时间
    protected long startTime;

    // 对应的文件名称
    protected String fileName;
    // 下载回调监听
    protected DownloadListener listener;
    //下载任务优先级
    protected Priority priority;
    // 当前下载失败原因
    protected int failType;
    //重试下载次数
    protected int retryTimes;
    //下载管理器
    protected DownloadManager manager;

    public abstract DownloadTask prepare();

    public DownloadTask setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Reads by column name; state and priority go through Enum.valueOf, which throws on a null or
     * unknown name. Tag, listener and manager are not stored, so they stay as they were.
     */
    public DownloadTask loadFromCursor(Cursor cursor) {
        this.url = cursor.getString(cursor.getColumnIndex("url"));
        this.md5 = cursor.getString(cursor.getColumnIndex("MD5"));
        this.finishedSize = cursor.getLong(cursor.getColumnIndex("finishedSize"));
        this.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
        this.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        this.state = DownloadState.valueOf(cursor.getString(cursor.getColumnIndex("downloadState")));
        this.startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
        this.retryTimes = cursor.getInt(cursor.getColumnIndex("retryDownloadTimes"));
        this.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        this.priority = Priority.valueOf(cursor.getString(cursor.getColumnIndex("downloadPriority")));
        this.failType = cursor.getInt(cursor.getColumnIndex("downloadFailType"));
        return this;
    }


    public abstract void setDownloadManager(DownloadManager manager);

    /**
     * State and priority become null here, so they must be set again before toContentValues is
     * called.
     */
    public void reset() {
        url = null;
        md5 = null;
        finishedSize = 0L;
        totalSize = 0L;
        filePath = null;
        state = null;
        startTime = 0L;
        retryTimes = 0;
        fileName = null;
        priority = null;
        failType = 0;
    }

    public List<String> getColumnNames() {
        List<String> list = new ArrayList<>();
        list.add("url");
        list.add("MD5");
        list.add("finishedSize");
        list.add("totalSize");
        list.add("filepath");
        list.add("downloadState");
        list.add("startTime");
        list.add("retryDownloadTimes");
        list.add("fileName");
        list.add("downloadPriority");
        list.add("downloadFailType");
        return list;
    }

    public abstract void cancel();

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Orders by descending ordinal. If this has ordinal 0 and the other has 2, the result is 2 - 0
     * = 2, so this sorts after the other. Equal or both-null priorities give 0; if only one of
     * them is null, NullPointerException is thrown.
     */
    public int compareTo(DownloadTask o) {
        if (this.priority == o.priority){
            return 0;
        }
        return o.priority.ordinal() - this.priority.ordinal();
    }

    /**
     * Both the url and the raw tag field must match, with null matching only null. A task whose
     * tag is null therefore differs from one whose tag equals its url, even though getTag returns
     * the same value for both.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            DownloadTask other = (DownloadTask) o;
            if (url != null) {
                if (url.equals(other.url)) {
                    if (tag != null) {
                        return tag.equals(other.tag);
                    } else {
                        return other.tag == null;
                    }
                } else {
                    return false;
                }
            } else if (other.url != null) {
                return false;
            } else if (tag != null) {
                return tag.equals(other.tag);
            } else {
                return other.tag == null;
            }
        }
    }

    /**
     * Every definition ends in ", " so a subclass can append more. Because url is UNIQUE, the
     * table holds at most one row per url.
     */
    protected String getColumnDefinitions() {
        String sql =
                "url" +
                        " text UNIQUE, " +
                        "MD5" +
                        " text, " +
                        "finishedSize" +
                        " integer, " +
                        "totalSize" +
                        " integer," +
                        "filepath" +
                        " text, " +
                        "downloadState" +
                        " text, " +
                        "startTime" +
                        " integer, " +
                        "retryDownloadTimes" +
                        " integer, " +
                        "fileName" +
                        " text, " +
                        "downloadPriority" +
                        " text, " +
                        "downloadFailType" +
                        " integer, ";
        return sql;
    }

    public abstract void deleteFile();

    public DownloadListener getListener() {
        return listener;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Uses the url only, so any two equal tasks hash the same.
     */
    public int hashCode() {
        int result = 1;
        return 31 * result + (this.url == null ? 0 : this.url.hashCode());
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Appends isMultiDomain as the last column after the trailing comma of the definitions.
     */
    public String getCreateTableSql() {
        StringBuffer sql = new StringBuffer();
        return sql.append("create table if not exists ")
                .append(getTableName())
                .append("(")
                .append(getColumnDefinitions())
                .append("isMultiDomain")
                .append(" integer ")
                .append(")").toString();
    }

    public abstract String getTableName();

    public Object getTag() {
        return tag == null ? url : tag;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getUrl() {
        return url;
    }

    /**
     * state and priority must be non-null, because name() is called on them. They are stored as
     * names that loadFromCursor turns back into enums.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("url", this.url);
        cv.put("MD5", this.md5);
        cv.put("finishedSize", this.finishedSize);
        cv.put("totalSize", this.totalSize);
        cv.put("filepath", this.filePath);
        cv.put("downloadState", this.state.name());
        cv.put("startTime", this.startTime);
        cv.put("retryDownloadTimes", this.retryTimes);
        cv.put("fileName", this.fileName);
        cv.put("downloadPriority", this.priority.name());
        cv.put("downloadFailType", this.failType);
        return cv;
    }

    /**
     * Syncs whichever task is passed in, not necessarily this one; the manager must be set.
     */
    public void enqueue(DownloadTask task) {
        manager.syncTask(task);
    }

    public abstract void pause();

    public abstract void resume();

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadTask setState(DownloadState state) {
        this.state = state;
        return this;
    }

    public DownloadTask setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadTask setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public DownloadTask setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }
}
