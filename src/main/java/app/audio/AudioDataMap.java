/*
 * Caches decoded 16-bit WAV samples per integer id, together with their minimum, maximum and peak.
 * loadAudio reads a stream through AudioUtil.readSamples, and addAudioData stores an array. Both
 * keep the first entry for an id and ignore later ones. The getters assume the id is already
 * present.
 */
package app.audio;

import android.util.Log;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;

public class AudioDataMap {
    private final SparseArray<WaveData> entries = new SparseArray<>();
    private static final String TAG = "";
    public AudioDataMap() { }

    /**
     * Computes the extremes once at construction. peak is an int so the absolute value of -32768
     * fits: samples {-32768, 100} give peak 32768. An empty array yields min Short.MAX_VALUE and
     * max Short.MIN_VALUE, and so also peak 32768.
     */
    class WaveData {
        public WaveData(short[] samples) {
            short[] minmax = AudioUtil.findMinMax(samples);
            this.min = minmax[0];
            this.max = minmax[1];
            this.samples = samples;
            this.peak = Math.max(Math.abs(max), Math.abs(min));
        }
        short min;
        short max;
        short[] samples;
        int peak;
    }

    /**
     * A read failure is only logged, leaving the id absent so a later call can try again.
     */
    public void loadAudio(int id, InputStream inputStream){
        if (entries.get(id) == null){
            try {
                addAudioData(id, AudioUtil.readSamples(inputStream));
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("AudioFileMap", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error extracting data - addAudioData: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    public void addAudioData(int id, short[] data){
        if (entries.get(id) == null) {
            WaveData wd = new WaveData(data);
            entries.put(id, wd);
        }
    }

    /**
     * Requires hasAudio(id); for an absent id entries.get returns null and this throws
     * NullPointerException.
     */
    public int getSampleCount(int id){
        return entries.get(id).samples.length;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in the cache.
     */
    public short[] getSamples(int id) {
        return entries.get(id).samples;
    }

    public boolean hasAudio(int id) {
        return entries.get(id) != null;
    }

}
