package app.midi.event;

/** The time-signature meta event (FF 58 04), at the start of its track. */
public class TimeSignature {
    private final byte[] data = {(byte) 0xFF, 0x58, 4, 4, 2, 24, 8};

    /** denominatorExponent is log2 of the denominator. */
    public void setTimeSignature(int numerator, int denominatorExponent, int clocksPerClick, int thirtySecondsPerQuarter) {
        data[3] = (byte) numerator;
        data[4] = (byte) denominatorExponent;
        data[5] = (byte) clocksPerClick;
        data[6] = (byte) thirtySecondsPerQuarter;
    }

    public byte[] getData() {
        return data;
    }
}
