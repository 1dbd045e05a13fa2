/*
 * RhythmInstrument is one row of the RhythmInstrument table: an instrument sounding at one step
 * position of a rhythm, at a given volume. loadForRhythm reads every row of a rhythm, and save or
 * toContentValues writes a single row back. importFromJson and exportToJson convert between those
 * rows and JSON objects. In the JSON, the objects are grouped by instrument name and each one
 * holds an array of positions.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rhythm Notes represent a single beat note of single instrument.
 * 
 */
public class RhythmInstrument {
	protected final static String tag = MelodyNote.class.getSimpleName();
	
	private long instrumentId;
	private long rhythmId; 
	private int position;
	/**
	 * Copied only by clone. toContentValues does not write it and loadForRhythm does not read it,
	 * so it stays 0 after a load.
	 */
	private int ordinal; 
	private double volume;
	
	/**
	 * All fields start at zero, so the object has no instrument or rhythm until the setters assign
	 * them.
	 */
	public RhythmInstrument() {
		instrumentId = 0; 
		rhythmId = 0; 
		position = 0; 
		volume = 0;
		ordinal = 0;
	}
	
	/**
	 * Load all rhythm instruments of given rhythm.
	 * @param rhythmId
	 * @return
	 */
	public static List<RhythmInstrument> loadForRhythm(Context context, long rhythmId) {
		List<RhythmInstrument> notes = new ArrayList<RhythmInstrument>();

        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = dbManager.getRhythmInstruments(rhythmId);

        // A null cursor or one with no rows gives an empty list, not an error.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RhythmInstrument instrument = new RhythmInstrument();

                    instrument.setRhythmId(rhythmId);
                    instrument.setInstrumentId(cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument")));
                    instrument.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                    instrument.setVolume(cursor.getDouble(cursor.getColumnIndexOrThrow("volume")));

                    notes.add(instrument);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

		return notes;
	}
	
	/**
	 * The instrument is stored in JSON by name and resolved to its database id here. The position
	 * is passed in separately because the JSON holds an array of positions, and each one becomes
	 * its own row.
	 */
	public static ContentValues buildValues(DatabaseManager dbManager, JSONObject rhythmInstrument, long rhythmId, int position) throws JSONException {
		ContentValues dataToInsert = new ContentValues();
		
		String instrumentName = rhythmInstrument.getString("idInstrumentName"); 
		long instrumentId = dbManager.getInstrumentIdByName(instrumentName);
		
		dataToInsert.put("idInstrument", instrumentId);
		dataToInsert.put("position", position);
		dataToInsert.put("idRhythm", rhythmId);	
		dataToInsert.put("volume", rhythmInstrument.getDouble("volume"));
		
		return dataToInsert;
	}
	
	/**
	 * Inserts one row per entry of the "position" array. For example, positions [0, 4, 8] insert
	 * three rows that share the same instrument, rhythm and volume.
	 */
	public static boolean importFromJson(DatabaseManager dbManager, JSONObject rhythmInstrument, long rhythmId) throws JSONException {
		// For each position, add item to the database manually
		JSONArray positions = rhythmInstrument.getJSONArray("position");
		long insertId = 0;
		
		// The loop stops at the first insert that returns -1, so rows inserted before that point
		// stay in the table. An empty array inserts nothing and returns true, because insertId is
		// still 0.
		for(int pos = 0; pos < positions.length() && insertId != -1; pos++ ) {
			ContentValues dataToInsert = buildValues(dbManager, rhythmInstrument, rhythmId, positions.getInt(pos));
			
			insertId = dbManager.insertRow("RhythmInstrument", dataToInsert);
		}
		
		return (insertId != -1); 
	}
	
	/**
	 * Groups the rows by instrument name. Rows snare@0, kick@2, snare@4 export as a snare object
	 * with positions [0, 4] and a kick object with positions [2], in order of first appearance.
	 */
	public static JSONArray exportToJson(DatabaseManager dbManager, long rhythmId) throws JSONException {
		JSONArray rhythmInstruments = new JSONArray(); 
		
		ArrayList<String> usedInstruments = new ArrayList<String>();
		ArrayList<JSONObject> instruments = new ArrayList<JSONObject>();
		
		Cursor cursor = dbManager.getRhythmInstruments(rhythmId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String instrumentName = dbManager.getInstrumentName(cursor.getLong(cursor.getColumnIndexOrThrow("idInstrument")));
                    JSONObject instrument;

                    // Only the first row seen for a name supplies the volume; volumes on later
                    // rows for that instrument are not exported.
                    if (!usedInstruments.contains(instrumentName)) {
                        usedInstruments.add(instrumentName);

                        instrument = new JSONObject();
                        instrument.put("idInstrumentName", instrumentName);
                        instrument.put("volume", cursor.getDouble(cursor.getColumnIndexOrThrow("volume")));

                        JSONArray positions = new JSONArray();
                        positions.put(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                        instrument.put("position", positions);

                        instruments.add(instrument);
                    } else {
                        int key = usedInstruments.indexOf(instrumentName);
                        instrument = instruments.get(key);

                        // "position" is already a JSONArray, so accumulate appends the value to it
                        // and keeps the single array format that importFromJson reads.
                        instrument.accumulate("position", cursor.getInt(cursor.getColumnIndexOrThrow("position")));

                        instruments.set(key, instrument);
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
        }

		for (JSONObject instrument : instruments) {
			rhythmInstruments.put(instrument);
		}

		return rhythmInstruments; 
	}
	
	/**
	 * rhythmId starts at 0 and must be set before save, or the row is stored without its rhythm.
	 */
	public RhythmInstrument(long instrumentId, int position, double volume) {
		this.instrumentId = instrumentId;
		this.rhythmId = 0;
		this.position = position;
		this.volume = volume;
		this.ordinal = 0;
	}
	
	@Override
	public RhythmInstrument clone() {
		RhythmInstrument clone = new RhythmInstrument();
		clone.setVolume(volume);
		clone.setPosition(position);
		clone.setRhythmId(rhythmId);
		clone.setInstrumentId(instrumentId);
		clone.setOrdinal(ordinal);
		return clone; 
	}
	
	public ContentValues toContentValues() {
		ContentValues dataToInsert = new ContentValues(); 
		
		dataToInsert.put("idInstrument", instrumentId);
		dataToInsert.put("position", position);
		dataToInsert.put("idRhythm", rhythmId);	 
		dataToInsert.put("volume", volume);
		
		return dataToInsert; 
	}
	
	public long getInstrumentId() {
		return instrumentId;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public int getOrdinal() {
		return ordinal;
	}
	
	public double getVolume() {
		return this.volume;
	}
	
	public boolean save(Context context, DatabaseManager dbManager) {
		if (dbManager == null) dbManager = new DatabaseManager(context);
		// A new row is always inserted, so saving the same object twice gives two rows.
		long rowId = dbManager.insertRow("RhythmInstrument", toContentValues());
	
		// Only a positive row id counts as success.
		return (rowId > 0);
	}
	
	public void setInstrumentId(long id) {
		this.instrumentId = id;
	}
	
	public void setRhythmId(long id) {
		this.rhythmId = id;
	}
	
	public void setPosition(int pos) {
		this.position = pos;
	}
	
	public void setOrdinal(int pos) {
		this.ordinal = pos;
	}
	
	public void setVolume(double volume) {
		this.volume = volume;
	}
	
	@Override
	public String toString() {
		// Gives instrument id and volume joined by '&', for example 6&0.8.
		return this.instrumentId + "&" + volume;
	}
}
