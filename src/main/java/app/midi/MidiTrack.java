/*
 * Collects note and meta events with absolute ticks and turns them into an MTrk chunk on request.
 * Each insertNote adds a note-on and a matching note-off at tick plus duration, and meta events
 * are pinned to tick 0. toChunk sorts a copy by tick and then by order, so events can be inserted
 * in any order and repeated calls give the same bytes.
 */
package app.midi;

import app.midi.event.Tempo;
import app.midi.event.TimeSignature;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** One track of a standard MIDI file: its events by tick. */
public class MidiTrack {
    private static class Event {
        final long tick;
        final int order; // at one tick: meta events, then note-offs, then note-ons
        final byte[] data;

        Event(long tick, int order, byte[] data) {
            this.tick = tick;
            this.order = order;
            this.data = data;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        events.add(new Event(tick, 2, new byte[]{(byte) (0x90 | channel), (byte) pitch, (byte) velocity}));
        // The note-off is its own event with velocity 0. With order 1 it sorts ahead of a note-on
        // at the same tick, so a note that ends where the next one starts on the same pitch is
        // released first.
        events.add(new Event(tick + duration, 1, new byte[]{(byte) (0x80 | channel), (byte) pitch, 0}));
    }

    public void insertEvent(Tempo event) {
        events.add(new Event(0, 0, event.getData()));
    }

    public void insertEvent(TimeSignature event) {
        events.add(new Event(0, 0, event.getData()));
    }

    /** The MTrk chunk: delta-timed events and the end-of-track event. */
    byte[] toChunk() {
        List<Event> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparingLong((Event e) -> e.tick).thenComparingInt(e -> e.order));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long last = 0;
        for (Event e : sorted) {
            // Deltas come from ticks in sorted order, so each one is zero or more.
            writeVarLength(body, e.tick - last);
            body.write(e.data, 0, e.data.length);
            last = e.tick;
        }
        // The end-of-track meta event at delta 0 closes every chunk.
        body.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(new byte[]{'M', 'T', 'r', 'k'}, 0, 4);
        MidiFileWriter.writeInt(chunk, body.size(), 4);
        chunk.write(body.toByteArray(), 0, body.size());
        return chunk.toByteArray();
    }

    private static void writeVarLength(ByteArrayOutputStream out, long value) {
        // Skips leading zero 7-bit groups (at most five groups). It writes each higher group with
        // the continuation bit set and the last one without it. For example, 200 gives shift 7,
        // then 0x81 and 0x48.
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }
}
