/*
 * Downloads, one after another in the background, the missing instrument archives for a list of
 * rhythms. Each archive is saved through FileStore, and the listed instruments are registered when
 * all their WAV files are present. Rhythms whose getMissingInstruments returns null are skipped
 * without changing the result or the progress count. Progress is divided evenly across the list
 * and reported to the listener with the name of the rhythm being processed. The outcome of the
 * last rhythm handled decides between onSuccess and onFailure.
 */
package rhythm.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.catalog.ApiUrls;
import app.catalog.CatalogLoader;
import app.rhythm.Instrument;
import app.rhythm.InstrumentAudioFile;
import app.rhythm.Rhythm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import database.FileStore;

import rhythm.callback.RhythmsDownloadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class RhythmsDownloadTask extends AsyncTask<Void, Integer, Integer> {

    boolean success;

    private final Context context;

    ArrayList<Rhythm> rhythms;
    String[] fileNames;

    RhythmsDownloadCallback listener;
    /**
     * Written by the background loop and read by onProgressUpdate on the main thread to label each
     * progress value.
     */
    private String currentName;
    String baseUrl;

    public RhythmsDownloadTask(Context context, String baseUrl, ArrayList<Rhythm> rhythms, RhythmsDownloadCallback listener) {
        this.context = context;
        this.rhythms = rhythms;
        this.listener = listener;
        this.baseUrl = baseUrl;
    }

    private void onByteProgress(long totalProgress) {
        updateProgress((int) totalProgress);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Void... params) {
        return downloadAll();
    }

    public void updateProgress(int p) {
        publishProgress(p);
    }

    public Integer downloadAll() {
        success = false;
        int result = 0;
        try {
            if (ApiUrls.isOnline()) {
                updateProgress(0);
                // Integer division: with 3 rhythms increase is 33, so progress steps through 0,
                // 33, 66, 99 and onPostExecute sends the final 100. An empty list divides by zero;
                // the ArithmeticException is caught below and the result is 0.
                int increase = 100 / rhythms.size();
                Iterator<Rhythm> iterator = rhythms.iterator();
                int count = 0;
                while (iterator.hasNext()) {
                    Rhythm rhythm = iterator.next();

                    currentName = rhythm.getName();

                    // getMissingInstruments is called three times per rhythm; its dash-separated
                    // string gives both the instrument identifiers and the URL suffix.
                    if (rhythm.getMissingInstruments(context) != null) {
                        fileNames = rhythm.getMissingInstruments(context).split("-");

                        CatalogLoader clToUse = new CatalogLoader();

                        updateProgress(count * increase);
                        clToUse.setUrl(baseUrl + rhythm.getMissingInstruments(context));
                        InputStream stream = clToUse.openDirectStream(context);

                        long length = clToUse.getContentLength();
                        int rhythmResult = -1;
                        if (stream != null) {
                            // The archive is stored under the rhythm's identifier, not under the
                            // missing-instrument string used in the URL.
                            FileStore fStore = new FileStore("rhythms", rhythm.getIdentifier() + ".zip", length, context);
                            fStore.setFolder("images");
                            fStore.setProgressListener(this::onByteProgress);

                            try {
                                // The second argument is count * increase; for the second of three
                                // rhythms that is 33.
                                fStore.download(stream, count * increase);

                                // Each rhythm starts at 0, which reports failure, unless every
                                // listed WAV file is present.
                                result = 0;
                                // find file from download
                                if (InstrumentAudioFile.hasAllWavFiles(context, fileNames)) {
                                    for (String identifier : fileNames) {
                                        Instrument instrument = new Instrument();
                                        instrument.setIdentifier(identifier);
                                        if (instrument.findIdByName(context)) {
                                            InstrumentAudioFile audioFile = new InstrumentAudioFile(instrument.getId(), identifier.toLowerCase());
                                            audioFile.save(context);
                                            instrument.markDownloaded(context, instrument.getIdentifier());
                                            result = 1;
                                        } else {
                                            result = -1;
                                        }
                                    }
                                }

                                fStore.complete();
                                // Only here can rhythmResult leave -1; a null stream or an
                                // IOException keeps it at -1.
                                rhythmResult = result;
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 1");
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                Log.e("Error", "Could not save file from " + baseUrl, e);
                            } finally {
                                // An IOException from close() escapes to the outer catch and ends
                                // the whole run with 0.
                                stream.close();
                            }
                        } else {
                            Log.e("Error", "Cant get InputStream from downloadFileDirect in URL " + clToUse.getUrl());
                        }
                        // result now holds only this rhythm's outcome, so the value returned is
                        // that of the last rhythm processed.
                        result = rhythmResult;
                        count++;
                        updateProgress(count * increase);
                        success = result == 1;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e("Error", "exception " + e.getMessage());
            // Any exception that reaches this catch ends the run with 0, even when earlier rhythms
            // were already saved.
            result = 0;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Published from the main thread, so this 100 reaches onProgress only after onSuccess or
        // onFailure has run.
        updateProgress(100);
        if (result != null && result == 1) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            if (listener != null) {
                // Receives 0 or -1, the values downloadAll returns on failure.
                listener.onFailure(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        if (listener != null) {
            // currentName is read when the update is delivered, which can be after the loop has
            // moved to another rhythm.
            listener.onProgress(value[0], currentName);
        }
    }
}
