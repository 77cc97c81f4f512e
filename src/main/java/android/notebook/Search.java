package android.notebook;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/*
 * The Search Activity lists the notes whose title or body contains the text
 * typed in; clicking on a match opens it in the NoteEdit Activity.
 */
public class Search extends ListActivity {
	// ...data members for this Activity.
	private EditText mSearchText;
	private Button mButton;
	private NotesDbAdapter mDbHelper;
	Cursor resultsCursor;

	// ...method that's called when the Activity is created.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = new NotesDbAdapter(this);
		// The database is opened before any click can query it, and closed in onDestroy.
		mDbHelper.open();

		setContentView(R.layout.search);

		// Set the font for the text on this page.
		final Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Caslon.ttf");

		mSearchText = (EditText) findViewById(R.id.search_text);
		mSearchText.setTypeface(face);
		mButton = (Button) findViewById(R.id.search_button);
		mButton.setTypeface(face);

		// List the matching notes when the Search button is clicked.
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each click runs a fresh query and swaps in a new adapter, so an empty search
				// text lists every note.
				resultsCursor = mDbHelper.searchNotes(mSearchText.getText().toString());
				// The activity closes each cursor of results when it is destroyed.
				startManagingCursor(resultsCursor);

				SimpleCursorAdapter results = new SimpleCursorAdapter(Search.this, R.layout.notes_row,
						resultsCursor, new String[] { "title" }, new int[] { R.id.text_title });
				// Set the font of each row, leaving the text to the adapter.
				results.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						((TextView) view).setTypeface(face);
						// Returning false is what makes the adapter still write the title after
						// the font is set; true would leave the rows empty.
						return false;
					}
				});
				setListAdapter(results);
			}
		});
	}

	// ...method called when a match is clicked, opens that note in the full NoteEdit Activity.
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, NoteEdit.class);
		// The id is the row's _id, because the result cursor's first column is _id; it goes under
		// the same "_id" key the list uses.
		i.putExtra("_id", id);
		startActivity(i);
	}

	// ...method to close the database before exiting.
	protected void onDestroy() {
		// The adapter is closed before super so the database lives exactly as long as the
		// Activity.
		mDbHelper.close();
		super.onDestroy();
	}
}
