/*
 * Saves a short rhythm to the database, loads it back by id, and exports it through AudioExporter
 * as WAV, MP3, MIDI and encrypted JSON. Each export reports to an ExportListener that records the
 * outcome. assertFinished then checks the outcome, and the written file is parsed with Java Sound,
 * an MP3 reader or JCE. The audio exports render through a player set up as the editor does it.
 * One test drives the share dialog from the rhythm activity instead, to check that MIDI export
 * depends on the pro setting.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import app.export.ExportListener;
import app.rhythm.Instrument;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;
import app.rhythm.util.AppSettings;
import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.Activity_mc_ui_rhythm;
import com.bridelin.rhythmcreator.uinterface.rhythmcreator.RhythmMainEditor;
import com.mpatric.mp3agic.Mp3File;

import crypto.AesCrypto;
import database.DatabaseManager;
import database.FreshDatabase;
import storage.StorageUtils;

/** A saved 3/4 rhythm at 100 bpm (kick, snare, hi-hat on the three beats) exported as ShareDialog does. */
@RunWith(RobolectricTestRunner.class)
public class AudioExporterTest {
    /**
     * Instrument ids used for the three saved notes and passed to Instrument.createFromId.
     */
    private static final long KICK = 5, HIHAT = 6, SNARE = 7;

    private Context context;
    private Rhythm rhythm;
    private AudioExporter exporter;
    /**
     * Shared by most tests. The cancel test uses its own Result, so this one records only the
     * second export there.
     */
    private final Result result = new Result();

    /** What the exporter reported. */
    private static class Result implements ExportListener {
        /**
         * These stay false or null unless onExportFinished is called, so assertFinished also
         * catches a listener that was never told.
         */
        boolean finished, cancelled, success;
        Uri uri;
        String path, mimeType;

        @Override
        public void onExportFinished(boolean cancelled, boolean success, Uri uri, String path, String mimeType, int id) {
            finished = true;
            this.cancelled = cancelled;
            this.success = success;
            this.uri = uri;
            this.path = path;
            this.mimeType = mimeType;
        }

        /**
         * Empty here; the cancel test overrides it to cancel in the middle of an export.
         */
        @Override
        public void onProgress(int percent, int id) {
        }
    }

    @Before
    public void saveRhythm() throws Exception {
        FreshDatabase.forgetHelper();
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps the first test's folders in a static cache; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private to FileProvider, so reflection must make it accessible before the
        // map can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Rhythm saved = new Rhythm();
        saved.setIdentifier("exporttest");
        saved.setName("Export test");
        saved.setAuthor("Tester");
        saved.setBpm(100);
        saved.setBeatUnit(3);
        saved.setBeatsPerBar(4);
        // Three beats of 12 positions each, holding one note on each beat: kick at 0, snare at 12
        // and hi-hat at 24.
        saved.setSize(36); // 12 positions a beat
        saved.addNote(new RhythmInstrument(KICK, 0, 1.0));
        saved.addNote(new RhythmInstrument(SNARE, 12, 0.5));
        saved.addNote(new RhythmInstrument(HIHAT, 24, 0.75));
        List<Instrument> instruments = new ArrayList<>();
        for (long id : new long[]{KICK, SNARE, HIHAT}) instruments.add(Instrument.createFromId(context, id));
        saved.setInstruments(instruments);
        // Accents are rebuilt from the notes and instruments before saving.
        saved.rebuildAccents();
        assertTrue(saved.save(context, null));

        // A second Rhythm, loaded by the saved id, makes the exports read what the database
        // actually holds, not the object built above.
        rhythm = new Rhythm();
        rhythm.setId(saved.getId());
        assertTrue(rhythm.load(context, null));
        exporter = new AudioExporter(context);
    }

    /** As RhythmMainEditor.showPlaybackDialog prepares the player whose renderer ShareDialog exports. */
    private MelodyRenderer editorRenderer() throws Exception {
        AudioPlayer player = new AudioPlayer(context);
        // Looping is off and the loop runs from 0 to the rhythm's size, so one render covers the
        // 36 positions exactly once.
        player.reset(true);
        player.prepareBlock(rhythm, rhythm.getSize());
        player.setLooping(false);
        player.configureLoop(rhythm.getBpm(), rhythm.getTicksPerBeat(), rhythm.getBeatUnit(),
                rhythm.getBeatsPerBar(), 0, rhythm.getSize(), rhythm.getSize());
        return player.getController();
    }

