/*
 * Stands in for the LameBuilder of the native TAndroidLame library (com.naman14.androidlame),
 * which no registry here serves: it keeps the settings and builds an AndroidLame stand-in.
 */
package com.naman14.androidlame;

public class LameBuilder {
    public enum Mode { STEREO }

    int inSampleRate = 44100;
    int outBitrate = 128;
    int outSampleRate = 44100;
    Mode mode = Mode.STEREO;

    public LameBuilder setInSampleRate(int rate) {
        inSampleRate = rate;
        return this;
    }

    /** kbit/s */
    public LameBuilder setOutBitrate(int bitrate) {
        outBitrate = bitrate;
        return this;
    }

    public LameBuilder setOutSampleRate(int rate) {
        outSampleRate = rate;
        return this;
    }

    public LameBuilder setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
