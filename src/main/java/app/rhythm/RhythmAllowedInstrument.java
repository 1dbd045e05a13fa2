package app.rhythm;

import android.content.ContentValues;
import android.content.Context;

import database.DatabaseManager;

/**
 * One InstrumentGenre row linking genre idnameR to instrument idnameI, with usage and a required
 * flag.
 */
public class RhythmAllowedInstrument {

    private String idnameR; // genero de la melodia
    private String idnameI; // identificador del instrumento
    private String usage; // uso del instrumento dentro del género
    private boolean required; // indica si para el género es obligatorio tener ese instrumento o es opcional

    /**
     * The parameter shadows the field, so all rows of the given genre are removed, not this
     * object's.
     */
    public void deleteAllowed(Context context, DatabaseManager dbmanager, String idnameR) {

        if (dbmanager == null) dbmanager = new DatabaseManager(context);
        dbmanager.deleteInstrumentGenre(idnameR); // eliminó todo los instrumentos permitidos válidos para un género
    }

    /**
     * Devuelve un ContentValues con los datos de la clase.
     *
     * @return ContentValues con los datos de la clase.
     */
    public ContentValues toValues() {

        ContentValues values = new ContentValues();
        values.put("idnameI", getIdnameI());
        values.put("idnameR", getIdnameR());
        values.put("usage", getUsage());
        // required is stored as 1 or 0.
        values.put("required", getRequiredValue());

        return values;
    }

    public String getIdnameI() {
        return idnameI;
    }

    public String getIdnameR() { return idnameR; }

    public String getUsage() { return usage; }

    public int getRequiredValue() {
        if (required) {
            return 1;
        } else {
            return 0;
        }
    }


    /**
     * Inserta el registro en InstrumentGenre; devuelve true si se insertó.
     */
    public boolean insert(Context context, DatabaseManager dbmanager) {
        long rowid;
        boolean bresult;

        if (dbmanager == null) dbmanager = new DatabaseManager(context);

        // This inserts a row rather than querying one, and returns true when the new row id is
        // positive. Every call adds a row.
        rowid = dbmanager.insertRow("InstrumentGenre", this.toValues());
        bresult = (rowid > 0);

        return bresult;
    }

    public void setIdnameI(String idnameI) {
        this.idnameI = idnameI;
    }

    public void setIdnameR(String idnameR) {
        this.idnameR = idnameR;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setUsage(String usage) { this.usage = usage; }

    @Override
    public String toString() {
        // usage is printed under the label "type".
        return "RhythmAllowedInstrument{" +
                "idnameR='" + idnameR + '\'' +
                ", idnameI='" + idnameI + '\'' +
                ", type='" + usage + '\'' +
                ", required=" + required +
                '}';
    }
}
