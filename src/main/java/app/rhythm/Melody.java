/*
 * A melody pattern held in memory together with its instrument, scale, note list and piano-roll
 * grid. loadFromDatabase reads the Melody row and then loads, in order, the Instrument, the
 * MelodyScale and the MelodyNote rows. Once notes exist, it builds the grid with PianoRollGrid.
 * insertMelody writes a new row and then each note under the returned id. updateAll rewrites the
 * row, deletes every note of the melody and inserts the current list again. Changing size drops
 * the grid, because the grid's width equals size.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import database.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Melody extends MelodyBase {
    /**
     * describe walks this list by index alongside the positions. It therefore expects notes in
     * ascending position order with no repeated position.
     */
    protected List<MelodyNote> notes;
    /**
     * Rows are pitches of the chromatic scale, highest first, and columns are positions 0..size-1.
     * A cell holds the note's size, and 0 means empty. The grid is null until buildGrid runs or
     * after setSize.
     */
    protected int[][] grid;
    protected MelodyScale scale;
    protected boolean chord;
    /**
     * Stays null until it is loaded or set. toValues and describe dereference it.
     */
    private Instrument instrument = null;

    public Melody() {
        super();
        notes = new ArrayList<>();
        favorite = "N";
        bought = "N";
    }

    /**
     * Carga todos los campos de la melodía desde un cursor de base de datos.
     * Incluye escala, instrumento, notas y grilla.
     */
    private void loadFromCursor(Cursor cursor, Context context, DatabaseManager dbmanager) throws Exception {
        // Referencia de columnas de la tabla Melody
        long idScale = cursor.getLong(cursor.getColumnIndexOrThrow("idScale"));
        long noteId = cursor.getLong(cursor.getColumnIndexOrThrow("keyNoteId"));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        this.bought = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
        long instrumentId = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
        setBpm(cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
        this.favorite = cursor.getString(cursor.getColumnIndexOrThrow("favorite"));
        // Assigned to the field directly, so the Melody.setSize override does not clear the grid
        // at this point.
        size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
        setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
        setOrigin(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
        setRecent(cursor.getInt(cursor.getColumnIndexOrThrow("new")) == 1);
        setVersionPro(cursor.getInt(cursor.getColumnIndexOrThrow("verspro")) == 1);
        setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1);
        setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 1);
        setChord(cursor.getInt(cursor.getColumnIndexOrThrow("isChord")) == 1);

        // Carga de instrumento
        instrument = new Instrument();
        instrument.setId(instrumentId);
        if (!instrument.loadById(context)) {
            throw new Exception("Instrument with id=" + instrumentId + " not found");
        }

        // Carga de escala asociada
        scale = new MelodyScale();
        scale.setNoteId(noteId);
        scale.setScaleId(idScale);
        if (!scale.loadById(context)) {
            throw new Exception("Scale with idScale=" + idScale + " and keyNoteId=" + noteId + " not found");
        }

        // Carga de notas y construcción de grilla si hay notas
        notes = MelodyNote.loadNotes(context, getId(), scale, dbmanager);
        if (notes.size() > 0) {
            buildGrid(context);
        }
    }

    /**
     * Persiste la melodía y todas sus notas en la base de datos.
     * Elimina notas existentes antes de insertar las nuevas.
     */
    private boolean updateAll(Context context, DatabaseManager dbmanager) {
        // The delete runs before any insert, so the stored notes end up matching the in-memory
        // list. Insertion stops at the first failed note and returns false. Notes inserted before
        // that failure stay in the table.
        boolean result = true;
        if (dbmanager == null) dbmanager = new DatabaseManager(context);

        // Actualiza datos generales de la melodía
        dbmanager.updateMelody(toValues());
        // Elimina notas previas asociadas a esta melodía
        dbmanager.deleteMelodyNote(getId());

        // Inserta cada nota nueva
        for (MelodyNote note : notes) {
            note.setMelodyId(getId());
            result = result && note.insert(context, dbmanager);
            if (!result) break;
        }
        return result;
    }

    @Override
    public boolean load(Context context, DatabaseManager dbmanager) throws Exception {
        // The dbmanager argument is not used; loadFromDatabase creates its own manager.
        return loadFromDatabase(context);
    }

    @Override
    public boolean save(Context context, DatabaseManager dbmanager) throws Exception {
        // Always goes through insertMelody, which replaces the id with the value returned by the
        // insert.
        return insertMelody(context, dbmanager);
    }

    @Override
    public void setSize(int size) {
        super.setSize(size);
        // Dropped because the grid's columns were sized from the old size. buildGrid must run
        // again to get a grid back.
        grid = null;
    }

    /**
     * Elimina la melodía y sus notas de la base de datos.
     */
    @Override
    public boolean delete(Context context) {
        // The return values of both deletes are ignored, and the method reports true in every
        // case.
        DatabaseManager dbmanager = new DatabaseManager(context);
        dbmanager.deleteMelody(getId());
        dbmanager.deleteMelodyNote(getId());
        return true;
    }

    @Override
    public boolean update(Context context, DatabaseManager dbmanager) throws Exception {
        return updateAll(context, dbmanager);
    }

    @Override
    protected void scaleNotes() {
        // Escala posición y tamaño de cada nota según el factor.
        for (MelodyNote note : notes) {
            // Example: with scaleFactor 2, a note at position 3 with size 1 becomes position 6
            // with size 2. MelodyBase.applyScale calls this.
            note.setPosition(note.getPosition() * scaleFactor);
            note.setSize(note.getSize() * scaleFactor);
        }
    }

    /**
     * Crea una copia de la melodía, clonando también las notas y la grilla.
     */
    @Override
    public Melody clone() {
        // The notes are cloned one by one, but the copy shares the same instrument and scale
        // objects. grid.clone() copies only the outer array, so both melodies share the row
        // arrays. Fields not set here, such as favorite, bought and keySignature, keep the
        // defaults from reset.
        ArrayList<MelodyNote> clonnotes = new ArrayList<>();
        for (MelodyNote note : notes){
            clonnotes.add(note.clone());
        }
        Melody copy =  new Melody();
        copy.setId(getId());
        copy.setDateTime(getDateTime());
        copy.setInstrument(instrument);
        copy.setBpm(getBpm());
        copy.setName(getName());
        // setSize clears the copy's grid, so it must run before setGrid. Done in the other order,
        // the cloned grid would be dropped.
        copy.setSize(size);
        copy.setExtraSize(extraSize);
        copy.setScale(scale);
        if (grid != null) copy.setGrid(grid.clone());
        copy.setNotes(clonnotes);
        copy.setOrigin(getOrigin());
        copy.setAuthor(getAuthor());
        copy.setTicksPerBeat(ticksPerBeat);
        copy.setBeatsPerBar(beatsPerBar);
        copy.setBeatUnit(beatUnit);
        copy.setEnabled(isEnabled());
        copy.setChord(isChord());
        copy.setVersionPro(isVersionPro());
        copy.setScaleFactor(scaleFactor);
        return copy;
    }

    /**
     * Carga la melodía desde la base de datos por su ID.
     */
    public boolean loadFromDatabase(Context context) throws Exception {
        DatabaseManager dbmanager = new DatabaseManager(context);
        Cursor cursor = dbmanager.getMelody(getId());
        boolean result = false;
        // The cursor is closed in finally even when loadFromCursor throws. result turns true only
        // after the load completes.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                loadFromCursor(cursor, context, dbmanager);
            } finally {
                cursor.close();
            }
            result = true;
        } else {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Construye la grilla de piano roll a partir de las notas cargadas.
     */
    public void buildGrid(Context context) throws Exception {
        // The PianoRollGrid constructor throws when its chromatic scale cannot be loaded.
        PianoRollGrid grid = new PianoRollGrid(context, scale.getSelectedNote());
        this.grid = grid.buildGrid(this);
    }

    /**
     * Convierte los datos de la melodía a un ContentValues para persistir en la BD.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // A new melody has id 0, so idMelody is left out and the database assigns it.
        if (id > 0) values.put("idMelody", id);
        values.put("idScale", scale.getScaleId());
        values.put("keyNoteId", scale.getNoteId());
        values.put("name", getName());
        // Always stamps the current time as 14 digits, not the dateTime that was loaded, so each
        // insert or update refreshes it.
        values.put("datetime", new SimpleDateFormat("yyyyMMddHHmmss")
                .format(Calendar.getInstance().getTime()));
        values.put("isbuyed", bought);
        values.put("idInstrument", instrument.getId());
        values.put("bpm", getBpm());
        values.put("favorite", favorite);
        values.put("size", size);
        values.put("origin", getOrigin());
        values.put("author", getAuthor());
        values.put("downloaded", getDownloadedFlag());
        values.put("verspro", getVersionProFlag());
        values.put("new", getRecentFlag());
        values.put("hidden", getEnabledFlag());
        values.put("isChord", chordValue());
        return values;
    }

    public Instrument getInstrument() { return instrument; }
    public List<MelodyNote> getNotes() { return notes; }
    public int[][] getGrid() { return grid; }
    public boolean isChord() { return chord; }
    public int chordValue() { return chord ? 1 : 0; }

    /**
     * Inserta la melodía y todas sus notas en la base de datos.
     */
    public boolean insertMelody(Context context, DatabaseManager dbmanager) {
        boolean result = true;
        if (dbmanager == null) dbmanager = new DatabaseManager(context);

        // The id is set even when the insert fails. A result of 0 or less skips every note and
        // returns false.
        long insertedId = dbmanager.insertRow("Melody", toValues());
        setId(insertedId);
        result = insertedId > 0;

        if (insertedId > 0) {
            for (MelodyNote note : notes) {
                note.setMelodyId(getId());
                result = result && note.insert(context, dbmanager);
                if (!result) break;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Setters
    // -------------------------------------------------------------------------

    public void setChord(boolean chord) {
        this.chord = chord;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public void setNotes(List<MelodyNote> notes) {
        this.notes = notes;
    }

    protected void setGrid(int[][] newgrid) {
        this.grid = newgrid;
    }

    public void setScale(MelodyScale scale) {
        this.scale = scale;
    }

    // -------------------------------------------------------------------------
    // Representación en texto
    // -------------------------------------------------------------------------

    public String describe(boolean detail) {
        // Example: name "A", instrument 3, size 3, and notes N1 at 0 and N2 at 2 give
        // "A:3:3:N1,X,N2". With detail, each note adds "(size,position)".
        String msg = getName() + ":" + instrument.getId() + ":" + size + ":";
        int currentNoteIndex = 0;

        for (int pos = 0; pos < size; pos++) {
            if (currentNoteIndex < notes.size() && notes.get(currentNoteIndex).getPosition() == pos) {
                msg = msg + notes.get(currentNoteIndex).getDisplayName();
                if (detail) {
                    msg = msg + "(" + notes.get(currentNoteIndex).getSize() + ","
                            + notes.get(currentNoteIndex).getPosition() + ")";
                }
                msg = msg + ",";
                currentNoteIndex = currentNoteIndex + 1;
            } else {
                msg = msg + "X,";
            }
        }
        // Drops the trailing comma. With size 0 it drops the colon instead, giving "A:3:0".
        return msg.substring(0, msg.length() - 1);
    }

    @Override
    public String toString() {
        return describe(false);
    }

    @Override
    public int getSlotCount() {
        return 2;
    }
}
