package app.offer;

import android.content.Context;

/**
 * Reads and writes the "openEnable" flag in the "com.obdaza.offer.open" preferences; it reads as
 * false until set.
 */
public class OfferPrefs {
    public static boolean isOpenEnabled(Context context) {
        return context.getSharedPreferences("com.obdaza.offer.open", Context.MODE_PRIVATE)
                .getBoolean("openEnable", false);
    }

    public static void setOpenEnabled(Context context, boolean enable) {
        context.getSharedPreferences("com.obdaza.offer.open", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("openEnable", enable)
                .apply();
    }

}
