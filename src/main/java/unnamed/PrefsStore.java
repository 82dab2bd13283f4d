package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's string settings (tokens and the like), kept in SharedPreferences.
 */
public class PrefsStore {
    private static final String NAME = "prefs_store";
    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        // The application context lets the store outlive any single screen.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes in the background, but a getString right after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
