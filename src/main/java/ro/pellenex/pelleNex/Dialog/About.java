/*
 * Shows a title-less About screen from the about layout. One text view gets a clickable web link
 * built from HTML, and the other gets the installed package's version name. If the package lookup
 * fails, the stack trace is printed and the version view keeps its layout text.
 */
package ro.pellenex.pelleNex.Dialog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import ro.pellenex.pelleNex.R;

public class About extends Activity {

    private TextView version, web;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        version = (TextView)findViewById(R.id.version);
        web = (TextView)findViewById(R.id.web);

        web.setText(Html.fromHtml("<a href=\"http://www.fleet-tracker.example\">www.fleet-tracker.example</a>"));
        // Without LinkMovementMethod the anchor from Html.fromHtml is drawn, but tapping it does
        // not open the link.
        web.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
