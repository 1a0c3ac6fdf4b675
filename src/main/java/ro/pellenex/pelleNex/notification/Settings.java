/*
 * Screen for the notification settings: sound, vibration and a frequency number. onCreate shows
 * the values read through Preferences, and save writes the three back to the notificationsetting
 * file and closes the screen.
 */
package ro.pellenex.pelleNex.notification;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Preferences;

public class Settings extends Activity {

	private EditText frequency;
	private Button save;
	private CheckBox sound;
	private CheckBox vibrate;
	private Preferences preferences;

	private void initialization() {
		sound.setChecked(preferences.getSound());
		vibrate.setChecked(preferences.getVibration());
		frequency.setText("" + preferences.getFrequency());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.settings);

		super.onCreate(savedInstanceState);
		save = (Button) findViewById(R.id.save);
		sound = (CheckBox) findViewById(R.id.sound);
		vibrate = (CheckBox) findViewById(R.id.vibration);
		frequency = (EditText) findViewById(R.id.frequency);
		preferences = new Preferences(this);
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// Because of clear(), this save drops any other key in notificationsetting.
				SharedPreferences preferences = getSharedPreferences(
						"notificationsetting", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.putBoolean("sound", sound.isChecked());
				editor.putBoolean("vibration", vibrate.isChecked());
				int value;
				try {
					value = Integer.parseInt(frequency.getText().toString());
				} catch (NumberFormatException e) {
					// A blank or non-numeric frequency returns before commit, so nothing is stored
					// and the screen stays open.
					return;
				}
				editor.putInt("frequency", value);
				editor.commit();
				finish();
			}
		});

		// Any exception while reading the stored values is swallowed, leaving the widgets at their
		// layout defaults.
		try {
			initialization();

		} catch (Exception e) {

		}
	}
}
