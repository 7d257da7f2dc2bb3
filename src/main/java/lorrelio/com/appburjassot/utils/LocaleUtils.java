package lorrelio.com.appburjassot.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Applies the language chosen in the app to a screen before its layout is inflated.
 */
public class LocaleUtils {

    /**
     * Called from an activity's constructor, when it has no Context yet, so neither its resources
     * nor its preferences can be read. The language dialog makes its choice the default Locale;
     * when that differs from the device's language the activity gets it as an override
     * configuration, applied when its resources are first created. Otherwise nothing changes and
     * onResume applies the stored language.
     * @param wrapper the activity being constructed
     */
    public static void updateConfiguration(ContextThemeWrapper wrapper) {
        Locale locale = Locale.getDefault();
        // Compared with the system locale because there is no Context yet; Resources.getSystem()
        // needs none.
        if (!locale.equals(Resources.getSystem().getConfiguration().locale)) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            // Must run before the activity's resources are first used, and only once. Otherwise
            // ContextThemeWrapper throws IllegalStateException, which is why it is called from the
            // constructor.
            wrapper.applyOverrideConfiguration(configuration);
        }
    }
}
