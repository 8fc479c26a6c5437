/*
 * Static readers for the "shutter" and "forceSilent" boolean flags, each fetching the shared
 * preferences file anew on every call.
 */
package personal.narudore.remoteshutter;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsKt {
    public static final boolean isShutter(final Context context) {
        return getPrefs(context).getBoolean("shutter", false);
    }

    public static final boolean isForceSilent(final Context context) {
        return getPrefs(context).getBoolean("forceSilent", false);
    }

    /**
     * Any code that writes these flags must use this same file name and key, or the readers above
     * will not see the change.
     */
    public static final SharedPreferences getPrefs(final Context context) {
        // Both flags share this private "prefs" file and read false until written.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
