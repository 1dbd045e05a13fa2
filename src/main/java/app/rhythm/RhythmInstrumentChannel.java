package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rhythm Instrument Channels represent the running state of an instrument
 * in a given rhythm. 
 * Mutating, loading, solos and resets are done here.
 */
public class RhythmInstrumentChannel {
	
	private long idInstrument;						//id in instruments table indicating the instrument of this channel
	private long idRhythmInstrumentChannel;  // TODO: Identificar utilidad real de esta variable
	private long idRhythm; 				// The id of the rhythm this belongs to
	private boolean mute;				// indicates the muting state of the channel
	private boolean solo;               // indicates the solo state of the channel
	private boolean mutedBySolo;        // indicates if the muting state of the channel is muted by another muting channel.
	private float volume;
	
	
	/**
	 * New channels start at volume 0.8, unmuted and not soloed. mutedBySolo starts false.
	 */
	public RhythmInstrumentChannel() {
		idRhythmInstrumentChannel = 0;
		idRhythm = 0; 
		idInstrument = 0; 
		mute = false; 
		solo = false;
		volume = 0.8f; 
	}
	
	/**
	 * Load all instrument channels of given rhythm.
	 * @param rhythmId
	 * @return
	 */
	public static List<RhythmInstrumentChannel> loadForRhythm(Context context, long rhythmId) {
		List<RhythmInstrumentChannel> channels = new ArrayList<RhythmInstrumentChannel>();

        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = dbManager.getRhythmInstrumentChannels(rhythmId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RhythmInstrumentChannel channel = new RhythmInstrumentChannel();
                    channel.setRhythmId(rhythmId);
                    channel.setInstrumentId(cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument")));
                    channel.setMute(cursor.getString(cursor.getColumnIndexOrThrow("mute")).equals("1"));
                    channel.setVolume(cursor.getFloat(cursor.getColumnIndexOrThrow("volume")));
                    channel.setSolo(cursor.getString(cursor.getColumnIndexOrThrow("solo")).equals("1"));

                    channels.add(channel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

		return channels;
	}
	
	/**
	 * mutedBySolo is not written, so it exists only while the app runs. idRhythmInstrumentChannel
	 * is not written either.
	 */
	public ContentValues toContentValues() {
		ContentValues dataToInsert = new ContentValues();

		dataToInsert.put("idInstrument", idInstrument);
		dataToInsert.put("idRhythm", idRhythm);
		dataToInsert.put("mute", isMute());
		dataToInsert.put("volume", volume);
		dataToInsert.put("solo", isSolo());

		return dataToInsert;
	}
	
	public long getInstrumentId() {
		return this.idInstrument;
	}
	
	public float getVolume() {
		return this.volume;
	}

	public boolean isMute() {
		return mute;
	}

    // true when the channel is muted, by itself or by another channel's solo, and is not soloed
    public boolean isSilenced() {
        return (mutedBySolo || mute) && !solo;
    }

	/**
	 * @return the solo
	 */
	public boolean isSolo() {
		return solo;
	}
	
	/**
	 * Inserts a new row on every call. Success means a positive row id.
	 */
	public boolean save(Context context, DatabaseManager dbManager) {
		if (dbManager == null) dbManager = new DatabaseManager(context);
		long rowId = dbManager.insertRow("RhythmInstrumentChannel", toContentValues());
	
		return (rowId > 0);
	}
	
	public void setInstrumentId(long id) {
		this.idInstrument = id;
	}
	
	public void setRhythmId(long id) {
		this.idRhythm = id;
	}

	/**
	 * @param muted the muted to set
	 */
	public void setMute(boolean muted) {
		this.mute = muted;
	}
	
	/**
	 * indicate if the channel should be muted by a solo of another channel. 
	 * @param value
	 */
	public void setMutedBySolo(boolean value) {
		this.mutedBySolo = value;
	}
	
	/**
	 * @param solo the solo to set
	 */
	public void setSolo(boolean solo) {
		this.solo = solo;
	}

	/**
	 * @param volume the volume to set
	 */
	public void setVolume(float volume) {
		this.volume = volume;
	}

    @Override
    public String toString() {
        return "RhythmInstrumentChannel{" +
                "idRhythmInstrumentChannel=" + idRhythmInstrumentChannel +
                ", idRhythm=" + idRhythm +
                ", idInstrument=" + idInstrument +
                ", mute=" + mute +
                ", solo=" + solo +
                ", mutedBySolo=" + mutedBySolo +
                ", volume=" + volume +
                '}';
    }
}
