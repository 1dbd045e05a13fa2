/*
 * Writes a MelodyBase rhythm as a MIDI file. The first track holds the time signature and tempo,
 * and the second holds one note per rhythm note. writeTo builds both tracks, hands them to
 * MidiFileWriter with 480 as its first argument and writes to the stream; codeToId turns each
 * instrument's identifier into a MIDI note number. The listener, when given, hears progress after
 * the note track is built and again after writing.
 */
package app.audio;

import android.util.Log;

import app.export.ExportListener;
import app.midi.MidiFileWriter;
import app.midi.MidiTrack;
import app.midi.event.Tempo;
import app.midi.event.TimeSignature;
import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiWriter {
    private final MelodyBase source;
    private static final String TAG = "";
    public MidiWriter(MelodyBase item) {
        source = item;
    }

    /**
     * Codes not listed get 36, and several codes share a number, such as C and AC. A null code
     * throws NullPointerException in the string switch.
     */
    public static int codeToId(String code) {
        int note = 36;

        switch (code) {
            case "C":
            case "AC":
                note = 37;
                break;
            case "AS":
                note = 38;
                break;
            case "S":
                note = 40;
                break;
            case "PC":
                note = 75;
                break;
            case "H":
            case "AH":
                note = 42;
                break;
            case "AHC":
                note = 44;
                break;
            case "AHT":
                note = 50;
                break;
            case "ALT":
                note = 45;
                break;
            case "AMT":
                note = 48;
                break;
            case "PCS":
                note = 61;
                break;
            case "PBMT":
                note = 57;
                break;
            case "PBMH":
                note = 58;
                break;
            case "PBMS":
                note = 59;
                break;
            case "PBMO":
                note = 60;
                break;
            case "PCH":
                note = 62;
                break;
            case "PCO":
                note = 63;
                break;
            case "PCT":
                note = 64;
                break;
            case "PCB":
                note = 67;
                break;
            case "PTC":
                note = 66;
                break;
            case "PBHO":
                note = 56;
                break;

            case "PBB":
                note = 68;
                break;
            case "PMU":
                note = 69;
                break;
            case "PMD":
                note = 70;
                break;
            case "PGU":
                note = 72;
                break;
            case "PGD":
                note = 73;
                break;
            case "PGL":
                note = 74;
                break;
        }
        return  note;
    }

    /**
     * melody must be a Rhythm, or the cast throws ClassCastException. Its extra size shifts every
     * note, and progress is reported as minPercent + rangePercent once the track is built.
     */
    public void addNoteTrack(int channel, MelodyBase melody, List<MidiTrack> existing, ExportListener listener, int id, int minPercent, int rangePercent) throws Exception {
        MidiTrack midi = new MidiTrack();
        writeNotes(channel, midi, (Rhythm) melody, melody.getExtraSize());

        if (listener != null)
            listener.onProgress(minPercent + rangePercent, id);
        existing.add(midi);
    }

    public void writeNotes(int channel, MidiTrack midiTrack, Rhythm track, int extraRepeats) throws Exception {
        int velocity;
        for (RhythmInstrument n :
                track.getNotes()) {
            String code = track.getInstrumentById(n.getInstrumentId()).getIdentifier();
            int id = codeToId(code);
            // Notes sit on a 40-tick grid after an offset of extraRepeats steps: position 3 with
            // extraRepeats 2 starts at 200 ticks. Every note lasts 240 ticks.
            long ticksNotes = (extraRepeats + n.getPosition()) * 40L;Log.d(TAG, "tickNotes=" + ticksNotes);
            // Volume 0 maps to 1 and 1.0 to 127, so a note in the 0 to 1 range never has velocity
            // 0; 0.5 gives (int) 64.0 = 64.
            velocity = (int) (n.getVolume() * 126 + 1);
            midiTrack.insertNote(9, id, velocity, ticksNotes, 240L);
        }
    }

    public void writeTo(OutputStream output, ExportListener listener, int id) throws Exception {
        MidiTrack tempoTrack = new MidiTrack();

        TimeSignature ts = new TimeSignature();
        int beat = source.getBeatUnit();
        int subdiv = source.getBeatsPerBar();
        // Turns a denominator of 2, 4 or 8 into its base-2 exponent 1, 2 or 3, the form a MIDI
        // time-signature event stores. Other values pass through unchanged.
        if (subdiv == 2)
            subdiv = 1;
        else if (subdiv == 4)
            subdiv = 2;
        else if (subdiv == 8)
            subdiv = 3;

        ts.setTimeSignature(beat, subdiv, 24, 8);
        Tempo tempo = new Tempo();
        tempo.setBpm(source.getBpm());

        tempoTrack.insertEvent(ts);
        tempoTrack.insertEvent(tempo);

        ArrayList<MidiTrack> tracks = new ArrayList<>();
        tracks.add(tempoTrack);
        // Passing 0 and 100 means 100 is reported before writing and again after it.
        addNoteTrack(1, source, tracks, listener, id, 0, 100);

        MidiFileWriter writer = new MidiFileWriter(480, tracks);
        writer.writeTo(output);

        if (listener != null)
            listener.onProgress(100, id);

    }

}
