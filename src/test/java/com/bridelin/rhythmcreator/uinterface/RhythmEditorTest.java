/*
 * Robolectric tests that play Activity_mc_ui_rhythm as a user: taps and long presses on grid
 * cells, play, stop and loop buttons, ruler drags, bar buttons, row mute and solo, drag and drop
 * between cells. The RecordingAudioTrack shadow copies each 16-bit write and each volume per
 * AudioTrack into static maps, which player threads fill while the test thread reads them, so
 * tests can check that a preview sounded, at what volume, and which grid positions of a played
 * pass are silent. start() clears the write map and the database helper and sets the last used
 * volume to 0.6 before building the activity, then keeps the editor, play button and bar length.
 * Playback runs on other threads, so helpers poll with sleeps and idle the main looper until the
 * sound or the play control changes.
 */
package com.bridelin.rhythmcreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.musiccreator.MusicEditorRuler;
import com.bridelin.rhythmcreator.uinterface.rhythmcreator.RhythmMainEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.audio.MelodyRenderer;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.ui.PianoKeyView;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;
import database.FreshDatabase;

/** The launcher's editor as a user plays it: cells, play and stop, ruler markers, bars, row mute and solo, drag, note volume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhythmEditorTest.RecordingAudioTrack.class)
public class RhythmEditorTest {
    /** Robolectric drops 16-bit AudioTrack writes; this keeps them, and the volume, per track. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Concurrent maps because player threads write while the test thread reads. Being static,
         * they outlive a test; WRITES is cleared in start() and in playOnce, while VOLUMES keeps
         * the last value set for each track.
         */
        static final Map<AudioTrack, List<short[]>> WRITES = new ConcurrentHashMap<>();
        static final Map<AudioTrack, Float> VOLUMES = new ConcurrentHashMap<>();
        /**
         * Robolectric injects the AudioTrack this shadow belongs to; it is the key of both maps.
         */
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies just offset to offset+size, so a buffer the writer reuses later does not
            // change what was recorded; returning size reports every sample as written.
            WRITES.computeIfAbsent(track, t -> new ArrayList<>()).add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left volume is stored; the right one is ignored.
            VOLUMES.put(track, left);
        }
    }

    private Activity_mc_ui_rhythm activity;
    private RhythmMainEditor editor;
    private Button play;
    /**
     * Grid columns in one bar, from the activity's settings; a new editor starts with this many
     * columns.
     */
    private int bar;

    @Before
    public void start() throws Exception {
        FreshDatabase.forgetHelper();
        // Cleared before the activity is built, so awaitWrites finds only tracks written in this
        // test.
        RecordingAudioTrack.WRITES.clear();
        // Set before the activity starts; the tests expect a newly tapped or dropped note to take
        // 0.6 as its volume.
        new AppSettings(RuntimeEnvironment.getApplication()).setLastVolumeUsedRhythm(0.6f);
        activity = Robolectric.buildActivity(Activity_mc_ui_rhythm.class).setup().get();
        editor = activity.findViewById(R.id.editor);
        play = activity.findViewById(R.id.btn_play);
        bar = activity.settings.getBarLength();
    }

    @Test
    public void startsOnOneBarWithARowPerDefaultInstrument() {
        int rows = RhythmInstrumentList.defaultIds.length;
        assertEquals(rows, ((ViewGroup) activity.findViewById(R.id.keys_container)).getChildCount());
        assertEquals(bar, editor.getGridLayout().getColumnCount());
        // One cell per row per column: rows times bar children.
        assertEquals(rows * bar, editor.getGridLayout().getChildCount());
    }

    @Test
    public void aTappedCellTakesTheLastVolumeAndIsPreviewedAndASecondTapClearsIt() throws Exception {
        // The second argument is the grid position (column); the first is the row.
        PianoKeyView cell = editor.getNoteView(1, 5);
        tap(cell);
        assertTrue(cell.isActive());
        assertEquals(0.6, cell.getRhythmInstrument().getVolume(), 1e-6);
        // The first track written after the tap is taken as the preview, and its first chunk must
        // not be empty.
        AudioTrack clip = awaitWrites();
        assertTrue(RecordingAudioTrack.WRITES.get(clip).get(0).length > 0);
        double gain = editor.getRhythmRoll().findInstrument(cell.getRhythmInstrument()).getGain();
        // The preview's volume is the note volume times the instrument's gain in the rhythm roll:
        // with a gain of 0.5 the track would be set to 0.6 times 0.5, that is 0.3.
        assertEquals(0.6 * gain, RecordingAudioTrack.VOLUMES.get(clip), 1e-6);

        tap(cell);
        assertFalse(cell.isActive());
    }

    @Test
    public void playRunsTheActiveNotesAndStopOrTheEndResetsThePlayControl() throws Exception {
        tap(editor.getNoteView(0, 0));
        tap(editor.getNoteView(2, 12));
        play.performClick();
        assertEquals("Stop", play.getText().toString());
        // Two tapped cells give two notes in the rhythm being played.
        assertEquals(2, ((Rhythm) editor.getMusicalElement()).getNotes().size());
        awaitPlayControl();                       // one pass, then the end
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString()); // the bar's 2.4 s

        activity.findViewById(R.id.btn_loop).performClick();
        // The end marker flung past the last position (a move, and a tap at the up) stays on the ruler.
        MusicEditorRuler ruler = activity.findViewById(R.id.ruler);
        float px = 4 * AppUtils.getPositionSize(activity, activity.settings.mode); // the editor zooms its ruler
        long t = SystemClock.uptimeMillis();
        // The press lands one pixel left of the end marker at position bar, so it takes that
        // marker; the move and the release go 1.5 positions past the last one.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar * px - 1, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (bar + 1.5f) * px, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, (bar + 1.5f) * px, 5, 0));
        assertEquals(0, ruler.getPlaybackStart());
        assertEquals(bar, ruler.getPlaybackEnd());
        play.performClick();
        // Polls up to 500 times 10 ms for playback to start, then lets it run 200 ms more before
        // checking it is still playing.
        for (int i = 0; i < 500 && !editor.isAudioPlaying(); i++) Thread.sleep(10);
        Thread.sleep(200);
        assertTrue(editor.isAudioPlaying());      // looping: still going
        // The second click stops playback and the control reads Play again.
        play.performClick();
        assertFalse(editor.isAudioPlaying());
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void rulerMarkersTakenPastEachOtherSwapAndTheirLoopScrollsOnTheUiThread() throws Exception {
        activity.findViewById(R.id.btn_loop).performClick();
        MusicEditorRuler ruler = activity.findViewById(R.id.ruler);
        // Pixels per ruler position: a position n is at x = n times px, so a point at n + 0.5 lies
        // inside position n.
        float px = 4 * AppUtils.getPositionSize(activity, activity.settings.mode);
        // the end marker to 20; the start marker over it to 30, then back to 25: that is the end
        drag(ruler, bar * px - 1, 20.5f * px);
        // The start marker, pressed at x 1, is taken past the end marker at 20 to 30.5 and back to
        // 25.5: the test expects the markers to swap, giving start 20 and end 25, and the settings
        // to hold the end too.
        drag(ruler, 1, 30.5f * px, 25.5f * px);
        assertEquals(20, ruler.getPlaybackStart());
        assertEquals(25, ruler.getPlaybackEnd());
        assertEquals(25, activity.settings.playbackEndPosition);
        // a tap past the end marker puts the end there
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, with no move, count as a tap at position 40.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40.5f * px, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40.5f * px, 5, 0));
        // After the tap the ruler's end is 40 and the settings hold start 25 and end 40, the range
        // the next steps loop over.
        assertEquals(40, ruler.getPlaybackEnd());
        assertEquals(25, activity.settings.playbackStartPosition);
        assertEquals(40, activity.settings.playbackEndPosition);
        // looping there, the player leaves the jump back at each pass to the UI thread
        tap(editor.getNoteView(0, 30));
        View scroll = activity.findViewById(R.id.main_content_scroll);
        int x = scroll.getScrollX();
        play.performClick();
        Thread.sleep(1500);                       // a pass is 0.75 s
        int looped = scroll.getScrollX();
        play.performClick();
        // The 1500 ms sleep spans two passes; the test expects the scroll read while looping to
        // equal the one taken before play.
        assertEquals(x, looped);
    }

    /** Presses at x, moves through the other points and lets go there, too slowly for a tap. */
    private static void drag(View view, float x, float... to) {
        // All events share down time t; moves come at t+50 and the release at t+300, after the
        // last point. An empty list of points would make to[to.length - 1] throw.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (float at : to) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to[to.length - 1], 5, 0));
    }

    @Test
    public void barsAreAddedAndRemovedButOneStaysAndTheLoopLinesFollowTheRuler() {
        GridLayout grid = editor.getGridLayout();
        activity.findViewById(R.id.btn_loop).performClick();
        activity.findViewById(R.id.add_more_icon).performClick();
        // One added bar doubles the columns; the 3 here is the number of default instrument rows.
        assertEquals(2 * bar, grid.getColumnCount());
        assertEquals(3 * 2 * bar, grid.getChildCount());
        assertLoopLinesAtTheRulerMarkers();
        activity.findViewById(R.id.remove_icon).performClick();
        // Two removals from two bars leave one, as the test expects the last bar to stay.
        activity.findViewById(R.id.remove_icon).performClick();
        assertEquals(bar, grid.getColumnCount());
        assertEquals(3 * bar, grid.getChildCount());
        assertLoopLinesAtTheRulerMarkers();
    }

    /** The grid's loop lines, as drawn, stand at the ruler's start and end markers. */
    private void assertLoopLinesAtTheRulerMarkers() {
        // Runs pending main-thread work, such as a relayout after a bar change, before the grid is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        MusicEditorRuler ruler = activity.findViewById(R.id.ruler);
        GridLayout grid = editor.getGridLayout();
        List<Float> lines = new ArrayList<>();
        grid.draw(new Canvas() {
            @Override
            public void drawLine(float x, float y, float toX, float toY, Paint paint) {
                // The Canvas subclass records only the x of lines drawn in the purpledk color, so
                // drawing the grid reveals where its loop lines are without reading pixels.
                if (paint.getColor() == activity.getColor(R.color.purpledk)) lines.add(x);
            }
        });
        // Pixels per ruler position across the whole grid: with a width of 1600 and a maximum of
        // 32 it is 50, so markers at 0 and 16 expect lines at 0 and 800, within 1 px.
        float position = (float) grid.getWidth() / ruler.getRulerMaxPosition();
        // Exactly two such lines, the start one drawn before the end one.
        assertEquals(2, lines.size());
        assertEquals(ruler.getPlaybackStart() * position, lines.get(0), 1);
        assertEquals(ruler.getPlaybackEnd() * position, lines.get(1), 1);
    }

    @Test
    public void aMutedRowIsSilentAndASoloRowIsHeardAlone() throws Exception {
        tap(editor.getNoteView(0, 0));
        tap(editor.getNoteView(1, 24));
        View firstRow = ((ViewGroup) activity.findViewById(R.id.keys_container)).getChildAt(0);
        // Muting row 0 silences its note at position 0 while row 1's note at 24 still sounds.
        firstRow.findViewById(R.id.mute).performClick();
        short[] pcm = playOnce();
        assertFalse(sounds(pcm, 0));
        assertTrue(sounds(pcm, 24));

        // Solo on the still-muted row 0 makes only that row heard: the test expects 0 to sound and
        // 24 to be silent.
        firstRow.findViewById(R.id.solo).performClick();
        pcm = playOnce();
        assertTrue(sounds(pcm, 0));
        assertFalse(sounds(pcm, 24));
    }

    @Test
    public void anActiveNoteDraggedToAnEmptyCellMovesThereAndTheLeftCellTakesTheNextTap() {
        PianoKeyView from = editor.getNoteView(0, 3);
        PianoKeyView to = editor.getNoteView(0, 7);
        tap(from);
        long t = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A move of one cell width after the press starts a drag, and the source cell is cleared
        // at once, before any drop.
        from.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5 + from.getWidth(), 5, 0));
        assertFalse(from.isActive());
        // The drop's local state is the source cell; the empty target turns active with the
        // source's volume 0.6, and a second drop on it, now active, returns false.
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 5, 5, 0, 0, 0, from, null, null, null, null, true));
        assertTrue(to.isActive());
        assertEquals(0.6, to.getRhythmInstrument().getVolume(), 1e-6);
        // a drop on an active cell is refused
        assertFalse(to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 5, 5, 0, 0, 0, from, null, null, null, null, false)));
        // the started drag ends the touch with a cancel; the next tap on the left cell counts
        from.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, 5 + from.getWidth(), 5, 0));
        // After the cancel that ends the drag's touch, a plain tap on the left cell activates it
        // again.
        tap(from);
        assertTrue(from.isActive());
    }

    @Test
    public void aLongPressedNoteTakesTheVolumeSetInItsDialog() {
        PianoKeyView cell = editor.getNoteView(2, 2);
        tap(cell);
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The press is held with no up; advancing the main looper clock by 2 s lets the long-press
        // timeout fire and open the volume dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.volume)).setProgress(35);
        // Progress 35 is expected to give a volume of 0.35, kept after the dialog is dismissed
        // with its cancel button and saved as the last used volume.
        dialog.findViewById(R.id.btncancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0.35, cell.getRhythmInstrument().getVolume(), 1e-6);
        assertEquals(0.35f, new AppSettings(activity).lastVolumeUsedRhythm, 1e-6);
    }

    private static void tap(View cell) {
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up 10 ms apart at (5, 5) with no move, read as a tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static AudioTrack awaitWrites() throws InterruptedException {
        // Waits up to 500 times 10 ms; if nothing was written, iterator().next() throws
        // NoSuchElementException.
        for (int i = 0; i < 500 && RecordingAudioTrack.WRITES.isEmpty(); i++) Thread.sleep(10);
        return RecordingAudioTrack.WRITES.keySet().iterator().next();
    }

    /** Waits for the end of playback to reach the play control. */
    private void awaitPlayControl() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; each round idles the main looper so what the
        // player posts to the main thread can reset the button text.
        for (int i = 0; i < 1000 && !play.getText().toString().equals("Play"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Play", play.getText().toString());
    }

    /** Plays the grid once; returns what the player wrote (the track written most). */
    private short[] playOnce() throws InterruptedException {
        Thread.sleep(300);                        // the previews are written
        // Cleared after the previews so that only the pass played below is recorded.
        RecordingAudioTrack.WRITES.clear();
        play.performClick();
        awaitPlayControl();
        List<short[]> chunks = new ArrayList<>();
        // The track with the most chunks is taken as the player's; on a tie the first one met in
        // map order is kept.
        for (List<short[]> w : RecordingAudioTrack.WRITES.values()) if (w.size() > chunks.size()) chunks = w;
        short[] pcm = new short[chunks.stream().mapToInt(c -> c.length).sum()];
        int at = 0;
        for (short[] c : chunks) {
            // Chunks are joined in write order into one sample array.
            System.arraycopy(c, 0, pcm, at, c.length);
            at += c.length;
        }
        return pcm;
    }

    private boolean sounds(short[] pcm, int position) {
        // Samples per grid position, from the mode, time signature and bpm in the settings.
        int slot = MelodyRenderer.getSampleCount(activity.settings.mode, activity.settings.beatNumerator,
                activity.settings.beatDenominator, activity.settings.bpm);
        // Position p covers samples p times slot up to (p + 1) times slot, exclusive; any non-zero
        // sample there counts as sound.
        for (int i = position * slot; i < (position + 1) * slot; i++) if (pcm[i] != 0) return true;
        return false;
    }
}
