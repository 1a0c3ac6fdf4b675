/*
 * A preference screen that applies the language stored in Preferences before its resources load.
 * attachBaseContext reads a numeric language code. Code 0 keeps the system locale; any other code
 * maps to a language tag and gets a reconfigured, wrapped context.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceActivity;

import java.util.Locale;

import ro.pellenex.pelleNex.Settings.ContextWrapper;

public class CustomPreferenceActivity extends PreferenceActivity {

    /**
     * Sets the JVM default locale and the configuration locale, then attaches a context made from
     * that configuration. An empty tag returns without attaching anything.
     */
    private void changeLang(Context context, String lang) {
        if (lang.equalsIgnoreCase("")) return;

        Locale locale = new Locale(lang);

        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        // From Android N on, the locale list is also set as the process default and on the
        // configuration, because resource lookup there uses the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        // This is the only place the base context is attached on this path, so attachBaseContext
        // runs once per activity.
        super.attachBaseContext(ContextWrapper.wrap(context, locale));
    }

    /**
     * This runs before onCreate, which is why the language must be applied here for resources to
     * load in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Preferences prefs = new Preferences(newBase);
        int lang = prefs.getLanguage();
        if (lang == 0)
            super.attachBaseContext(newBase);
        else
            getLang_2(newBase, lang);
    }

    /**
     * Codes 1 to 4 map to en, hu, ro, and de; any other non-zero code falls back to en.
     */
    public void getLang_2(Context c, int l) {
        String s = null;
        switch (l) {
            case 1:
                s = "en";
                break;
            case 2:
                s = "hu";
                break;
            case 3:
                s = "ro";
                break;
            case 4:
                s = "de";
                break;
            default:
                s = "en";
        }
        changeLang(c, s);
    }
}
