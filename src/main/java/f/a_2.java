/*
 * Thin static wrappers that pass tint, tint mode, auto-mirroring and layout direction calls
 * straight to the Drawable APIs. unwrapDrawable returns its argument unchanged, so callers always
 * get the same instance back.
 */
package f;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class a_2 {
    public static void setDrawableTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    public static boolean isDrawableAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static boolean setDrawableLayoutDirection(Drawable drawable, int layoutDirection) {
        // Returns what Drawable.setLayoutDirection reports, which is whether the drawable needs to
        // be redrawn.
        return drawable.setLayoutDirection(layoutDirection);
    }

    public static void setDrawableTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    public static Drawable unwrapDrawable(Drawable drawable) {
        return drawable;
    }
}
