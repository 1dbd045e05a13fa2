/*
 * Stands in for the AndroidLame encoder of the native TAndroidLame library (com.naman14.androidlame),
 * which no registry here serves: it hands 16-bit stereo PCM to jump3r, a pure-Java LAME port, so
 * the output holds real MP3 frames.
 */
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class AndroidLame {
    private final LameEncoder encoder;

    AndroidLame(LameBuilder builder) {
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, 2, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, builder.outSampleRate, AudioSystem.NOT_SPECIFIED,
                2, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
        // Mode has only STEREO, LAME's plain stereo mode.
        encoder = new LameEncoder(source, builder.outBitrate, LameEncoder.CHANNEL_MODE_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        encoder.setFormat(source, target); // the same settings, with the output rate
    }

    /** pcm holds samplesPerChannel interleaved left/right frames; returns the bytes put in mp3buf, -1 if it is too small. */
    public int encodeBufferInterLeaved(short[] pcm, int samplesPerChannel, byte[] mp3buf) {
        byte[] bytes = new byte[samplesPerChannel * 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samplesPerChannel * 2);
        byte[] encoded = new byte[encoder.getMP3BufferSize()];
        int written = 0;
        for (int offset = 0; offset < bytes.length; offset += encoder.getPCMBufferSize()) {
            int n = encoder.encodeBuffer(bytes, offset, Math.min(encoder.getPCMBufferSize(), bytes.length - offset), encoded);
            if (written + n > mp3buf.length) {
                return -1;
            }
            System.arraycopy(encoded, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    public int flush(byte[] mp3buf) {
        byte[] encoded = new byte[encoder.getMP3BufferSize()];
        int n = encoder.encodeFinish(encoded);
        if (n > mp3buf.length) {
            return -1;
        }
        System.arraycopy(encoded, 0, mp3buf, 0, n);
        return n;
    }

    public void close() {
        encoder.close();
    }
}
