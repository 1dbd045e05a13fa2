/*
 * Runs in three steps: onPreExecute tells the callback that loading began, doInBackground picks a
 * query by the "show" value, and onPostExecute hands the result back on the UI thread. An
 * exception in the query, including one from a missing "show" value, is recorded to Crashlytics
 * and yields an empty list.
 */
package loaders;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.rhythm.Instrument;
import app.rhythm.InstrumentBase;
import app.rhythm.Rhythm;
import listeners.LoadCallback;

/**
 * Reads the library's items off the UI thread: rhythms for "show" rhythm, rhythm instruments for
 * rhythminstrument and instrument, filtered by the other values. Any other kind lists nothing.
 */
public class LibraryLoader extends AsyncTask<Void, Void, List<InstrumentBase>> {
    private final Context context;
    private final ContentValues values;
    private final LoadCallback callback;

    public LibraryLoader(Context context, ContentValues values, LoadCallback callback) {
        // Keeps the application context, not the one passed in, for the background queries.
        this.context = context.getApplicationContext();
        this.values = values;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onLoadStarted();
    }

    @Override
    protected List<InstrumentBase> doInBackground(Void... unused) {
        String show = values.getAsString("show");
        try {
            if (show.equals("rhythm")) {
                return Rhythm.queryList(context, values);
            } else if (show.equals("rhythminstrument") || show.equals("instrument")) {
                return new Instrument().searchInstruments(context, values);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("LibraryLoader", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Reached both for unknown kinds and after a failure; the caller sees an empty list either
        // way.
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(List<InstrumentBase> items) {
        callback.onLoaded(items);
    }
}
