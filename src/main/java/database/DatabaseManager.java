/*
 * Gives the rest of the app SQL operations over the shared database: deletes, updates, existence
 * checks and queries for rhythms, instruments, melodies, scales, translations and languages. The
 * constructor gets the DatabaseHelper singleton, runs prepareDatabase and then openDatabase, and
 * keeps the resulting SQLiteDatabase for every later call, so managers built from any context use
 * the helper's handle. Writes go through rawQuery and run when the returned cursor is stepped.
 * Read methods either return the cursor for the caller to close, or read one value and close it
 * themselves. Several queries log to Crashlytics and return null on SQLiteException.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;

public class DatabaseManager {

    private static final String TAG = "b";
    private final DatabaseHelper databaseHelper;
    private final SQLiteDatabase database;
    /**
     * Its language is matched against Language.abr to pick translations, and its mobileService is
     * compared with "hms" to decide whether pro rows are filtered out.
     */
    private final AppSettings settings;

    public DatabaseManager(Context ctx) {
        databaseHelper = DatabaseHelper.getInstance(ctx);
        databaseHelper.prepareDatabase();
        try {
            databaseHelper.openDatabase();
            database = databaseHelper.getDatabase();
        } catch (SQLException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("databaseManager", "excepcion SQL 75");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            throw sqle;

        }
        settings = new AppSettings(ctx);
    }

    /**
     * rawQuery only compiles the DELETE; moveToFirst steps it so the row is actually removed
     * before the cursor is closed. Every delete and update below relies on the same two calls.
     */
    public void deleteRhythm(long rhythmId) {
        String query = "delete from Rhythm where idRhythm=" + rhythmId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Removes every InstrumentGenre row whose idnameR equals the escaped genre text; no match
     * leaves the table unchanged.
     */
    public void deleteInstrumentGenre(String genre) {
        String genreFinal = AppUtils.escapeText(genre);
        String query = "delete from InstrumentGenre where idnameR='" + genreFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Removes all channel rows tied to the rhythm id; an id with no rows changes nothing.
     */
    public void deleteRhythmInstrumentChannel(long rhythmId) {
        String query = "delete from RhythmInstrumentChannel where idRhythm=" + rhythmId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Removes all RhythmInstrument rows of the rhythm, the same rows getRhythmInstruments reads.
     */
    public void deleteRhythmInstrument(long rhythmId) {
        String query = "delete from RhythmInstrument where idRhythm=" + rhythmId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Matches on identifier only, so the entry is removed for every language at once.
     */
    public void deleteTranslation(String name) {
        String nameFinal = AppUtils.escapeText(name);
        String query = "delete from Translation where identifier='" + nameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * getCount makes the query run and counts matches; any count above zero, duplicates included,
     * gives true.
     */
    public boolean existsInstrument(String idName) {
        String idnameFinal = AppUtils.escapeText(idName);
        String query = "SELECT idInstrument from Instrument where idname='" + idnameFinal + "'";

        Cursor cursor = database.rawQuery(query, null);
        boolean isExist = cursor.getCount() > 0;
        cursor.close();
        return isExist;
    }

    /**
     * Returns the new row id; unlike insert, a constraint failure throws SQLException instead of
     * returning -1.
     */
    public long insertRow(String tableName, ContentValues values) throws SQLException {
        return database.insertOrThrow(tableName, null, values);
    }

    public void updateRhythmDownloaded(String name, int downloaded) {
        String idnameFinal = AppUtils.escapeText(name);
        // Sets the downloaded column of every Rhythm row whose idname matches.
        String query = "update Rhythm set downloaded=" + downloaded + " where idname='" + idnameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();


    }

    /**
     * Transactions on the shared handle follow beginTransaction, the writes,
     * setTransactionSuccessful, then endTransaction; ending without the success mark rolls back
     * every write since the begin.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void updateInstrument(ContentValues values) {
        // Rows are found by idname. gain and isverspro are written straight into the SQL, so a
        // missing key becomes the word null and SQLite stores NULL.
        String idnameFinal = AppUtils.escapeText(values.getAsString("idname"));
        String queryString = "update Instrument set " +
                                "gain=" + values.getAsDouble("gain") + " , " +
                                "type=? , " +
                                "classification='" + AppUtils.escapeText(values.getAsString("classification")) + "' , " +
                                "url=?, " +
                                "urlimage=?, " +
                                "urlsample=? , " +
                                "urlnotefiles=?, " +
                                "isverspro=" + values.getAsInteger("isverspro") + " " +
                                "where idname='" + idnameFinal + "'";
        // Must list bound values in placeholder order: type, url, urlimage, urlsample,
        // urlnotefiles. String.valueOf turns a missing key into the text "null", not SQL NULL.
        String[] args = new String[]{
                String.valueOf(values.getAsString("type")),
                String.valueOf(values.getAsString("url")),
                String.valueOf(values.getAsString("urlimage")),
                String.valueOf(values.getAsString("urlsample")),
                String.valueOf(values.getAsString("urlnotefiles"))
        };
        Cursor cursor = database.rawQuery(queryString, args);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Writes any downloaded value passed in; setInstrumentDownloaded below is the same update
     * fixed to 1.
     */
    public void updateInstrumentDownloaded(int downloaded, String idName) {
        String idnameFinal = AppUtils.escapeText(idName);
        String query = "update Instrument set downloaded=" + downloaded + " where idname='" + idnameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void setInstrumentDownloaded(String idName) {
        String idnameFinal = AppUtils.escapeText(idName);
        String query = "update Instrument set downloaded=1 where idname='" + idnameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();

    }

    public void updateMelody(ContentValues values) {
        // Overwrites all nine columns of one melody chosen by idMelody, so values must carry each
        // key to keep the current data.
        String queryString = "update Melody set idScale=" + values.getAsInteger("idScale") + " , " +
                                "keyNoteId=" + values.getAsInteger("keyNoteId") + ", " +
                                "name='" + AppUtils.escapeText(values.getAsString("name")) + "' , " +
                                "datetime='" + AppUtils.escapeText(values.getAsString("datetime")) + "' , " +
                                "idInstrument=" + values.getAsLong("idInstrument") + " , " +
                                "bpm=" + values.getAsInteger("bpm") + " , " +
                                "favorite='" + AppUtils.escapeText(values.getAsString("favorite")) + "' , " +
                                "size=" + values.getAsInteger("size") + " , " +
                                "hidden=" + values.getAsInteger("hidden") + " " +
                                "where idMelody=" + values.getAsInteger("idMelody");
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void updateRhythm(ContentValues values) {

        // The WHERE uses idName; SQLite column names ignore case, so this is the same idname
        // column other methods match.
        String queryString = "update Rhythm set " +
                                "name='" + AppUtils.escapeText(values.getAsString("name")) + "' , " +
                                "datetime='" + AppUtils.escapeText(values.getAsString("datetime")) + "' , " +
                                "bpm=" + values.getAsInteger("bpm") + " , " +
                                "favorite='" + AppUtils.escapeText(values.getAsString("favorite")) + "' , " +
                                "size=" + values.getAsInteger("size") + ", " +
                                "beatn=" + values.getAsInteger("beatn") + " , " +
                                "beatd=" + values.getAsInteger("beatd") + " , " +
                                "gender='" + AppUtils.escapeText(values.getAsString("gender")) + "' , " +
                                "sampleurl=? , " +
                                "instrumentlist=? , " +
                                "positionMultiplier=? , " +
                                "author=? , " +
                                "isverspro=" + values.getAsInteger("isverspro") + " , " +
                                "hidden=" + values.getAsInteger("hidden") + " " +
                                "where idName='" + AppUtils.escapeText(values.getAsString("idname")) + "'";
        // Placeholder order is sampleurl, instrumentlist, positionMultiplier, author;
        // positionMultiplier is an Integer turned into text for binding.
        String[] args = new String[]{
                String.valueOf(values.getAsString("sampleurl")),
                String.valueOf(values.getAsString("instrumentlist")),
                String.valueOf(values.getAsInteger("positionMultiplier")),
                String.valueOf(values.getAsString("author"))
        };
        Cursor cursor = database.rawQuery(queryString, args);
        cursor.moveToFirst();
        cursor.close();

    }

    public void updateTranslation(ContentValues values) {

        // Changes the translated text for one identifier in one language, keyed by both idLanguage
        // and identifier.
        String queryString = "update Translation set " + "traslation='" + AppUtils.escapeText(values.getAsString("traslation")) +
                "' where idLanguage=" + values.getAsInteger("idLanguage") +
                " and identifier='" + AppUtils.escapeText(values.getAsString("identifier")) + "'";
        Cursor cursor = database.rawQuery(queryString, null);
        cursor.moveToFirst();
        cursor.close();

    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public boolean existsRhythm(String idName) {
        String rhythmIdN = AppUtils.escapeText(idName);
        // Same existence test as existsInstrument, run against Rhythm.idname.
        String query = "SELECT idname from Rhythm where idname='" + rhythmIdN + "'";
        Cursor cursor = database.rawQuery(query, null);
        boolean isExist = cursor.getCount() > 0;
        cursor.close();
        return isExist;
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean existsTranslation(String identifier, int language) {
        String identifierFinal = AppUtils.escapeText(identifier);
        // True only when the identifier has a row in the given language; the same identifier in
        // another language does not count.
        String query = "SELECT identifier from Translation where idLanguage=" + language + " and identifier='" + identifierFinal + "'";

        Cursor cursor = database.rawQuery(query, null);
        boolean isExist = cursor.getCount() > 0;
        cursor.close();
        return isExist;
    }

    /**
     * Lists the instruments in RhythmInstrumentView that match the filters. values must carry
     * search, str, per, win, dwn and ndwn, because each is unboxed or compared directly.
     */
    public Cursor searchInstruments(ContentValues values) {
        String search = values.getAsString("search");

        // These flags are read but not used as filters
        values.getAsBoolean("str").booleanValue();
        values.getAsBoolean("per").booleanValue();
        values.getAsBoolean("win").booleanValue();

        boolean dwn = values.getAsBoolean("dwn");
        boolean ndwn = values.getAsBoolean("ndwn");

        // default where
        String where = "l.abr='" + settings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";

        // selection classification
        String className = "" +
                " and type='rhythm'";
        String query;
        String[] args = null;
        // hms builds only list items that are not pro
        if (settings.mobileService.equals("hms")) {
            className += " and isverspro=0";
        }
        // selection downloaded
        if (dwn && !ndwn) {
            className += " and downloaded=1";
        } else {
            if (!dwn && ndwn) {
                className += " and downloaded=0";
            } else {
                if (!dwn && !ndwn) {
                    className += " and downloaded=-1";
                }
            }
        }

        // Non-empty search text is bound as a LIKE pattern wrapped in %, so "dru" becomes "%dru%"
        // and matches anywhere in the translated name. Empty text drops the condition, and both
        // branches sort by that name.
        if (!search.equals("")) {
            query = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name,t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RhythmInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " + where + className + " and t1.traslation like ? order by t1.traslation";
            args = new String[]{"%" + search + "%"};

        } else {
            query = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name,t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RhythmInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " + where + className + " order by t1.traslation";
        }

        Cursor cursor = null;
        try {
            // On SQLiteException the error is logged and null is returned, so callers must handle
            // a null cursor.
            cursor = database.rawQuery(query, args);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    /**
     * Builds a WHERE fragment in onlission from the origin, download and search filters, then adds
     * hidden=0, exact beatn and beatd, and isverspro=0 for hms. data must carry own, out, dwn,
     * ndwn, beatn, beatd and search.
     */
    public Cursor searchRhythms(ContentValues data) {
        String search = data.getAsString("search");
        boolean dwn, ndwn;
        boolean own = data.getAsBoolean("own").booleanValue();
        boolean out = data.getAsBoolean("out").booleanValue();
        int beatn = data.getAsInteger("beatn").intValue();
        int beatd = data.getAsInteger("beatd").intValue();
        dwn = data.getAsBoolean("dwn").booleanValue();
        ndwn = data.getAsBoolean("ndwn").booleanValue();
        String onlission = "";
        String query;
        String[] args = null;
        // own and out together give "(origin='own' or origin='out')". own alone gives
        // "(origin='own'", closed below. out alone gives "origin='out'". Neither gives
        // "origin=''", which matches only rows with an empty origin.
        if (own) {
            onlission = "(origin='own'";
        } else {
            onlission = "origin=''";
        }
        if (out) {
            if (!onlission.equals("origin=''")) {
                onlission += " or origin='out')";
            } else {
                onlission = "origin='out'";
            }

        }
        // Closes the parenthesis opened for own when out did not already close it.
        if (onlission.equals("(origin='own'"))
            onlission += ")";
        // Same download filter as searchInstruments: one flag picks 1 or 0, neither picks -1, both
        // add nothing.
        if (dwn && !ndwn) {
            onlission += " and downloaded=1 ";
        } else {
            if (!dwn && ndwn) {
                onlission += " and downloaded=0 ";
            } else {
                if (!dwn && !ndwn) {
                    onlission += " and downloaded=-1 ";
                }
            }
        }

        if (!search.equals("")) {
            // Each fragment ends in a space, quote or parenthesis because the final query glues
            // "and beatn=" straight onto onlission; a new fragment must keep that ending.
            onlission += " and name like ? ";
            args = new String[]{"%" + search + "%"};
        }
        if (settings.mobileService.equals("hms")) {

            // Sorted by idname, with the newest datetime first among equal idnames.
            query = "select * from Rhythm where hidden=0 and isverspro=0 and " + onlission + "and beatn=" + beatn + " and beatd=" + beatd + " order by idname, datetime desc";

        } else {

            query = "select * from Rhythm where hidden=0 and " + onlission + "and beatn=" + beatn + " and beatd=" + beatd + " order by idname, datetime desc";

        }
        Cursor cursor = null;
        try {
            // Returns null after logging if the query fails to compile.
            cursor = database.rawQuery(query, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 5");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the open cursor, at most one idInstrument column, for the caller to read and close.
     */
    public Cursor getInstrumentId(String idName) {
        String idnameF = AppUtils.escapeText(idName);
        String query = "select idInstrument from Instrument where idname='" + idnameF + "'";
        return database.rawQuery(query, null);
    }

    public Long getInstrumentIdByName(String idName) {
        String idnameFinal = AppUtils.escapeText(idName);
        String query = "SELECT idInstrument from Instrument where idname='" + idnameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        // The default of 1 is returned when no instrument matches, so a missing name gives the
        // same result as the instrument whose id is 1.
        long id = 1L;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("idInstrument"));
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Reads the Instrument table itself, not the view searchInstruments uses, with the same
     * two-translation join. The cursor is empty when either translation is missing in the current
     * language.
     */
    public Cursor getInstrument(long instrumentId) {
        String where = "l.abr='" + settings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";
        String query = "select i.idname, i.type, i.classification, i.downloaded, i.isverspro, i.isnew, i.`order`, i.gain, t1.traslation as name,t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from Instrument as i,Language as l, Translation as t1,Translation as t2 where " + where + " and idInstrument=" + instrumentId;
        return database.rawQuery(query, null);
    }

    public Cursor getInstrumentByName(String idName) {
        String where = "l.abr='" + settings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";
        // Same columns as getInstrument but selected by idname, which is bound as a parameter
        // instead of escaped into the text.
        String query = "select i.idInstrument, i.type, i.classification, i.downloaded, i.isverspro, i.isnew, i.`order`, i.gain, t1.traslation as name,t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from Instrument as i,Language as l, Translation as t1,Translation as t2 where " + where + " and idname=?";
        return database.rawQuery(query, new String[]{idName});
    }

    public Cursor getInstrumentAudioFiles(long instrumentId) {
        // All audio file rows of one instrument, in no set order; null on SQLiteException.
        String query = "select audiofile from InstrumentAudioFile where idInstrument=" + instrumentId;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    public String getInstrumentName(Long id) {
        String query = "select idname from Instrument where idInstrument=" + id;
        Cursor cursor = database.rawQuery(query, null);
        // Stays null when no instrument has this id.
        String name = null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
            }
            cursor.close();
        }
        return name;

    }

    //************************** Functions for Language ****************************
    public Cursor getLanguage(String abr) {
        String abrFinal = AppUtils.escapeText(abr);
        // The _id alias lets the cursor feed Android's CursorAdapter, which needs a column with
        // that name.
        String query = "select idLanguage as _id, name, abr from Language where abr='" + abrFinal + "'";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 9");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }
    // End Of Functions for Language

    public Cursor getMelody(long melodyId) {
        // Every column of one melody; the caller closes the cursor.
        String query = "select * from Melody where idMelody=" + melodyId;
        return database.rawQuery(query, null);
    }

    public Cursor getMelodyNotes(long melodyId) {
        // idReference holds the melody id; notes come back in position order, or null if the query
        // fails.
        String query = "select volume, position, size, idNote from MelodyNote where idReference=" + melodyId + " order by position";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 16");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    public Cursor getNoteFiles(long noteId, long instrumentId) {
        // Audio files for one note of one instrument; both ids must match. Null on
        // SQLiteException.
        String query = "select audiofile from NoteFile where idNote=" + noteId + " and idInstrument=" + instrumentId;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 17");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    // Functions for Rhythm

    public Cursor getRhythm(long rhythmId) {
        // Every column of one rhythm row; the caller reads and closes it.
        String query = "select * from Rhythm where idRhythm=" + rhythmId;
        return database.rawQuery(query, null);
    }

    public long getRhythmIdByName(String idName) {
        String idNameFinal = AppUtils.escapeText(idName);
        String query = "select idRhythm from Rhythm where idname='" + idNameFinal + "'";
        Cursor cursor = database.rawQuery(query, null);
        // Stays 0 when no rhythm has this idname.
        long rhythmId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rhythmId = cursor.getLong(cursor.getColumnIndexOrThrow("idRhythm"));
            }
            cursor.close();
        }
        return rhythmId;
    }

    public Cursor getRhythmInstrumentChannels(long rhythmId) {
        // Mixer rows of one rhythm, one per channel; null on SQLiteException.
        String query = "select volume, idInstrument, mute, solo, idRhythmInstrumentChannel from RhythmInstrumentChannel where idRhythm=" + rhythmId;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 7");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    public Cursor getRhythmInstruments(long rhythmId) {
        // Sorted by position so the caller reads instrument entries in playback order; null on
        // failure.
        String query = "select volume, position, idInstrument from RhythmInstrument where idRhythm=" + rhythmId + " order by position";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 7");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    // End Functions for Rhythm

//*********************** Functions for Scales *******************************

    public Cursor getScales(long idScale, long keyNoteId) {
        // One scale at one key note, with its name translated into the current language.
        String query = "select s.idScale as _id, s.idname as idname, t.traslation as name, keyNoteId from Scale as s, Language as l, Translation as t where l.abr='" + settings.language + "' and l.idLanguage=t.idLanguage and s.idname=t.identifier and s.idScale=" + idScale + " and s.keyNoteId=" + keyNoteId;
        return database.rawQuery(query, null);
    }

    public Cursor getScaleByName(String idName, long keyNoteId) {
        String idNameF = AppUtils.escapeText(idName);
        // Same lookup as getScales but by scale idname; the finished SQL is also written to the
        // debug log.
        String query = "select s.idScale as _id, s.idname as idname, t.traslation as name, keyNoteId from Scale as s, Language as l, Translation as t where l.abr='" + settings.language + "' and l.idLanguage=t.idLanguage and s.idname=t.identifier and s.idname='" + idNameF + "' and s.keyNoteId=" + keyNoteId;
        Cursor cursor = database.rawQuery(query, null);
        Log.d(TAG, query);
        return cursor;
    }

    public Cursor getScaleNotesForNote(long idScaleSelected, long idKeyNoteSelected, long id) {
        // Matches the note id and the id 12 higher in one cursor, e.g. id=3 selects idNote 3 or
        // 15.
        String query = "select selectedName, idNote, idnamea, idnameb, pitch, octave, namea, nameb from ScaleNoteView where abr='" + settings.language + "' and idScale=" + idScaleSelected + " and keyNoteId=" + idKeyNoteSelected + " and (idNote=" + id + " or idNote=" + (id + 12) + ")";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 13");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    public Cursor getScaleNotes(long idScaleSelected, long idKeyNoteSelected) {
        // Every note row of the scale at the chosen key note in the current language; null on
        // SQLiteException.
        String query = "select selectedName, idNote, idnamea, idnameb, pitch, octave, namea, nameb from ScaleNoteView where abr='" + settings.language + "' and idScale=" + idScaleSelected + " and keyNoteId=" + idKeyNoteSelected;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqle) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 14");
            FirebaseCrashlytics.getInstance().recordException(sqle);
            Log.e(TAG, "Error getting data from DB " + sqle.getMessage());
            sqle.printStackTrace();
        }
        return cursor;
    }

    public void deleteMelody(long melodyId) {
        // Deletes only the Melody row; its note rows are removed separately by deleteMelodyNote.
        String query = "delete from Melody where idMelody=" + melodyId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void deleteMelodyNote(long melodyId) {
        // Deletes every note whose idReference is the melody id.
        String query = "delete from MelodyNote where idReference=" + melodyId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

}
