/*
 * Shows the licenses HTML page bundled in the app's assets inside a WebView from the activity
 * layout.
 */
package ro.pellenex.pelleNex.Activity;

import android.os.Bundle;
import android.webkit.WebView;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomActivity;

public class LicensesActivity extends CustomActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/licenses.html");
    }
}
