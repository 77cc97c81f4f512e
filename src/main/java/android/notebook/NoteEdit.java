package android.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * The NoteEdit Activity gets called from the list of all notes (AllNotes),
 * when a given note is tapped. It shows the note's title, the body of
 * the note, and the note's date.
 * 
 */
public class NoteEdit extends Activity {
	// ...constants.
	final int TITLE_WARNING = 999;
	final int SAVE_WARNING = 998;
	final int DELETE_WARNING = 997;
	/**
	 * Menu.FIRST for the only options item; the separate dialog ids above are not menu ids.
	 */
	private static final int DELETE_ID = Menu.FIRST;
	
	// ...data members for this Activity.
	private EditText mTitleText;
    private EditText mBodyText;
	private String errorMessage;
	private NotesDbAdapter mDbHelper;
    private Long mRowId;
    private TextView mDateText;
    private String body;
    private String title;
    /**
     * Placeholder starting values, replaced by the stored text when an existing note loads; a new
     * note keeps them, so any text typed counts as changed in onKeyDown.
     */
    private String titleInit = "titleInit";
    private String bodyInit = "bodyInit";
    /**
     * Once true, onPause skips saving; nothing here sets it back to false after later edits.
     */
    private Boolean noteJustSaved;
    Cursor note = null;
    
    // ...method that's called when the Activity is created.
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        
        setContentView(R.layout.note_edit);
        
        // Flag meaning that the note isn't already saved.
        noteJustSaved = false;
        
        // Initialise the parts of the activity that are visible to the user.
        mBodyText = (EditText) findViewById(R.id.note_body);
        mTitleText = (EditText) findViewById(R.id.note_title);
        mDateText = (TextView) findViewById(R.id.date);
        
        // Set the font for the text in the user-editable part of the screen.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");
        Typeface faceItalic = Typeface.createFromAsset(getAssets(), "fonts/CaslonItalic.ttf");

        mTitleText.setTypeface(face);
        mBodyText.setTypeface(face);
        mDateText.setTypeface(faceItalic);

        // Retrieve the ID of the note selected.
        Bundle extras = getIntent().getExtras();
        
