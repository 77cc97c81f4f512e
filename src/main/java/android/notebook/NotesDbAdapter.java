package android.notebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * The database of notes: one SQLite table whose rows hold a title, a body and the
 * date the note was last saved. Every Activity opens its own adapter in onCreate
 * and closes it in onDestroy.
 */
public class NotesDbAdapter {
	// ...constants.
	private static final String DATABASE_NAME = "notebook.db";
	private static final String DATABASE_TABLE = "notes";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE = "create table notes (_id integer primary key autoincrement, "
			+ "title text not null, body text not null, date_added text not null);";
	/**
	 * Readers use fixed indexes: 1 is title, 2 is body, 3 is date. Reordering this array breaks
	 * them.
	 */
	private static final String[] ALL_COLUMNS = new String[] { "_id", "title", "body", "date_added" };
	/**
	 * Title must stay column 1 of the list cursor: AllNotes' ViewBinder reads it as DATA_COLUMN.
	 */
	private static final String[] LIST_COLUMNS = new String[] { "_id", "title" };
	/**
	 * NOCASE puts "beta" between "Alpha" and "Gamma" instead of after every capitalised title.
	 */
	private static final String ALPHABETICAL = "title COLLATE NOCASE";

	// ...data members for this adapter.
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	// ...helper class that creates the notes table the first time the database is opened.
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public NotesDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	// ...method to open the database, creating it if it doesn't exist yet.
	public NotesDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call runs DatabaseHelper.onCreate to make the table. mDb stays null until
		// open, so open must come before any other call.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	// ...method to close the database.
	public void close() {
		// close is only valid after open, since mDbHelper is set there.
		mDbHelper.close();
	}

	// ...method that stores a new note dated now, returning its row id, or -1 on failure.
	public long createNote(String body, String title) {
		return mDb.insert(DATABASE_TABLE, null, noteValues(body, title));
	}

	// ...method that saves new text to a note and dates it now; false if no such note.
	public boolean updateNote(long rowId, String body, String title) {
		// This is true only when a row with that id existed.
		return mDb.update(DATABASE_TABLE, noteValues(body, title), "_id=?", idArgs(rowId)) > 0;
	}

	// ...method that deletes a note; false if no such note.
	public boolean deleteNote(long rowId) {
		return mDb.delete(DATABASE_TABLE, "_id=?", idArgs(rowId)) > 0;
	}

	// ...method that returns a cursor positioned on the given note.
	public Cursor fetchNote(long rowId) {
		Cursor cursor = mDb.query(DATABASE_TABLE, ALL_COLUMNS, "_id=?", idArgs(rowId), null, null, null);
		// An id with no row leaves the cursor empty, with nothing to read, so callers must pass a
		// stored id.
		cursor.moveToFirst();
		return cursor;
	}

	// ...method that returns the ids and titles of all notes, most recently edited
	// first or else alphabetically.
	public Cursor fetchAllNotes(boolean recentFirst) {
		// The saved date text sorts in time order, and _id DESC breaks ties between notes saved in
		// the same second, the newer row first. For example, two notes both dated "2009-08-21
		// 10:00:05" list by higher _id first.
		String order = recentFirst ? "date_added DESC, _id DESC" : ALPHABETICAL;
		return mDb.query(DATABASE_TABLE, LIST_COLUMNS, null, null, null, null, order);
	}

	// ...method that returns the ids and titles of the notes whose title or body contains the text.
	public Cursor searchNotes(String text) {
		// The text is bound as an argument, not spliced into the SQL. An empty text gives "%%",
		// which matches every note.
		String pattern = "%" + text + "%";
		return mDb.query(DATABASE_TABLE, LIST_COLUMNS, "title LIKE ? OR body LIKE ?",
				new String[] { pattern, pattern }, null, null, ALPHABETICAL);
	}

	// ...method that writes every note to notebook.txt on the SD card; false if the write fails.
	public boolean exportDataHandler() {
		File file = new File(Environment.getExternalStorageDirectory(), "notebook.txt");
		Cursor cursor = mDb.query(DATABASE_TABLE, ALL_COLUMNS, null, null, null, null, ALPHABETICAL);
		try {
			FileWriter writer = new FileWriter(file);
			try {
				while (cursor.moveToNext()) {
					// Each note is written as its title, its date, a blank line, its body, then
					// two blank lines before the next note.
					writer.write(cursor.getString(1) + "\n" + cursor.getString(3) + "\n\n" + cursor.getString(2) + "\n\n\n");
				}
			} finally {
				// The writer is closed even when a write throws. The outer finally closes the
				// cursor on every path, including when FileWriter cannot open the file.
				writer.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			cursor.close();
		}
	}

	// ...method that puts a note's text and today's date into the form the table takes.
	private ContentValues noteValues(String body, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		// Year-first, zero-padded fields make string order match time order, which the
		// recent-first sort relies on. NoteEdit's reformatDate reads this form, so "2009-08-21
		// 10:00:00" shows as "21 August 2009".
		values.put("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return values;
	}

	// ...method that makes a row id into the argument of a "_id=?" clause.
	private String[] idArgs(long rowId) {
		return new String[] { String.valueOf(rowId) };
	}
}
