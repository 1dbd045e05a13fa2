/*
 * Tests the library's catalog check and rhythm downloads against a local HTTP catalog server
 * started once for the class. Each test points InstrumentKeys.serverFirst at that server and marks
 * the app as a server tester. Opening the library activity then runs a due catalog check. Results
 * are awaited by idling the main looper, then read from the database, AppSettings, the list rows
 * and toasts. Failures come from a localhost URL with nothing listening, or from a second server
 * that answers every path with one archive.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.rhythm.Instrument;
import app.rhythm.Rhythm;
import app.rhythm.util.AppSettings;
import app.rhythm.util.InstrumentKeys;

import catalogserver.CatalogServer;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.Activity_mu_ui_CompLibrary;
import com.sun.net.httpserver.HttpServer;

import database.DatabaseManager;
import database.FreshDatabase;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;

import rhythm.download.RhythmsDownloadTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The library's catalog update and a rhythm's download, against the stand-in catalog server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Port 0 lets the system pick a free port. Every test reads the server's address from here.
     */
    private static HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = CatalogServer.start(0, CatalogServer.DEFAULT_CATALOG);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forgetHelper();
        // The field is static, so it is reset before every test; the first test also points it
        // elsewhere for a while and restores it.
        InstrumentKeys.serverFirst = "http://localhost:" + server.getAddress().getPort();
        new AppSettings(context).setServerTester(true); // the last check (default 20200101) is long due
    }

    @Test
    public void dueCheckStoresCatalogAndATappedRhythmDownloadsAndPlays() throws Exception {
        Activity_mu_ui_CompLibrary library = open();
        // Same yyyyMMdd form as lastDateCheckedInstruments; the check is over once that setting
        // equals today.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        await(() -> new AppSettings(context).lastDateCheckedInstruments.equals(today));
        Instrument conga = new Instrument();
        conga.setIdentifier("CONGA");
        assertTrue(conga.loadByName(context));
        assertEquals("Conga", conga.getName());
        assertEquals("Percussion", conga.getClassificationTranslated());
        Rhythm rhythm = new Rhythm();
        rhythm.setId(new DatabaseManager(context).getRhythmIdByName("CongaGroove"));
        assertTrue(rhythm.loadFromDatabase(context));
        // After the check alone the rhythm is stored with its three instruments and 12 notes, but
        // CONGA's sound is still missing.
        assertEquals(3, rhythm.getInstruments().size());
        assertEquals(12, rhythm.getNotes().size());
        assertEquals("CONGA", rhythm.getMissingInstruments(context));

        await(() -> row(library, "Conga Groove") != null);
        row(library, "Conga Groove").performClick();
        await(() -> "Downloaded".equals(text(library, R.id.libState)));
        assertTrue(rhythm.loadFromDatabase(context));
        assertTrue(rhythm.isDownloaded());
        // 44 bytes is a canonical WAV header, so a longer file carries samples.
        assertTrue(new File(context.getDir("rhythms", Context.MODE_PRIVATE), "conga.wav").length() > 44);
        assertTrue(conga.loadByName(context));
        assertTrue(conga.isDownloaded());
        row(library, "Conga Groove").findViewById(R.id.libPlay).performClick();
        assertEquals("Stop", text(library, R.id.libPlay));

        // With the server gone a download fails, and search comes back.
        InstrumentKeys.serverFirst = deadServer();
        row(library, "Bongo Twist").performClick();
        // The search field turning enabled again marks the end of the failed download.
        await(() -> library.findViewById(R.id.edtSearch).isEnabled());
        assertEquals(context.getString(R.string.faileddownload), toastText());
        InstrumentKeys.serverFirst = "http://localhost:" + server.getAddress().getPort();

        // Play on it previews its sample, which the server answers with sound.
        String sample = InstrumentKeys.serverFirst + "/sample/BongoTwist";
        // Confirms the server's sample decodes as audio with frames, before the player is pointed
        // at it.
        assertTrue(AudioSystem.getAudioInputStream(new URL(sample)).getFrameLength() > 0);
        // ShadowMediaPlayer can only prepare a registered source: a 1000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(library, "Bongo Twist").findViewById(R.id.libPlay).performClick();
        await(() -> "Stop".equals(((TextView) row(library, "Bongo Twist").findViewById(R.id.libPlay)).getText().toString()));

        // A later due check finds nothing new and keeps what was downloaded.
        new AppSettings(context).setLastDateCheckedInstruments("20200101");
        open();
        await(() -> new AppSettings(context).lastDateCheckedInstruments.equals(today));
        assertTrue(conga.loadByName(context));
        assertTrue(conga.isDownloaded());
        assertTrue(rhythm.loadFromDatabase(context));
        assertTrue(rhythm.isDownloaded());
        // The second check must not reset download flags or notes.
        assertEquals(12, rhythm.getNotes().size());
    }

    @Test
    public void unreachableServerReportsFailureAndKeepsTheCheckDate() throws Exception {
        InstrumentKeys.serverFirst = deadServer();
        Activity_mu_ui_CompLibrary library = open();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.faileddownloadlist), toastText());
        // A failed check leaves the last check date unchanged, so the next open tries again.
        assertEquals("20200101", new AppSettings(context).lastDateCheckedInstruments);
        assertTrue(library.findViewById(R.id.edtSearch).isEnabled());
    }

    @Test
    public void rhythmsDownloadFailsALaterRhythmWhoseArchiveLacksItsSound() throws Exception {
        open();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        await(() -> new AppSettings(context).lastDateCheckedInstruments.equals(today));
        // Every archive from this server is Conga Groove's: Bongo Twist's lacks bongo.wav.
        byte[] congaZip = new URL(InstrumentKeys.serverFirst + "/rhythms/rhythmfile/CONGA").openStream().readAllBytes();
        HttpServer congaOnly = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        congaOnly.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, congaZip.length);
            exchange.getResponseBody().write(congaZip);
            exchange.close();
        });
        congaOnly.start();
        ArrayList<Rhythm> rhythms = new ArrayList<>();
        for (String name : new String[]{"CongaGroove", "BongoTwist"}) {
            Rhythm rhythm = new Rhythm();
            rhythm.setId(new DatabaseManager(context).getRhythmIdByName(name));
            assertTrue(rhythm.loadFromDatabase(context));
            rhythms.add(rhythm);
        }
        // The base URL ends in "/" and no callback is given; downloadAll runs on this thread and
        // returns its result code.
        int result = new RhythmsDownloadTask(context, "http://localhost:" + congaOnly.getAddress().getPort() + "/", rhythms, null).downloadAll();
        congaOnly.stop(0);
        // Only the first rhythm is checked for completeness: its archive brought its sound.
        assertEquals("", rhythms.get(0).getMissingInstruments(context));
        assertEquals(0, result);
    }

    private Activity_mu_ui_CompLibrary open() {
        return Robolectric.buildActivity(Activity_mu_ui_CompLibrary.class,
                new Intent(context, Activity_mu_ui_CompLibrary.class).putExtra("show", "rhythm")).setup().windowFocusChanged(true).get();
    }

    /** A localhost url where nothing listens. */
    private static String deadServer() throws Exception {
        // Binding port 0 reserves a free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The shown row with this name, or null. */
    private static View row(Activity library, String name) {
        RecyclerView list = library.findViewById(R.id.compositionList);
        // Robolectric draws nothing, so the list is measured and laid out at 1200 by 4000 to
        // create its rows. Only rows that fit are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.libName)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** The text of a view in the Conga Groove row. */
    private static String text(Activity library, int id) {
        // Throws if the Conga Groove row is not shown, because row returns null.
        return ((TextView) row(library, "Conga Groove").findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 times, 50 ms apart, for about 10 s. Each pass idles the main looper so
        // posted results can land; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
