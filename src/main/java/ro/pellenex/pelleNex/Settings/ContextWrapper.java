/*
 * Returns a context whose resources resolve with one chosen locale. It copies the base
 * configuration, sets the locale on the copy and creates a configuration context from it.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * A context whose resources use the given locale.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        // The copy leaves the base context's own configuration unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // LocaleList exists only from Android N, API 24, so older versions take a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.setLocale(locale);
        }
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}
