/*
 * Drives the rhythm editor through Robolectric. startEditor builds and sets up the activity, and
 * because started activities are only recorded, each test takes the intent the editor sent. It
 * then builds the library, picker or pop-up from that intent, or feeds a result back with
 * receiveResult. The static helpers are shared with other screen tests: idle runs the main looper,
 * dimmed tells whether the top layout shows the pop-up background colour, and notes lists the
 * active cells. The tests cover save and reload, adding and deleting rows, the channel pop-up,
 * random insert, WAV sharing and the last-row rule.
 */
package com.bridelin.rhythmcreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import com.bridelin.rhythmcreator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.util.AppSettings;
import database.FreshDatabase;

/** The editor's dialogs and pop-ups, driven through the started launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-hdpi")
public class EditorDialogsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each startEditor sees a forgotten database helper and the
        // first-time flag already set to false.
        FreshDatabase.forgetHelper();
        new AppSettings(RuntimeEnvironment.getApplication()).setFirstTimeRhythmEmpty(false);
    }

    static Activity_mc_ui_rhythm startEditor() {
        Activity_mc_ui_rhythm activity = Robolectric.buildActivity(Activity_mc_ui_rhythm.class).setup().get();
        // Idling after setup lets work the editor posted during creation finish before a test
        // reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean dimmed(Activity_mc_ui_rhythm activity) {
        // The cast expects the top layout's background to be a ColorDrawable. The result is true
        // only while its colour equals popupbackcolor, which the tests see while a dialog or
        // pop-up is open.
        return ((ColorDrawable) activity.findViewById(R.id.toplayout).getBackground()).getColor()
                == activity.getColor(R.color.popupbackcolor);
    }

    /** The active cells as instrument id@position. */
    static java.util.List<String> notes(Activity_mc_ui_rhythm activity) {
        java.util.List<String> notes = new java.util.ArrayList<>();
        for (app.rhythm.ui.PianoKeyView note : activity.editor.getActiveNotesViews()) {
            notes.add(note.getRhythmInstrument().getInstrumentId() + "@" + note.getRhythmInstrument().getPosition());
        }
        // Sorted so that two editors' notes compare equal whatever the order of their views, for
        // example [0@0, 2@4].
        java.util.Collections.sort(notes);
        return notes;
    }

    @Test
    public void savedRhythmReopensFromTheLibraryWithItsNotes() {
        Activity_mc_ui_rhythm activity = startEditor();
        // getNoteView takes row and step, as the id@position strings show, so these two cells
        // become the two notes the reloaded editor must match.
        activity.editor.getNoteView(0, 0).toggleActive();
        activity.editor.getNoteView(2, 4).toggleActive();
        assertEquals(2, notes(activity).size());

        activity.findViewById(R.id.btn_save).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        // Save stays disabled when the dialog opens and while the name equals the new-rhythm
        // string; only a different name such as Backbeat enables it.
        assertFalse(save.findViewById(R.id.btnsave).isEnabled());
        ((EditText) save.findViewById(R.id.edtcompname)).setText(activity.getString(R.string.newrhythm));
        assertFalse(save.findViewById(R.id.btnsave).isEnabled());
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Backbeat");
        save.findViewById(R.id.btnsave).performClick();
        idle();
        // A positive id shows the rhythm reached the database, and it is the selectedId handed to
        // the second editor below.
        long id = activity.editor.getMusicalElement().getId();
        assertTrue(id > 0);
        assertFalse(dimmed(activity));

        Activity_mc_ui_rhythm reopened = startEditor();
        // The second editor's tempo is first moved to 90, so the 100 asserted after loading can
        // only come from the stored rhythm.
        reopened.bpmSpinner.setSelection(((android.widget.ArrayAdapter<Integer>) reopened.bpmSpinner.getAdapter()).getPosition(90));
        idle();
        assertEquals(90, reopened.settings.bpm);
        reopened.findViewById(R.id.btn_library).performClick();
        Intent library = shadowOf(reopened).getNextStartedActivity();
        assertEquals("rhythm", library.getStringExtra("show"));
        // The library activity is never built here; its answer is simulated as RESULT_OK carrying
        // the saved id.
        shadowOf(reopened).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("selectedId", id));
        idle();
        assertEquals("Backbeat", ((android.widget.TextView) reopened.findViewById(R.id.tv_title)).getText().toString());
        // A loaded rhythm has a row for each instrument its notes use.
        assertEquals(notes(activity), notes(reopened));
        // It plays, exports and saves at its stored tempo, which the tempo control shows.
        assertEquals(100, reopened.settings.bpm);
        assertEquals(100, reopened.bpmSpinner.getSelectedItem());
        assertFalse(reopened.meterSpinner.isEnabled()); // as after a tap
    }

    /** The library as the editor's library button opens it. */
    static Activity_mu_ui_CompLibrary openLibrary(Activity_mc_ui_rhythm activity) {
        activity.findViewById(R.id.btn_library).performClick();
        // Robolectric only records the started intent, so the library is built from it by hand and
        // then idled.
        Activity_mu_ui_CompLibrary library = Robolectric.buildActivity(Activity_mu_ui_CompLibrary.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        return library;
    }

    @Test
    public void pickedInstrumentAddsARow() {
        Activity_mc_ui_rhythm activity = startEditor();
        int cells = activity.editor.getGridLayout().getChildCount();
        activity.findViewById(R.id.add_new_row).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("rhythminstrument", picker.getStringExtra("show"));
        // The picker is told the current row idnames in editor order, K, H, S. Picking id 4 then
        // puts AK at the top.
        assertEquals(java.util.Arrays.asList("K", "H", "S"), java.util.Arrays.asList(picker.getStringArrayExtra("instidnames")));
        assertTrue(dimmed(activity));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedId", 4L));
        idle();
        assertEquals(java.util.Arrays.asList("AK", "K", "H", "S"), java.util.Arrays.asList(activity.editor.getInstrumentsIdnames()));
        // The grid grows by one row of cells: three rows before gives cells / 3 per row, times
        // four rows after.
        assertEquals(cells / 3 * 4, activity.editor.getGridLayout().getChildCount());
        assertFalse(dimmed(activity));
    }

    /** The row's edit button opens the channel pop-up. */
    static Activity_mc_ui_volume_seekbar openPopUp(Activity_mc_ui_rhythm activity, int row) {
        android.view.ViewGroup rows = activity.findViewById(R.id.keys_container);
        // Row views in keys_container are indexed from the top, and each row has its own edit
        // button that starts the pop-up.
        rows.getChildAt(row).findViewById(R.id.btn_edit).performClick();
        return Robolectric.buildActivity(Activity_mc_ui_volume_seekbar.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The pop-up's delete, its result back to the editor, and the confirm dialog's Delete. */
    static void deleteRow(Activity_mc_ui_rhythm activity, int row) {
        Activity_mc_ui_volume_seekbar popUp = openPopUp(activity, row);
        popUp.findViewById(R.id.btndeleterow).performClick();
        // The pop-up's result code and intent are handed back against its own start intent. The
        // confirm dialog that result opens is then accepted with btnoption1.
        shadowOf(activity).receiveResult(popUp.getIntent(), shadowOf(popUp).getResultCode(), shadowOf(popUp).getResultIntent());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();
        idle();
    }

    @Test
    public void popUpChangesMutesAndDeletesItsRowOnlyAfterConfirm() {
        Activity_mc_ui_rhythm activity = startEditor();
        android.view.ViewGroup rows = activity.findViewById(R.id.keys_container);
        Activity_mc_ui_volume_seekbar popUp = openPopUp(activity, 1);
        Intent intent = popUp.getIntent();
        // Row 1, the second row, carries instrument id 6 in the pop-up's intent.
        assertEquals(6L, intent.getLongExtra("idinstrument", 0));

        activity.editor.getNoteView(1, 4).toggleActive();
        // Each pick is delivered as the result of the pop-up's own picker. The note at step 4 must
        // move to the new id, 9 and then 10, without a second cell appearing.
        for (long id : new long[]{9, 10}) { // changed twice, the row's note follows each time
            popUp.findViewById(R.id.spinstrument).performClick();
            shadowOf(popUp).receiveResult(shadowOf(popUp).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("selectedId", id));
            assertEquals(java.util.Arrays.asList(id + "@4"), notes(activity));
        }

        popUp.findViewById(R.id.mute).performClick();
        java.util.List<RhythmInstrumentList.RhythmEntry> entries = activity.editor.getRhythmRoll().getEntries();
        // Mute acts on the pop-up's row only: entry 1 is silenced and entry 0 is left untouched.
        assertTrue(entries.get(1).channel.isSilenced());
        assertFalse(entries.get(0).channel.isSilenced());

        popUp.findViewById(R.id.btndeleterow).performClick();
        assertTrue(popUp.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(popUp).getResultCode(), shadowOf(popUp).getResultIntent());
        idle();
        // After delete the pop-up finishes, but the row stays and the screen stays dimmed until
        // the confirm dialog is answered.
        assertEquals(3, rows.getChildCount());
        assertTrue(dimmed(activity));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();
        idle();
        // Confirming removes row 1, so K, H, S becomes K, S.
        assertEquals(java.util.Arrays.asList("K", "S"), java.util.Arrays.asList(activity.editor.getInstrumentsIdnames()));
        assertEquals(2, rows.getChildCount());
        assertFalse(dimmed(activity));
    }

    @Test
    public void popUpOpenedWhilePlayingKeepsTheInstrument() throws Exception {
        Activity_mc_ui_rhythm activity = startEditor();
        activity.editor.getNoteView(0, 0).toggleActive();
        activity.loopButton.performClick();
        activity.playButton.performClick();
        // Playback is polled every 10 ms up to 500 times, about 5 s, until the editor reports
        // audio playing.
        for (int i = 0; i < 500 && !activity.editor.isAudioPlaying(); i++) Thread.sleep(10);
        boolean changeable = openPopUp(activity, 1).findViewById(R.id.spinstrument).isEnabled();
        // Play is pressed again to stop before the assertion, so a failing assertion does not
        // leave playback running.
        activity.playButton.performClick();
        assertFalse(changeable);
    }

    @Test
    public void insertedRandomRhythmFillsTheGrid() {
        Activity_mc_ui_rhythm activity = startEditor();
        activity.findViewById(R.id.btn_random).performClick();
        Dialog random = ShadowDialog.getLatestDialog();
        random.findViewById(R.id.btninsert).performClick();
        idle();

        assertFalse(random.isShowing());
        Rhythm inserted = (Rhythm) activity.editor.getMusicalElement();
        assertFalse(inserted.getNotes().isEmpty());
        // Every note of the inserted rhythm must have exactly one active cell in the grid.
        assertEquals(inserted.getNotes().size(), activity.editor.getActiveNotesViews().size());
        assertFalse(activity.meterSpinner.isEnabled());
        assertFalse(dimmed(activity));

        // Saved, it is listed as downloaded: Play previews it and the first tap returns it.
        activity.findViewById(R.id.btn_save).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Random groove");
        save.findViewById(R.id.btnsave).performClick();
        idle();
        Activity_mu_ui_CompLibrary library = openLibrary(activity);
        LibraryScreenTest.row(library, "Random groove").findViewById(R.id.libPlay).performClick();
        assertEquals("Stop", ((android.widget.TextView) LibraryScreenTest.row(library, "Random groove").findViewById(R.id.libPlay)).getText().toString());
        LibraryScreenTest.row(library, "Random groove").performClick();
        assertEquals(inserted.getId(), shadowOf(library).getResultIntent().getLongExtra("selectedId", -1));

        // A free user on neither ad service inserts without an ad.
        activity.settings.setMobileService("none");
        activity.findViewById(R.id.btn_random).performClick();
        random = ShadowDialog.getLatestDialog();
        random.findViewById(R.id.btninsert).performClick();
        idle();
        assertFalse(random.isShowing());
        // A different object in the editor shows that the second insert went through.
        assertTrue(activity.editor.getMusicalElement() != inserted);
    }

    @Test
    public void shareWavButtonWritesTheTappedNotes() throws Exception {
        writableStorage();
        Activity_mc_ui_rhythm activity = startEditor();
        activity.editor.getNoteView(0, 0).toggleActive();
        activity.editor.getNoteView(1, 12).toggleActive();

        activity.findViewById(R.id.btn_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(dimmed(activity));
        share.findViewById(R.id.btnWav).performClick();
        Intent chooser = null;
        // Checks for the share chooser every 50 ms, idling each time, and gives up after 600
        // tries, about 30 s.
        for (int i = 0; i < 600 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        android.net.Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is found inside the app's external Music folder by the last segment of the
        // stream URI.
        java.io.File file = new java.io.File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), uri.getLastPathSegment());
        javax.sound.sampled.AudioInputStream wav = javax.sound.sampled.AudioSystem.getAudioInputStream(file);
        assertEquals(48000, wav.getFormat().getSampleRate(), 0);
        // the tapped notes sound at the editor's tempo, with no Play or Save before
        int slot = app.audio.MelodyRenderer.getSampleCount(activity.settings.mode, activity.settings.beatNumerator,
                activity.settings.beatDenominator, activity.settings.bpm);
        // Two shorts per frame, read little-endian. pcm is indexed directly in multiples of slot,
        // the sample count of one grid step for the editor's mode, meter and tempo.
        short[] pcm = new short[(int) wav.getFrameLength() * 2];
        java.nio.ByteBuffer.wrap(wav.readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        // For each tapped step, 0 and 12, sound must occur within its own slot and be gone 5 to 12
        // slots later. For step 12, the window [12·slot, 13·slot) must hold a nonzero sample and
        // [17·slot, 24·slot) must be silent.
        for (int note = 0; note <= 12; note += 12) {
            int at = note * slot;
            assertTrue(java.util.stream.IntStream.range(at, at + slot).anyMatch(i -> pcm[i] != 0));
            assertFalse(java.util.stream.IntStream.range(at + 5 * slot, at + 12 * slot).anyMatch(i -> pcm[i] != 0));
        }

        share.findViewById(R.id.btncancel).performClick();
        assertFalse(dimmed(activity));
    }

    @Test
    public void lastRowIsNeverDeleted() {
        Activity_mc_ui_rhythm activity = startEditor();
        // Three deletes on an editor that starts with three rows must still leave one row, with
        // the screen no longer dimmed.
        deleteRow(activity, 0);
        deleteRow(activity, 0);
        deleteRow(activity, 0);
        assertEquals(1, activity.editor.getInstrumentsIdnames().length);
        assertFalse(dimmed(activity));
    }

    /** Mounted storage with FileProvider's folders for this test, not an earlier one's (a static cache). */
    static void writableStorage() throws Exception {
        // The cache field is private, so setAccessible opens it and get(null) reads the static map
        // before it is cleared.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }
}
