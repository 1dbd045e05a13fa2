/*
 * Writes a MIDI file as an MThd header chunk built in memory, then each track's MTrk chunk from
 * MidiTrack.toChunk, in list order. All multi-byte numbers are big-endian through writeInt, which
 * MidiTrack also uses for its chunk length.
 */
package app.midi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Writes tracks as a standard MIDI file of type 1, with resolution ticks per quarter note. */
public class MidiFileWriter {
    private final int resolution;
    private final List<MidiTrack> tracks;

    public MidiFileWriter(int resolution, List<MidiTrack> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    public void writeTo(OutputStream output) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[]{'M', 'T', 'h', 'd'}, 0, 4);
        writeInt(header, 6, 4);
        writeInt(header, 1, 2);
        writeInt(header, tracks.size(), 2);
        writeInt(header, resolution, 2);
        header.writeTo(output);
        for (MidiTrack track : tracks) {
            output.write(track.toChunk());
        }
        output.flush();
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            // Writes the value most significant byte first; ByteArrayOutputStream.write keeps only
            // the low 8 bits. For example, 480 in 2 bytes gives 0x01, 0xE0.
            out.write(value >> (8 * i));
        }
    }
}
