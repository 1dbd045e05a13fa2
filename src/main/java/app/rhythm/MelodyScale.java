package app.rhythm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a melody scale object.
 * 
 * Melodic scales are tonal scales where the movement from one note to the 
 * next suggest a melody. 
 * 
 */
public class MelodyScale  {
	private static final String tag = "s"; 
	public static final int[] midiNotes = { 37, 38, 39, 40, 41, 42, 43, 44, 45, 
											46, 47, 48 
		}; 
	
	private Note[] baseNotes; 
	private Note[] displayNotes;
	
	private String name; 
	private long scaleId; 			// id of the current scale in scales in database. 
	private long noteId; 		// id of the tonal note in idnote in database. 
	private String idName;
	
	private Note selectedNote;
	
	/**
	 * The default span is 3, one octave below and one above the base notes.
	 */
	private int span; // indicate horizontal dimension of this scale
	
	/**
	 * Empty constructor. 
	 */
	public MelodyScale() {
		span = 3;
		name = ""; 
		scaleId = 0; 
		noteId = 0;
		idName = "";
		selectedNote = null;
		baseNotes = null;
		displayNotes = null;
	}

	/**
	 * Set the current notes
	 * @param spannedNotes
	 */
	private void setDisplayNotes(Note[] spannedNotes) {
		displayNotes = spannedNotes;
	}
	
	@Override
	public MelodyScale clone() {
		MelodyScale ms = new MelodyScale();
		try {
			ms.name = name;
			ms.setScaleId(scaleId);
			ms.setNoteId(noteId);
			ms.setIdName(idName);
			
			ms.setBaseNotes(this.baseNotes);
			ms.setDisplayNotes(this.displayNotes);
			ms.setSpan(span);
			ms.selectNote(this.selectedNote);
		} catch (Exception e) {
			Log.e(tag, "Error cloning Scale. "+e.getMessage());
			e.printStackTrace();
		}
		return ms; 
	}
 
	/**
	 * Load Melody scale and load scale notes.
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public boolean loadById(Context context) throws Exception {
		DatabaseManager dbManager = new DatabaseManager(context);
		long basePitchClass = Note.toPitchClass(noteId);
		Cursor c = dbManager.getScales(scaleId, basePitchClass);
		
		if (c != null && c.moveToFirst()) {
			this.idName = c.getString(c.getColumnIndexOrThrow("idname"));
			this.name = c.getString(c.getColumnIndexOrThrow("name"));
	
			// The cursor is closed before loadForScale opens another query.
			c.close(); // released data from inter-process request.

			List<Note> baseNotes = Note.loadForScale(context, this);
			
			if (baseNotes.size() > 0) {
				this.selectedNote = baseNotes.get(0);

				this.baseNotes = new Note[baseNotes.size()];
				this.baseNotes = baseNotes.toArray(this.baseNotes);
				
				// Display notes are rebuilt with the current span.
				this.displayNotes = getNotesSpanned(span);
			} else {
				throw new Exception("No se encontraron notas para la escala dada");
			}

			return true;
		}
		c.close();

		return false;
	}
	
	/**
	 * Load Melody scale and load scale notes using <tt>name</tt> 
	 * as identifier. 
	 * 
	 * @param context
	 * @return
	 * @throws Exception 
	 */
	public boolean loadByName(Context context) throws Exception {

		DatabaseManager dbManager = new DatabaseManager(context);

		long basePitchClass = Note.toPitchClass(noteId);
		Cursor c = dbManager.getScaleByName(idName, basePitchClass);//TODO: hacer metodo con name and notes
		if (c != null && c.moveToFirst()) { // scale found
			this.scaleId = c.getInt(c.getColumnIndexOrThrow("_id"));
			this.name = c.getString(c.getColumnIndexOrThrow("name"));
			c.close(); // released data from inter-process request.

			// load notes
			List<Note> baseNotes = Note.loadForScale(context, this);
			
			if (baseNotes.size() > 0) {
				this.selectedNote = baseNotes.get(0);

				this.baseNotes = new Note[baseNotes.size()];
				this.baseNotes = baseNotes.toArray(this.baseNotes);
				
				this.displayNotes = getNotesSpanned(span);
			} else {
				throw new Exception("No se encontraron notas para la escala dada idNote: "+noteId+"  idScale: "+scaleId);
			}

			return true;
		}
		c.close();

		return false;
	}
	
	/**
	 * Get the assigned scale id.
	 * @return an integer indicating the scaleId, 0 otherwise.
	 */
	public long getScaleId() {
		return scaleId;
	}
	
