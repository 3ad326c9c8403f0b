package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.plugin.strategy.common.DownloadState;

import app.download.task.DownloadTask;

/**
 * Download task rows, one table per download manager (the task's table name), one row per url.
 */
public class TaskStore extends SQLiteOpenHelper {
    private static TaskStore instance;

    private TaskStore(Context context) {
        super(context, "download_tasks.db", null, 1);
    }

    public static synchronized TaskStore getInstance(Context context) {
        if (instance == null) {
            instance = new TaskStore(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each task creates its own table on first use.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase open(DownloadTask task) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(task.getCreateTableSql());
        return db;
    }

    public synchronized void insert(DownloadTask task) {
        open(task).insert(task.getTableName(), null, task.toContentValues());
    }

    public synchronized void update(DownloadTask task) {
        updateRow(task, task.toContentValues());
    }

    public synchronized void saveProgress(DownloadTask task) {
        ContentValues cv = new ContentValues();
        cv.put("finishedSize", task.getFinishedSize());
        cv.put("totalSize", task.getTotalSize());
        cv.put("downloadState", task.getState().name());
        updateRow(task, cv);
    }

    public synchronized void markPaused(DownloadTask task) {
        ContentValues cv = new ContentValues();
        cv.put("downloadState", DownloadState.PAUSE.name());
        updateRow(task, cv);
    }

    private void updateRow(DownloadTask task, ContentValues cv) {
        open(task).update(task.getTableName(), cv, "url=?", new String[]{task.getUrl()});
    }

    /**
     * Returns a copy of the task loaded from its stored row, or null when no row has its url.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends DownloadTask> T find(T task) {
        try (Cursor c = open(task).query(task.getTableName(), null, "url=?", new String[]{task.getUrl()},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return (T) ((DownloadTask) task.clone()).loadFromCursor(c);
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
