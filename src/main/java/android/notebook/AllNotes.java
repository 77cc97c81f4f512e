package android.notebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/*
 * A list of all the notes (displaying titles only), sorted alphabetically or by most
 * recently edited; clicking on a note sends you to the NoteEdit Activity, where the
 * note's full title, body, and date are displayed.
 * 
 * This is the initial activity as defined in AndroidManifest.xml - the four
 * programmatically-created menu icons are: add note, search, export notes and settings.
 * Long clicking on a note gives you the options of deleting it, or editing it in full.
 * 
 */
public class AllNotes extends ListActivity {
	// ...constants.
	private static final int INSERT_ID = Menu.FIRST;
    /**
     * Options menu ids are consecutive from Menu.FIRST, so they must stay distinct from each other
     * and from the context menu ids below.
     */
    private static final int SEARCH = Menu.FIRST + 1;
    private static final int EXPORT = Menu.FIRST + 2;
    private static final int SETTINGS = Menu.FIRST + 3;
    
    /**
     * Context menu ids 6 to 8 sit apart from the options ids; onContextItemSelected switches on
     * these values.
     */
    private static final int DELETE_ID = 7;
    private static final int EDIT_ID = 6;
    private static final int ADD_ID = 8;
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=2;
    // ...dialog id of the delete warning, shown from onContextItemSelected.
    final int DELETE_WARNING = 999;
    
    // ...shared preferences.
    public static final String PREFS_NAME = "notebook_settings";
    SharedPreferences settings;
    
    // ...data members for this Activity.
    private NotesDbAdapter mDbHelper;
    /**
     * Row id of the note chosen for deletion, kept between the context menu tap and the dialog's
     * OK press.
     */
    private long globalItemId;
    /**
     * This field is never assigned here, so the "count" extra sent in onListItemClick is always 0;
     * populateFields only sets a local of the same name.
     */
    private int numNotes;
    private TextView mNoNotes;
    Cursor notesCursor;
    
