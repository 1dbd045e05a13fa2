/*
 * A note placed in a melody: position, length in units, volume and the id of the owning melody.
 * loadNotes reads every row for a melody and fills each note with the position, size and volume
 * from the row. It then lets Note.loadFrom complete the pitch data against the active scale.
 * toValues and insert write the note to the "MelodyNote" table, with idReference pointing to the
 * melody.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class MelodyNote extends Note {
    private int position;
    private double volume;
    private int size;
    private long melodyId;

    /**
     * Carga todas las notas de una melodía desde la base de datos.
     * @param context contexto Android
     * @param melodyId id de la melodía
     * @param scale escala activa
     * @param dbmanager gestor de base de datos (puede ser null)
     * @return lista de notas de la melodía
     */
    public static List<MelodyNote> loadNotes(Context context, long melodyId, MelodyScale scale,
                                      DatabaseManager dbmanager) {
        List<MelodyNote> notes = new ArrayList<>();
        toPitchClass(scale.getNoteId());
        octaveOf(scale.getNoteId());

        if (dbmanager == null) dbmanager = new DatabaseManager(context);
        Cursor cursor = dbmanager.getMelodyNotes(melodyId);

        // An empty or null cursor gives an empty list. The cursor is closed after the loop.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MelodyNote note = new MelodyNote();
                note.melodyId = melodyId;
                note.midiNote =
                        cursor.getInt(cursor.getColumnIndexOrThrow("idNote"));
                note.position =
                        cursor.getInt(cursor.getColumnIndexOrThrow("position"));
                note.volume =
                        cursor.getDouble(cursor.getColumnIndexOrThrow("volume"));
                note.size =
                        cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                // Runs after midiNote is set from the row, so loadFrom sees this row's note code.
                note.loadFrom(context, scale, dbmanager);
                notes.add(note);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return notes;
    }

    public MelodyNote() {
        super();
        melodyId = 0;
    }

    public void setSize(int size) { this.size = size; }

    /**
     * Crea una copia de esta nota de melodía.
     */
    @Override
    public MelodyNote clone() {
        // The copy constructor sets melodyId to 0, so the id is copied back afterwards.
        MelodyNote copy = new MelodyNote(super.clone(), this.volume, this.position, this.size);
        copy.setMelodyId(melodyId);
        return copy;
    }

    /**
     * Convierte los datos de la nota a un ContentValues para persistir en la BD.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("idReference",melodyId);
        values.put("position",position);
        values.put("idNote",midiNote);
        values.put("volume",volume);
        values.put("size",size);
        return values;
    }

    /**
     * Copies the pitch data from note using its selected name. melodyId stays 0 until setMelodyId
     * is called.
     */
    public MelodyNote(Note note, double volume, int startposition, int duration) {
        super(note, note.getSelectedName());
        melodyId = 0;
        position = startposition;
        this.volume = volume;
        size = duration;
    }

    @Override
    public String toString() {
        // Example: volume 0.8 and position 4 append "&0.8&4" to Note's text.
        return super.toString() +
                "&" + volume + "&" + position;
    }

    public int getPosition() { return position; }
    public int getSize() { return size; }
    public double getVolume() { return volume; }

    public boolean insert(Context context, DatabaseManager db) {
        boolean result = false;
        if (db == null) db = new DatabaseManager(context);
        // melodyId must be set first, or idReference is written as 0. Success means a positive row
        // id.
        long insertid = db.insertRow("MelodyNote", this.toValues());
        result = insertid > 0;
        return result;
    }

    public void setMelodyId(long newMelodyId) { melodyId = newMelodyId; }
    public void setPosition(int newPosition) { position = newPosition; }
}
