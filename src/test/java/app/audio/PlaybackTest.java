/*
 * Renders one pass of a two-bar rhythm through AudioPlayer, set up as the editor does, and checks
 * in the PCM which slots sound. Row mute, solo and removal change the render because the rhythm's
 * accents are the channels of the rows list. The last two tests start real playback instead, and
 * wait on latches fed by PlaybackListener callbacks to check finishing, looping and stopping.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.buffer.BufferSource;
import app.rhythm.Instrument;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;
import app.rhythm.RhythmInstrumentList;
import database.FreshDatabase;

/** 4/4 at 120 bpm, 12 slots a beat (mode 12): a slot is 4000 shorts. Kick at 0 and 48, snare at 24 and 72. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Two bars of four beats at 12 slots a beat.
     */
    private static final int SIZE = 96;
    /**
     * 120 bpm makes a beat 500 ms, so a slot is 500/12 ms. At 48 kHz stereo that is 4000 shorts.
     */
    private final int slot = MelodyRenderer.getSampleCount(12, 4, 4, 120);
    private Context context;
    private RhythmInstrumentList rows;
    private RhythmInstrumentList.RhythmEntry snare, kick;
    private Rhythm rhythm;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forgetHelper();
        context = RuntimeEnvironment.getApplication();
        List<Instrument> defaults = RhythmInstrumentList.loadInstruments(context); // H, S, K
        rows = new RhythmInstrumentList();
        // Row order sets each entry's index: snare is row 0, kick row 1.
        snare = new RhythmInstrumentList.RhythmEntry(0, defaults.get(1), null);
        kick = new RhythmInstrumentList.RhythmEntry(1, defaults.get(2), null);
        rows.getEntries().add(snare);
        rows.getEntries().add(kick);

        // As RhythmMainEditor.saveGridState writes the grid into the element.
        List<RhythmInstrument> notes = new ArrayList<>();
        int[][] hits = {{kick.instrumentId, 0}, {snare.instrumentId, 24}, {kick.instrumentId, 48}, {snare.instrumentId, 72}};
        for (int[] hit : hits) {
            RhythmInstrument note = new RhythmInstrument(hit[0], hit[1], 1.0);
            // The ordinal is the instrument id, matching the note's instrument.
            note.setOrdinal(hit[0]);
            notes.add(note);
        }
        rhythm = new Rhythm();
        rhythm.setBeatsPerBar(4);
        rhythm.setBeatUnit(4);
        rhythm.setBpm(120);
        // With no extra size the loop is exactly SIZE slots, which the length check in the first
        // test requires.
        rhythm.setExtraSize(0);
        rhythm.setSize(SIZE);
        rhythm.setNotes(notes);
        rhythm.setInstruments(rows.getInstruments());
        // The mute and solo tests change these channel objects after the player is prepared and
        // expect the render to follow them.
        rhythm.setAccents(rows.getChannels());
    }

    /** As RhythmMainEditor.startPlayback prepares the player, without starting it. */
    private AudioPlayer editorPlayer() throws Exception {
        AudioPlayer player = new AudioPlayer(context);
        player.reset(false);
        player.prepareNote(rhythm, SIZE);
        player.setLooping(false);
        // In order: bpm, slots a beat, beat unit, beats per bar, loop start, loop end and size.
        player.configureLoop(120, 12, 4, 4, 0, SIZE, SIZE);
        return player;
    }

    /** One pass of the loop as the playback thread reads it. */
    private short[] render(MelodyRenderer renderer) {
        renderer.allocateMixBuffer(1024);
        BufferSource source = new BufferSource(1024, 4, renderer);
        source.prepare();
        source.start();
        // The renderer's position sets the PCM length; the first test expects it to be SIZE *
        // slot, or 384000 shorts.
        short[] pcm = new short[renderer.getPosition()];
        do {
            short[] buffer = source.getBuffer();
            // Each buffer is copied at its own offset; the do-while takes at least one buffer
            // before checking for loop end.
            System.arraycopy(buffer, 0, pcm, source.getOffset(), source.getLength());
            source.advance();
        } while (!source.isLoopEnd());
        source.release();
        return pcm;
    }

    private boolean sounds(short[] pcm, int fromSlot, int toSlot) {
        // Covers slots fromSlot to toSlot - 1: for example, sounds(pcm, 24, 25) checks shorts
        // 96000 to 99999.
        for (int i = fromSlot * slot; i < toSlot * slot; i++) {
            if (pcm[i] != 0) return true;
        }
        return false;
    }

    @Test
    public void notesSoundAtTheirPositionsWithSilenceBetween() throws Exception {
        AudioPlayer player = editorPlayer();
        short[] pcm = render(player.getController());

        assertEquals(SIZE * slot, pcm.length);
        for (int note = 0; note < SIZE; note += 24) {
            assertTrue("note at " + note, sounds(pcm, note, note + 1));
            // Four slots are left for the sample's tail before silence is required.
            assertFalse("after note at " + note, sounds(pcm, note + 5, note + 24));
        }
        // The metronome ticks every beat (12 slots) once its sound is on.
        player.setSoundEnabled(true);
        // Slot 12 holds no note, so sound there can only come from the metronome on beat two.
        assertTrue(sounds(render(player.getController()), 12, 13));
    }

    @Test
    public void mutedRowIsSilentAndASoloRowIsHeardAlone() throws Exception {
        MelodyRenderer renderer = editorPlayer().getController();
        kick.channel.setMute(true);
        short[] pcm = render(renderer);
        assertFalse(sounds(pcm, 0, 1));
        assertTrue(sounds(pcm, 24, 25));

        kick.channel.setMute(false);
        kick.channel.setSolo(true);
        // updateMuting runs after setSolo and before the render, so the solo reaches the snare
        // row, which must fall silent.
        rows.updateMuting();
        pcm = render(renderer);
        assertTrue(sounds(pcm, 0, 1));
        assertFalse(sounds(pcm, 24, 25));
    }

    /** As RhythmMainEditor.removeInstrumentRow removes the kick (id 5) while a muted hi-hat (id 6) plays on. */
    @Test
    public void removedRowLeavesTheOtherRowsMuted() throws Exception {
        RhythmInstrumentList.RhythmEntry hihat = new RhythmInstrumentList.RhythmEntry(2, RhythmInstrumentList.loadInstruments(context).get(0), null);
        rows.getEntries().add(hihat);
        RhythmInstrument note = new RhythmInstrument(hihat.instrumentId, 12, 1.0);
        note.setOrdinal(hihat.instrumentId);
        rhythm.addNote(note);
        rhythm.setInstruments(rows.getInstruments());
        rhythm.setAccents(rows.getChannels());
        hihat.channel.setMute(true);
        AudioPlayer player = editorPlayer();
        player.removeRow(kick);
        short[] pcm = render(player.getController());
        // Slot 0 is silent because the kick row is gone, slot 12 because the hi-hat stays muted,
        // while the snare at 24 still plays.
        assertFalse(sounds(pcm, 0, 1));
        assertFalse(sounds(pcm, 12, 13));
        assertTrue(sounds(pcm, 24, 25));
    }

    /** As RandomRhythmDialog plays a rhythm: prepareBlock, setLooping, configureLoop, start. */
    private AudioPlayer playBlock(boolean loop, int end, PlaybackListener listener) throws Exception {
        AudioPlayer player = new AudioPlayer(context);
        // The listener is added before start so that no callback is missed.
        player.addListener(listener);
        player.reset(false);
        player.prepareBlock(rhythm, SIZE);
        player.setLooping(loop);
        player.configureLoop(120, 12, 4, 4, 0, end, SIZE);
        player.start();
        return player;
    }

    private static class Events implements PlaybackListener {
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Three onLoop calls release this latch; a remaining count shows how many were missed.
         */
        final CountDownLatch loops = new CountDownLatch(3);
        /**
         * -1 means the callback never ran.
         */
        final AtomicLong finishFrames = new AtomicLong(-1), aborted = new AtomicLong(-1);

        public void onAbort(long position) { aborted.set(position); }
        public void onFinish(long frames) { finishFrames.set(frames); finished.countDown(); }
        public void onLoop(long frames, int loopCount) { loops.countDown(); }
        public void onPlaybackPause(long frames) { }
        public void onPosition(long position, int time, float pos) { }
        public void onPlaybackStart() { }
    }

    @Test
    public void blockWithoutLoopingPlaysToItsEndAndFinishes() throws Exception {
        Events events = new Events();
        AudioPlayer player = playBlock(false, SIZE, events);

        // 96 slots at 120 bpm is two bars of 4 s, well inside the 20 s wait.
        assertTrue(events.finished.await(20, TimeUnit.SECONDS));
        assertEquals(player.getController().getLoopFrames(), events.finishFrames.get());
        // A count of 2 means onLoop ran exactly once.
        assertEquals(2, events.loops.getCount());
        assertEquals(-1, events.aborted.get());
    }

    @Test
    public void loopingKeepsPlayingUntilStop() throws Exception {
        Events events = new Events();
        // Looping over slots 0 to 24, two beats or 1 s a pass, so three loops arrive in about 3 s.
        AudioPlayer player = playBlock(true, 24, events);

        assertTrue(events.loops.await(20, TimeUnit.SECONDS));
        assertTrue(player.isRunning());
        assertEquals(1, events.finished.getCount());
        player.stop();
        assertFalse(player.isRunning());
        assertTrue(events.finished.await(1, TimeUnit.SECONDS));
        // Stopping a looping player reports both a finish and an abort at a position past 0.
        assertTrue(events.aborted.get() > 0);
    }
}
