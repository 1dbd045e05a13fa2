/*
 * Decodes the first audio track of a media file into raw PCM bytes on an output stream, using
 * MediaCodec in asynchronous mode. configure stores the listener, stream and progress settings,
 * then opens the file and builds the decoder. startCodec begins decoding, and from then on the
 * callbacks do the work: they move samples from the extractor into input buffers, report progress,
 * copy each decoded buffer to the stream, and set finished on the end-of-stream buffer or store
 * any error. The caller polls isFinished until it returns true or throws, then calls stopCodec.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.export.ExportListener;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioCodec {
    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaFormat format;
    private byte[] buffer;
    private OutputStream output;
    private double ratio = 0;
    private int bytesRead = 0;
    private ExportListener listener;
    private int startPercent = 0;
    private long totalBytes = 0;
    /**
     * Written on the codec's callback thread and read by whoever polls isFinished, hence volatile.
     */
    private volatile boolean finished = false;
    private volatile Exception error;
    private static final String TAG = "";
    /**
     * Checked on each input buffer; once true, the next input buffer is queued as end of stream
     * instead of data.
     */
    private boolean cancelled =false;
    /**
     * Scans tracks in order and takes the first whose MIME type starts with audio/, selecting it
     * on the extractor and creating a decoder for that type. The callback is set before configure
     * so the decoder runs asynchronously. With no audio track, codec stays null and the
     * IllegalArgumentException is thrown. That exception and any extractor or codec failure are
     * reported to Crashlytics and rethrown wrapped in IllegalStateException.
     */
    private void openSource(String fileName) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(fileName);
            int n = extractor.getTrackCount();

            for (int i = 0; i < n; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);

                if (!mime.startsWith("audio/")) {
                    continue;
                }

                extractor.selectTrack(i);
                codec = MediaCodec.createDecoderByType(mime);
                codec.setCallback(createCallback());
                codec.configure(f, null, null, 0);
                format = f;
                break;
            }

            if (codec == null)
                throw new IllegalArgumentException("No decoder for file format");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PCMAACEncoderDecoder", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error initializing PCMAACEncoderDecoder: " + e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must run before startCodec, because the callbacks use listener, totalBytes and output as
     * soon as the codec starts. fileSize is the divisor of the progress figure, so it must be
     * nonzero.
     */
    public void configure(ExportListener exportListener, OutputStream output, String path, long fileSize, int startPercent) {
        listener = exportListener;
        this.startPercent = startPercent;
        totalBytes = fileSize;
        this.output = output;
        openSource(path);
    }

    public MediaCodec.Callback createCallback(){
        return new MediaCodec.Callback(){

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.e(TAG, "Error mediacodec - " + e.getMessage());
                e.printStackTrace();
                error = e;
            }

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                // readSampleData returns a negative size once the extractor has no more samples,
                // which takes the end-of-stream branch.
                int size = extractor.readSampleData(buffer, 0);

                if (size > 0 && !cancelled){
                    codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                    bytesRead += size;
                    // Maps bytes read onto the top startPercent points of the range. With
                    // startPercent 100, 5000 of 10000 bytes gives 0 + 500000 / 10000 = 50; with
                    // 40, the figure runs from 60 to 100.
                    int percent = (int) (100 - startPercent + bytesRead * startPercent / totalBytes);
                    listener.onProgress(percent, 0);
                }else {
                    // An empty buffer flagged end of stream lets the decoder drain, and its last
                    // output buffer carries the same flag.
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Copies exactly info.size bytes from the buffer start into a fresh array, so the
                // codec buffer can be released right after.
                byte[] chunk = new byte[info.size];

                ((Buffer) buffer).position(0);
                buffer.get(chunk, 0, info.size);

                try {
                    output.write(chunk);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("PCMAACEncoderDecoder", "Error 3");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error writing " + e.getMessage());
                    e.printStackTrace();
                    error = e;
                }

                // finished is set only after the flagged buffer has been written and released, so
                // a caller that sees it true has all output in the stream.
                AudioCodec.this.codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    finished = true;
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // Keeps the decoder's output format, which can differ from the track format stored
                // by openSource.
                AudioCodec.this.format = format;

                Log.d(TAG, "Output format changed - " + String.valueOf(AudioCodec.this.format));
            }
        };
    }

    public boolean isFinished() throws Exception {
        // A codec or write error ends the wait with that error.
        if (error != null) throw error;
        return finished;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Callbacks start firing from here on, so configure must have run first.
     */
    public void startCodec(){
        codec.start();
    }

    /**
     * Stops and releases the decoder; this object cannot be started again afterwards.
     */
    public void stopCodec(){
        codec.stop();
        codec.release();
        buffer = null;
    }
}
