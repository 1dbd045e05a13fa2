/*
 * Shared state for a pattern: sizes, tempo, time signature, metadata strings and flags. The
 * constructor fills defaults through reset. Subclasses supply persistence (load, save, update) and
 * note scaling. applyScale multiplies size and extraSize by scaleFactor, lets the subclass scale
 * its notes, and returns the factor to 1. Equality and hashing use only id, extraSize and
 * keySignature.
 */
package app.rhythm;

import android.content.Context;

import database.DatabaseManager;

import java.util.Objects;

public abstract class MelodyBase extends InstrumentBase {
    protected int size;          // cantidad de unidades del patrón
    protected int extraSize;     // unidades adicionales del patrón
    protected int bpm;           // tempo actual del patrón en beats por minuto
    protected String dateTime;
    protected String origin;
    protected String author;
    protected int ticksPerBeat;
    protected int beatUnit; // tipo de beat del compás
    protected int beatsPerBar; // numero de beats del compás
    protected String favorite;
    protected KeySignature keySignature; // tonalidad
    protected int scaleFactor;
    protected String bought;
    protected boolean shared;
    protected boolean userCreated;

    public MelodyBase() {
        // Runs inside the super constructor, before a subclass's own field initializers. reset
        // does not touch size, shared or userCreated, which keep Java's defaults of 0 and false.
        reset(); // el mètodo reset lo que hace es inicializar todos los valore y propiedades de la clase a un valor base de acuerdo al constructor definido.
    }

    public abstract boolean update(Context context, DatabaseManager dbmanager) throws Exception;

    protected abstract void scaleNotes();

    public abstract boolean load(Context context, DatabaseManager dbmanager) throws Exception;

    public abstract boolean save(Context context, DatabaseManager dbmanager) throws Exception;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MelodyBase that = (MelodyBase) o;
        // Same as requiring equal extraSize, equal keySignature and equal id. Melodies that differ
        // only in notes, size or name compare equal, which keeps this consistent with hashCode.
        return !(extraSize != that.extraSize || !Objects.equals(keySignature, that.keySignature) || this.id != that.id);
    }

    public String getAuthor() {
        return author;
    }

    public int getBeatsPerBar() {
        return beatsPerBar;
    }

    public int getBeatUnit() {
        return beatUnit;
    }

    public int getBpm() {
        return bpm;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Example: size 16 plus extraSize 4 gives 20.
     */
    public int getTotalSize() {
        return size + extraSize;
    }

    public int getTicksPerBeat() {
        return ticksPerBeat;
    }

    public String getOrigin() {
        return origin;
    }

    public int getExtraSize() {
        return extraSize;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(extraSize, keySignature, id);
    }

    @Override
    public void reset() {
        id = 0;
        beatsPerBar = 4;
        beatUnit = 4;
        ticksPerBeat = 12;
        name = "";
        bpm = 90;
        origin = "own";
        dateTime = "";
        author = "";
        extraSize = 0;
        favorite = "N";
        bought = "N";
        keySignature = null;
        scaleFactor = 1;
        downloaded = false;
        versionPro = false;
        recent = false;
    }

    public void setAuthor(String a) {
        author = a;
    }

    public void setBeatsPerBar(int beatsPerBar) {
        this.beatsPerBar = beatsPerBar;
    }
    public void setBeatUnit(int beatUnit){
        this.beatUnit = beatUnit;
    }

    public void setBpm(int b) { bpm = b; }

    public void setDateTime(String dt) {
        dateTime = dt;
    }

    public void setBought(String b) { bought = b; }

    public void setTicksPerBeat(int ticks) {
        ticksPerBeat = ticks;
    }

    public void setName(String s) {
        name = s;
    }

    public void setOrigin(String o) { origin = o; }

    public void setShared(boolean shared) { this.shared = shared; }

    /**
     * Setting userCreated to true also sets downloaded. Setting it to false leaves downloaded
     * unchanged.
     */
    public void setUserCreated(boolean userCreated) { this.userCreated = userCreated; downloaded |= userCreated; }

    @Override
    public void setId(long i) {
        this.id = i;
    }

    @Override
    public abstract int getSlotCount();

    public void setExtraSize(int e) {
        extraSize = e;
    }

    public void setScaleFactor(int factor) {scaleFactor = factor;}

    public void setSize(int size) {
        this.size = size;
    }

    protected void applyScale() {
        // Factors of 1 or less do nothing. Example: factor 3 with size 4 and extraSize 1 gives 12
        // and 3, then the notes are scaled. Resetting the factor to 1 makes a second call a no-op.
        if (this.scaleFactor > 1) {
            this.setSize(this.getSize() * scaleFactor);
            this.setExtraSize(this.getExtraSize() * scaleFactor);
            this.scaleNotes();
            this.setScaleFactor(1);
        }
    }

    @Override
    public abstract MelodyBase clone();
}
