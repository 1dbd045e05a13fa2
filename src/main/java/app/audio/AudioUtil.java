/*
 * Static helpers for 16-bit PCM: building a 44-byte WAV header, finding sample extremes, wrapping
 * raw PCM in a WAV file, decoding a compressed file to raw PCM through AudioCodec, and reading the
 * data chunk of a WAV stream as bytes or samples. The two file helpers log failures and report
 * them to Crashlytics instead of throwing, while the readers throw IOException.
 */
package app.audio;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.export.ExportListener;
import app.rhythm.util.AppUtils;
import app.util.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtil {
    public static int defaultPercent = 100;
    private static final String TAG = "";
    public AudioUtil() {    }

    //function to calculate the header of the wav generated
    public static byte[] buildWavHeader(int bytesCount, int channelCount,
                                        int sampleRate) {

        byte[] riffLabel  = new byte[]{'R', 'I', 'F', 'F'};
        // Sizes are little-endian. The RIFF size counts everything after its own field, which is
        // the data plus 36 header bytes; the 13 parts of 4 or 2 bytes make 44.
        byte[] fileSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytesCount + 36).array();
        byte[] waveLabel = new byte[]{'W', 'A', 'V', 'E'};
        byte[] fmtLabel = new byte[]{'f', 'm', 't', ' '};
        byte[] subChunkSize = new byte[]{16, 0, 0, 0};

        int bitsPerSample = 16;

        byte[] audioFormat = new byte[]{1, 0};
        // The channel count is stored in one byte, so only counts up to 255 are written as given.
        byte[] numberOfChannels =  new byte[]{(byte) channelCount, 0x00};

        byte[] sampleRateArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate).array();

        // For 48000 Hz stereo, byte rate is 48000 * 2 * 16 / 8 = 192000 and block align is 2 * 16
        // / 8 = 4.
        long byteRate = sampleRate * channelCount * bitsPerSample / 8;
        byte[] byteRateArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) byteRate).array();

        int blockAlign = channelCount * bitsPerSample / 8;
        byte[] blockAlignArray = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) blockAlign).array();

        byte[] bitsPerSampleArray =  ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) bitsPerSample).array();

        byte[] subChunk2ID = new byte[]{'d', 'a', 't', 'a'};
        byte[] dataSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytesCount).array();

        return ByteArrayUtils.concat(riffLabel, fileSize, waveLabel, fmtLabel,
                subChunkSize, audioFormat, numberOfChannels,
                sampleRateArray, byteRateArray, blockAlignArray, bitsPerSampleArray,
                subChunk2ID, dataSize);
    }

    /**
     * An empty array returns the starting sentinels, min Short.MAX_VALUE and max Short.MIN_VALUE.
     */
    public static short[] findMinMax(short[] data){
        short[] result = new short[2];
        short min = Short.MAX_VALUE;
        short max = Short.MIN_VALUE;
        for (short s : data) {
            if (min > s)
                min = s;
            if (max < s)
                max = s;
        }
        result[0] = min;
        result[1] = max;
        return result;
    }

    /**
     * Treats the whole source file as raw stereo 48000 Hz 16-bit PCM and writes a header for its
     * length followed by its bytes. An empty source leaves an empty output file with no header.
     * The source is deleted only after both streams close without error.
     */
    public static void convertToWav(File from, File to, boolean deleteSource) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);

            long fSize = from.length();
            if (fSize > 0) {
                byte[] header = AudioUtil.buildWavHeader((int) fSize, 2, 48000);

                out.write(header);

                byte[] buff = new byte[65535];
                int len;

                while ((len = in.read(buff)) != -1)
                    out.write(buff, 0, len);
            }

            in.close();
            out.close();

            if (deleteSource)
                from.delete();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error converting file to wav. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Decodes the first audio track of any file MediaExtractor opens into headerless PCM in the
     * target file. Progress is discarded, and startPercent 100 maps it onto 0 to 100. The wait
     * polls every 100 ns and gives up after 240000 ms, four minutes. A decoder error rethrown by
     * isFinished, or the timeout, ends in the catch block, where it is logged and reported.
     */
    public static void decodeMp3(File from, File to, boolean deleteSource) {
        try {
            OutputStream out = new FileOutputStream(to);

            long fSize = from.length();

            AudioCodec codec = new AudioCodec();

            codec.configure(new ExportListener() {
                @Override
                public void onExportFinished(boolean cancelled, boolean success, Uri uri, String path, String mimeType, int id) {

                }

                @Override
                public void onProgress(int percent, int id) {

                }
            },out, from.getAbsolutePath(), fSize, 100);
            codec.startCodec();

            long start = System.currentTimeMillis();

            while (!codec.isFinished()) {
                AppUtils.spinWaitNanos(100L);

                if (System.currentTimeMillis() - start > 240000L)
                    throw new Exception("Error wainting decoder to finish - timeout");
            }

            codec.stopCodec();

            out.close();

            if (deleteSource)
                from.delete();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error decoding mp3. " + e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Assumes the 44-byte header layout of buildWavHeader: bytes 40 to 43 hold the data size, read
     * as little-endian, and up to that many bytes are then read. If reading the size returns end
     * of stream, whatever follows is copied instead. The input stream is closed in both cases.
     */
    public static byte[] readWavData(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff;

        byte[] info = new byte[4];

        in.skip(40);

        long len1 = in.read(info);

        if (len1 == -1) {
            buff = new byte[65535];
            int len;
            while ((len = in.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
        } else {
            ByteBuffer bb = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
            int totalRead = bb.getInt();
            buff = new byte[totalRead];

            int len = 0, n;
            // Loops because one read may return fewer bytes than asked; a short stream stops at
            // its end and keeps what arrived.
            while (len < totalRead && (n = in.read(buff, len, totalRead - len)) != -1)
                len += n;
            if (len1 != -1)
                bos.write(buff, 0, len);
        }

        byte[] audioData = bos.toByteArray();
        bos.close();
        in.close();

        return audioData;
    }


    /** The 16-bit little-endian samples of a WAV stream. */
    public static short[] readSamples(InputStream in) throws IOException {
        byte[] bytes = readWavData(in);
        // A trailing odd byte is dropped, so 11 bytes give 5 samples.
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
}
