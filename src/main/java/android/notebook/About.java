package android.notebook;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

/*
 * The About activity shows some information about the app, together with
 * the version number. All text except the actual version
 * number is hard-coded here; it could be moved to strings.xml for a 
 * multi-lingual app.
 */
public class About extends Activity {
	// ...data members for this Activity.
	private TextView tvAbout;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // Set the typeface to Caslon for the text on this page.
        Typeface face=Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");
        
        // Fallback shown in the text if the package lookup below fails; on success it is replaced
        // by the manifest versionName.
        String versionName = "0.1";
        
        try {
			// Flag 0 asks for no extra package detail; only versionName is read. The lookup is for
			// this app's own package.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
		// Set the Caslon font for the text on this page.
        tvAbout = (TextView) findViewById(R.id.about_text);
        // Set the font before the text so the whole body renders in Caslon.
        tvAbout.setTypeface(face);
        tvAbout.setText("Notebook is a simple notepad application for Android. " +
        		"This is version " + versionName + ".\n\n" +
        		"Comments and suggestions for how to improve the app are also very welcome. " +
        		"Please email me, Mara, at help@notepad-app.example, quoting " +
        		"version number " + versionName + ".\n\n" +
        		"If you like Notebook, then please upgrade to the full version on the Market - " +
        		"extra features include password protection, email and more display options!\n\n" +
        		"The font used throughout is Caslon Old Face, based on William Caslon's " +
        		"original design, the most popular font of the 18th century.");
        
        // Linkify.ALL turns the email address in the text into a tappable link; it must run after
        // setText, since it scans the current text.
        Linkify.addLinks(tvAbout, Linkify.ALL);
    }
}
