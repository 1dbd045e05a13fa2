/*
 * Models a rhythm as a list of instrument notes ordered by tick position, together with the
 * instruments those notes use, one accent channel per instrument and a set of allowed melody
 * parts. Database rows are read through fromCursor or loadFromDatabase. loadFromDatabase loads the
 * fields, then the notes, the accents, the sorted instrument list and the grid, and finally
 * applies scaling. insertRhythm and updateAll write the rhythm row first and then its notes,
 * melody parts and accents, in that order. Static helpers generate random rhythms and mutated
 * copies, move rhythms to and from JSON, and report listed instruments whose audio files are
 * absent. addNote inserts in position order, and setSize discards the grid whenever the size
 * changes.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridelin.rhythmcreator.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import database.DatabaseManager;

import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rhythm extends MelodyBase {

    private static final String TAG = Rhythm.class.getSimpleName();
    /**
     * Text fields stored in the rhythm row under the same column names; instrumentList is a
     * comma-separated list of instrument identifiers that setInstruments regenerates from the
     * instrument list.
     */
    private String gender, instrumentList, sampleUrl, isBuyed, favorite;
    /**
     * Persisted in the "orderindex" column and copied by clone.
     */
    private int orderIndex;
    /**
     * Each entry is a comma-separated list of indices between 0 and 3; both arrays match the
     * rhythmPatterns parameter of createRandom.
     */
    public static final String[] PATTERNS_SIMPLE = {"0","0,2","2","1","3","1,3"};
    public static final String[] PATTERNS_COMPLEX = {"0","2","0,1","1,2","2,3","0,3","0,2","1,3","0,2,3","0,1,3"};
    /**
     * Notes added through addNote stay in ascending position order, and a note whose position
     * equals an existing one goes after it; setNotes and parsePattern put lists in place without
     * that ordering.
     */
    private List<RhythmInstrument> notes = new ArrayList<>();
    /**
     * Either assigned through setInstruments or derived from the notes by loadInstruments, which
     * sorts it by instrument order.
     */
    private List<Instrument> instruments = new ArrayList<>();
    /**
     * Filled by parseMelodyParts and written as rows by insertRhythm and updateAll; the list
     * object itself never changes, only its contents.
     */
    private final List<RhythmAllowedInstrument> melodyParts = new ArrayList<>();
    /**
     * Per-instrument volume and solo channels, loaded from the database or rebuilt by
     * rebuildAccents.
     */
    private List<RhythmInstrumentChannel> accents = new ArrayList<>();
    /**
     * Built by buildMatrix from notes and instruments; null until built and reset by setSize.
     */
    private int[][] matrix;

    /**
     * Constructor for Rhythm class
     */
    public Rhythm() {
        // exists, updateAll and delete look rhythms up by identifier, so unsaved rhythms
        // share this value until renamed.
        identifier = "New rhythm";
    }

    /*************************INSTRUMENT HANDLER STARTS **************************/

    /**
     * Retrieve a list of the instruments used, sorted by order field
     * @return List of instruments
     */
    private List<Instrument> loadInstruments(Context context) throws Exception {
        // Build array of instruments
        Instrument currentIns;
        // ids records each instrument id already loaded, so an instrument shared by many notes is
        // read from the database once.
        List<Instrument> currentInstruments = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for ( int i = 0; i < notes.size(); i++ ) {
            long insId = notes.get(i).getInstrumentId();
            if ( !ids.contains(insId) ) {
                currentIns = new Instrument();
                currentIns.setId(insId);
                // An id that loadById cannot resolve aborts the whole load with an exception
                // rather than skipping that note.
                if (currentIns.loadById(context)) {
                    ids.add(insId);
                    currentInstruments.add(currentIns);
                }
                else {
                    throw new Exception("Error: Instrument not found by Id " + insId);
                }
            }
        }
        if ( currentInstruments.size() > 0 ) {
            // Sorts ascending by getOrder: instruments with orders 5 and 2 come out as [2, 5].
            // With no notes the list stays empty and is returned unsorted.
            Collections.sort(currentInstruments, new Comparator<Instrument>() {
                @Override
                public int compare(Instrument i1, Instrument i2) {
                    return i1.getOrder() - i2.getOrder();
                }
            });
        }
        return (currentInstruments);
    }

    /*************************INSTRUMENT HANDLER ENDS **************************/

    public static Rhythm createRandom(Context context, List<Instrument> instrumentsP, int size, String[] rhythmPatterns, int ticksPerBeat) throws Exception {

        AppSettings appSettings = new AppSettings(context);

        // Only the first half of the rhythm is generated and then mirrored; with integer division,
        // size 96 and ticksPerBeat 12 give 96 / 12 / 2 = 4 bars.
        int bars = size / ticksPerBeat / 2;

        Rhythm rhythm = new Rhythm();
        rhythm.setInstruments(instrumentsP);
        // The size must be set before any note is added, because addNote rejects positions at or
        // beyond it.
        rhythm.setSize(size);
        rhythm.setTicksPerBeat(12);
        rhythm.setBeatsPerBar(4);
        rhythm.setBeatUnit(4);
        rhythm.setAuthor("Example Author - Example Apps");
        rhythm.setBpm(100);

        // Name
        String rhythmName = context.getString(R.string.rhythm) + "_" + appSettings.automaticRhythmConsec;
        // The counter in AppSettings is advanced so the next generated rhythm gets the following
        // suffix.
        appSettings.setAutomaticRhythmConsec(appSettings.automaticRhythmConsec + 1);
        rhythm.setName(rhythmName);

        // Random instruments
        Random random = new Random();

        // Velocities fall in 0.7 to 1.0, because velocity_min is 0.7 and a random share of 0.3 is
        // added on top.
        double velocity, velocity_min = 0.7;
        boolean note_ok = false;

        // 10 attempts to generate rhythm
        for (int i = 0; i < 10; i++) {

            // Once an attempt has produced enough notes, the remaining passes of the ten do
            // nothing.
            if ( note_ok )
                break;

            note_ok = false;
            int numNotes = 0;
            String[] instrumentPattern;

            for (int bar = 0; bar < bars; bar++) {

                // Each bar picks 1 to 4 instruments, since nextInt(4) returns 0 to 3.
                List<Instrument> instrumentSelection = AppUtils.randomDistinct(instrumentsP, random.nextInt(4) + 1);

                for (Instrument instrumentItem : instrumentSelection) {

                    // Choose random rhythm base pattern
                    instrumentPattern = AppUtils.buildRhythmPattern("note", "X", ticksPerBeat/3, rhythmPatterns);

                    // Add the notes to the instrument channel
                    for (int t = 0; t < instrumentPattern.length; t++) {
                        // Each "note" slot of the pattern survives with a chance of about 70
                        // percent.
                        if (instrumentPattern[t].equals("note") && Math.random() > 0.3f) {
                            velocity = velocity_min + (Math.random() * 0.3);
                            // Position traced: with ticksPerBeat 12, bar 1 and slot t 2 the note
                            // lands at (1 * 12 / 3 + 2) * 3 = 18. addNote throws if the position
                            // reaches the size.
                            rhythm.addNote(new RhythmInstrument(instrumentItem.getId(), (bar * ticksPerBeat / 3 + t) * 3, velocity));
                            numNotes++;
                        }
                    }

                }
            }

            // At least 2 notes
            if ( numNotes >= 2 ) {
                note_ok = true;
            }
            else {
                rhythm.clearNotes();
            }
        }

        // Copy current positions
        List<RhythmInstrument> notesCopy = rhythm.getNotes();

        List<RhythmInstrument> notesMirror = new ArrayList<>();
        RhythmInstrument noteCopy;

        for (RhythmInstrument n : notesCopy) {
            noteCopy = n.clone();
            // The shift is the generated span, bars * ticksPerBeat: with 4 bars of 12 the offset
            // is 48, so a note at 18 is copied to 66.
            noteCopy.setPosition(noteCopy.getPosition() + (bars * ticksPerBeat));
            notesMirror.add( noteCopy );
        }

        for ( RhythmInstrument n : notesMirror) {
            rhythm.addNote( n );
        }

        return rhythm;
    }


    /**
     * Builds a placeholder entry that queryList appends after real results: disabled, flagged as
     * downloaded, origin "out", with a fixed id and the identifier "request".
     */
    private static InstrumentBase createRequest() {
        Rhythm request = new Rhythm();
        request.setId(10000000L);
        request.setIdentifier("request");
        request.setName("Request");
        request.setEnabled(false);
        request.setDownloaded(true);
        request.setOrigin("out");
        return request;
    }

    public static long importFromJson(DatabaseManager database, JSONObject rhythmJson, boolean enabled, Context context) throws JSONException {
        // Inserts the rhythm row first, because each note row needs the new row id. A non-positive
        // id skips the notes and is returned unchanged to the caller.
        long rhythmId = database.insertRow("Rhythm", Rhythm.toContentValues(rhythmJson, enabled, context));
        if (rhythmId > 0) {
            // getJSONArray throws JSONException when the "rhythmInstruments" key is missing, after
            // the rhythm row has already been inserted.
            JSONArray notesJson = rhythmJson.getJSONArray("rhythmInstruments");
            for (int n = 0; n < notesJson.length(); n++) {
                RhythmInstrument.importFromJson(database, notesJson.getJSONObject(n), rhythmId);
            }
        }
        return rhythmId;
    }

    public static Rhythm mutate(Rhythm rhythmP, double mutationRate) throws Exception {
        double newVelocity;
        List<RhythmInstrument> regenerateNotes = new ArrayList<>();
        Rhythm newRhythm = new Rhythm();
        // The result shares the source's instrument list, bpm, size and ticks per beat; every
        // other field keeps its constructor default.
        newRhythm.setInstruments(rhythmP.getInstruments());
        newRhythm.setBpm(rhythmP.getBpm());
        newRhythm.setSize(rhythmP.getSize());
        newRhythm.setTicksPerBeat(rhythmP.getTicksPerBeat());
        newRhythm.setAuthor("Example Author - Example Apps");

        // The first stored note of the source is always kept. A source with no notes makes get(0)
        // throw IndexOutOfBoundsException.
        newRhythm.addNote(rhythmP.getNotes().get(0)); //At least one tick

        // Tick 0 is skipped. For each later tick, only the first source note found at that
        // position is considered.
        for (int t = 1; t < rhythmP.getSize(); t++) {

            newVelocity = 0.7 + (Math.random() * 0.3);

            RhythmInstrument inst = null;
            for (RhythmInstrument c: rhythmP.getNotes()) {
                if (t == c.getPosition()) {
                    inst = c;
                    break;
                }
            }

            // With probability mutationRate the tick is rerolled: about 70 percent of the time it
            // gets a fresh note with a random instrument and a velocity of 0.7 to 1.0, otherwise
            // it is left empty.
            if (Math.random() < mutationRate) {

                // Regenerate note if not toggling to disabled state
                if (Math.random() > 0.3f) {
                    Instrument item = AppUtils.randomElement(rhythmP.getInstruments());
                    newRhythm.addNote(new RhythmInstrument(item.getId(), t, newVelocity));
                }
            } else {
                // An unmutated tick keeps the source note object itself rather than a copy, so the
                // two rhythms share it. The first note is excluded here because it was already
                // added above.
                if ( inst != null && inst != rhythmP.getNotes().get(0) ) {
                    newRhythm.addNote(inst);
                }
            }
        }

        return newRhythm;
    }

    public static JSONObject exportToJson(DatabaseManager database, Long id) throws JSONException {
        JSONObject jRhythm = new JSONObject();
        // Returns null when no row exists for the id; the cursor is closed on both paths.
        Cursor cursor = database.getRhythm(id);
        if ( cursor != null  &&  cursor.moveToFirst() ) {
            jRhythm.put("idname", cursor.getString(cursor.getColumnIndexOrThrow("idname")));
            jRhythm.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            jRhythm.put("datetime", cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
            jRhythm.put("bpm", cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
            jRhythm.put("beatd", cursor.getInt(cursor.getColumnIndexOrThrow("beatd")));
            jRhythm.put("beatn", cursor.getInt(cursor.getColumnIndexOrThrow("beatn")));
            jRhythm.put("downloaded", cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")));
            jRhythm.put("author", cursor.getString(cursor.getColumnIndexOrThrow("author")));
            jRhythm.put("size", cursor.getInt(cursor.getColumnIndexOrThrow("size")));
            jRhythm.put("origin", cursor.getString(cursor.getColumnIndexOrThrow("origin")));
            jRhythm.put( "hidden", cursor.getInt(cursor.getColumnIndexOrThrow("hidden")));
            jRhythm.put( "orderindex", cursor.getInt(cursor.getColumnIndexOrThrow("orderindex")));
            jRhythm.put( "positionMultiplier", cursor.getInt(cursor.getColumnIndexOrThrow("positionMultiplier")));


            // A null gender or sample URL is exported as an empty string so the key is always
            // present.
            if (cursor.getString(cursor.getColumnIndexOrThrow("gender")) != null) {
                jRhythm.put("gender", cursor.getString(cursor.getColumnIndexOrThrow("gender")));
            }
            else {
                jRhythm.put("gender", "");
            }

            if (cursor.getString(cursor.getColumnIndexOrThrow("sampleurl")) != null) {
                jRhythm.put("sampleurl", cursor.getString(cursor.getColumnIndexOrThrow("sampleurl")));
            }
            else {
                jRhythm.put("sampleurl", "");
            }

            // Export rhythmInstruments
            JSONArray jInstruments = RhythmInstrument.exportToJson(database, id);
            jRhythm.put("rhythmInstruments", jInstruments);

            // Build instrument List
            StringBuilder instrumentListBuilder = new StringBuilder();

            // Joins each note's instrument identifier in note order with commas and keeps
            // duplicates: notes on a, b, a give "a,b,a".
            for (int i = 0; i < jInstruments.length(); i++) {
                JSONObject jObject = (JSONObject) jInstruments.get(i);
                if (i<jInstruments.length()-1) {
                    instrumentListBuilder.append(jObject.getString("idInstrumentName"));
                    instrumentListBuilder.append(",");
                }
                else {
                    instrumentListBuilder.append(jObject.getString("idInstrumentName"));
                }
            }

            // Add instrumentlist to json
            jRhythm.put("instrumentlist", instrumentListBuilder.toString());

            cursor.close();

        }
        else {
            if ( cursor != null ) {
                cursor.close();
            }
            return null;
        }

        return jRhythm;
    }

    /**
     * Linear scan that inserts before the first note with a strictly greater position: into
     * positions [0, 6, 6, 12], a note at 6 goes to index 3, after the existing sixes.
     */
    private void insertNote(RhythmInstrument noteP) {

        boolean inserted = false;
        for ( int n = 0; n < notes.size(); n++ ) {
            if ( notes.get(n).getPosition() > noteP.getPosition() ) {
                notes.add(n, noteP);
                inserted = true;
                break;
            }
        }

        if ( !inserted ) {
            notes.add(noteP);
        }
    }

    /*************************PUBLIC EXTERNAL FUNCTIONS**************************/

    public static List<InstrumentBase> queryList(Context context, ContentValues cv) throws Exception {

        // A new DatabaseManager is created per call. Each matched row becomes a Rhythm through
        // fromCursor, which runs its own query for that row's notes.
        DatabaseManager database = new DatabaseManager(context);
        List<InstrumentBase> results = new ArrayList<InstrumentBase>();
        Cursor cursor = database.searchRhythms(cv);

        if ( cursor != null  &&  cursor.moveToFirst() ) {
            do  {
                results.add(Rhythm.fromCursor(context, cursor));
            }  while (cursor.moveToNext());

            // The request placeholder is appended only when at least one row matched, so an empty
            // search returns an empty list.
            results.add(Rhythm.createRequest());
        }
        if ( cursor != null )
            cursor.close();

        return results;
    }

    /**
     * Fills fields and notes only. Instruments, accents and the grid are left empty, and positions
     * are not scaled.
     */
    public static Rhythm fromCursor(Context context, Cursor cursor) throws Exception {
        Rhythm newItem = new Rhythm();
        newItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow("idRhythm")));
        newItem.identifier = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
        newItem.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        newItem.setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        newItem.isBuyed = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
        newItem.setBpm(cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
        newItem.beatsPerBar = cursor.getInt(cursor.getColumnIndexOrThrow("beatd"));
        newItem.beatUnit = cursor.getInt(cursor.getColumnIndexOrThrow("beatn"));
        newItem.favorite = cursor.getString(cursor.getColumnIndexOrThrow("favorite"));
        // Integer flag columns map to booleans as "greater than zero"; enabled comes from the
        // "hidden" column.
        newItem.downloaded = (cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0);
        newItem.versionPro = (cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0);
        newItem.recent = (cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0);
        newItem.size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
        newItem.setOrigin(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
        newItem.notes = RhythmInstrument.loadForRhythm(context, newItem.id);
        newItem.enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) > 0);
        newItem.orderIndex = cursor.getInt(cursor.getColumnIndexOrThrow("orderindex"));
        newItem.gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
        newItem.sampleUrl = cursor.getString(cursor.getColumnIndexOrThrow("sampleurl"));
        newItem.instrumentList = cursor.getString(cursor.getColumnIndexOrThrow("instrumentlist"));
        // The multiplier is stored as scaleFactor but not applied here; loadFromDatabase applies
        // scaling after loading.
        newItem.scaleFactor = cursor.getInt(cursor.getColumnIndexOrThrow("positionMultiplier"));
        return newItem;
    }

    public static ContentValues toContentValues(JSONObject jObj, boolean enabled, Context context) throws JSONException {
        ContentValues contentValues = new ContentValues();
        // Every key read with getString or getInt is required and throws JSONException when
        // absent; only positionMultiplier is optional and defaults to 1.
        contentValues.put("idname", jObj.getString("idname"));
        contentValues.put("name", jObj.getString("name"));
        contentValues.put("datetime", jObj.getString("datetime"));
        contentValues.put("bpm", jObj.getInt("bpm"));
        contentValues.put("beatd", jObj.getInt("beatd"));
        contentValues.put("beatn", jObj.getInt("beatn"));
        // Imported rows always start with these flags reset and origin "out", whatever the JSON
        // holds.
        contentValues.put("isverspro", 0);
        contentValues.put("favorite", 0);
        contentValues.put("isbuyed", "N");
        contentValues.put("isnew", 0); // New instrument
        contentValues.put("size", jObj.getInt("size"));
        contentValues.put("author", jObj.getString("author"));
        contentValues.put("origin", "out");
        contentValues.put( "sampleurl", jObj.getString("sampleurl"));
        contentValues.put( "orderindex", jObj.getInt("orderindex"));
        if ( jObj.has( "positionMultiplier"))
            contentValues.put( "positionMultiplier", jObj.getInt("positionMultiplier"));
        else
            contentValues.put( "positionMultiplier", 1);

        String instrumentList = jObj.getString("instrumentlist");
        contentValues.put( "instrumentlist", instrumentList);

        // The row is marked downloaded only when no listed instrument lacks its audio file, that
        // is, when findMissingFiles returns "".
        String missingInstruments = Rhythm.findMissingFiles(context, instrumentList);

        if ( missingInstruments.equals("") ) {
            contentValues.put( "downloaded", 1);
        }
        else {
            contentValues.put( "downloaded", 0);
        }

        contentValues.put( "gender", jObj.getString("gender"));

        // The enabled argument is stored in the "hidden" column, mirroring how fromCursor and
        // loadFromCursor read it back.
        if ( enabled ) {
            contentValues.put("hidden", 1);
        }
        else {
            contentValues.put("hidden", 0);
        }
        return contentValues;
    }

    /**
     * Order matters: fields are read and the cursor closed first, then notes and accents are
     * loaded, solo muting is applied, instruments are derived from the notes, and only then is the
     * grid built.
     */
    private void loadFromCursor(Cursor cursor, Context context) throws Exception {

        identifier = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        isBuyed = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
        setBpm(cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
        beatsPerBar = cursor.getInt(cursor.getColumnIndexOrThrow("beatd"));
        beatUnit = cursor.getInt(cursor.getColumnIndexOrThrow("beatn"));
        favorite = cursor.getString(cursor.getColumnIndexOrThrow("favorite"));
        author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        downloaded = (cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0);
        versionPro = (cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0);
        recent = (cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0);
        size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
        setOrigin(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
        setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) > 0);
        orderIndex = cursor.getInt(cursor.getColumnIndexOrThrow("orderindex"));
        gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
        sampleUrl = cursor.getString(cursor.getColumnIndexOrThrow("sampleurl"));
        instrumentList = cursor.getString(cursor.getColumnIndexOrThrow("instrumentlist"));
        scaleFactor = cursor.getInt(cursor.getColumnIndexOrThrow("positionMultiplier"));
        cursor.close();

        notes = RhythmInstrument.loadForRhythm(context, getId());

        accents = RhythmInstrumentChannel.loadForRhythm(context, getId());

        updateAccents();

        // Throws when a note refers to an instrument id that cannot be loaded; the exception
        // propagates out of loadFromDatabase.
        instruments = loadInstruments(context);

        // The grid is built only when there are both notes and instruments; otherwise matrix keeps
        // its previous value.
        if (notes.size() > 0 && instruments.size() > 0) {
            buildMatrix();
        }
    }

    /**
     * Splits the list on commas and checks only instruments found by name that are not flagged
     * downloaded and whose audio file cannot be loaded. Unknown identifiers are not reported. The
     * names are joined with "-": for "a,b,c" with b and c absent the result is "b-c".
     */
    public static String findMissingFiles(Context context, String instrumentList) {
        String[] instrItems = instrumentList.split(",");
        String missingInstruments = "";
        Instrument instrument;
        InstrumentAudioFile audioFile;
        for (int i = 0; i < instrItems.length; i++) {
            instrument = new Instrument();
            instrument.setIdentifier(instrItems[i]);
            if (instrument.findIdByName(context)) {
                if (!instrument.downloaded) {
                    audioFile = new InstrumentAudioFile();
                    audioFile.setInstrumentId(instrument.getId());
                    if (!audioFile.loadAudioFile(context, null)) {
                        missingInstruments += instrItems[i] + "-";
                    }
                }
            }
        }

        if (!missingInstruments.equals("")) {
            // Drops the trailing dash left by the loop.
            missingInstruments = missingInstruments.substring(0, missingInstruments.lastIndexOf("-"));
        }

        return missingInstruments;
    }

    /*************************PUBLIC EXTERNAL FUNCTIONS**************************/


    /*************************DB CRUD FUNCTIONS**************************/

    public String getSampleUrl() {
        return sampleUrl;
    }

    @Override
    public boolean load(Context context, DatabaseManager database) throws Exception {
        return (loadFromDatabase(context));
    }

    /**
     * Looks the row up by identifier, not by id, so every unsaved rhythm still carrying the
     * constructor identifier matches the same row.
     */
    public boolean exists(Context context, DatabaseManager database) {

        if ( database == null )
            database = new DatabaseManager(context);

        return ( database.existsRhythm(identifier) );
    }

    public boolean insertRhythm(Context context, DatabaseManager database) {

        boolean success = false;

        if ( database == null )
            database = new DatabaseManager(context);

        // The id is recorded even when the insert fails, and in that case the method returns
        // before any child row is written.
        long newRowId = database.insertRow("Rhythm",toContentValues());

        setId(newRowId);

        if (newRowId > 0) {
            success = true;
        }
        else return success;

        if ( newRowId > 0 ) {

            Log.d("idname:", identifier );

            // Insert notes
            for (RhythmInstrument r: notes) {
                r.setRhythmId(getId());

                // After the first failed save every later child save is skipped, because success
                // stays false and each loop breaks. Rows already written are not removed here.
                if ( success && r.save(context, database)) {
                    success = true;
                }
                else {
                    success = false;
                }

                if ( !success )
                    break;
            }

            // Insert melody parts
            for (RhythmAllowedInstrument m: melodyParts) {
                // Each melody part is inserted as a new row; a failed insert fails the save.
                m.setIdnameR(getIdentifier());
                if ( success && m.insert(context, database) ) {
                    success = true;
                }
                else {
                    success = false;
                }

                if ( !success )
                    break;
            }

            //Insert accents
            for (RhythmInstrumentChannel r: accents) {
                r.setRhythmId(getId());

                if ( success && r.save(context, database)) {
                    success = true;
                }
                else {
                    success = false;
                }

                if ( !success )
                    break;
            }
        }

        return success;

    }

    /**
     * Replaces all channels with one per current instrument at volume 1, linked to the current id;
     * earlier volumes and solo settings are lost.
     */
    public void rebuildAccents() {
        accents.clear();
        RhythmInstrumentChannel channel;
        for (InstrumentBase instrument: instruments) {
            channel = new RhythmInstrumentChannel();
            channel.setVolume(1);
            channel.setRhythmId(getId());
            channel.setInstrumentId(instrument.getId());
            accents.add(channel);
        }
    }

    public void setDownloaded(Context context, boolean downloaded) {
        this.downloaded = downloaded;
        // Update the downloaded field in the database
        DatabaseManager database = new DatabaseManager(context);
        // The flag is written at once to the row found by identifier, with no separate save step.
        database.updateRhythmDownloaded( identifier, getDownloadedFlag());
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setInstrumentList(String instrumentList) {
        this.instrumentList = instrumentList;
    }

    /**
     * Keeps the given list itself and regenerates instrumentList from its identifiers: instruments
     * "a" and "b" give "a,b".
     */
    public void setInstruments(List<Instrument> instruments) {
        this.instruments = instruments;
        this.instrumentList = instruments.stream().map(Instrument::getIdentifier).collect(Collectors.joining(","));
    }

    @Override
    public boolean save(Context context, DatabaseManager database) throws Exception {
        return insertRhythm(context, database);
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setNotes(List<RhythmInstrument> notes) {
        this.notes = notes;
    }

    public void setAccents(List<RhythmInstrumentChannel> accents) {
        this.accents = accents;
    }

    public void setMatrix(int[][] baseMatrix) {
        this.matrix = baseMatrix;
    }

    /**
     * Expects one line per instrument as identifier, colon, then comma-separated position-volume
     * pairs: "a:0-0.8,6-1.0" yields two notes at positions 0 and 6.
     */
    public void parsePattern(Context appContext, String rawPattern) {
        RhythmInstrument rItem;
        Instrument instrument;
        clearNotes(); // Clears the notes

        String[] sPatternSections = rawPattern.split("\n");

        for (int i = 0; i < sPatternSections.length; i++) {

            // A line without ":" makes substring throw outside the per-note try, so that exception
            // leaves the method.
            String patternIns = sPatternSections[i].substring(0, sPatternSections[i].indexOf(":"));

            String[] patternNotes = sPatternSections[i].substring(sPatternSections[i].indexOf(":") + 1).split(",");

            for (int j = 0; j < patternNotes.length; j++) {
                // A malformed pair is reported to Crashlytics and logged; that note is skipped and
                // parsing continues.
                try {
                    rItem = new RhythmInstrument();
                    String[] sNoteProp = patternNotes[j].split("-");
                    rItem.setPosition(Integer.parseInt(sNoteProp[0]));
                    rItem.setVolume(Double.parseDouble(sNoteProp[1]));
                    // Instrument
                    instrument = new Instrument();
                    instrument.setIdentifier(patternIns);
                    // The lookup's result is not checked; any note whose id cannot be loaded makes
                    // loadInstruments throw below, where the exception is caught.
                    instrument.findIdByName(appContext);
                    rItem.setInstrumentId(instrument.getId());

                    // Added straight to the list, bypassing addNote's size check and ordering, so
                    // the notes keep the order of the text.
                    notes.add(rItem);
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Rhythm", "Error 2");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e(TAG, "Error reading rhythm from list: " + ex.getMessage());
                    Log.e(TAG, "pattern: " + rawPattern);
                    ex.printStackTrace();
                }
            }

        }

        // Load valid instruments
        try {
            // If loading fails the exception is logged and the previous instrument list stays in
            // place.
            this.instruments = loadInstruments(appContext);
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("Rhythm", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Error asigning instrument list after loading pattern: " + ex.getMessage());
            Log.e(TAG, "pattern: " + rawPattern);
            ex.printStackTrace();
        }
    }

    public void setSampleUrl(String sampleUrl) {
        this.sampleUrl = sampleUrl;
    }

    /**
     * Resolves the id from the identifier, rewrites the row, deletes the stored notes, accents and
     * allowed instruments, then reinserts all three from memory.
     */
    public boolean updateAll(Context context, DatabaseManager database ) {
        boolean success = false;

        if ( database == null )
            database = new DatabaseManager(context);

        // Get the current ID
        setId(database.getRhythmIdByName(identifier));
        // Update the rhythm
        database.updateRhythm(this.toContentValues());
        // Deletes existing instrument notes
        database.deleteRhythmInstrument(getId());
        // Deletes existing accents
        database.deleteRhythmInstrumentChannel(getId());
        // Delete allowed instruments
        database.deleteInstrumentGenre(getIdentifier());

        // A non-positive id makes every insert below skip, and the method returns false even
        // though the update and deletes have already run.
        success = getId() > 0;

        // Insert notes
        for (RhythmInstrument r: notes) {
            r.setRhythmId(getId());
            if ( success && r.save(context, database)) {
                success = true;
            }
            else {
                success = false;
            }

            if ( !success )
                break;
        }

        // Insert melody parts
        for (RhythmAllowedInstrument m: melodyParts) {
            m.setIdnameR(getIdentifier());
            if ( success && m.insert(context, database) ) {
                success = true;
            }
            else {
                success = false;
            }

            if ( !success )
                break;
        }

        //Insert accents
        for (RhythmInstrumentChannel r: accents) {
            r.setRhythmId(getId());
            if ( success && r.save(context, database)) {
                success = true;
            }
            else {
                success = false;
            }

            if ( !success )
                break;
        }

        return success;
    }

    @Override
    public void setSize(int size) {
        // Any stored grid is discarded because its shape depends on the size; it is rebuilt
        // through buildMatrix.
        super.setSize(size);

        matrix = null;
    }

    @Override
    public boolean delete(Context context) {
        DatabaseManager database = new DatabaseManager(context);
        // The id is refreshed from the identifier first, so an in-memory id that differs is
        // ignored. The method returns true whatever the database calls did.
        setId(database.getRhythmIdByName(identifier)); // Load id
        // Delete rhythm and its notes
        database.deleteRhythm(getId());
        database.deleteRhythmInstrument(getId());
        return true;
    }

    @Override
    public boolean update(Context context, DatabaseManager database) throws Exception {
        return updateAll(context, database);
    }

    /**
     * Multiplies every note position by scaleFactor: position 4 with factor 3 becomes 12.
     */
    @Override
    protected void scaleNotes() {
        for (RhythmInstrument note: notes) {
            note.setPosition(note.getPosition() * scaleFactor);
        }
    }

    @Override
    public int getSlotCount() {
        return 3;
    }

    /**
     * Parsed by string splitting. The text loses its first and last character and is split into
     * sections on "},". Each section has its braces removed and is split on ":". Field 0 without
     * quotes is the instrument identifier, field 2 gives the usage, and field 3 equal to "1" marks
     * the part as required.
     */
    public void parseMelodyParts(Context context, String melodyParts) {

        clearMelodyParts();

        String[] sectionItem = melodyParts.substring(1, melodyParts.length() - 1).split("\\},");
        RhythmAllowedInstrument allowedInstrument;
        String usage;
        String[] partData;

        // Stored allowed instruments for this identifier are deleted before parsing starts, so a
        // parse exception leaves the database without them.
        new RhythmAllowedInstrument().deleteAllowed(context, null, getIdentifier()); // Delete the allowed instruments

        for (int i = 0; i < sectionItem.length; i++) {
            allowedInstrument = new RhythmAllowedInstrument();
            partData = sectionItem[i].replace("}", "").replace("{", "").split(":");
            allowedInstrument.setIdnameR(getIdentifier());
            allowedInstrument.setIdnameI(partData[0].replace("\"", ""));
            // Field 2 ["melody","chord"] is cut from its second character to just before the
            // closing quote and bracket, then unquoted, giving "melody,chord"; either order of
            // that pair is stored as "both".
            usage = partData[2].substring(1, partData[2].indexOf("]") - 1).replace("\"", "");
            if (usage.equals("melody,chord") || usage.equals("chord,melody")) {
                allowedInstrument.setUsage("both");
            }
            else {
                allowedInstrument.setUsage(usage);
            }
            allowedInstrument.setRequired(partData[3].equals("1"));
            this.melodyParts.add(allowedInstrument);
        }

    }

    public void addNote(RhythmInstrument rItem) throws Exception {
        // Positions are bounded above by the size only; a size of 48 accepts positions 0 to 47.
        if ( rItem.getPosition() >= getSize() ) {
            throw new Exception("Rhythm note (" + rItem + ") position is outside of rhythm size");
        }
        insertNote(rItem);
    }

    /**
     * If any channel is soloed, every other channel is flagged as muted by solo. The flag is never
     * cleared here, so without a solo channel existing flags stay as they are.
     */
    public void updateAccents() {
        boolean anySolo = false;

        for (RhythmInstrumentChannel chn: accents) {
            if ( chn.isSolo() ) {
                anySolo = true;
                break;
            }
        }

        for (RhythmInstrumentChannel chn: accents) {
            if ( anySolo ) {
                if ( !chn.isSolo() ) {
                    chn.setMutedBySolo(true);
                }
            }
        }

    }

    @Override
    public Rhythm clone() {
        // Notes are deep-copied so edits to the clone's notes do not reach this rhythm.
        List<RhythmInstrument> copy = new ArrayList<>();
        for (RhythmInstrument note: notes) {
            copy.add(note.clone());
        }

        Rhythm cloneRhythm = new Rhythm();
        cloneRhythm.setId(getId());
        cloneRhythm.setDateTime(getDateTime());

        cloneRhythm.setNotes(copy);
        // The instrument list is shared rather than copied. Identifier, origin, accents and melody
        // parts are not carried over, so the clone keeps the constructor identifier.
        cloneRhythm.setInstruments(this.instruments);
        cloneRhythm.setBpm(getBpm());
        cloneRhythm.setName(getName());
        cloneRhythm.setSize(size);
        cloneRhythm.setExtraSize(extraSize);
        cloneRhythm.setEnabled(enabled);
        cloneRhythm.setBeatsPerBar(beatsPerBar);
        cloneRhythm.setBeatUnit(beatUnit);
        cloneRhythm.setGender(gender);
        cloneRhythm.setOrderIndex(orderIndex);
        cloneRhythm.setSampleUrl(sampleUrl);
        cloneRhythm.setAuthor(author);
        cloneRhythm.setVersionPro(versionPro);
        // Must come after setInstruments, which overwrites instrumentList with the list's idnames.
        cloneRhythm.setInstrumentList(instrumentList);
        cloneRhythm.setScaleFactor(scaleFactor);

        // Must come after setSize, which nulls the matrix. Cloning the outer array copies only row
        // references, so both rhythms share the same rows.
        if ( matrix != null )
            cloneRhythm.setMatrix(matrix.clone());

        return cloneRhythm;
    }

    /**
     * Load the rhythm from database
     */
    public boolean loadFromDatabase(Context context) throws Exception {
        // Returns false when no row exists for the current id. Loading exceptions propagate to the
        // caller.
        DatabaseManager database = new DatabaseManager(context);
        boolean success = false;

        // Get the rhythm
        Cursor cursor = database.getRhythm(getId());
        if ( cursor != null  &&  cursor.moveToFirst() ) {
            loadFromCursor(cursor, context);
            success = true;
            cursor.close();
            // Scaling runs last, after notes have been loaded.
            applyScale();
        }
        else if ( cursor != null ) { cursor.close(); }

        return success;
    }

    /**
     * Build the matrix with used instruments
     */
    public void buildMatrix() throws Exception {

        // Replaces any previous grid with the one built from this rhythm's notes and instruments.
        matrix = RhythmInstrumentList.buildGrid(this);

    }

    /**
     * Transform object data to ContentValues
     */
    public ContentValues toContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", getName());
        contentValues.put("idname", identifier);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The datetime column always receives the time of writing, formatted as 14 digits, not the
        // dateTime loaded with the rhythm.
        contentValues.put("datetime", simpleDateFormat.format(Calendar.getInstance().getTime()));
        contentValues.put("bpm", getBpm());
        contentValues.put("beatd", beatsPerBar);
        contentValues.put("beatn", beatUnit);
        contentValues.put("author", author);
        contentValues.put("downloaded", getDownloadedFlag());
        contentValues.put("isverspro", getVersionProFlag());
        contentValues.put("isnew", getRecentFlag());
        contentValues.put("isbuyed", isBuyed);
        contentValues.put("favorite", favorite);
        contentValues.put("size", size);
        contentValues.put("origin", getOrigin());
        // The enabled flag is written to the "hidden" column, matching how the readers interpret
        // it.
        contentValues.put("hidden", getEnabledFlag());
        contentValues.put("orderindex", getOrderIndex());
        contentValues.put("gender", getGender());
        contentValues.put("sampleurl", sampleUrl);
        contentValues.put("positionMultiplier", scaleFactor);
        contentValues.put("instrumentlist", instrumentList);

        return contentValues;
    }

    // Instruments of this rhythm whose audio files are missing, joined with "-"
    public String getMissingInstruments(Context context) {
        // Applies the same checks as findMissingFiles to this rhythm's own list; a null
        // instrumentList makes split throw NullPointerException.
        String[] instrItems = instrumentList.split(",");
        String missingInstruments = "";
        Instrument instrument;
        InstrumentAudioFile audioFile;
        for (int i = 0; i < instrItems.length; i++) {
            instrument = new Instrument();
            instrument.setIdentifier(instrItems[i]);
            if (instrument.findIdByName(context)) {
                if (!instrument.downloaded) {
                    audioFile = new InstrumentAudioFile();
                    audioFile.setInstrumentId(instrument.getId());
                    if (!audioFile.loadAudioFile(context, null)) {
                        missingInstruments += instrItems[i] + "-";
                    }
                }
            }
        }

        if (!missingInstruments.equals("")) {
            missingInstruments = missingInstruments.substring(0, missingInstruments.lastIndexOf("-"));
        }

        return missingInstruments;
    }
    /**************************DB CRUD END************************************/

    @Override
    public String toString() {
        // Formats as identifier:size (count): followed by each note and a comma, and the final
        // substring drops the last character. With no notes that character is the trailing colon,
        // giving "New rhythm:48 (0)".
        StringBuilder returnString =  new StringBuilder(identifier + ":" + getSize() + " (" + notes.size() + "):");

        for (int i = 0, len = notes.size(); i < len; i++) {
            returnString.append(notes.get(i).toString()).append(",");
        }

        return (returnString.substring(0, returnString.length() - 1));
    }

    public String getGender() {
        return gender;
    }

    public List<Instrument> getInstruments() {
        return instruments;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public List<RhythmInstrument> getNotes() {
        return notes;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Linear search over the loaded instruments; an id that is not among them throws rather than
     * returning null.
     */
    public Instrument getInstrumentById(long instrumentId) throws Exception {
        Instrument returnInstrument = null;

        for (int i = 0, len = instruments.size(); i < len; i++) {
            if (instruments.get(i).getId() == instrumentId) {
                returnInstrument = instruments.get(i);
                break;
            }
        }

        if (returnInstrument == null) {
            throw new Exception("Instrument " + instrumentId + " not found in Rhythm");
        }

        return returnInstrument;
    }

    /**
     * Returns the first channel for the instrument, or null when there is none.
     */
    public RhythmInstrumentChannel getAccentByInstrument(long instrumentId) {
        RhythmInstrumentChannel returnChannel = null;

        for (RhythmInstrumentChannel c: accents) {
            if ( instrumentId == c.getInstrumentId() ) {
                returnChannel = c;
                break;
            }
        }

        return returnChannel;
    }

    public List<RhythmInstrumentChannel> getAccents() {
        return accents;
    }

    public void clearMelodyParts() { melodyParts.clear(); }

    /**
     * Clears notes only; the instrument list and any built grid are left as they were.
     */
    public void clearNotes() {
        notes.clear();
    }
}
