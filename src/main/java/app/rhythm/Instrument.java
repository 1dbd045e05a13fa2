/*
 * Represents an instrument stored in the app database. Instances are filled from Cursor rows by id
 * or by identifier and written back as ContentValues, while the display name is kept in separate
 * Translation rows for each language. The identifier string ties together the instrument row, its
 * translations, its downloaded flag and its sample files on storage, and the numeric id ties it to
 * InstrumentAudioFile rows. Audio is reached through findAudioFile and openAudioStream. loadIcon
 * picks a built-in key icon, a fallback image or an SVG, depending on whether the sample files
 * exist. Database methods create their own DatabaseManager from the Context unless one is passed
 * in.
 */
package app.rhythm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bridelin.rhythmcreator.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import storage.StorageUtils;
import app.rhythm.util.InstrumentKeys;
import database.DatabaseManager;
import app.audio.AudioUtil;
import database.FileStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Instrument extends InstrumentBase
{
    /**
     * Compared against "rhythm" in loadIcon, hasAllSampleFiles and getSlotCount; it starts empty,
     * so a fresh instance counts as non-rhythm.
     */
    private String type;
    private String classification;
    private String classificationTranslated;
    /**
     * The constructor never sets the four URL fields, so they stay null until a cursor load or a
     * setter fills them.
     */
    private String url;
    private String urlSample;
    private String urlImage;
    private String urlNoteFiles;
    private int order;
    /**
     * Read from and written to the gain column; defaults to 1.
     */
    private double gain;

    /**
     * The base constructor has already run reset; the shared fields are set again here next to the
     * instrument-specific defaults.
     */
    public Instrument()
    {
        id = 0;
        identifier = "";
        name = "";
        classification = "";
        classificationTranslated = "";
        downloaded = false;
        type = "";
        versionPro = false;
        recent = false;
        order = 0;
        gain = 1;
    }

    /**
     * Reads every non-key column into this instance and leaves the keys to the caller. loadById
     * fills identifier and loadByName fills id, so after either load both keys are populated.
     */
    private void fillFromCursor(Cursor c) {
        type = c.getString(c.getColumnIndexOrThrow("type"));
        classification = c.getString(c.getColumnIndexOrThrow("classification"));
        classificationTranslated = c.getString(c.getColumnIndexOrThrow("classificationT"));
        downloaded = c.getInt(c.getColumnIndexOrThrow("downloaded")) > 0;
        versionPro = c.getInt(c.getColumnIndexOrThrow("isverspro")) > 0;
        recent = c.getInt(c.getColumnIndexOrThrow("isnew")) > 0;
        name = c.getString(c.getColumnIndexOrThrow("name"));
        url = c.getString(c.getColumnIndexOrThrow("url"));
        urlSample = c.getString(c.getColumnIndexOrThrow("urlsample"));
        urlImage = c.getString(c.getColumnIndexOrThrow("urlimage"));
        urlNoteFiles = c.getString(c.getColumnIndexOrThrow("urlnotefiles"));
        order = c.getInt(c.getColumnIndexOrThrow("order"));
        gain = c.getDouble(c.getColumnIndexOrThrow("gain"));
    }

    /**
     * loadById's result is ignored, so when no row matches the id, the returned instance has that
     * id and the constructor defaults.
     */
    public static Instrument createFromId(Context context, long instrumentId) {
        Instrument instrument = new Instrument();
        instrument.setId(instrumentId);
        instrument.loadById(context);
        return instrument;
    }

    /**
     * Builds a separate Instrument from the current cursor row and leaves this one untouched.
     * Unlike fillFromCursor, it also reads both keys, idInstrument and idname.
     */
    private Instrument fromCursor(Cursor c) {
        Instrument instrument = new Instrument();
        instrument.id = c.getInt(c.getColumnIndexOrThrow("idInstrument"));
        instrument.identifier = c.getString(c.getColumnIndexOrThrow("idname"));
        instrument.type = c.getString(c.getColumnIndexOrThrow("type"));
        instrument.classification = c.getString(c.getColumnIndexOrThrow("classification"));
        instrument.classificationTranslated = c.getString(c.getColumnIndexOrThrow("classificationT"));
        instrument.downloaded = c.getInt(c.getColumnIndexOrThrow("downloaded")) > 0;
        instrument.versionPro = c.getInt(c.getColumnIndexOrThrow("isverspro")) > 0;
        instrument.recent = c.getInt(c.getColumnIndexOrThrow("isnew")) > 0;

        instrument.name = c.getString(c.getColumnIndexOrThrow("name"));
        instrument.url = c.getString(c.getColumnIndexOrThrow("url"));
        instrument.urlSample = c.getString(c.getColumnIndexOrThrow("urlsample"));
        instrument.urlImage = c.getString(c.getColumnIndexOrThrow("urlimage"));
        instrument.urlNoteFiles = c.getString(c.getColumnIndexOrThrow("urlnotefiles"));
        instrument.order = c.getInt(c.getColumnIndexOrThrow("order"));
        instrument.gain = c.getDouble(c.getColumnIndexOrThrow("gain"));
        return instrument;
    }

    /**
     * Fixed entry appended after search results: id 10000001, identifier "request", disabled and
     * marked downloaded.
     */
    private static InstrumentBase createRequestPlaceholder() {
        Instrument requestItem = new Instrument();
        requestItem.setId(10000001);
        requestItem.setIdentifier("request");
        requestItem.setName("Request");
        requestItem.setEnabled(false);
        requestItem.setDownloaded(true);
        return requestItem;
    }

    /**
     * Resolves the numeric id from identifier. On a match, only id changes and true is returned; a
     * cursor with no first row gives false and leaves the instance as it was.
     */
    public boolean findIdByName(Context context) {
        DatabaseManager mgr = new DatabaseManager(context);
        Cursor c = mgr.getInstrumentId(identifier);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndexOrThrow("idInstrument"));
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Looks up by id, then fills identifier and the other columns from the first row. Returns
     * false when the cursor has no row.
     */
    public boolean loadById(Context context) {
        DatabaseManager mgr = new DatabaseManager(context);
        Cursor c = mgr.getInstrument(id);
        if (c != null && c.moveToFirst()) {
            identifier = c.getString(c.getColumnIndexOrThrow("idname"));
            fillFromCursor(c);
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * The lookup key passed is identifier, not name; id and the remaining columns come from the
     * first matching row.
     */
    public boolean loadByName(Context context) {
        DatabaseManager mgr = new DatabaseManager(context);
        Cursor c = mgr.getInstrumentByName(identifier);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndexOrThrow("idInstrument"));
            fillFromCursor(c);
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Neither id, name nor classificationTranslated is written here; the name is stored through
     * translationValues instead. The order key is wrapped in backticks because ORDER is an SQL
     * keyword, while reads use the plain column name.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("idname", getIdentifier());
        cv.put("classification", classification);
        cv.put("type", type);
        cv.put("downloaded", getDownloadedFlag());
        cv.put("isverspro", getVersionProFlag());
        cv.put("isnew", getRecentFlag());
        cv.put("url", getUrl());
        cv.put("urlsample", getUrlSample());
        cv.put("urlimage", getUrlImage());
        cv.put("urlnotefiles", getUrlNoteFiles());
        cv.put("`order`", getOrder());
        cv.put("gain", getGain());

        return cv;
    }

    /**
     * The identifier parameter shadows the field, so callers can build a row for any identifier,
     * not only this instrument's.
     */
    public ContentValues translationValues(int idLanguage, String identifier, String traslation) {
        ContentValues cv = new ContentValues();
        cv.put("idLanguage", idLanguage);
        cv.put("identifier", identifier);
        cv.put("traslation", traslation);

        return cv;
    }

    /**
     * Each matching row becomes a new Instrument. The request placeholder is appended last only
     * when at least one row matched, so an empty search returns an empty list; three hits give
     * four entries, the fourth with id 10000001.
     */
    public List<InstrumentBase> searchInstruments(Context context, ContentValues cv) {
        DatabaseManager mgr = new DatabaseManager(context);
        List<InstrumentBase> result = new ArrayList<>();
        Cursor c = mgr.searchInstruments(cv);
        if (c != null && c.moveToFirst()) {
            do {
                result.add(fromCursor(c));
            } while(c.moveToNext());
            result.add(createRequestPlaceholder());
        }
        if (c != null) c.close();
        return result;
    }

    /**
     * Looks up the audio file row by this instrument's numeric id. It returns null rather than
     * throwing when no row exists, and openAudioStream turns that null into an exception.
     */
    public InstrumentAudioFile findAudioFile(Context context, DatabaseManager mgr) {
        InstrumentAudioFile audioFile = new InstrumentAudioFile();
        audioFile.setInstrumentId(id);
        boolean result = audioFile.loadAudioFile(context, mgr);
        if (result) {
            return audioFile;
        } else {
            return null;
        }
    }

    public String getClassification() {
        return classification;
    }

    public String getClassificationTranslated() {
        return classificationTranslated;
    }

    public double getGain() {
        return gain;
    }

    /**
     * Narrows the long id with a plain cast, so ids above Integer.MAX_VALUE would wrap to negative
     * values.
     */
    public int getIdInstrument() {
        return (int)id;
    }

    /**
     * Known keys take their icon straight from InstrumentKeys. For other instruments,
     * hasAllSampleFiles runs first and may write downloaded = false to the database. An incomplete
     * non-rhythm instrument gets the bundled fallback image, while a complete one or any rhythm
     * instrument gets identifier + ".svg" from storage. Any exception is reported to Crashlytics
     * and logged, and null is returned.
     */
    public Drawable loadIcon(Context context) {
        Bitmap icon;
        Drawable drawable;
        try {
            if (InstrumentKeys.isKnownKey(getIdentifier())) {
                return InstrumentKeys.getKeyIcon(context, getIdentifier());
            } else {
                boolean notEmpty = hasAllSampleFiles(context);
                if (!notEmpty && !type.equals("rhythm")) {
                    icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mc_ui_admiration);
                } else {
                    icon = StorageUtils.loadSvgBitmap(context, getIdentifier() + ".svg");

                }
                drawable = new BitmapDrawable(context.getResources(), icon);
            }
            return drawable;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("Instrument", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error", "Error loading instrument Icon. " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public int getOrder() {
        return order;
    }

    /**
     * The stream comes from InstrumentAudioFile.openStream and the caller must close it. A missing
     * audio row becomes an Exception that names this id.
     */
    public InputStream openAudioStream(Context context, DatabaseManager dbManager) throws Exception {
        InstrumentAudioFile instrumentAudioFile = findAudioFile(context, dbManager);
        if (instrumentAudioFile == null) {
            throw new Exception("file instrument for this idNote: " + id + " not found");
        }
        return instrumentAudioFile.openStream(context);
    }

    /**
     * try-with-resources closes the stream whether readSamples returns or throws; any exception
     * still reaches the caller.
     */
    public short[] loadSamples(Context context, DatabaseManager dbManager) throws Exception {
        try (InputStream is = openAudioStream(context, dbManager)) {
            return AudioUtil.readSamples(is);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getUrlNoteFiles() {
        return urlNoteFiles;
    }

    public String getUrlSample() {
        return urlSample;
    }

    /**
     * Uses only its arguments, not this instance's fields; a null dbManager is replaced by a new
     * one.
     */
    public boolean checkTranslation(Context context, String identifier, int idLanguage, DatabaseManager dbManager) {
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        return dbManager.existsTranslation(identifier, idLanguage);
    }

    public boolean existsByName(Context context, String name) {
        DatabaseManager dbManager = new DatabaseManager(context);
        return dbManager.existsInstrument(name);
    }

    /**
     * Names in instrumentNames always count as complete. For the others, each comma-separated
     * sample file must exist under "/" + identifier. The check stops at the first missing file and
     * stores downloaded = false, except for a rhythm instrument, whose sounds live in "rhythms". With three files and the second missing, the third is never
     * checked.
     */
    public boolean hasAllSampleFiles(Context context) {
        boolean notEmpty = true;
        if (!InstrumentKeys.instrumentNames.contains(identifier)) {
            String[] files = InstrumentKeys.sampleFiles.split(",");
            FileStore fileStore = new FileStore("instruments", context);
            for (int i = 0; i < files.length && notEmpty; i++) {
                fileStore.select(files[i]);
                notEmpty = fileStore.exists("/" + identifier);
            }
            // updateDownloaded writes the flag to the database row for this identifier as well as
            // to the field.
            if (!notEmpty && !"rhythm".equals(type)) {
                updateDownloaded(false, context);
            }
        }
        return notEmpty;
    }

    /**
     * id is replaced by the row id that insertRow returns. refreshTranslation then stores the
     * current name for idTranslation through its own DatabaseManager, not through dbManager.
     */
    public void saveInstrument(Context context, int idTranslation, DatabaseManager dbManager) {
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        id = dbManager.insertRow("Instrument", toContentValues());
        refreshTranslation(context, idTranslation);
    }

    public void saveTranslation(Context context, DatabaseManager dbManager, int idLanguage, String identifier, String translation) {
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        dbManager.insertRow("Translation", translationValues(idLanguage, identifier, translation));
    }

    /**
     * When a translation for this identifier and language already exists, deleteTranslation is
     * called with the identifier alone. A new row holding the current name is then inserted.
     */
    public void refreshTranslation(Context context, int idTranslation) {
        DatabaseManager dbManager = new DatabaseManager(context);
        if (dbManager.existsTranslation(getIdentifier(), idTranslation)) {
            dbManager.deleteTranslation(getIdentifier());
        }
        dbManager.insertRow("Translation", translationValues(idTranslation, getIdentifier(), getName()));
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    /**
     * Rhythm instruments report 8 slots; every other type reports 6, including the empty default
     * type.
     */
    public int getSlotCount() {
        if (type.equals("rhythm")) {
            return 8;
        }
        return 6;
    }

    public void setClassificationTranslated(String classificationTranslated) {
        this.classificationTranslated = classificationTranslated;
    }

    /**
     * Sets the field and persists it as the 1/0 flag on the row matched by identifier.
     */
    public void updateDownloaded(Boolean downloaded, Context context) {
        this.downloaded = downloaded;
        DatabaseManager dbManager = new DatabaseManager(context);
        dbManager.updateInstrumentDownloaded(getDownloadedFlag(), identifier);
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public void setUrlNoteFiles(String urlNoteFiles) {
        this.urlNoteFiles = urlNoteFiles;
    }

    public void setUrlSample(String urlSample) {
        this.urlSample = urlSample;
    }

    /**
     * Writes the instrument columns first. It then updates the translation for idLanguage with the
     * current name, or inserts one through refreshTranslation when none exists. For example, a
     * renamed instrument with no row for language 2 gets a new Translation row (2, identifier,
     * name).
     */
    public void updateInstrument(Context context, int idLanguage, DatabaseManager dbManager) {
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        dbManager.updateInstrument(toContentValues());
        if (dbManager.existsTranslation(getIdentifier(), idLanguage)) {
            dbManager.updateTranslation(translationValues(idLanguage, getIdentifier(), getName()));
        } else {
            refreshTranslation(context, idLanguage);
        }
    }

    public void updateTranslation(Context context, DatabaseManager dbManager, int idLanguage, String identifier, String translation) {
        if (dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        dbManager.updateTranslation(translationValues(idLanguage, identifier, translation));
    }

    /**
     * Acts on the identifier argument only; this instance's downloaded field is left unchanged.
     */
    public void markDownloaded(Context context, String identifier) {
        DatabaseManager dbManager = new DatabaseManager(context);
        dbManager.setInstrumentDownloaded(identifier);
    }

    public String toString() {
        return name;
    }

    public InstrumentBase clone() {
        return null;
    }

    public boolean delete(Context context) {
        return false;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
