/*
 * Base activity that applies the language chosen in Preferences before the activity gets its
 * context. A stored 0 attaches the system context unchanged. Any other number becomes a language
 * code, then a Locale set as the default, then a configuration context wrapped by the app's
 * ContextWrapper.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import ro.pellenex.pelleNex.Settings.ContextWrapper;

public class CustomActivity extends AppCompatActivity {

    /**
     * On an empty code this returns without attaching any base context, so it must only receive a
     * non-empty code; getLang_2 always supplies one. On API 24 and above, the default LocaleList
     * is replaced as well.
     */
    private void changeLang(Context context,String lang) {
        if (lang.equalsIgnoreCase(""))
            return;
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                context = context.createConfigurationContext(config);

            } else {
                config.setLocale(locale);
                context = context.createConfigurationContext(config);
            }
        super.attachBaseContext(ContextWrapper.wrap(context, locale));

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        Preferences preferences =new Preferences(newBase);
        if (preferences.getLanguage() == 0)
            super.attachBaseContext(newBase);
        else
            getLang_2(newBase,preferences.getLanguage());
    }
    /**
     * Numbers 1 to 4 give en, hu, ro and de, and any other value falls back to en. The call ends
     * in super.attachBaseContext, which Android accepts only once per activity, so this works only
     * from within attachBaseContext.
     */
    public void getLang_2(Context context,int LangInt){
        String  lang="en";
        switch (LangInt){
            case 1: lang="en"; break;
            case 2: lang="hu"; break;
            case 3:lang="ro"; break;
            case 4:lang="de"; break;
        }
        changeLang(context, lang);
    }


}
