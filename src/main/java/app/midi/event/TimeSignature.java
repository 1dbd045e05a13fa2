package app.midi.event;

/** The time-signature meta event (FF 58 04), at the start of its track. */
public class TimeSignature {
    private final byte[] data = {(byte) 0xFF, 0x58, 4, 4, 2, 24, 8};

    /** denominatorExponent is log2 of the denominator; meter is MIDI clocks per click. */
    public void setTimeSignature(int numerator, int denominatorExponent, int meter, int division) {
        data[3] = (byte) numerator;
        data[4] = (byte) denominatorExponent;
        data[5] = (byte) meter;
        data[6] = (byte) division;
    }

    public byte[] getData() {
        return data;
    }
}
