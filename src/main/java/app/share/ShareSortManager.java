/*
 * Watches a set of secure system settings and, whenever one changes, reads its text value, splits
 * it into fields and hands them to the matching track method of AthenaDelegator. onServiceCreate
 * stores the context and registers one ContentObserver per setting key. Each observer's onChange
 * reads the current value and calls the apply method for that key, which checks the field count
 * before tracking. Every registered observer is also kept in a list so onServiceDestory can
 * unregister them. All observers and apply methods share the context field, so it must be set
 * before any observer is registered or fires.
 */
package app.share;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.athena.AthenaDelegator;

import jobs.InitializableService;

public class ShareSortManager extends InitializableService {
    /**
     * Single shared instance, created lazily by getInstance; volatile so a thread that sees it
     * non-null also sees a fully constructed object.
     */
    private static volatile ShareSortManager instance;
    /**
     * Set by onServiceCreate and read by every observer and apply method; null until then.
     */
    private Context context;
    /**
     * Every observer passed to registerObserver, in registration order, kept so onServiceDestory
     * can unregister each one.
     */
    private final List<ContentObserver> observers = new ArrayList<>();

    /**
     * Registers the observer with the content resolver and records it, so every registration has a
     * matching unregister on destroy. Every call site here passes false for notifyForDescendants,
     * so only the exact setting URI triggers the observer.
     */
    private void registerObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
        observers.add(observer);
    }

    /**
     * Expects nine fields separated by the two-character sequence ",:", which split treats as a
     * regex matching that exact pair, as in "a,:b,:c,:d,:e,:f,:g,:h,:i". Any other count, a null
     * value or an empty value is dropped without tracking.
     */
    private void applyResolverClick(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(",:");
        if (value != null && value.length == 9) {
            AthenaDelegator.getInstance(context).trackOpenModePanelClick(value);
        }
    }

    /**
     * A null value (returned by getString when the key is unset) or an empty value is ignored.
     * Exactly four colon-separated fields are required; split drops trailing empty strings, so
     * "a:b:c:" gives three fields and is ignored.
     */
    private void applyLongPressShare(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value.length == 4) {
            AthenaDelegator.getInstance(context).trackLongPressShare(value);
        }
    }

    /**
     * Same pattern with two fields: "x:y" is tracked, while "x" or "x:y:z" is not.
     */
    private void applyLongPressOpen(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value.length == 2) {
            AthenaDelegator.getInstance(context).trackLongPressOpen(value);
        }
    }

    /**
     * Needs exactly three fields; the whole array goes to the tracker.
     */
    private void applyShareSecret(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value.length == 3) {
            AthenaDelegator.getInstance(context).trackShareSecretSetting(value);
        }
    }

    /**
     * Needs exactly two fields; the whole array goes to the tracker.
     */
    private void applySharePeople(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value.length == 2) {
            AthenaDelegator.getInstance(context).trackSharePeople(value);
        }
    }

    /**
     * Needs exactly eight colon-separated fields; the whole array goes to the tracker.
     */
    private void applyShareFinish(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value.length == 8) {
            AthenaDelegator.getInstance(context).trackShareFinishDetail(value);
        }
    }

    /**
     * Requires three fields but forwards only the first two; for "a:b:c" the tracker receives "a"
     * and "b".
     */
    private void applyAppListSort(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value != null && value.length == 3) {
            AthenaDelegator.getInstance(context).trackApplyListSort(value[0],value[1]);
        }
    }

    /**
     * Same shape as applyAppListSort: three fields are required and the first two are passed on.
     */
    private void applyStartShare(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value != null && value.length == 3) {
            AthenaDelegator.getInstance(context).trackSharePanelShow(value[0],value[1]);
        }
    }

    /**
     * Four fields are required and the first three are passed; "a:b:c:d" sends "a", "b" and "c".
     */
    private void applyFinishShare(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value != null && value.length == 4) {
            AthenaDelegator.getInstance(context).trackShareFinish(value[0],value[1],value[2]);
        }
    }

    /**
     * Three fields are required; the first two go to the open-mode panel tracker.
     */
    private void applyStartResolver(String values) {
        if (values == null || values.isEmpty()) return;
        String[] value = values.split(":");
        if (value != null && value.length == 3) {
            AthenaDelegator.getInstance(context).trackOpenModePanel(value[0],value[1]);
        }
    }


    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists. The second check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ShareSortManager getInstance() {
        if (instance == null) {
            synchronized (ShareSortManager.class) {
                if (instance == null) {
                    instance = new ShareSortManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers ten observers, one per setting key. Each is bound to a new Handler(), which takes
     * the calling thread's Looper, so this must run on a thread that has one, and every onChange
     * is delivered on that thread.
     */
    private void registerSettingObservers() {
        registerObserver(
                Settings.Secure.getUriFor("os_start_share"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","os_start_share has changed");
                        // Reads the value again on each change because onChange(boolean) carries
                        // no value. If the setting was removed, this is null and applyStartShare
                        // returns early.
                        String values = Settings.Secure.getString(context.getContentResolver(), "os_start_share");
                        applyStartShare(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("os_finish_share"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","os_finish_share has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "os_finish_share");
                        applyFinishShare(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("os_start_resolver"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","os_start_resolver has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "os_start_resolver");
                        applyStartResolver(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("os_app_list_sort"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","os_app_list_sort has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "os_app_list_sort");
                        applyAppListSort(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("os_resolver_click"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","os_resolver_click has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "os_resolver_click");
                        applyResolverClick(values);
                    }
                }
        );
        registerObserver(
                Settings.Secure.getUriFor("share_finish"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        // Logs the raw value before parsing, so malformed values that
                        // applyShareFinish drops still appear in the log.
                        String values = Settings.Secure.getString(context.getContentResolver(), "share_finish");
                        Log.d("ShareSortManager", "share finish values: " + values);
                        applyShareFinish(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("share_people"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","share people has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "share_people");
                        Log.d("ShareSortManager","share people values: " + values);
                        applySharePeople(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("share_secret_setting"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","share secret has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "share_secret_setting");
                        Log.d("ShareSortManager","share secret values: " + values);
                        applyShareSecret(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("long_press_share"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","share long press has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "long_press_share");
                        Log.d("ShareSortManager","long press values: " + values);
                        applyLongPressShare(values);
                    }
                }
        );

        registerObserver(
                Settings.Secure.getUriFor("long_press_open"), false, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Log.d("ShareSortManager","open long press has changed");
                        String values = Settings.Secure.getString(context.getContentResolver(), "long_press_open");
                        Log.d("ShareSortManager","open long press values: " + values);
                        applyLongPressOpen(values);
                    }
                }
        );
    }

    @Override
    public void onServiceCreate(Context newContext) {
        super.onServiceCreate(newContext);
        // The context must be stored before registerSettingObservers, since registerObserver and
        // each onChange use it.
        this.context = newContext;
        registerSettingObservers();
    }

    @Override
    public void onServiceDestory() {
        // Unregisters every recorded observer, then clears the list so a later onServiceCreate
        // starts with no old entries in it.
        for (ContentObserver observer : observers) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
    }
}