	public Note getSelectedNote() {
		return this.selectedNote;
	}

	/**
	 * Get the id of the scale musical note
	 * @return
	 */
	public long getNoteId() { 
		return noteId; 
	}
	
	/**
	 * Matches on midiNote among the displayed notes only. Returns -1 when there is no match, and
	 * needs the scale loaded first.
	 */
	public int indexOfNote(Pitch note) {
		int i = 0; 
		
		while (i < this.displayNotes.length) {
			if (displayNotes[i].midiNote == note.midiNote) {
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	public int getSize() {
		return this.displayNotes.length;
	}

	public Note[] getNotesSpanned(int span) {
		return buildScaleNotes(span, true);
	}
	
	/**
	 * Build the scale notes spread over the given span of octaves.
	 * @param span the expected span
	 * @param limits keep only notes in octaves 2 to 5
	 * @return
	 */
	public Note[] buildScaleNotes(int span, boolean limits) {
		if (span <= 1) {
			return baseNotes;
		}

		int lowestOctave = baseNotes[0].octave;
		int highestOctave = baseNotes[baseNotes.length -1].octave;
		// The last base note is cloned and raised to give the upper cutoff, leaving the base note
		// itself unchanged.
		Pitch upperLimit = baseNotes[baseNotes.length -1].clone();
		
		int octavesBelow;
		int octavesAbove;
		
		if (span % 2 == 0) {
			octavesAbove = span / 2;
			octavesBelow = octavesAbove - 1;
		} else {
			octavesAbove = (span -1 ) / 2;
			octavesBelow = octavesAbove;
		}
		
		int topOctave = highestOctave + octavesAbove;
		int bottomOctave = lowestOctave - octavesBelow; 
		if (bottomOctave < 0) bottomOctave = 0; 
		
		if (topOctave > 7) topOctave = 7;  
		upperLimit.setOctave(upperLimit.octave + octavesAbove);

		int octave = 0;
		List<Note> theNotes = new ArrayList<Note>();
		
		
		for (int c = bottomOctave; c <= topOctave; c++) {
			for (Note baseNote : baseNotes) {
				// Keeps each note's octave relative to the lowest base octave. Example: base
				// octaves 4,4,5 with c=3 give 3,3,4.
				octave = baseNote.octave - lowestOctave + c;
				Note tempNote = baseNote.clone();
				tempNote.setOctave(octave);
				// the note should not exceed the upper limit
				if ( ! ( tempNote.getMidiNote() > upperLimit.getMidiNote() || octave > 7 )) { 
					if (limits && (tempNote.getOctave() < 2 || tempNote.getOctave() > 5)) {
						 // don't add
					} else {
						theNotes.add(tempNote);
					}
				}
			}
		}

		return theNotes.toArray( new Note[theNotes.size()] );
	}

	/**
	 * Check whether a note is among the displayed notes of this scale.
	 * @param note
	 * @return <code>true</code> if {@code note} is in current scale, <code>false</code> otherwise.
	 */
	public boolean containsNote(Pitch note) {
		for (Note scaleNote : displayNotes) {
			if (scaleNote.midiNote == note.midiNote) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Set current identifier of scale to load.
	 * @param scaleId
	 */
	public void setScaleId(long scaleId) {
		this.scaleId = scaleId;
	}
	
	/**
	 * Set unique name alias of the scale being loaded. 
	 * @param name
	 */
	public void setIdName(String name) {
		this.idName = name;
	}
	
	/**
	 * Select a note that is in the current scale.
	 * @param note Pitch representing note, label, name and octave
	 */
	public void selectNote(Note note) throws Exception {
		if (containsNote(note)) {
			selectedNote = note;
			this.noteId = note.getMidiNote();
		} else {
			throw new Exception("Given note is not in current melody scale");
		}
	}
	
	/**
	 * Set current note id indicating the base note for this scale. 
	 * @param noteId
	 */
	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}
	
	/**
	 * Set screen span to display 
	 * @param span
	 */
	public void setSpan(int span) {
		// Display notes are recomputed at once, so when span > 1 baseNotes must already be set.
		this.span = span;
		this.displayNotes = getNotesSpanned(span);
	}
	
	/**
	 * Set list of base notes contained in plain base octave. 
	 * @param baseNotes array of Pitch representing the 
	 * base melody scale notes. 
	 */
	public void setBaseNotes(Note[] baseNotes) {
		// This does not refresh displayNotes. Call setSpan afterwards to rebuild them.
		this.baseNotes = baseNotes;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
