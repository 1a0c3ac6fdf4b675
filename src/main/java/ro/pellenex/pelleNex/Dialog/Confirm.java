/*
 * A screen with no title bar that shows the passed question text with yes and no buttons. Both
 * buttons share one click handler, which sets the result and closes the screen.
 */
package ro.pellenex.pelleNex.Dialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomActivity;

/**
 * Asks a yes/no question given in the extra "text", in the chosen language. Yes returns RESULT_OK, no
 * RESULT_CANCELED.
 */
public class Confirm extends CustomActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws once the
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm);
        ((TextView) findViewById(R.id.confirm_text)).setText(getIntent().getStringExtra("text"));
        ((Button) findViewById(R.id.confirm_yes)).setOnClickListener(this);
        ((Button) findViewById(R.id.confirm_no)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click not on the yes button, the no button included, reports RESULT_CANCELED;
        // leaving with back also gives RESULT_CANCELED, the activity default.
        setResult(v.getId() == R.id.confirm_yes ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
