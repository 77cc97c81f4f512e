/*
 * Drives the notebook app end to end under Robolectric, clicking, typing and pressing Back as a
 * user would, while a NotesDbAdapter opened on the application context seeds rows and checks what
 * the activities stored. Every activity goes through start, which records its controller so that
 * closeAll can tear it down after the test, before the shared adapter is closed. The helpers read
 * list titles from the row views, fill the editor fields, send Back as a key event, find the
 * dialog just shown and press its buttons, and fake context-menu picks carrying a row id.
 * openDatabase runs before each test and closeAll after it.
 */
package android.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/*
 * Everything the app does, driven as a user drives it, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class NotebookTest {
	/**
	 * Used to seed notes and count or read rows; the tests rely on it seeing the same table the
	 * activities write to.
	 */
	private NotesDbAdapter db;
	/**
	 * Every controller made by start, so closeAll can destroy each one; controllers a test builds
	 * itself are not listed here and are destroyed by that test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void openDatabase() {
		// open returns the adapter itself, which is why the call can be chained.
		db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void closeAll() {
		for (ActivityController<?> controller : started) {
			// Walks each activity through the rest of its lifecycle so its onDestroy, where it
			// closes its own adapter, runs before this adapter closes.
			controller.pause().stop().destroy();
		}
		db.close();
	}

	private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup takes the activity through creation to resumed and visible, so its views and list
		// adapter exist when the test reads them; a null intent gets a default one.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private AllNotes startList() {
		return start(AllNotes.class, null);
	}

	private NoteEdit startEditor(Intent intent) {
		return start(NoteEdit.class, intent);
	}

	private static List<String> titles(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each row view with no recycled view and reads it as a TextView, so each row's
			// root must be a TextView; an empty adapter yields an empty list.
			titles.add(((TextView) adapter.getView(i, null, activity.getListView())).getText().toString());
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, String title, String body) {
		((EditText) activity.findViewById(R.id.note_title)).setText(title);
		((EditText) activity.findViewById(R.id.note_body)).setText(body);
	}

	private static void pressBack(Activity activity) {
		// Only a key-down event is sent, and that is the event Settings.onKeyDown reacts to.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static AlertDialog latestDialog(String title) {
		// The most recently shown dialog; checking that it is showing and what its title is keeps
		// an earlier step's dialog from passing by mistake.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the test asserts on its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(Activity activity, int itemId, long rowId) {
		// onContextItemSelected reads the long-pressed row from the item's menu info, so this item
		// reports the given row id with no view and position 0.
		RoboMenuItem item = new RoboMenuItem(itemId) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
			}
		};
		activity.onContextItemSelected(item);
	}

	private int storedNotes() {
		// Counts every stored note; the order argument doesn't affect the count.
		return db.fetchAllNotes(false).getCount();
	}

	// The README's start: launching AllNotes shows the prompt, then titles alphabetically.
	@Test
	public void launchShowsPromptThenTitlesAlphabetically() {
		AllNotes empty = startList();
		assertEquals("No notes yet! Click the Menu button to add one.", text(empty, R.id.no_notes));
		assertEquals(0, titles(empty).size());

		// createNote takes the body first, so these titles are beta, Gamma and Alpha; NOCASE
		// collation puts lowercase beta between Alpha and Gamma, where byte order ('b' is 98, 'G'
		// is 71) would put it last.
		db.createNote("b", "beta");
		db.createNote("c", "Gamma");
		db.createNote("a", "Alpha");
		// A new list is started because the first was filled before these rows existed.
		AllNotes list = startList();
		assertEquals(List.of("Alpha", "beta", "Gamma"), titles(list));
		assertEquals("", text(list, R.id.no_notes));
	}

	// Menu add, type, Back.
	@Test
	public void addNoteFromMenu() {
		AllNotes list = startList();
		// Menu item 1 on the list is expected to start the editor for a result.
		shadowOf(list).clickMenuItem(1);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(NoteEdit.class.getName(), edit.getComponent().getClassName());

		NoteEdit editor = startEditor(edit);
		type(editor, "Shopping", "Milk");
		pressBack(editor);
		assertEquals("'Shopping' has been saved", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());

		// Handing back RESULT_CANCELED is enough for the list to show the new note.
		shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Shopping"), titles(list));
	}

	// Tap a row, see the note and its date, edit it, Back; long-press "Edit note" opens it too.
	@Test
	public void openAndEditNote() {
		long id = db.createNote("Old body", "Old title");
		AllNotes list = startList();
		shadowOf(list.getListView()).performItemClick(0);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		// The row id clicked at position 0 travels as the long extra "_id".
		assertEquals(id, edit.getLongExtra("_id", -1));

		NoteEdit editor = startEditor(edit);
		assertEquals("Old title", text(editor, R.id.note_title));
		assertEquals("Old body", text(editor, R.id.note_body));
		// The note was dated now by createNote, so the editor shows today in day, full month, year
		// form; reformatDate turns the stored yyyy-MM-dd HH:mm:ss text into that form.
		assertEquals(new SimpleDateFormat("d MMMM yyyy").format(new Date()), text(editor, R.id.date));
		assertEquals("21 August 2009", editor.reformatDate("2009-08-21 10:00:00"));

		type(editor, "New title", "New body");
		pressBack(editor);
		shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("New title"), titles(list));
		// Still one row, so saving an opened note updates it rather than inserting a second one.
		assertEquals(1, storedNotes());

		// Context item 6 opens the pressed note just as tapping the row does.
		longPress(list, 6, id);
		assertEquals(id, shadowOf(list).getNextStartedActivityForResult().intent.getLongExtra("_id", -1));
	}

	// A body with no title asks for one; nothing typed goes back to the list.
	@Test
	public void blankTitleIsNotStored() {
		NoteEdit editor = startEditor(null);
		// A whitespace-only title counts as blank: the dialog appears and the editor stays open.
		type(editor, "  ", "Body only");
		pressBack(editor);
		latestDialog("Title can't be blank");
		assertFalse(editor.isFinishing());

		NoteEdit emptyEditor = startEditor(null);
		pressBack(emptyEditor);
		// An untouched editor finishes, returns to the list and stores nothing.
		assertTrue(emptyEditor.isFinishing());
		assertEquals(AllNotes.class.getName(), shadowOf(emptyEditor).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, storedNotes());
	}

	// Delete from the editor's menu; Cancel keeps the note, OK deletes it.
	@Test
	public void deleteFromEditor() {
		long id = db.createNote("body", "Doomed");
		NoteEdit editor = startEditor(new Intent().putExtra("_id", id));
		shadowOf(editor).clickMenuItem(1);
		// The negative button dismisses the dialog and keeps the row.
		press(latestDialog("Delete note?"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, storedNotes());

		shadowOf(editor).clickMenuItem(1);
		press(latestDialog("Delete note?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(0, storedNotes());
	}

	// Long-press "Delete note", OK, and the list refills.
	@Test
	public void deleteFromList() {
		long keep = db.createNote("b", "Keep");
		long doomed = db.createNote("b", "Doomed");
		AllNotes list = startList();
		// Context item 7 deletes; only the row id in the faked menu info matters.
		longPress(list, 7, doomed);
		press(latestDialog("Delete note?"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Keep"), titles(list));

		longPress(list, 7, keep);
		press(latestDialog("Delete note?"), AlertDialog.BUTTON_POSITIVE);
		// Removing the last note brings the empty-list prompt back.
		assertEquals("No notes yet! Click the Menu button to add one.", text(list, R.id.no_notes));
	}

	// Leaving the editor stores what was typed.
	@Test
	public void pauseSavesNote() {
		ActivityController<NoteEdit> controller = Robolectric.buildActivity(NoteEdit.class).setup();
		type(controller.get(), "Typed", "Not lost");
		controller.pause().stop().destroy();
		assertEquals(1, storedNotes());
		// A fresh table gives the first insert row id 1; column 2 is body, following the order
		// _id, title, body, date_added.
		assertEquals("Not lost", db.fetchNote(1).getString(2));

		// A stored note whose title is blanked keeps its row through a rotation.
		ActivityController<NoteEdit> rotated = Robolectric.buildActivity(NoteEdit.class, new Intent().putExtra("_id", 1L)).setup();
		type(rotated.get(), "", "Not lost");
		// Recreating with a blank title must not delete or duplicate the stored row, as the count
		// of one afterwards shows.
		rotated.recreate();
		type(rotated.get(), "Retitled", "Not lost");
		rotated.pause().stop().destroy();
		assertEquals(1, storedNotes());
		assertEquals("Retitled", db.fetchNote(1).getString(1));
	}

	// Back on the list goes to the home screen.
	@Test
	public void backFromListGoesHome() {
		AllNotes list = startList();
		pressBack(list);
		Intent home = shadowOf(list).getNextStartedActivity();
		// Back on the list starts the home screen rather than just finishing.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	// Search titles and bodies, open a match.
	@Test
	public void searchNotes() {
		db.createNote("buy apples", "Shopping list");
		long plans = db.createNote("climb", "Holiday list");
		db.createNote("nothing here", "Diary");
		AllNotes list = startList();
		shadowOf(list).clickMenuItem(2);
		Search search = start(Search.class, shadowOf(list).getNextStartedActivity());

		((EditText) search.findViewById(R.id.search_text)).setText("apples");
		search.findViewById(R.id.search_button).performClick();
		// The pattern becomes %apples%, which matches only the first note's body.
		assertEquals(List.of("Shopping list"), titles(search));

		((EditText) search.findViewById(R.id.search_text)).setText("list");
		search.findViewById(R.id.search_button).performClick();
		// "list" matches two titles, and the alphabetical order puts Holiday list at position 0,
		// which is the note clicked next.
		assertEquals(List.of("Holiday list", "Shopping list"), titles(search));

		shadowOf(search.getListView()).performItemClick(0);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(plans, open.getLongExtra("_id", -1));
		assertEquals("climb", text(startEditor(open), R.id.note_body));
	}

	// Export every note to notebook.txt on the mounted card.
	@Test
	public void exportWritesEveryNote() throws Exception {
		// Set before the click so the export sees a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db.createNote("First body", "First");
		db.createNote("Second body", "Second");
		AllNotes list = startList();
		shadowOf(list).clickMenuItem(3);
		Export export = start(Export.class, shadowOf(list).getNextStartedActivity());
		// The export button carries the id search_button.
		export.findViewById(R.id.search_button).performClick();

		// Each note is written as title, date, a blank line, body and two blank lines; the test
		// only checks that the texts are present.
		String written = Files.readString(new File(Environment.getExternalStorageDirectory(), "notebook.txt").toPath());
		for (String part : new String[] { "First", "First body", "Second", "Second body" }) {
			assertTrue(written.contains(part));
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully exported"));
		assertEquals(AllNotes.class.getName(), shadowOf(export).getNextStartedActivity().getComponent().getClassName());
	}

	// Export's failures: no card, and a card where the file can't be written.
	@Test
	public void exportFailuresShowDialogs() {
		Export export = start(Export.class, null);
		// Changed after the activity starts, so the state is read at click time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		export.findViewById(R.id.search_button).performClick();
		latestDialog("SD card unavailable!");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory at the file's path makes FileWriter throw an IOException, so
		// exportDataHandler returns false and the failure dialog shows.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "notebook.txt").mkdirs());
		export.findViewById(R.id.search_button).performClick();
		latestDialog("Failed to export!");
	}

	// The check box sorts the list by most recently edited.
	@Test
	public void settingsSortOrder() {
		db.createNote("a", "Alpha");
		db.createNote("b", "Beta");
		AllNotes list = startList();
		assertEquals(List.of("Alpha", "Beta"), titles(list));
		shadowOf(list).clickMenuItem(4);
		Intent settingsIntent = shadowOf(list).getNextStartedActivity();

		// The first pass checks the box: with equal dates the tie-break _id DESC puts Beta,
		// inserted second, first. The second pass unchecks it and brings back alphabetical order.
		for (List<String> expected : List.of(List.of("Beta", "Alpha"), List.of("Alpha", "Beta"))) {
			// Each new Settings reads the stored flag, so the second pass starts checked and the
			// click unchecks it.
			Settings settings = start(Settings.class, settingsIntent);
			((CheckBox) settings.findViewById(R.id.recent)).performClick();
			pressBack(settings);
			assertTrue(settings.isFinishing());
			Intent back = shadowOf(settings).getNextStartedActivity();
			// Back restarts the list with only FLAG_ACTIVITY_CLEAR_TOP set.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
			assertEquals(expected, titles(start(AllNotes.class, back)));
		}
	}

	// About, from Settings, shows the version and links the email address.
	@Test
	public void aboutShowsVersionAndEmailLink() {
		Settings settings = start(Settings.class, null);
		settings.findViewById(R.id.about_button).performClick();
		About about = start(About.class, shadowOf(settings).getNextStartedActivity());
		TextView aboutText = (TextView) about.findViewById(R.id.about_text);
		assertTrue(aboutText.getText().toString().contains("This is version 1.0."));
		// getUrls lists the link spans in the text; exactly one mailto link is expected.
		assertArrayEquals(new String[] { "mailto:help@notepad-app.example" },
				java.util.Arrays.stream(aboutText.getUrls()).map(span -> span.getURL()).toArray());
	}
}
