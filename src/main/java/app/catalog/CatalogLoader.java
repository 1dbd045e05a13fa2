package app.catalog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.rhythm.Instrument;
import app.rhythm.Language;
import app.rhythm.Rhythm;
import app.rhythm.util.AppSettings;

import database.DatabaseManager;

import callback.DownloadCallback;
import callback.UpdateCallback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Loads the instrument and rhythm catalogs from the configured url and stores them. Callback codes
 * are 0 when something new was saved, 1 when everything already existed, and 2 on a parse or
 * request error.
 */
public class CatalogLoader {

    // Etiqueta para la depuración
    private static final String TAG = "a";

    // Url del catálogo
    private String url;
    // Longitud del contenido informada por la conexión directa
    private long contentLength = 0;

    /**
     * Procesa una respuesta del catálogo dando formato y guardando o actualizando los datos en la base de datos.
     * Se invoca al callback del resultado cuando se finaliza.
     *
     * @param context     Contexto de la petición.
     * @param response    Respuesta de la api en formato JSON.
     * @param updateCallback      Callback de actualización para instrumentos que se invocará al finalizar, puede ser null.
     */
    final void loadInstruments(final Context context, JSONObject response, final UpdateCallback updateCallback) {

        // Lista de instrumentos de salida.
        ArrayList<Instrument> instruments = new ArrayList<>();

        // Idioma de la app del usuario.
        AppSettings appSettings = new AppSettings(context);
        // The language comes from the app settings, and its id keys every instrument and
        // translation write below.
        Language language = new Language();
        language.setAbbreviation(appSettings.language);
        language.loadByAbbreviation(context);

        // Every element is parsed into memory before the transaction opens. A JSONException from
        // any element therefore happens before this call writes anything.
        try {
            JSONArray json = response.getJSONArray("instruments");
            for (int numElemento = 0; numElemento < json.length(); numElemento++) {

                JSONObject jsonObject = json.getJSONObject(numElemento);

                Instrument instrument = new Instrument();
                instrument.setIdentifier(jsonObject.getString("id"));
                instrument.setName(jsonObject.getString("name"));
                instrument.setClassification(jsonObject.getString("classification"));
                instrument.setUrl(jsonObject.getString("url"));
                instrument.setUrlSample(jsonObject.getString("url_sample_resource"));
                instrument.setUrlNoteFiles(jsonObject.getString("url_files_download"));
                instrument.setUrlImage(jsonObject.getString("image"));
                // Every parsed instrument starts disabled, whatever the stored row held.
                instrument.setEnabled(false);
                instrument.setType(jsonObject.getString("type"));
                // Only the exact text "true" marks a pro instrument. Any other value, including
                // "True", counts as false.
                instrument.setVersionPro(jsonObject.getString("pro").equals("true"));
                instrument.setGain(jsonObject.getDouble("gain"));
                instrument.setOrder(jsonObject.getInt("order"));
                instrument.setClassificationTranslated(jsonObject.getString("classification_name"));
                instruments.add(instrument);
            }

            DatabaseManager conn = new DatabaseManager(context);
            conn.beginTransaction();

            boolean newInstruments = false;

            for (Instrument instrument : instruments) {
                // The returned flag picks the path: false saves the instrument as new, true
                // updates the stored row.
                boolean existsOnDatabase = instrument.existsByName(context, instrument.getIdentifier());

                if (!existsOnDatabase) {
                    instrument.setDownloaded(false);
                    // New instruments are flagged recent. The update branch leaves the flag as set
                    // on this object.
                    instrument.setRecent(true);
                    instrument.saveInstrument(context, language.getId(), conn);
                    newInstruments = true;
                } else {
                    instrument.updateInstrument(context, language.getId(), conn);
                }

                // Guarda o actualiza la traducción de la clasificación para el idioma actual
                if (!instrument.checkTranslation(context, instrument.getClassification(), language.getId(), conn)) {
                    instrument.saveTranslation(context, conn, language.getId(), instrument.getClassification(), instrument.getClassificationTranslated());
                } else {
                    instrument.updateTranslation(context, conn, language.getId(), instrument.getClassification(), instrument.getClassificationTranslated());
                }
            }

            // Marking the transaction successful before ending it is what commits the writes.
            conn.setTransactionSuccessful();
            conn.endTransaction();

            // Se ha finalizado la descarga con exito
            if (newInstruments) {
                // The cast requires context to be an Activity whenever a callback is passed. The
                // callback is posted because this method runs on a worker thread.
                if (updateCallback != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            updateCallback.onResult(0);
                        }
                    });
                }
            } else {
                if (updateCallback != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            updateCallback.onResult(1);
                        }
                    });
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error descargando instrumentos: " + e.getMessage());
            e.printStackTrace();

            if (updateCallback != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        updateCallback.onResult(2);
                    }
                });
            }
        }
    }

    /**
     * Procesa una respuesta del catálogo dando formato y guardando o actualizando los datos en la base de datos.
     * Se invoca al callback del resultado cuando se finaliza.
     *
     * @param context     Contexto de la petición.
     * @param response    Respuesta de la api en formato JSON.
     * @param downloadCallback      Callback de descargar ritmos, se invocara al finalizar, puede ser null.
     */
    final void loadRhythms(final Context context, JSONObject response, final DownloadCallback downloadCallback) {

        // Lista de ritmos de salida.
        ArrayList<Rhythm> rhythmList = new ArrayList<>();

        try {
            // Rhythms are parsed completely before any database write, as with instruments.
            JSONArray json = response.getJSONArray("rhythms");
            for (int i = 0; i < json.length(); i++) {

                JSONObject jsonObject = json.getJSONObject(i);

                Rhythm rhythm = new Rhythm();
                rhythm.setIdentifier(jsonObject.getString("id"));
                rhythm.setName(jsonObject.getString("name"));
                rhythm.setAuthor("");
                // Catalog rhythms are marked as external, not bought and not favorite.
                rhythm.setOrigin("out");
                rhythm.setBought("N");
                rhythm.setFavorite("N");
                rhythm.setSampleUrl(jsonObject.getString("url_sample_resource"));
                rhythm.setSize(jsonObject.getInt("size"));
                rhythm.setBpm(jsonObject.getInt("bpm"));
                rhythm.setBeatsPerBar(jsonObject.getInt("beatd"));
                rhythm.setBeatUnit(jsonObject.getInt("beatn"));
                rhythm.setGender(jsonObject.getString("musicstyle"));

                // When positionMultiplier is missing, a scale factor of 3 is used.
                if (jsonObject.has("positionMultiplier")) {
                    rhythm.setScaleFactor(jsonObject.getInt( "positionMultiplier"));
                } else {
                    rhythm.setScaleFactor(3);
                }

                // The list arrives as JSON array text and is flattened, e.g. ["a","b"] becomes
                // a,b.
                rhythm.setInstrumentList(jsonObject.getString("rhythmInstrumentsList")
                        .replace("[", "")
                        .replace("]", "")
                        .replace("\"", ""));
                rhythm.setOrderIndex(jsonObject.getInt("orderIndex"));
                // Only brackets are stripped here, e.g. "[1,0,1]" becomes "1,0,1". Accents are
                // rebuilt after the pattern is parsed.
                rhythm.parsePattern(context, jsonObject.getString("pattern")
                        .replace("[", "")
                        .replace("]", ""));
                rhythm.rebuildAccents();
                rhythm.setVersionPro(jsonObject.getString("pro").equals("true"));
                rhythm.parseMelodyParts(context, jsonObject.getString("rhytmMelodyChordInstruments"));
                rhythm.setName(jsonObject.getString("name"));
                rhythm.setAuthor("");

                // Añade el elemento a la lista de ritmos.
                rhythmList.add(rhythm);
            }

            DatabaseManager conn = new DatabaseManager(context);
            conn.beginTransaction();

            boolean newRhythms = false;

            for (Rhythm rhythm : rhythmList) {
                if (!rhythm.exists(context, conn)) {
                    rhythm.setDownloaded(false);
                    rhythm.setRecent(true);
                    rhythm.insertRhythm(context, conn);
                    newRhythms = true;
                } else {
                    // Unlike instruments, rhythms that already exist are explicitly cleared of the
                    // recent flag.
                    rhythm.setRecent(false);
                    rhythm.updateAll(context, conn);
                }
            }

            conn.setTransactionSuccessful();
            conn.endTransaction();

            // Se ha finalizado la descarga con exito
            if (newRhythms) {
                if (downloadCallback != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            downloadCallback.onFinished(0);
                        }
                    });
                }
            } else {
                if (downloadCallback != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            downloadCallback.onFinished(1);
                        }
                    });
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error descargando ritmos: " + e.getMessage());
            e.printStackTrace();

            if (downloadCallback != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        downloadCallback.onFinished(2);
                    }
                });
            }
        }
    }

    /**
     * Abre un flujo de lectura directo sobre la url configurada y guarda la longitud del contenido.
     *
     * @return Flujo de lectura con buffer, o null si falla la conexión.
     */
    public InputStream openDirectStream(final Context context) {
        // The connection is opened once to read the length, and its stream carries the data.
        final String urlString = this.url;

        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();

            urlConnection.connect();
            // getContentLength returns -1 when the server does not report a length.
            this.contentLength = urlConnection.getContentLength();

            return new BufferedInputStream(urlConnection.getInputStream(), 8192);

        } catch (final Exception e) {
            Log.e(TAG, "error download file direct:" + e.getMessage() + " url: " + urlString);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Descarga los datos de instrumentos mediante la api de descargas a través de un listener de respuesta json.
     *
     * @param context     Contexto de la petición.
     * @param updateCallback      Callback para actualizacion de instrumentos, puede ser null.
     */
    public void fetchInstruments(final Context context, final UpdateCallback updateCallback) {
        // The success listener continues on a new thread. The error callback receives 2 directly,
        // not through runOnUiThread, so it runs on whichever thread delivers the error.
        RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue()
                .add(new JsonObjectRequest(Request.Method.GET, this.url, null
                        , new InstrumentListener(this, context, updateCallback)
                        , new Response.ErrorListener() {
                    // Si la respuesta no se obtiene correctamente se lanza el método onResult del callback
                    // con el código de error 2.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateCallback != null) {
                            updateCallback.onResult(2);
                        }
                    }
                }));
    }

    /**
     * Descarga los datos de ritmos mediante la api de descargas a través de un listener de respuesta json.
     *
     * @param context     Contexto de la petición.
     * @param downloadCallback      Callback de dowload para eventos de los ritmos, puede ser null.
     */
    public void fetchRhythms(final Context context, final DownloadCallback downloadCallback) {
        // Same flow as fetchInstruments, but for rhythms, with RhythmListener handling the
        // response.
        RequestQueueHolder.getInstance(context.getApplicationContext()).getRequestQueue()
                .add(new JsonObjectRequest(Request.Method.GET, this.url, null
                        , new RhythmListener(this, context, downloadCallback)
                        , new Response.ErrorListener() {
                    // Si la respuesta no se obtiene correctamente se lanza el método onFinished del callback
                    // con el código de error 2.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (downloadCallback != null) {
                            downloadCallback.onFinished(2);
                        }
                    }
                }));
    }

    // GETTERS AND SETTERS

    public long getContentLength() {
        return this.contentLength;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