    @Test
    public void wavIs48kHzStereoWithSoundOnTheNotes() throws Exception {
        exporter.exportWav(editorRenderer(), result, rhythm.getName(), rhythm.getAuthor(), 0);
        assertFinished(StorageUtils.TYPE_WAV);

        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(result.path));
        assertEquals(48000, wav.getFormat().getSampleRate(), 0);
        assertEquals(2, wav.getFormat().getChannels());
        assertEquals(16, wav.getFormat().getSampleSizeInBits());
        // At 100 bpm a beat lasts 600 ms, so each of its 12 positions lasts 50 ms. At 48 kHz
        // stereo that is 2400 frames, or 4800 shorts.
        int slot = MelodyRenderer.getSampleCount(12, 3, 4, 100); // shorts a position
        // Frames hold two shorts each, so 36 positions of 4800 shorts make 86400 frames.
        assertEquals(36 * slot / 2, wav.getFrameLength());
        short[] pcm = new short[36 * slot];
        // The PCM data is 16-bit little-endian, read into shorts with the channels interleaved.
        ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        for (int note = 0; note < 36; note += 12) {
            // Sound must start within the note's own position and must die out between five
            // positions later and the next beat, which is 12 positions on.
            assertTrue("note at " + note, sounds(pcm, note * slot, (note + 1) * slot));
            assertFalse("after note at " + note, sounds(pcm, (note + 5) * slot, (note + 12) * slot));
        }
    }

    private static boolean sounds(short[] pcm, int from, int to) {
        for (int i = from; i < to; i++) if (pcm[i] != 0) return true;
        return false;
    }

    @Test
    public void mp3HoldsMpegFramesAndTheTags() throws Exception {
        exporter.exportMp3(editorRenderer(), result, rhythm.getName(), rhythm.getAuthor(), 0);
        assertFinished(StorageUtils.TYPE_MP3);

        Mp3File mp3 = new Mp3File(result.path);
        assertEquals(48000, mp3.getSampleRate());
        // 96 kbps at 48 kHz, with a 100 ms tolerance on length because whole MPEG frames may pad
        // the end.
        assertEquals(96, mp3.getBitrate());
        assertEquals(1800, mp3.getLengthInMilliseconds(), 100); // 36 positions of 50 ms
        assertEquals("Export test", mp3.getId3v2Tag().getTitle());
        assertEquals("Tester", mp3.getId3v2Tag().getArtist());
    }

    @Test
    public void cancelledExportReportsCancelledAndTheNextSucceeds() throws Exception {
        Result cancelling = new Result() {
            @Override
            public void onProgress(int percent, int id) {
                // Cancelling from inside the progress callback stands in for a tap during the
                // export, so the cancel takes effect partway through.
                exporter.cancel(); // the dialog's cancel button while the export runs
            }
        };
        exporter.exportWav(editorRenderer(), cancelling, rhythm.getName(), rhythm.getAuthor(), 0);
        // Only the cancelled flag is checked for the first export; success and file are not.
        assertTrue(cancelling.cancelled);

        // The same exporter has to succeed again, so a cancel must not carry over into the next
        // export.
        exporter.exportWav(editorRenderer(), result, rhythm.getName(), rhythm.getAuthor(), 0);
        assertFinished(StorageUtils.TYPE_WAV);
    }

    @Test
    public void shareDialogRefusesMidiToANonProUserAndSharesItWithAPro() throws Exception {
        Activity_mc_ui_rhythm activity = Robolectric.buildActivity(Activity_mc_ui_rhythm.class).setup().get();
        RhythmMainEditor editor = activity.findViewById(R.id.editor);
        editor.loadElement(activity, new AppSettings(activity), (int) rhythm.getId());
        // External storage reports mounted for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMidi).performClick();
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.onlyvip), R.id.text));
        // The refused MIDI export must leave the music folder empty.
        assertEquals(0, context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).list().length);

        new AppSettings(activity).setProVersion(true);
        activity.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMidi).performClick();
        Intent chooser = null;
        // Polls for up to 5 s (500 rounds of 10 ms), letting the export thread work and running
        // the main looper's posted tasks, until the chooser starts. If it never starts, chooser
        // stays null and the next line throws.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10); // the export thread
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The chooser wraps the send intent in EXTRA_INTENT; the stream must be a content Uri, not
        // a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(StorageUtils.TYPE_MIDI, send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void jsonDecryptsToTheRhythmsExportedJson() throws Exception {
        exporter.exportJson(rhythm, result, rhythm.getName());
        assertFinished(StorageUtils.TYPE_JSON);

        // The file holds three Base64 parts separated by colons: the IV, the HMAC, then the
        // ciphertext.
        String[] parts = new String(Files.readAllBytes(new File(result.path).toPath()), StandardCharsets.UTF_8).split(":");
        byte[] iv = Base64.getDecoder().decode(parts[0]);
        byte[] cipherText = Base64.getDecoder().decode(parts[2]);
        // Keys come from the test's password and salt through AesCrypto, giving separate MAC and
        // cipher keys.
        AesCrypto.Keys keys = AesCrypto.generateKey("EXPORT_PASSWORD_PLACEHOLDER",
                AesCrypto.encodeSalt("EXPORT_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.macKey);
        mac.update(iv);
        // The MAC covers the IV followed by the ciphertext, and is checked before decrypting.
        assertArrayEquals(Base64.getDecoder().decode(parts[1]), mac.doFinal(cipherText));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));

        // The plaintext must equal the rhythm's database export wrapped under "rhythm", compared
        // as strings, so key order matters too.
        JSONObject expected = new JSONObject().put("rhythm", Rhythm.exportToJson(new DatabaseManager(context), rhythm.getId()));
        assertEquals(expected.toString(), new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));
    }

    @Test
    public void midiHoldsTempoMeterAndOneNotePerRhythmNote() throws Exception {
        exporter.exportMidi(rhythm, result, rhythm.getName(), rhythm.getAuthor(), 0);
        assertFinished(StorageUtils.TYPE_MIDI);

        Sequence sequence = MidiSystem.getSequence(new File(result.path));
        // 480 ticks a quarter note, so with 12 positions a beat each position is 40 ticks.
        assertEquals(480, sequence.getResolution());
        Track meta = sequence.getTracks()[0];
        List<String> metaEvents = new ArrayList<>();
        for (int i = 0; i < meta.size(); i++) {
            MetaMessage m = (MetaMessage) meta.get(i).getMessage();
            metaEvents.add(m.getType() + ":" + Arrays.toString(m.getData()));
        }
        // 3/4 (denominator 2^2), 600000 us a quarter = 100 bpm, end of track
        assertEquals(Arrays.asList("88:[3, 2, 24, 8]", "81:[9, 39, -64]", "47:[]"), metaEvents);

        List<String> notes = new ArrayList<>();
        for (MidiEvent e : iterable(sequence.getTracks()[1])) {
            if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                ShortMessage m = (ShortMessage) e.getMessage();
                notes.add(e.getTick() + ":" + m.getChannel() + ":" + m.getData1() + ":" + m.getData2());
            }
        }
        // 40 ticks a position on channel 10 (9); kick 36, snare 40, hi-hat 42; velocity volume * 126 + 1
        assertEquals(Arrays.asList("0:9:36:127", "480:9:40:64", "960:9:42:95"), notes);
    }

    private static List<MidiEvent> iterable(Track track) {
        List<MidiEvent> events = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) events.add(track.get(i));
        return events;
    }

    /**
     * Checks that the listener was told of a finished, uncancelled, successful export of this MIME
     * type, with a content Uri and a non-empty file.
     */
    private void assertFinished(String mimeType) {
        assertTrue(result.finished);
        assertFalse(result.cancelled);
        assertTrue(result.success);
        assertEquals(mimeType, result.mimeType);
        assertEquals("content", result.uri.getScheme());
        assertTrue(new File(result.path).length() > 0);
    }
}