        // A saved state takes priority over the intent, so after a restore the id saved in
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
	        // getLong gives 0 if the key is missing, which populateFields and saveNote treat as a
	        // new note.
	        mRowId = savedInstanceState.getLong("_id");
	    }
        else if (extras != null) {
        	mRowId = extras.getLong("_id");
        }    
        else {
        	// A null id means a new note; the first good save sets it from createNote.
        	mRowId = null;
        }

        // Fill the fields of the visible Activity.
        populateFields();  
    }
	
	// ...method that creates dialog boxes for various purposes: delete, save failed,
	// and when the title is left blank by the user.
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        	case DELETE_WARNING:
            	dialog = new AlertDialog.Builder(this)
                	.setTitle("Delete note?")
                	.setMessage("Are you sure you want to delete this note?")
                	.setPositiveButton("OK", 
                		new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                        		/* User clicked OK, delete the note and return to the list */
                        		mDbHelper.deleteNote(mRowId);
                            	finish();
                            
                            	Intent i = new Intent(NoteEdit.this, AllNotes.class);
                            	// CLEAR_TOP reuses the list already on the stack rather than
                            	// stacking a new one above it.
                            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            	startActivity(i);
                        	}
                    	}
                	)
                	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {
	                		/* User clicked Cancel */
	                    	dialog.dismiss();
	                	}
	            	})
                	.create();
        		break;
        	case TITLE_WARNING:
            	dialog = new AlertDialog.Builder(this)
                	.setTitle("Title can't be blank")
                	.setPositiveButton("OK", 
                    	new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                        	}
                    	}
                	)
                	.setMessage("Please enter a title, at the top of the note.")
                	.create();
            	break;
        	case SAVE_WARNING:
            	dialog = new AlertDialog.Builder(this)
                	.setTitle("Failed to save!")
                	.setPositiveButton("OK", 
                    	new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int whichButton) {
                        	}
                    	}
                	)
                	.setMessage("Sorry, there was a database error: " + errorMessage + ". Please email me if the problem persists.")
                	.create();
                break;
        	default:
            	dialog = null;
        }
        return dialog;
    }

	// ...method to fill the fields of the screen with the content from the database.
    private void populateFields() {
        // Both null and 0 mean no stored note, so the fields stay empty for a new note.
        if (mRowId != null && mRowId != 0) {
        	note = mDbHelper.fetchNote(mRowId);
            // The activity manages the cursor's lifecycle.
            startManagingCursor(note);
            mBodyText.setText(note.getString(
            		note.getColumnIndexOrThrow("body")));
            mTitleText.setText(note.getString(
            		note.getColumnIndexOrThrow("title")));
            
            // Baseline copies used in onKeyDown to decide whether the saving toast is shown.
            bodyInit=note.getString(note.getColumnIndexOrThrow("body"));
            titleInit=note.getString(note.getColumnIndexOrThrow("title"));

            // Show the note's stored date in a readable format.
            String strDateUnformatted = note.getString(note.getColumnIndexOrThrow("date_added"));
           	mDateText.setText(reformatDate(strDateUnformatted));
        }
    }
    
    // ...method called when the instance state of the visible Activity is saved.
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving here makes a newly made note's row id available to store; the id is put in the
        // bundle even if the save fails, so a restored editor still updates the same note.
        saveNote();
        if (mRowId != null)
        	outState.putLong("_id", mRowId);
    }  
    
    // ...method called when the Activity visibly pauses.
    protected void onPause() {
        super.onPause();
        // Skips a second save when Back already saved the note before finish.
        if (!noteJustSaved) {
        	saveNote();
        }
    }
    
    // ...method called when the Activity visibly resumes.
    protected void onResume() {
        super.onResume();
    }
    
    // ...method called to check that the note is valid, and then to call to save the note.
    private boolean saveNote() {
    	body = mBodyText.getText().toString(); 
    	title = mTitleText.getText().toString();     	
    	
    	// A blank or whitespace-only title blocks any save; onKeyDown relies on this exact message
    	// text.
    	if (!textFieldsAreValid(title)) {
    		errorMessage = "title not valid";
    		return false;
    	}
    	
    	// If the note is valid, update it or create it as a new note.
        if (mRowId != null && mRowId != 0) {    	
        	if (mDbHelper.updateNote(mRowId, body, title)) {
        		noteJustSaved = true;
        		return true;
        	}
        	else {
        		errorMessage = " failed to update note";
        		return false;
        	}
        } else {
            long id = mDbHelper.createNote(body, title);
            // A row id of 0 or less counts as a failed insert.
            if (id > 0) {
                mRowId = id;
                noteJustSaved = true;
                return true;
            }
            
            else {
            	errorMessage = " failed to create note";
            	return false;
            }
        }
    }
    
    // ...method that determines whether a text field is valid to be saved
    // ...to the database. Here valid means != blank.
    private boolean textFieldsAreValid(String field) {
    	// A field of only spaces, e.g. "   ", is invalid because trim leaves length 0.
    	boolean valid = field != null 
    			&& field.length() != 0 
    			&& field.trim().length() != 0;
    	return valid;
    }
    
    // ...method to close the cursor and database before exiting, called when the app is closed.
    protected void onDestroy() {
    	mDbHelper.close();
    	if (note != null)
    		note.close();
    	super.onDestroy();
    }  
    
    // ...method that edits the action of the Back button, so that pressing it
    // automatically saves or checks the note, and then following this back to
    // the list of all notes.
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Every path returns false, so the system's default Back handling also runs after this
		// code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key pressed, save the note and return to the list of all notes.
			if (saveNote()) {
				// Note has been saved to the db; show a toast if it changed.
				if ((titleInit.compareTo(title)!=0) || (bodyInit.compareTo(body)!=0)) {
					int duration = Toast.LENGTH_SHORT;

					Context context = getApplicationContext();
					// If the new title is too long to view in one go, truncate it and pad 
					// with some dots for the toast that will display after saving.
					if (title.length()>21) {
						title=title.substring(0,20) + "...";
					}
					
					CharSequence text = "'" + title + "' has been saved";
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
				
    			// Finish before starting the list so this editor is not left under it.
    			finish();
            	
            	Intent i = new Intent(this, AllNotes.class);
            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i);
			}
			else {
				// TITLE NULL?
				if (errorMessage.compareTo("title not valid")!=0) {
					// DATABASE ERROR, PROMPT USER TO EMAIL.
					showDialog(SAVE_WARNING);
				}
				else {
    				// need to check for title or body null
					if (textFieldsAreValid(body)) {
						// BODY HAS TEXT BUT TITLE IS BLANK, PROMPT TO ENTER TITLE
						showDialog(TITLE_WARNING);
					}
					else {
						// BODY AND TITLE BOTH NULL, EXIT
						finish();
            	
            			Intent ii = new Intent(this, AllNotes.class);
            			ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(ii);
					}
				}
			}
        }
		return false;
	}
	
	// ...method to add the menu button for delete functionality.
    public boolean onCreateOptionsMenu(Menu menu) {	
    	super.onCreateOptionsMenu(menu);
        menu.add(0, DELETE_ID, 0, "");
        
        MenuItem itemDelete = menu.findItem(DELETE_ID);
        itemDelete.setIcon(R.drawable.menu_delete_icon);
        
        return true;
    }

    // ...method that determines which menu item has been selected and 
    // ...sends you to the appropriate method/dialog.
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case DELETE_ID:
        	// Launch delete warning dialog.
        	showDialog(DELETE_WARNING);
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    // ...method to format the date into a more readable format.
    public String reformatDate(String textDate) {
		// Input format as stored in the database tables.
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
		// To output as '21 August 2009'.
		SimpleDateFormat sdfOutput = new SimpleDateFormat("d MMMMMMMMM yyyy");
		
		String formattedDate;
		
		// Parse the text date into the input format, and then reformat into output format.
		try {
			// Parses only the leading yyyy-MM-dd part, so a trailing time is ignored; text that
			// cannot be parsed shows "Date not found".
			Date unformattedDate = sdfInput.parse(textDate);
			// Month names use the default locale, e.g. "2009-08-21" gives "21 August 2009".
			formattedDate = sdfOutput.format(unformattedDate);
		} catch (ParseException e) {
			e.printStackTrace();
			formattedDate = "Date not found";
		}

    	return formattedDate;
    }
    
    // Custom EditText subclass; currently draws as a plain EditText.
    public static class LinedEditText extends EditText {

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Drawing is left wholly to EditText.
         */
        protected void onDraw(Canvas canvas) {
        	// Draw the original EditText.
            super.onDraw(canvas);
        }
    }
}
