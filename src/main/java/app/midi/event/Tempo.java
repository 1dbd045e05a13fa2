package app.midi.event;

/** The set-tempo meta event (FF 51 03), at the start of its track. */
public class Tempo {
    private int microsPerQuarter = 500000;

    public void setBpm(float bpm) {
        microsPerQuarter = Math.round(60000000f / bpm);
    }

    public byte[] getData() {
        return new byte[]{(byte) 0xFF, 0x51, 3, (byte) (microsPerQuarter >> 16),
                (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter};
    }
}
