/*
 * Resolves the audio source for one note of one instrument. loadFileName must run first: it reads
 * the "audiofile" column for the noteId and instrumentId pair into fileName, which starts empty.
 * openStream then loads the Instrument. For an identifier InstrumentKeys recognizes, it opens a
 * packaged raw resource. Otherwise it opens <identifier>/<fileName>.wav inside the app-private
 * "instruments" directory.
 */
package app.rhythm;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import app.rhythm.util.InstrumentKeys;
import database.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class InstrumentFile {
    protected long noteId = 0;
    protected long position = 0;
    protected String fileName = "";
    protected long instrumentId = 0;

    public boolean loadFileName(Context context, DatabaseManager dbmanager) {

        // A null manager is replaced by a new one, so callers may pass null.
        if (dbmanager == null) dbmanager = new DatabaseManager(context);
        Cursor records = dbmanager.getNoteFiles(noteId, instrumentId);
        // Only the first matching row is used. The cursor is closed on both branches. On false,
        // fileName keeps its previous value.
        if (records != null && records.moveToFirst()) {
            this.fileName = records.getString( records.getColumnIndexOrThrow("audiofile"));
            records.close();
            return true;
        } else {
            if (records != null) records.close();
            return false;
        }
    }

    /**
     * Returns null when the instrument id is not found. Throws when the private .wav file does not
     * exist. If the raw resource name is not found, getIdentifier yields 0 and openRawResource
     * throws Resources.NotFoundException.
     */
    public InputStream openStream(Context context) throws Exception {

        Instrument instrument = new Instrument();
        instrument.setId(instrumentId);
        final InputStream inputStream;
        boolean success = instrument.loadById(context);
        if (success) {

            if (InstrumentKeys.isKnownKey(instrument.getIdentifier())) {

                String rawResourceName = InstrumentKeys
                        .toSoundName(instrument.getIdentifier(), this.fileName);
                int soundFileId = context.getResources()
                        .getIdentifier(rawResourceName, InstrumentKeys.rawFolder, context.getPackageName());
                inputStream = context.getResources().openRawResource(soundFileId);

            } else {

                // Carpeta privada de instrumentos
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                File directory = cw.getDir("instruments", Context.MODE_PRIVATE);
                File notefile = new File(directory, instrument.getIdentifier()+"/"+this.fileName+".wav");
                if (notefile.exists()) {
                    inputStream = new FileInputStream(notefile);
                } else {
                    throw new Exception("File " + notefile.getAbsolutePath()
                            + " does not exists");
                }
            }
        } else {
            inputStream = null;
        }

        return inputStream;
    }

    public void setInstrumentId(long instrumentId) {
        this.instrumentId = instrumentId;
    }

    public void setNoteId(long newNoteId) {
        noteId = newNoteId;
    }

}
