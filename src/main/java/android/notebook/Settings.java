package android.notebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/*
 * The Settings Activity holds the check box that sorts the list of notes by most
 * recently edited, stored as the boolean "recent" in the shared preferences, and
 * the button to the About Activity.
 */
public class Settings extends Activity {
	// ...data members for this Activity.
	private CheckBox mRecent;
	private Button mAboutButton;
	SharedPreferences settings;

	// ...method that's called when the Activity is created.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Using AllNotes' file name means both Activities read the same "recent" value.
		settings = getSharedPreferences(AllNotes.PREFS_NAME, 0);

		// Set the font for the text on this page.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");

		// Show the stored sort order, and store each change to it at once.
		mRecent = (CheckBox) findViewById(R.id.recent);
		mRecent.setTypeface(face);
		// The box is unchecked when the preference was never set, so lists start alphabetical.
		mRecent.setChecked(settings.getBoolean("recent", false));
		mRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("recent", isChecked);
				// commit stores the value synchronously, so it is saved before Back starts a list
				// that reads "recent" to choose its order.
				editor.commit();
			}
		});

		mAboutButton = (Button) findViewById(R.id.about_button);
		mAboutButton.setTypeface(face);
		mAboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(Settings.this, About.class);
				startActivity(i);
			}
		});
	}

	// ...method that sends the Back button to a fresh list of all notes, so that
	// the new sort order shows.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			Intent i = new Intent(this, AllNotes.class);
			// CLEAR_TOP removes whatever sits above an existing AllNotes in the task instead of
			// stacking a second list.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// Returning true consumes Back, so the default handling doesn't run as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
