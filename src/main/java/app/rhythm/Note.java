/*
 * Note is a Pitch that adds a selectedName flag, which chooses between two stored spellings of the
 * same note. loadForScale builds every note of a MelodyScale from database rows, keyed by the
 * scale id and the pitch class of the scale's noteId. loadFrom fills one existing note from the
 * matching row. pickName, getDisplayName and toString then read the spelling that the flag
 * selects. loadSamples opens the note's audio for an instrument and reads it through AudioUtil.
 */
package app.rhythm;

import android.content.Context;
import android.database.Cursor;

import app.audio.AudioUtil;
import database.DatabaseManager;

import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite class to represent a melody note
 * 
 * It has a method to load a melody note.
 * 
 */
public class Note extends Pitch {
	/**
	 * Zero selects the first spelling (symbol or prefix); any other value selects the second.
	 */
	protected int selectedName; 
	
	
	public Note() {
		super();
		selectedName = 0;
	}
	
	public static List<Note> loadForScale(Context context, MelodyScale scale) {
		List<Note> notes = new ArrayList<Note>();
		
		// The database groups scale notes by pitch class, so only noteId modulo 12 is sent in the
		// query, not the absolute note.
		long basePitchClass = toPitchClass(scale.getNoteId());
		int baseOctave = Pitch.octaveOf(scale.getNoteId()); // la nota resultante se encuentra en el mismo pitch class. con octava 
		
		DatabaseManager dbManager = new DatabaseManager(context);
        Cursor c = dbManager.getScaleNotes(scale.getScaleId(), basePitchClass);

		if (c != null && c.moveToFirst()) {
			do {
				Note note = new Note();
				note.selectedName = c.getInt(c.getColumnIndexOrThrow("selectedName"));
				note.name = c.getString(c.getColumnIndexOrThrow("idnamea"));
				note.label = c.getString(c.getColumnIndexOrThrow("idnameb"));
				note.index = c.getInt(c.getColumnIndexOrThrow("pitch"));
				note.octave = c.getInt(c.getColumnIndexOrThrow("octave"));
				note.prefix = c.getString(c.getColumnIndexOrThrow("namea"));
				note.displayPrefix = c.getString(c.getColumnIndexOrThrow("nameb"));
				note.midiNote = c.getInt(c.getColumnIndexOrThrow("idNote"));
				// The octave column holds an offset that is added to the base note's octave, so
				// the same rows can place the scale in any octave.
				note.setOctave(note.getOctave() + baseOctave);
				notes.add(note);
			} while (c.moveToNext());
		}
		// A null cursor yields an empty list, and callers treat an empty list as a scale with no
		// notes.
		if (c != null) c.close();

		return notes;
	}
	
	/**
	 * Maps a note id to 1..12 instead of 0..11, so exact multiples of 12 give 12. For example, 48
	 * % 12 = 0 gives 12, and 37 % 12 = 1 gives 1.
	 */
	protected static long toPitchClass(long idNote) {
		long n = idNote % 12;
		return (n != 0) ? n : 12;
	}
	
	public Note(Pitch pitch, int selectedName) {
		super(pitch.name, pitch.label, pitch.getIndex(), pitch.octave);
		this.midiNote = pitch.getMidiNote();
		this.selectedName = selectedName;
		this.prefix = pitch.prefix;
		this.displayPrefix = pitch.displayPrefix;
	}
	
	@Override
	public Note clone() {
		// Copies through the Pitch-based constructor, so the copy carries midiNote, both prefixes
		// and selectedName.
		return new Note( this , this.selectedName );
	}
	
	/**
	 * Load information from the given DatabaseManager
	 * @param context
	 * @param scale
	 * @param dbManager
	 * @return
	 */
	public boolean loadFrom(Context context, MelodyScale scale, DatabaseManager dbManager) {
		if (dbManager == null) dbManager = new DatabaseManager(context);
		
		long basePitchClass = toPitchClass(scale.getNoteId());
		// The octave comes from the note's own midiNote, so setOctave at the end replaces the
		// octave column read from the row.
		int noteOctave = Pitch.octaveOf(midiNote); // la nota resultante se encuentra en el mismo pitch class. con octava 
		long pitch = toPitchClass(midiNote);
		
		Cursor c = dbManager.getScaleNotesForNote(scale.getScaleId(), basePitchClass, pitch);

		if (c != null && c.moveToFirst()) {
			selectedName = c.getInt(c.getColumnIndexOrThrow("selectedName"));
			name = c.getString(c.getColumnIndexOrThrow("idnamea"));
			label = c.getString(c.getColumnIndexOrThrow("idnameb"));
			index = c.getInt(c.getColumnIndexOrThrow("pitch"));
			octave = c.getInt(c.getColumnIndexOrThrow("octave"));
			prefix = c.getString(c.getColumnIndexOrThrow("namea"));
			displayPrefix = c.getString(c.getColumnIndexOrThrow("nameb"));
			setOctave(noteOctave);

            c.close();

			return true;
		}

		c.close();
		
		return false;
	}
	
	public String getDisplayName() {
		return pickName(true);
	}
	
	/**
	 * Pick the correct note name depending on the selected secondary name.
	 * @param isDisplay 
	 * @return
	 */
	public String pickName(boolean isDisplay) {
		if (isDisplay) {
			// For display, a flag of 0 uses getSymbol and any other value uses getDisplaySymbol.
			if (selectedName == 0) return getSymbol();
			else return getDisplaySymbol();
		} else {
			if (selectedName == 0) return prefix;
			else return displayPrefix;
		}
	}
	
	public int getSelectedName() {
		return selectedName;
	}
	
	@Override
	public String toString() {
		return pickName(false);
	}
	
	public long getPitch() {
		return midiNote;
	}

	public int getSoundId(long instrumentId) {
		return computeCode(instrumentId);
	}

	public short[] loadSamples(Context context, long instrumentId, DatabaseManager dbManager) throws Exception {
		// try-with-resources closes the stream even when readSamples throws.
		try (InputStream is = openStream(context, instrumentId, dbManager)) {
			return AudioUtil.readSamples(is);
		}
	}

}
