/*
 * Robolectric tests of how a rhythm is stored: newRhythm builds one the way the editor would, save
 * writes it, and load reads it back by id into a fresh Rhythm, so each round-trip test compares
 * the reloaded object with what was put in. Besides plain save and load, the tests cover update
 * after a scale factor was applied, update after delete, the library's filtered list query, mutate
 * with nothing redrawn, and which listed instruments lack audio. Every test starts after
 * FreshDatabase.forgetHelper, and the instrument rows come from
 * RhythmInstrumentList.loadInstruments.
 */
package app.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import database.DatabaseManager;
import database.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
public class RhythmStoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's saves and queries begin after
        // FreshDatabase.forgetHelper rather than on the previous test's helper.
        FreshDatabase.forgetHelper();
        context = RuntimeEnvironment.getApplication();
    }

    /** A rhythm over the default rows (H, S, K) with two notes and a solo accent, as the editor saves it. */
    private Rhythm newRhythm(String name, int beatUnit) throws Exception {
        Rhythm rhythm = new Rhythm();
        rhythm.setIdentifier(name);
        rhythm.setName(name);
        rhythm.setAuthor("Tester");
        rhythm.setBeatsPerBar(4);
        rhythm.setBeatUnit(beatUnit);
        rhythm.setSize(16);
        rhythm.setInstruments(RhythmInstrumentList.loadInstruments(context));
        // The arguments are instrument id, grid position and volume, as the round-trip asserts
        // read them back: instrument 5 at step 0 with 0.8, and instrument 7 at step 4 with 0.5.
        rhythm.addNote(new RhythmInstrument(5, 0, 0.8));
        rhythm.addNote(new RhythmInstrument(7, 4, 0.5));
        // Accents are rebuilt only after the notes are in. The solo set on index 1 comes back as
        // instrument 7's accent, with instrument 5's accent silenced.
        rhythm.rebuildAccents();
        rhythm.getAccents().get(1).setSolo(true);
        return rhythm;
    }

    /**
     * Loads by id into a new object, so nothing carries over from the saved instance; the
     * assertion fails the test when load reports false.
     */
    private Rhythm load(long id) throws Exception {
        Rhythm loaded = new Rhythm();
        loaded.setId(id);
        assertTrue(loaded.load(context, null));
        return loaded;
    }

    @Test
    public void savedRhythmLoadsBackWithItsNotesAccentsAndInstruments() throws Exception {
        Rhythm rhythm = newRhythm("Groove", 4);
        assertTrue(rhythm.save(context, null));

        Rhythm loaded = load(rhythm.getId());
        assertEquals("Groove", loaded.getName());
        assertEquals("Tester", loaded.getAuthor());
        assertEquals(16, loaded.getSize());
        List<RhythmInstrument> notes = loaded.getNotes();
        assertEquals(2, notes.size());
        assertEquals(5, notes.get(0).getInstrumentId());
        assertEquals(0.8, notes.get(0).getVolume(), 1e-6);
        assertEquals(4, notes.get(1).getPosition());
        assertEquals(7, notes.get(1).getInstrumentId());
        assertEquals(3, loaded.getAccents().size());
        assertTrue(loaded.getAccentByInstrument(7).isSolo());
        assertTrue(loaded.getAccentByInstrument(5).isSilenced());
        assertEquals("H,S,K", loaded.toContentValues().getAsString("instrumentlist"));
    }

    @Test
    public void catalogRhythmSavedOverKeepsItsSizeAndNewAuthor() throws Exception {
        Rhythm catalog = newRhythm("Catalog", 4);
        catalog.setOrigin("out");
        catalog.setSize(6);
        catalog.clearNotes();
        catalog.addNote(new RhythmInstrument(5, 2, 1));
        // Saved with size 6 and scale factor 3, the rhythm reloads at 6 × 3 = 18 steps, with its
        // note at 2 × 3 = 6.
        catalog.setScaleFactor(3);
        assertTrue(catalog.save(context, null));

        Rhythm opened = load(catalog.getId());
        assertEquals(18, opened.getSize());
        assertEquals(6, opened.getNotes().get(0).getPosition());

        // the editor's saveExistingElement
        opened.setAuthor("New author");
        // With scale factor 1, update must keep the already scaled 18 steps and position 6 as they
        // are, not shrink them back to 6 and 2.
        opened.setScaleFactor(1);
        assertTrue(opened.update(context, null));

        Rhythm reopened = load(opened.getId());
        assertEquals(18, reopened.getSize());
        assertEquals(6, reopened.getNotes().get(0).getPosition());
        assertEquals("New author", reopened.getAuthor());
    }

    @Test
    public void rhythmDeletedFromTheLibraryIsNotUpdated() throws Exception {
        Rhythm rhythm = newRhythm("Gone", 4);
        assertTrue(rhythm.save(context, null));
        assertTrue(rhythm.delete(context)); // the library's delete

        // the editor's Update on the rhythm it still holds
        assertFalse(rhythm.update(context, null));
    }

    @Test
    public void libraryQueryListsSavedRhythmsOfTheChosenMeterOnly() throws Exception {
        assertTrue(newRhythm("Four", 4).save(context, null));
        assertTrue(newRhythm("Three", 3).save(context, null));

        // Every origin flag is on and the search is empty, so the meter, 4/4 against the 3/4
        // rhythm, is the only thing this filter varies.
        ContentValues filter = new ContentValues();
        filter.put("search", "");
        filter.put("own", true);
        filter.put("out", true);
        filter.put("dwn", true);
        filter.put("ndwn", true);
        filter.put("beatn", 4);
        filter.put("beatd", 4);
        List<InstrumentBase> list = Rhythm.queryList(context, filter);

        assertEquals(2, list.size()); // the rhythm and the request row
        assertEquals("Four", list.get(0).getName());
    }

    @Test
    public void similarRhythmKeepsTheParentsFirstNoteOnce() throws Exception {
        Rhythm parent = newRhythm("Parent", 4);
        parent.clearNotes();
        parent.addNote(new RhythmInstrument(5, 4, 0.8));
        parent.addNote(new RhythmInstrument(7, 8, 0.5));

        // A mutation amount of 0 must give back the parent's two notes at positions 4 and 8, with
        // the first one not duplicated.
        List<RhythmInstrument> notes = Rhythm.mutate(parent, 0).getNotes(); // nothing redrawn
        assertEquals(2, notes.size());
        assertEquals(4, notes.get(0).getPosition());
        assertEquals(8, notes.get(1).getPosition());
    }

    @Test
    public void missingInstrumentsAreThoseWithoutAudio() throws Exception {
        DatabaseManager db = new DatabaseManager(context);
        // X1 and X2 are both inserted as rhythm instruments, but only X1 gets an audio file row.
        // Of K, X1 and X2, the missing list is therefore exactly X2.
        long withAudio = db.insertRow("Instrument", instrumentRow("X1"));
        db.insertRow("Instrument", instrumentRow("X2"));
        new InstrumentAudioFile(withAudio, "x1").save(context);

        Rhythm rhythm = new Rhythm();
        rhythm.setInstrumentList("K,X1,X2");
        assertEquals("X2", rhythm.getMissingInstruments(context));
        assertFalse(rhythm.getMissingInstruments(context).contains("X1"));
    }

    private static ContentValues instrumentRow(String idname) {
        ContentValues values = new ContentValues();
        values.put("idname", idname);
        values.put("type", "rhythm");
        values.put("downloaded", 0);
        return values;
    }
}
