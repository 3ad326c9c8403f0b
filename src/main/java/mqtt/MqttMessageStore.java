/*
 * Keeps received MQTT messages in a one-table SQLite database so that MqttManager can drop
 * repeats. saveMessage looks up the appId and msgId pair and inserts new rows stamped with the
 * current time. deleteExpiredMessages removes rows older than seven days. Each call opens the
 * writable database and closes it through try-with-resources.
 */
package mqtt;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MqttMessageStore extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mqtt_message.db";
    /**
     * Seven days in milliseconds: 604,800,000.
     */
    private static final long TIME_DUE = 7 * 24 * 60 * 60 * 1000L;

    private final Context context;

    /**
     * setIdleConnectionTimeout is an API 27 method; idle database connections close after 30 s.
     */
    @TargetApi(27)
    public MqttMessageStore(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        setIdleConnectionTimeout(30 * 1000);
        this.context = ctx;
    }

    /**
     * 保存mqtt消息
     * @param msgId   消息id
     * @param msgWho  消息来源
     * @param message 消息内容
     * @param msgType 消息类型
     * @return        true 表示新消息或数据库出错, false 表示重复消息
     */
    public boolean saveMessage(String msgId, String msgWho, String message, String msgType) {

        // A duplicate is any row with the same msg_app_id and msg_id. msgType is accepted but not
        // stored.
        try (SQLiteDatabase db = getWritableDatabase()) {
            boolean duplicate = false;

            Cursor cursor = db.query("message", new String[]{"_id"},
                    "msg_app_id = ? AND msg_id = ?",
                    new String[]{msgWho, msgId}, null, null, null);
            if (cursor != null) {
                duplicate = cursor.getCount() > 0;
                cursor.close();
            }

            Log.d("MqttManager", "addNewMessage duplicate = " + duplicate + ", msgId = " +msgId);

            if (!duplicate) {
                ContentValues cv = new ContentValues();
                cv.put("msg_id", msgId);
                cv.put("msg_app_id", msgWho);
                cv.put("msg_content", message);
                cv.put("msg_status", "1");
                cv.put("time", System.currentTimeMillis());
                db.insert("message", "", cv);
            }
            return !duplicate;

        } catch (SQLiteException e) {
            Log.e("MqttManager", Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * 删除过期信息
     */
    public void deleteExpiredMessages() {

        // Cutoff example: with the time at 1,000,000,000,000 ms, the bound is 999,395,200,000, and
        // every row whose time is earlier is deleted.
        try (SQLiteDatabase db = getWritableDatabase()) {
            Log.d("MqttManager", "clearDueMessage count = "
                    + db.delete("message", "time < ?",
                    new String[]{(System.currentTimeMillis() - TIME_DUE) + ""}));
        } catch (SQLiteException e) {
            Log.e("MqttManager", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message ("
                + "_id INTEGER PRIMARY KEY,"
                + "msg_id TEXT,"
                + "msg_app_id TEXT,"
                + "msg_content TEXT,"
                + "msg_status TEXT,"
                + "time LONG" + ");");
        Log.d("MqttManager", "create mqtt message table");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Calls onCreate without dropping the table.
        onCreate(db);
    }
}
