package lorrelio.com.appburjassot.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lorrelio.com.appburjassot.utils.main.Network;

/**
 * Constants and small helpers shared by the whole app: server address, stored language and
 * session flags, links to the town council's profiles and the defaults of the maps.
 */
public class AppUtilites {

    /**
     * Server's language code for Valencian ("ca" in the app).
     */
    private static final int VALENCIA = 2;
    /**
     * Server's language code for Spanish ("es" in the app).
     */
    private static final int CASTELLA = 1;

    /**
     * Days after the last sync of notifications before the list asks the server again.
     */
    public static final int DIFF_DAYS_NOTIFICATIONS = 1;
    /**
     * Days after the last sync of sent incidences before the list asks the server again.
     */
    public static final int DIFF_DAYS_INCIDENCES = 1;

    /**
     * Replaces the "VIA" token of the share texts.
     */
    public static final String shareTextVia = "@AjBurjassot";

    /**
     * Profiles and pages opened from the app. The pharmacies page has one address per language
     * code that getLanguageInUse returns, "es" or "ca".
     */
    public static final String twitterProfile = "https://twitter.com/AjBurjassot";
    public static final String facebookProfile = "https://www.facebook.com/AjuntamentDeBurjassot";
    public static final String youtubeProfile = "https://www.youtube.com/user/AjuntamentBurjassot";
    public static final String web = "https://www.burjassot.org";
    public static final String pharmacies_es = "https://www.burjassot.org/es/farmacias";
    public static final String pharmacies_ca = "https://www.burjassot.org/va/farmacies";

    /**
     * Centre of the town, the default position of the maps.
     */
    public static final double lat = 39.5096;
    /**
     * The negative longitude is west of Greenwich; lat and lng together give the default map
     * centre.
     */
    public static final double lng = -0.4133;

    /**
     * Key of the web maps services; none is needed by the replacement server.
     */
    public static final String maps_web_apikey = "";

    /**
     * Address of the server, without a trailing slash.
     * @return the system property "appburjassot.server", or http://localhost:8080
     */
    public static String getPath() {
        // Read on every call rather than cached, so a property set later, such as by a test, still
        // applies.
        return System.getProperty("appburjassot.server", "http://localhost:8080");
    }

    /**
     * Address of the maps and geocoding services, without a trailing slash.
     * @return the system property "appburjassot.maps", or https://maps.googleapis.com
     */
    public static String getMapsPath() {
        return System.getProperty("appburjassot.maps", "https://maps.googleapis.com");
    }

    /**
     * Language chosen in the app.
     * @param context any context
     * @return "ca", "es", or "" when none has been stored yet
     */
    public static String getLanguageInUse(Context context) {
        // Callers must treat "" as no choice made yet, since it is returned until setLanguageInUse
        // runs.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
    }

    /**
     * Stores the language chosen in the app.
     * @param context any context
     * @param language "ca" or "es"
     */
    public static void setLanguageInUse(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("language", language);
        // commit() writes synchronously, so the language is stored before the caller goes on.
        editor.commit();
    }

    /**
     * @param context any context
     * @return true while a user session is stored
     */
    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loggedIn", false);
    }

    /**
     * @param context any context
     * @return true when a logout could not reach the server and must be sent again
     */
    public static boolean hasDeferredLogout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("deferredLogout", false);
    }

    /**
     * @param context any context
     * @return the stored user id as text, "-1" when nobody is logged in
     */
    public static String getUserId(Context context) {
        // Read with getInt, so a value of another type under "id" makes it throw
        // ClassCastException.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("id", -1));
    }

    /**
     * @return the server's code of the Valencian language
     */
    public static int getValencia() {
        return VALENCIA;
    }

    /**
     * @return the server's code of the Spanish language
     */
    public static int getCastella() {
        return CASTELLA;
    }

    /**
     * MD5 digest of a text, as 32 lowercase hexadecimal digits. A null text (no ANDROID_ID) is
     * digested as "".
     * @param text text to digest
     * @return the digest
     */
    public static String md5(String text) {
        // A device without ANDROID_ID still gets a digest instead of a NullPointerException.
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes gives the same digest on every device, whatever its default
            // charset.
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff makes the byte unsigned, so (byte) -1 prints as "ff" rather than
                // "ffffffff". MD5 gives 16 bytes, so the result has 32 digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            Log.d("DEBUG", "MD5 not available", e);
            // Every Java platform must provide both MD5 and UTF-8, so this path is not expected to
            // run; it returns "" rather than throwing.
            return "";
        }
    }

    /**
     * @param target text typed by the user
     * @return true when the text is a well formed email address
     */
    public static boolean isValidEmail(CharSequence target) {
        // isEmpty also covers null, so a null target gives false without reaching the pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * @param context any context
     * @return true when the device has a connected network
     */
    public static boolean isConnectedToNetwork(Context context) {
        return Network.isConnectedToNetwork(context);
    }
}
