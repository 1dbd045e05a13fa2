/*
 * Downloads one rhythm's instrument archive in the background from baseUrl followed by fileId and
 * saves it through FileStore. When the WAV file for every dash-separated identifier in fileId is
 * present, each instrument found by name gets an audio file record and a downloaded mark.
 * FileStore's byte progress is forwarded through publishProgress to the callback's onProgress on
 * the main thread, tagged with the row index. The integer returned by downloadFile is what
 * onPostExecute uses to choose between onComplete and onError.
 */
package rhythm.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.catalog.ApiUrls;
import app.catalog.CatalogLoader;
import app.rhythm.Instrument;
import app.rhythm.InstrumentAudioFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import database.FileStore;

import callback.DownloadCallback;

import java.io.IOException;
import java.io.InputStream;

public class RhythmDownloadTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Written on the background thread; true only when the returned result is 1.
     */
    boolean success;

    private final Context context;

    String[] parts;
    String zipName;
    String fileId;
    DownloadCallback callback;
    int index;
    int type;

    String baseUrl;

    public RhythmDownloadTask(Context context, String fileId, String zipName, int index, String baseUrl, DownloadCallback callback, int type) {
        this.context = context;
        this.fileId = fileId;
        // For a fileId of "a-b" the parts are "a" and "b"; a null fileId makes the constructor
        // throw.
        this.parts = fileId.split("-");
        this.zipName = zipName;
        this.callback = callback;
        this.index = index;
        this.baseUrl = baseUrl;
        this.type = type;
    }

    private void onByteProgress(long totalProgress) {
        // FileStore reports progress as a long; it is narrowed to int before being published.
        updateProgress((int) totalProgress);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Void... params) {
        return downloadFile();
    }

    public void updateProgress(int p) {
        publishProgress(p);
    }

    public Integer downloadFile() {

        success = false;
        // Stays 0 when offline, when not all WAV files are present, or when an exception reaches
        // the outer catch; becomes -1 when no stream opens or saving throws IOException.
        int result = 0;
        try {
            if (ApiUrls.isOnline()) {
                CatalogLoader clToUse = new CatalogLoader();
                updateProgress(0);
                clToUse.setUrl(baseUrl + fileId);
                InputStream stream = clToUse.openDirectStream(context);
                long length = clToUse.getContentLength();
                int downloadResult = -1;
                if (stream != null) {
                    FileStore fStore = new FileStore("rhythms", zipName + ".zip", length, context);
                    fStore.setFolder("images");
                    fStore.setProgressListener(this::onByteProgress);

                    try {
                        fStore.download(stream, 95);

                        int instrumentsResult = 0;
                        // Instruments are registered only when hasAllWavFiles accepts every part;
                        // otherwise none are and the outcome stays 0.
                        if (InstrumentAudioFile.hasAllWavFiles(context, parts)) {
                            for (String identifier : parts) {
                                Instrument instrument = new Instrument();
                                instrument.setIdentifier(identifier);
                                if (instrument.findIdByName(context)) {
                                    InstrumentAudioFile audioFile = new InstrumentAudioFile(instrument.getId(), identifier.toLowerCase());
                                    audioFile.save(context);
                                    instrument.markDownloaded(context, instrument.getIdentifier());
                                    instrumentsResult = 1;
                                } else {
                                    instrumentsResult = -1;
                                }
                            }
                        }

                        // Reached only if saving and registration did not throw; after an
                        // IOException it is skipped and downloadResult stays -1.
                        fStore.complete();
                        downloadResult = instrumentsResult;
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 1");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        Log.e("Error", "Could not save file from " + baseUrl, e);
                    } finally {
                        // close() can itself throw IOException, which escapes to the outer catch
                        // and leaves result at 0.
                        stream.close();
                    }
                } else {
                    Log.e("Error Y", "error Y");
                }
                // Sent on success and failure alike, before the result is returned.
                updateProgress(100);
                success = downloadResult == 1;
                result = downloadResult;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e("Error", "exception " + e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Published from the main thread, so this 100 reaches onProgress only after onComplete or
        // onError has run.
        updateProgress(100);
        // Anything but 1 calls onError with the row index and item type given at
        // construction.
        if (result != null && result == 1) {
            if (callback != null) {
                callback.onComplete(index, type);
            }
        } else {
            if (callback != null) {
                callback.onError(index, type);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        if (callback != null) {
            // Each updateProgress call publishes exactly one value, so only the first element is
            // read.
            callback.onProgress(value[0], index);
        }
    }
}
