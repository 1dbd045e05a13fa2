/*
 * Robolectric tests that start Activity_mu_ui_CompLibrary with a show mode, grid-position extras
 * and optional hidden instrument ids, then act as a user on its list, search box, download
 * checkboxes, row buttons and dialogs. setUp must run first: it gives a new database helper, an
 * executor that runs background tasks inline and counts them, a catalog-check date of today, and
 * three rhythm rows. The tests read the screen through names() and row(), which lay out the
 * RecyclerView at a fixed size and find rows by their shown name. After an action they idle the
 * main looper, so queued work has run before they check the list, result intent, toasts or task
 * count.
 */
package com.bridelin.rhythmcreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridelin.rhythmcreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.rhythm.util.AppSettings;
import database.FreshDatabase;
import database.DatabaseManager;

/** The library screen as the editor starts it, over the shipped database plus three rhythms. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {
    /**
     * The Robolectric application; DatabaseManager, AppSettings and the string lookups all take
     * it, so they work on the same app data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the executor set in setUp for every task it runs;
     * aFreeUserCannotDownloadAProRhythm compares it before and after a click to show that no
     * background task started.
     */
    private int tasksRun;

    @Before
    public void setUp() throws Exception {
        // Closes and clears DatabaseHelper's static instance, so the inserts below and the
        // activity open a helper for this test's data rather than one kept from an earlier test;
        // it has to come before any DatabaseManager use.
        FreshDatabase.forgetHelper();
        // Background tasks (list loads, downloads) run at once and are counted.
        ShadowPausedAsyncTask.overrideExecutor(task -> { tasksRun++; task.run(); });
        // The catalog was checked today: no update check goes to the network.
        new AppSettings(context).setLastDateCheckedInstruments(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()));
        DatabaseManager db = new DatabaseManager(context);
        // Own Beat is the only row with origin "own" and is the one the delete test removes; Samba
        // is downloaded, so a click on it returns it; Pro Funk is a pro rhythm that is not
        // downloaded.
        db.insertRow("Rhythm", rhythm("ownbeat", "Own Beat", "own", 1, 0));
        db.insertRow("Rhythm", rhythm("samba", "Samba", "out", 1, 0));
        db.insertRow("Rhythm", rhythm("profunk", "Pro Funk", "out", 0, 1));
    }

    /**
     * Only idname, name, origin, downloaded and isverspro differ between test rhythms; every row
     * gets 100 bpm, 4/4, size 16, not hidden, an empty sample url and the instrument list "K,S".
     */
    private static ContentValues rhythm(String idname, String name, String origin, int downloaded, int pro) {
        ContentValues cv = new ContentValues();
        cv.put("idname", idname);
        cv.put("name", name);
        cv.put("origin", origin);
        cv.put("downloaded", downloaded);
        cv.put("isverspro", pro);
        cv.put("bpm", 100);
        cv.put("beatn", 4);
        cv.put("beatd", 4);
        cv.put("size", 16);
        cv.put("hidden", 0);
        cv.put("sampleurl", "");
        cv.put("instrumentlist", "K,S");
        return cv;
    }

    /**
     * The show extra picks what is listed ("rhythm" or "rhythminstrument" here); rowid 2, columnid
     * 5 and position 7 are sent so a test can check they come back unchanged. With no hidden ids
     * the instidnames extra is left out, not sent empty.
     */
    private Activity_mu_ui_CompLibrary open(String show, String... hidden) {
        Intent intent = new Intent(context, Activity_mu_ui_CompLibrary.class)
                .putExtra("show", show).putExtra("rowid", 2).putExtra("columnid", 5).putExtra("position", 7);
        if (hidden.length > 0) intent.putExtra("instidnames", hidden);
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // what those steps queued on the main looper before the caller inspects the screen.
        Activity_mu_ui_CompLibrary activity = Robolectric.buildActivity(Activity_mu_ui_CompLibrary.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task already due on the paused main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names the list shows, in order. */
    static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.compositionList);
        // A RecyclerView creates row views only during layout, so the list is measured and laid
        // out at a fixed 1200 by 4000 px first; rows that would fall below 4000 px are not
        // children and are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the libName text of each laid-out row, top to bottom.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.libName)).getText().toString());
        }
        return names;
    }

    static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.compositionList);
        // names() lays the list out again first, so the index matches the current children; an
        // absent name gives index -1, getChildAt returns null, and the caller's click then throws
        // NullPointerException.
        return list.getChildAt(names(activity).indexOf(name));
    }

    private static String toastText() {
        // Reads the app's R.id.text view inside the newest toast's view; with no toast shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void rhythmsAreListedAndNarrowedBySearchAndDownloadBoxes() {
        Activity_mu_ui_CompLibrary activity = open("rhythm");
        // Rhythms come in name order, with a Request row after them.
        assertEquals(List.of("Own Beat", "Pro Funk", "Samba", "Request"), names(activity));

        ((EditText) activity.findViewById(R.id.edtSearch)).setText("am");
        idle();
        // "am" matches only Samba among the three names; the Request row stays in the filtered
        // list.
        assertEquals(List.of("Samba", "Request"), names(activity));

        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        ((CheckBox) activity.findViewById(R.id.tvnotdownloaded)).setChecked(false);
        idle();
        // With the search cleared and the not-downloaded box unchecked, Pro Funk (downloaded 0)
        // drops out and the two downloaded rhythms stay.
        assertEquals(List.of("Own Beat", "Samba", "Request"), names(activity));

        ((CheckBox) activity.findViewById(R.id.tvnotdownloaded)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.tvdownloaded)).setChecked(false);
        idle();
        // Swapping the boxes leaves only the not-downloaded Pro Funk, plus Request.
        assertEquals(List.of("Pro Funk", "Request"), names(activity));
    }

    @Test
    public void choosingADownloadedRhythmReturnsItWithTheGridPosition() {
        Activity_mu_ui_CompLibrary activity = open("rhythm");
        // Samba is downloaded, so a click on it ends the screen with a result instead of starting
        // a download.
        row(activity, "Samba").performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The returned id is the database row id of idname "samba"; the type is expected to be 3,
        // and the three grid extras from open() come back as sent.
        assertEquals(new DatabaseManager(context).getRhythmIdByName("samba"), result.getLongExtra("selectedId", -1));
        assertEquals(3, result.getIntExtra("selectedType", -1));
        assertEquals(2, result.getIntExtra("rowid", -1));
        assertEquals(5, result.getIntExtra("columnid", -1));
        assertEquals(7, result.getIntExtra("position", -1));
    }

    @Test
    public void instrumentPickerHidesTheRowsInUseAndReturnsTheChosenOne() {
        // The ids passed as hidden take their rows out of the instrument list; the test expects
        // the rows named Kick and Snare gone while Clave remains.
        Activity_mu_ui_CompLibrary activity = open("rhythminstrument", "K", "S");
        List<String> names = names(activity);
        assertFalse(names.contains("Kick"));
        assertFalse(names.contains("Snare"));
        assertTrue(names.contains("Clave"));

        row(activity, "Hi-hat").performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // For the Hi-hat row the test expects id 6, type 8 and a delete flag of "N" in the result.
        assertEquals(6, result.getLongExtra("selectedId", -1));
        assertEquals(8, result.getIntExtra("selectedType", -1));
        assertEquals("N", result.getStringExtra("delete"));
    }

    @Test
    public void aFreeUserCannotDownloadAProRhythm() {
        Activity_mu_ui_CompLibrary activity = open("rhythm");
        // Taken before the click so that the equality below shows the click on a pro rhythm
        // started no background task.
        int before = tasksRun;
        row(activity, "Pro Funk").performClick();
        idle();

        // The refusal shows the onlyvip text; the screen stays open and the row's progress view
        // stays gone.
        assertEquals(context.getString(R.string.onlyvip), toastText());
        assertEquals(before, tasksRun);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, row(activity, "Pro Funk").findViewById(R.id.libProgress).getVisibility());
    }

    @Test
    public void aFreeUserOnNeitherAdServiceGetsAndExportsRhythms() throws Exception {
        EditorDialogsTest.writableStorage();
        new AppSettings(context).setMobileService("none");
        new DatabaseManager(context).insertRow("Rhythm", rhythm("rock", "Rock", "out", 0, 0));
        // Rock is added before open() so it is in the list; it is neither downloaded nor pro.
        Activity_mu_ui_CompLibrary activity = open("rhythm");

        row(activity, "Rock").performClick(); // its instruments are built in: downloaded at once
        // The state text reads as downloaded straight after the click, with no idle in between.
        assertEquals(context.getString(R.string.libDownloaded), ((TextView) row(activity, "Rock").findViewById(R.id.libState)).getText().toString());

        // The export finishes off the main thread, so the loop sleeps 50 ms and idles up to 600
        // times (30 s) until an activity is started; if none is, chooser stays null and the
        // assertion throws.
        row(activity, "Samba").findViewById(R.id.libWav).performClick();
        Intent chooser = null;
        for (int i = 0; i < 600 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void deleteRemovesTheOwnRhythmAndCancelRemovesNothing() {
        Activity_mu_ui_CompLibrary activity = open("rhythm");
        row(activity, "Own Beat").findViewById(R.id.libDelete).performClick();
        // The first dialog button cancels and leaves the row in the list, as does the dismiss
        // button two steps below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick(); // Cancel
        idle();
        assertTrue(names(activity).contains("Own Beat"));
        row(activity, "Own Beat").findViewById(R.id.libDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
        idle();
        assertTrue(names(activity).contains("Own Beat"));

        row(activity, "Own Beat").findViewById(R.id.libDelete).performClick();
        // Only the second dialog button deletes; the other rows keep their order.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption2).performClick(); // Delete
        idle();
        assertEquals(List.of("Pro Funk", "Samba", "Request"), names(activity));
    }

    @Test
    public void instrumentRequestKeepsSendOffForEmptyTextAndAProUserCanSend() {
        new AppSettings(context).setProVersion(true); // no ad tracker for a pro user
        Activity_mu_ui_CompLibrary activity = open("rhythminstrument");
        // The Request row opens a dialog rather than returning a result.
        row(activity, "Request").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View send = dialog.findViewById(R.id.btnrequest);
        EditText request = dialog.findViewById(R.id.edtrequest);

        // The dialog message is requestmessage filled with the instrumentMin word, as the
        // instrument picker was opened.
        assertEquals(context.getString(R.string.requestmessage, context.getString(R.string.instrumentMin)),
                ((TextView) dialog.findViewById(R.id.tvrequestmessage)).getText().toString());
        // Send is enabled only while the request text is not empty, and turns off again when the
        // text is cleared.
        assertFalse(send.isEnabled());
        request.setText("Cowbell");
        assertTrue(send.isEnabled());
        request.setText("");
        assertFalse(send.isEnabled());

        request.setText("Cowbell");
        send.performClick();
        // Sending confirms with a requestResponse toast built with the same word.
        assertEquals(context.getString(R.string.requestResponse, context.getString(R.string.instrumentMin)), toastText());
    }
}
