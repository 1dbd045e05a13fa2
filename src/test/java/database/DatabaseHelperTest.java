/*
 * Checks what a first and a later run see in the database, starting each test with the static
 * helper cleared. A first run gives three default instrument rows in a set order and a metronome
 * instrument whose samples load. A change to an instrument's downloaded flag is still there after
 * the helper is closed and after it is dropped and built again.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.rhythm.Instrument;
import app.rhythm.RhythmInstrumentList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forgetHelper(); // each test has its own data folder, so starts as a first run
    }

    @Test
    public void firstRunLoadsTheDefaultRowsAndTheMetronomeSound() throws Exception {
        List<Instrument> rows = RhythmInstrumentList.loadInstruments(context);
        assertEquals(3, rows.size());
        assertEquals("H", rows.get(0).getIdentifier());
        assertEquals("Snare", rows.get(1).getName());
        assertEquals("K", rows.get(2).getIdentifier());

        // 0.1 s at 48 kHz is 4800 frames, and two channels make 9600 samples.
        Instrument metronome = Instrument.createFromId(context, 8);
        // 0.1 s of 48 kHz stereo from res/raw
        assertEquals(9600, metronome.loadSamples(context, new DatabaseManager(context)).length);
    }

    @Test
    public void laterRunKeepsTheCopiedDatabase() throws Exception {
        Instrument kick = Instrument.createFromId(context, 5);
        assertTrue(kick.isDownloaded());
        kick.updateDownloaded(false, context);

        DatabaseHelper.getInstance(context).close(); // the same helper opens it again
        assertFalse(Instrument.createFromId(context, 5).isDownloaded());
        // With the helper forgotten, the next lookup builds a new one, as a new process would, and
        // the flag still reads false.
        FreshDatabase.forgetHelper();
        assertFalse(Instrument.createFromId(context, 5).isDownloaded());
    }
}