    // ...method that's called when the Activity is created.
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_list);
        
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        
        // Define the shared preferences object.
        settings = getSharedPreferences(PREFS_NAME, 0);
        
        // Check whether this is the first time this version has been run, store in sharedpreferences.
        String versionName = null;
        
        // If the lookup fails, versionName stays null and the key below becomes "hasSeenUpdateVersionnull".
        try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The key includes the version name, so each new version name starts with the flag unset,
		// e.g. "hasSeenUpdateVersion1.2".
		boolean hasSeenUpdateVersion = settings.getBoolean("hasSeenUpdateVersion" + versionName, false);
        if(!hasSeenUpdateVersion){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("hasSeenUpdateVersion" + versionName, true);
			editor.commit();
        }
        
        // Fill the fields of the visible Activity.
        populateFields();        
        
        // Needed for onCreateContextMenu to fire on a long press of a list row.
        registerForContextMenu(getListView());
    }
    
    // ...method to fill the fields that are visible to the user.
    private void populateFields() {
    	// Get the sharedpreferences and retrieve the boolean "recent" that determines 
    	// whether to sort by most recently edited or else alphabetically.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Defaults to alphabetical order when the "recent" preference has never been stored.
        Boolean isRecentFirst = settings.getBoolean("recent", false);
        
        // Populate the view with a list of all the notes in the database, closing the earlier
        // cursor that the new one replaces.
        if (notesCursor != null)
        	notesCursor.close();
        notesCursor = mDbHelper.fetchAllNotes(isRecentFirst); 
        
        // Only the title column is mapped to a view, so the binder below sees just that column's
        // index.
        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.text_title };
        SimpleCursorAdapter notes =
        	new SimpleCursorAdapter(this, R.layout.notes_row, notesCursor, from, to);
        
        // Create a new ViewBinder so that we can edit the data in the listview.
        class ShowViewBinder implements SimpleCursorAdapter.ViewBinder {
        	
        	// Column index whose text is set by this binder.
    		private static final int DATA_COLUMN = 1;
    		
    		// Sets the font and padding; for DATA_COLUMN also sets the text and reports
    		// the view as bound, otherwise leaves the text to the adapter.
    		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    			// Only when the bound column is index 1 does this binder set the text itself; any
    			// other column gets styled and the adapter then fills in the text.
    			if (columnIndex == DATA_COLUMN) {
    				TextView tv = ((TextView) view);
    				// Each call loads the font from assets again, once per bound row view.
    				Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");

    				tv.setTypeface(face);
    				String title = cursor.getString(DATA_COLUMN);
    				tv.setText(title);
    				tv.setPadding(5, 1, 0, 0);
    				return true;
    			}
    			
    			else {
    				TextView tv = ((TextView) view);
    				Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");
    				tv.setTypeface(face);
    				tv.setPadding(5, 1, 0, 0);
					// Returning false makes SimpleCursorAdapter bind the text in its default way
					// after the styling above.
					return false;
    			}  
    		}
    	}
        
        notes.setViewBinder(new ShowViewBinder());
        // A new cursor is fetched on every refill; the earlier one was closed above.
        setListAdapter(notes); 
        
        // If there are no notes to print, prompt the user to add one.
        int numNotes = notesCursor.getCount();
        mNoNotes = (TextView) findViewById(R.id.no_notes);
        // An empty database shows a prompt; otherwise the prompt view is cleared so old text does
        // not stay after notes are added.
        if (numNotes == 0) {
        	Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");
        	mNoNotes.setText("No notes yet! Click the Menu button to add one.");
        	mNoNotes.setTypeface(face);
        }
        
        else {
        	mNoNotes.setText("");
        }
    }
    
    // ...method to add the menu items. 4 in total - add, search, export, settings.
    public boolean onCreateOptionsMenu(Menu menu) {	
    	super.onCreateOptionsMenu(menu);
        // Items have empty titles and are told apart only by their icons.
        menu.add(0, INSERT_ID, 0, "");
        menu.add(0, SEARCH, 0, "");
        menu.add(0, EXPORT, 0, "");
        menu.add(0, SETTINGS, 0, "");
        
        MenuItem itemInsert = menu.findItem(INSERT_ID);
        MenuItem itemSearch = menu.findItem(SEARCH);
        MenuItem itemExport = menu.findItem(EXPORT);
        MenuItem itemSettings = menu.findItem(SETTINGS);
        itemInsert.setIcon(R.drawable.menu_add);
        itemSearch.setIcon(R.drawable.menu_search);
        itemExport.setIcon(R.drawable.menu_export);
        itemSettings.setIcon(R.drawable.menu_settings);
        
        // Returning true makes the menu show.
        return true;
    }

    // ...method that determines which menu item has been selected and 
    // sends you to the appropriate Activity.
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case INSERT_ID:
            createNote();
            return true;
        case SEARCH:
            Intent i = new Intent(this, Search.class);
            startActivity(i);
            return true;
        case EXPORT:
            Intent e = new Intent(this, Export.class);
            startActivity(e);
            return true;
        case SETTINGS:
        	Intent s = new Intent(this, Settings.class);
        	startActivity(s);
        	return true;
        }

        // Unhandled ids go to the default handling.
        return super.onMenuItemSelected(featureId, item);
    }
    
    // ...method to add long-click context menu items - delete and edit note.
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, EDIT_ID, 0, "Edit note");
        menu.add(0, DELETE_ID, 0, "Delete note");
    }

    // ...method to evaluate which long-click context menu option has been selected.
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case DELETE_ID:
                // For a ListView context menu, info.id is the row's cursor _id, which is the
                // database key.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                globalItemId = info.id;
                // The dialog reads globalItemId when OK is pressed, so it must be set before the
                // dialog appears.
                showDialog(DELETE_WARNING);
                return true;
            case EDIT_ID:
            	AdapterView.AdapterContextMenuInfo infoEdit = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            	Intent iEdit = new Intent(this, NoteEdit.class);
                // NoteEdit reads "_id" with getLong, so the id must be sent as a long.
                iEdit.putExtra("_id", infoEdit.id);
                startActivityForResult(iEdit, ACTIVITY_EDIT);
                return true;
            // No context item with ADD_ID is added in onCreateContextMenu, so this case only runs
            // if such an item gets added.
            case ADD_ID:
            	createNote();
            	return true;
        }

        return super.onContextItemSelected(item);
    }

    // ...method to create and launch new note activity.
    private void createNote() {
        Intent i = new Intent(this, NoteEdit.class);
        // A result is requested so that onActivityResult refills the list when the editor returns.
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    // ...method called when an item on the list is clicked, opens that note in the full NoteEdit Activity.
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, NoteEdit.class);
        i.putExtra("_id", id);
        i.putExtra("count", numNotes);
        startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    // ...  method that creates a dialog box warning the user about deleting a note.
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // showDialog caches the dialog, so this builder runs only the first time; the OK handler
        // reads globalItemId when pressed, so it still deletes the current pick.
        case DELETE_WARNING:
            dialog = new AlertDialog.Builder(this)
                .setTitle("Delete note?")
                .setMessage("Are you sure you want to delete this note?")
                .setPositiveButton("OK", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	mDbHelper.deleteNote(globalItemId);
                            // Refill after the delete so the removed row goes and the empty prompt
                            // can show.
                            populateFields();
                            dialog.dismiss();
                        }
                    }
                )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		dialog.dismiss();
	            	}
	            })
                .create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    // ...  method called after a started activity returns, refills the list.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
		// The list refills on every return whatever the result code, picking up saves, deletes and
		// sort order changes.
		populateFields();
		
    }
    
    // ...method to close the cursor and database before exiting.
    protected void onDestroy() {
    	mDbHelper.close();
    	// The cursor is closed after the database is closed.
    	notesCursor.close();
    	super.onDestroy();
    }
    
    // Load up home screen instead of Notebook if the user presses the Back button.
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back sends the user to the home screen rather than finishing, so this activity stays on
        // the stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
        	i.addCategory(Intent.CATEGORY_HOME);
        	startActivity(i);
            return true; 
        }
        // Returning false for other keys leaves them unhandled here.
        return false;
    }
}
