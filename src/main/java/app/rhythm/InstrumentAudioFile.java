/*
 * Links an instrument's numeric id to the name of its audio file and turns that name into a
 * readable stream. loadAudioFile fills the name from the first database row for the id. openStream
 * then reads either a bundled raw resource, for known instrument keys, or a .wav file in the app's
 * private rhythms directory. hasAllWavFiles separately checks a list of sound names against
 * storage.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import app.rhythm.util.InstrumentKeys;
import database.DatabaseManager;
import database.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Holds the relation between instruments and their audio files.
 */
public class InstrumentAudioFile {

    /**
     * Key into the InstrumentAudioFile table; it must be set before loadAudioFile or openStream is
     * called.
     */
    protected long instrumentId;
    protected String audioFile;

    public InstrumentAudioFile() {
        instrumentId = 0;
        audioFile = "";
    }

    public InstrumentAudioFile(long instrumentId, String audioFile) {
        this.audioFile = audioFile;
        this.instrumentId = instrumentId;
    }

    /**
     * Each name is lowercased and given a .wav suffix, so Kick is checked as kick.wav. The scan
     * stops at the first missing file, and an empty list returns true.
     */
    public static boolean hasAllWavFiles(Context context, String[] list) {
        FileStore fileStore = new FileStore("rhythms", context);
        boolean notEmpty = true;
        for (int i = 0; i < list.length && notEmpty; i++) {
            fileStore.select(list[i].toLowerCase() + ".wav");
            notEmpty = fileStore.exists("");
        }
        return notEmpty;
    }

    /**
     * Only the first matching row is used. When none exists, audioFile keeps its previous value
     * and false is returned.
     */
    public boolean loadAudioFile(Context context, DatabaseManager mgr) {
        if (mgr == null) {
            mgr = new DatabaseManager(context);
        }
        Cursor c = mgr.getInstrumentAudioFiles(instrumentId);
        if (c != null && c.moveToFirst()) {
            audioFile = c.getString(c.getColumnIndexOrThrow("audiofile"));
            c.close();
            return true;
        }
        if (c != null) c.close();
        return false;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("idInstrument", getInstrumentId());
        cv.put("audiofile", getAudioFile());

        return cv;
    }

    public String getAudioFile() {
        return audioFile;
    }

    /**
     * Reloads the Instrument from the database on every call to learn its identifier. For known
     * keys, the raw resource is looked up by name; getIdentifier returns 0 when nothing matches,
     * which makes openRawResource throw. Otherwise a missing .wav raises an Exception carrying the
     * full path. The caller owns the stream and must close it.
     */
    public InputStream openStream(Context context) throws Exception {
        Instrument instrument = Instrument.createFromId(context, instrumentId);
        InputStream is;
        if (InstrumentKeys.isKnownKey(instrument.getIdentifier())) {
            String soundName = InstrumentKeys.toSoundName(instrument.getIdentifier(), audioFile);
            int resId = context.getResources().getIdentifier(soundName, InstrumentKeys.rawFolder, context.getPackageName());
            is = context.getResources().openRawResource(resId);
        } else {
            File outputDir = new ContextWrapper(context.getApplicationContext()).getDir("rhythms", Context.MODE_PRIVATE);
            File file = new File(outputDir, audioFile + ".wav");
            if (!file.exists()) {
                throw new Exception("File " + file.getAbsolutePath() + " does not exists");
            }
            is = new FileInputStream(file);
        }
        return is;
    }

    public long getInstrumentId() {
        return instrumentId;
    }

    public void save(Context context) {
        DatabaseManager mgr = new DatabaseManager(context);
        mgr.insertRow("InstrumentAudioFile", toContentValues());
    }

    public void setInstrumentId(long instrumentId) {
        this.instrumentId = instrumentId;
    }

}
