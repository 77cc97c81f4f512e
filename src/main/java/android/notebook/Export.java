package android.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/*
 * Simple Activity that enables users to export their notes to a txt
 * file in their SD card, saved as 'notebook.txt'. The export itself is
 * done by NotesDbAdapter.java's exportDataHandler() method.
 */
public class Export extends Activity {
	// ...data members for this Activity.
	private TextView tvInstructions;
	private Button mButton;
	private NotesDbAdapter mDbHelper;
	
	// ...constants.
	final int EXPORT_WARNING = 999;
	/**
	 * Dialog ids are local to this activity; 999 here does not clash with the same value in other
	 * activities.
	 */
	final int SD_WARNING = 997;
	
	// ...method that's called when the Activity is created.
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDbHelper = new NotesDbAdapter(this);
        // The database is opened before any click can call exportDataHandler, and closed in
        // onDestroy.
        mDbHelper.open();
        
        setContentView(R.layout.export);
        
        // Set the font for the text on this page.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");
        	
        tvInstructions = (TextView) findViewById(R.id.export_instructions);
        tvInstructions.setTypeface(face);
        
        // The export button uses the id search_button in the export layout.
        mButton = (Button) findViewById(R.id.search_button);
        mButton.setTypeface(face);
        
        // Set the action that will happen when the Export button is clicked.
        // What this does is check that you have an SD card, then try to copy your notes to it.
        // If you don't have an SD card then it shows an error message.
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {	
            	// Export is only tried when the state is MEDIA_MOUNTED, meaning read-write access;
            	// a read-only or shared card goes to SD_WARNING.
            	String state = Environment.getExternalStorageState();
            	if (state.equals(Environment.MEDIA_MOUNTED)) {
            		// A false return means the write failed even though the card was mounted.
            		if (mDbHelper.exportDataHandler()) {
            			int duration = Toast.LENGTH_LONG;
            			Context context = getApplicationContext();
            			CharSequence text = "Successfully exported to the SD card! Saved as notebook.txt. Mount your phone via USB to retrieve the notes.";
            			Toast toast = Toast.makeText(context, text, duration);
            			toast.show();
            			
            			// A new list screen is started on success while this activity is not
            			// finished, so it stays on the back stack.
            			Intent i = new Intent(Export.this, AllNotes.class);
            			startActivity(i);
            		}
            		else {
            			// The dialog is built once by onCreateDialog and reused on later failures.
            			showDialog(EXPORT_WARNING);
            		}
            	}
            	else {
            		showDialog(SD_WARNING);
            	}        			
             }
        });
	}
	
	// ...method that creates the dialog boxes shown when exporting fails or
    // the SD card is unavailable.
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        	// Each case builds its dialog once per activity instance; showDialog reuses it after
        	// that.
        	case EXPORT_WARNING:
        		dialog = new AlertDialog.Builder(this)
                	.setTitle("Failed to export!")
                	.setMessage("Please check that the SD card is inserted fully, and " +
                			"that the phone is not currently mounted via USB cable. Email me " +
                			"if the problem persists.")
                	.setPositiveButton("OK", 
                		new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                            	dialog.dismiss();
                        	}
                    	}
                	)
                	.create();
        		break;
        	case SD_WARNING:
        		dialog = new AlertDialog.Builder(this)
            		.setTitle("SD card unavailable!")
            		.setMessage("If the SD card is mounted via USB, please unmount " +
            				"it before continuing. If not, please check it is fully inserted.")
            		.setPositiveButton("OK", 
                    	new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                            	dialog.dismiss();
                        	}
                    	}
            		)
            		.create();
        		break;
        	default:
            	// Unknown ids return null, so showDialog shows nothing for them.
            	dialog = null;
        }
        return dialog;
    }
	
	// ...method to close the database before exiting.
	protected void onDestroy() {
    	// Matches the open in onCreate.
    	mDbHelper.close();
    	super.onDestroy();
    }
}
