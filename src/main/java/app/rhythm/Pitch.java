/*
 * A musical pitch identified by a note code (midiNote), with its octave, index and symbol
 * prefixes. setOctave moves the note code to another octave while keeping its pitch class.
 * findFile and openStream find and open the sound for this note through InstrumentFile, looking
 * the file name up under instrument 1 and then opening it for the requested instrument.
 */
package app.rhythm;

import android.content.Context;

import database.DatabaseManager;

import java.io.InputStream;

public class Pitch {

    public static final String[] noteNames = {"C", "C#", "D", "D#",
            "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public static final String[] enharmonicNames = {"B#", "Db", "Ebb", "Eb", "Fb", "E#",
            "Gb", "F##", "Ab", "Bbb", "Bb", "Cb"};
    protected long midiNote = 0; // código de sonido de la nota
    protected String name;
    protected int index;
    protected String prefix; // prefijo del símbolo de la nota
    protected int octave;   // octava de la nota
    protected String displayPrefix; // prefijo del símbolo para mostrar
    protected String label;

    public Pitch() {
        name = "";
        label = "";
        index = 0;
        octave = 0;
        prefix = "";
        displayPrefix = "";
    }

    public Pitch(String name, String label, int index, int octave) {
        this.name = name;
        this.label = label;
        this.index = index;
        this.octave = octave;
        this.prefix = "";
        this.displayPrefix = "";
    }

    /**
     * Codes that are multiples of 12 belong to the lower octave. For example, 24 gives 24 / 12 =
     * 2, minus 1, so 1, while 25 gives 2.
     */
    protected static int octaveOf(long note) {
        int octave = (int) note / 12;
        if (note % 12 == 0) octave = octave - 1;
        return octave;
    }

    /**
     * A remainder of 0 maps to 12, matching octaveOf. Example: code 24 at octave 3 becomes 12 + 36
     * = 48 with index 59, and code 25 becomes 1 + 36 = 37 with index 48.
     */
    public void setOctave(int newOctave) {
        long basenote = midiNote % 12;
        if (basenote == 0) basenote = 12;
        midiNote = basenote + newOctave * 12;
        index = (int) (midiNote + 11);
        octave = newOctave;
    }

    public long getMidiNote() { return midiNote; }

    public String getSymbol() { return prefix + octave; }

    public String getDisplaySymbol() { return this.displayPrefix + this.octave; }

    /**
     * Devuelve el archivo de sonido de esta nota para el instrumento indicado,
     * o null si no se encuentra.
     */
    public InstrumentFile findFile(Context context, long instrumentId, DatabaseManager dbmanager) {
        boolean found;
        InstrumentFile fileresult = new InstrumentFile();
        fileresult.setNoteId(midiNote);

        // The file name found for instrument 1 is kept, and the id then switches to the requested
        // instrument. openStream therefore opens that name in the requested instrument's sounds.
        fileresult.setInstrumentId(1); // la búsqueda del archivo se hace con el instrumento 1
        found = fileresult.loadFileName(context, dbmanager);
        if (found) {
            fileresult.setInstrumentId(instrumentId);
            return fileresult;
        } else
            return null;
    }

    /**
     * Example: instrument 2 and code 40 give 240.
     */
    public int computeCode(long instrumentId) {
        return (int) (instrumentId * 100 + midiNote);
    }

    public int getOctave() {
        return octave;
    }

    public int getIndex() { return index; }

    /**
     * A missing file name throws here. InstrumentFile.openStream can still return null when the
     * instrument itself is not found.
     */
    public InputStream openStream(Context context, long instrumentId, DatabaseManager dbmanager) throws Exception {
        InstrumentFile instfile = findFile(context, instrumentId, dbmanager);
        if (instfile == null) {
            throw new Exception("file instrument for this idNote: " + midiNote + " idInstrument: " + instrumentId + " not found");
        }
        return instfile.openStream(context);
    }

}
