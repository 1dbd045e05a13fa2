package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import app.rhythm.Instrument;
import app.rhythm.Rhythm;
import app.rhythm.util.InstrumentKeys;

import callback.DownloadCallback;
import callback.UpdateCallback;

import catalogserver.CatalogServer;

import com.sun.net.httpserver.HttpServer;

import database.DatabaseManager;
import database.FreshDatabase;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rhythm.download.RhythmDownloadTask;

/** The catalog update and a rhythm's download, against the stand-in catalog server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private static HttpServer server;
    private Activity activity;
    private final int[] result = {-1, -1, -1};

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
        InstrumentKeys.serverFirst = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void updateStoresCatalogAndDownloadFetchesMissingSounds() throws Exception {
        ApiUrls urls = new ApiUrls(ApiUrls.ENV_TEST, "en");
        update(urls);
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);

        Instrument conga = new Instrument();
        conga.setIdentifier("CONGA");
        assertTrue(conga.loadByName(activity));
        assertEquals("Conga", conga.getName());
        assertEquals("Percussion", conga.getClassificationTranslated());
        Rhythm rhythm = new Rhythm();
        rhythm.setId(new DatabaseManager(activity).getRhythmIdByName("CongaGroove"));
        assertTrue(rhythm.loadFromDatabase(activity));
        assertEquals(3, rhythm.getInstruments().size());
        assertEquals(12, rhythm.getNotes().size());
        assertEquals("CONGA", rhythm.getMissingInstruments(activity));
        new RhythmDownloadTask(activity, "CONGA", "CongaGroove", 0, urls.rhythmFileUrl(), callback(), 3)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> result[2] != -1);
        assertEquals(0, result[2]);
        assertTrue(new File(activity.getDir("rhythms", Context.MODE_PRIVATE), "conga.wav").length() > 44);
        assertTrue(conga.loadByName(activity));
        assertTrue(conga.isDownloaded());
        assertEquals("", rhythm.getMissingInstruments(activity));

        // The next check finds nothing new and keeps what was downloaded.
        result[0] = result[1] = -1;
        update(urls);
        assertEquals(1, result[0]);
        assertEquals(1, result[1]);
        assertTrue(conga.loadByName(activity));
        assertTrue(conga.isDownloaded());
        assertTrue(rhythm.loadFromDatabase(activity));
        assertEquals(12, rhythm.getNotes().size());
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            InstrumentKeys.serverFirst = "http://localhost:" + socket.getLocalPort();
        }
        update(new ApiUrls(ApiUrls.ENV_TEST, "en"));
        assertEquals(2, result[0]);
        assertEquals(-1, result[1]);
    }

    /** The library's update: the instrument list, then (unless it failed) the rhythm list. */
    private void update(ApiUrls urls) throws InterruptedException {
        CatalogLoader instruments = new CatalogLoader();
        instruments.setUrl(urls.instrumentListUrl());
        instruments.fetchInstruments(activity, (UpdateCallback) r -> result[0] = r);
        await(() -> result[0] != -1);
        if (result[0] == 2) return;
        CatalogLoader rhythms = new CatalogLoader();
        rhythms.setUrl(urls.rhythmListUrl());
        rhythms.fetchRhythms(activity, callback());
        await(() -> result[1] != -1);
    }

    private DownloadCallback callback() {
        return new DownloadCallback() {
            public void onProgress(int percent, int index) { }
            public void onComplete(int index, int type) { result[2] = index; }
            public void onError(int index, int type) { result[2] = 100 + index; }
            public void onFinished(int status) { result[1] = status; }
        };
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
