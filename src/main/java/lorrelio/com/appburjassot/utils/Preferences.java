package lorrelio.com.appburjassot.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Text values kept in the default SharedPreferences, the same file other screens read directly.
 */
public class Preferences {

    private final SharedPreferences sharedPreferences;

    private Preferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @param context any context
     * @return the preferences of that context's application
     */
    public static Preferences getInstance(Context context) {
        // Each call makes a new wrapper, but all of them use the one default file, so a value
        // written through one is seen by the others.
        return new Preferences(context);
    }

    /**
     * @param key name of the value
     * @return the stored text, or "" when there is none
     */
    public String getValue(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Stores a text value.
     * @param key name of the value
     * @param value text to store
     */
    public void setValue(String key, String value) {
        // commit() writes synchronously on the calling thread. A null value removes the key, so
        // getValue then returns "".
        sharedPreferences.edit().putString(key, value).commit();
    }
}
