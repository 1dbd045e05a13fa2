/*
 * Keeps the app's persisted settings in public fields backed by the default SharedPreferences file
 * of the given Context. The constructor opens that file, creates one editor that every setter
 * reuses, and calls loadSettings, which fills every field from its key or from a built-in default.
 * Each setter updates its field and then commits that one key at once, so memory and storage agree
 * once it returns. Assigning a public field directly changes memory only. If a stored value has a
 * different type than its getter expects, loadSettings reports the error, wipes the whole file and
 * reloads, which leaves every field at its default.
 */
package app.rhythm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.rhythm.ChordTable;

import app.audio.AudioUtil;

import graphics.PaintFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppSettings {

    /**
     * After construction, only readPreferences uses this, to convert the 80 dp size defaults to
     * pixels.
     */
    public Context context;
    SharedPreferences prefs;
    /**
     * Created once in the constructor and shared by every setter and by the clear in loadSettings;
     * each of them commits right after its own put, so no change is left waiting in it.
     */
    SharedPreferences.Editor prefsEditor;
    public int daysToCheckNewInstr;
    public String lastDateCheckedInstruments;
    public boolean becomeTester;
    public boolean serverTester;
    public boolean appRated;
    public int timesToRate;
    public boolean notDownloadedCheckBox;
    public boolean downloadedCheckBox;
    public String defaultSelectedInstrument;
    public boolean dontShow;
    public float lastVolumeUsedRhythm;
    public boolean proVersion;
    /**
     * language, languageChanged, firstRun and the two first-time flags below are loaded but have
     * no setter in this class, so writing them changes memory only.
     */
    public String language;
    public boolean languageChanged;
    public boolean firstRun;
    public boolean firstTimeInstruments;

    public boolean firstTimeRhythms;
    public boolean newProject;
    public int defaultChannelVolume;
    public String author;
    public int mode;
    public int beatNumerator;
    public int beatDenominator;
    public int playbackStartPosition;

    public boolean ownCheckBox;
    public boolean melodyCheckBox;
    public boolean rhythmCheckBox;
    public boolean chordCheckBox;
    public boolean importedCheckBox;
    public boolean stringCheckBox;
    public boolean percussionCheckBox;
    public boolean windCheckBox;

    public int bpm;
    public int playbackEndPosition;
    public int idScale;
    public int keyNoteId;
    /**
     * Stays -1, the default, while no auto-saved song id has been stored.
     */
    public long autoSavedSongId;
    public String mobileService;
    public boolean firstTimeCompEmpty;
    public boolean firstTimeCompWithContent;
    public boolean firstTimeMelodyEmpty;
    public boolean firstTimeRhythmEmpty;
    public boolean latencyMeasured;
    public int latencyValue;
    public boolean stereoMode;
    public int automaticRhythmConsec;
    public int automaticChordConsec;
    public int automaticMelodyConsec;
    public int automaticRecordingConsec;
    public int automaticCompositionConsec;
    public int createRandomMelody;
    public int createRandomRhythm;
    public int preferredWidth;
    public int preferredHeight;



    /**
     * Fields hold Java defaults until loadSettings returns, so it runs last; it reads the
     * preferences file, and may write it, on the calling thread.
     */
    public AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        loadSettings();

    }

    /**
     * Each getter returns its default when the key is missing and throws ClassCastException when
     * the key holds another type. Fields assigned before the failing key already hold stored
     * values and later ones keep their previous values, which is why loadSettings clears the file
     * and calls this again.
     */
    private void readPreferences() throws ClassCastException {


        proVersion = prefs.getBoolean("Verspro", false);
        language = prefs.getString("Language", "en");
        languageChanged = prefs.getBoolean("changedLanguage", false);

        firstRun = prefs.getBoolean("PrimeraVez", true);
        firstTimeInstruments = prefs.getBoolean("prvezInstrumentos", true);
        firstTimeRhythms = prefs.getBoolean("prvezRitmos", true);

        newProject=prefs.getBoolean("NewProject", true);
        defaultChannelVolume=prefs.getInt("ChannelDefaultVolume", 80);
        author=prefs.getString("Author", "");
        mode=prefs.getInt("mode", 12);
        beatNumerator=prefs.getInt("beatN", 4);
        beatDenominator=prefs.getInt("beatD", 4);
        playbackStartPosition=prefs.getInt("playbackStartPosition",0);
        // Uses the beatDenominator and mode read just above, so those lines must stay above this
        // one; with both defaults the end is 4 * 12 * 16 = 768. When the key is present the stored
        // value wins, whatever mode and denominator are now.
        playbackEndPosition=prefs.getInt("playbackEndPosition",beatDenominator* mode *16);
        bpm=prefs.getInt("BPM", 100);

        // The key string differs from the field name, and setOwnCheckBox writes the same string;
        // both must change together or stored values stop being found.
        ownCheckBox = prefs.getBoolean("ownChecBox", true);
        importedCheckBox = prefs.getBoolean("importedCheckBox", true);
        melodyCheckBox = prefs.getBoolean("melodyCheckBox", true);
        rhythmCheckBox = prefs.getBoolean("rhythmCheckBox", true);
        chordCheckBox = prefs.getBoolean("chordCheckBox", true);
        stringCheckBox = prefs.getBoolean("stringCheckBox", true);
        percussionCheckBox = prefs.getBoolean("percussionCheckBox",true );
        windCheckBox = prefs.getBoolean("windCheckBox", true);

        idScale=prefs.getInt("idScale",3);
        keyNoteId=prefs.getInt("keyNoteId",37);
        autoSavedSongId=prefs.getLong("AutoSavedSongId",-1);
        mobileService=prefs.getString("MobileService","gms");

        firstTimeCompEmpty = prefs.getBoolean("firstTimeCompEmpty",true);
        firstTimeCompWithContent = prefs.getBoolean("firstTimeCompWithContent",true);
        firstTimeMelodyEmpty = prefs.getBoolean("firstTimeMelodyEmpty",true);
        firstTimeRhythmEmpty = prefs.getBoolean("firstTimeRhythmEmpty",true);
        latencyMeasured=prefs.getBoolean("latencyMeasured",false);
        latencyValue = prefs.getInt("latencyValue", AudioUtil.defaultPercent);
        stereoMode = prefs.getBoolean("StereoMode", false);
        automaticRhythmConsec =  prefs.getInt("automaticRhythmConsec", 1);
        automaticChordConsec =  prefs.getInt("automaticChordConsec", 1);
        automaticMelodyConsec =  prefs.getInt("automaticMelodyConsec", 1);
        automaticRecordingConsec =  prefs.getInt("automaticRecordingConsec", 1);
        automaticCompositionConsec =  prefs.getInt("automaticCompositionConsec", 1);
        createRandomMelody = prefs.getInt("createRandomMelody", 0);
        createRandomRhythm = prefs.getInt("createRandomRhythm", 0);
        // The default is 80 dp converted to pixels for this device, so an unset value differs
        // between screens; preferredHeight uses the same default.
        preferredWidth = prefs.getInt("preferredWidth", PaintFactory.dpToPx(this.context,80));
        preferredHeight = prefs.getInt("preferredHeight", PaintFactory.dpToPx(this.context,80));
        daysToCheckNewInstr= prefs.getInt("daystochecknewInstr", 30);
        serverTester = prefs.getBoolean("serverTester", false);
        becomeTester = prefs.getBoolean("becomeTester", false);
        // Kept as a string exactly as stored; this class does no parsing of it.
        lastDateCheckedInstruments= prefs.getString("lastDateCheckedInstruments", "20200101");
        timesToRate = prefs.getInt("timestorate", 0);
        appRated = prefs.getBoolean("apprated", false);
        downloadedCheckBox = prefs.getBoolean("downloadedCheckBox", true);
        notDownloadedCheckBox = prefs.getBoolean("notdownloadedCheckBox", true);
        defaultSelectedInstrument = prefs.getString("defaultSelectedInstrument","piano");
        dontShow = prefs.getBoolean("dontshow", false);
        lastVolumeUsedRhythm = prefs.getFloat("lastVolumeUsedRhythm", 1f);

    }

    /**
     * Like every Boolean setter here, the boxed argument is unboxed on assignment, so null throws
     * NullPointerException before anything is stored; commit writes to disk on the calling thread
     * before returning.
     */
    public void setProVersion(Boolean proVersion) {

        this.proVersion = proVersion;
        prefsEditor.putBoolean("Verspro", proVersion);
        prefsEditor.commit();

    }

    public void setAuthor(String author) {

        this.author = author;
        prefsEditor.putString("Author", author);
        prefsEditor.commit();

    }

    public void setBeatNumerator(int beatNumerator) {

        this.beatNumerator = beatNumerator;
        prefsEditor.putInt("beatN", beatNumerator);
        prefsEditor.commit();

    }

    /**
     * Neither time-signature setter updates playbackEndPosition; its derived default applies only
     * when that key is absent at load.
     */
    public void setBeatDenominator(int beatDenominator) {

        this.beatDenominator = beatDenominator;
        prefsEditor.putInt("beatD", beatDenominator);
        prefsEditor.commit();

    }
    public void setPlaybackStartPosition(int playbackStartPosition) {

        this.playbackStartPosition = playbackStartPosition;
        prefsEditor.putInt("playbackStartPosition", playbackStartPosition);
        prefsEditor.commit();

    }
    public void setPlaybackEndPosition(int playbackEndPosition) {

        this.playbackEndPosition = playbackEndPosition;
        prefsEditor.putInt("playbackEndPosition", playbackEndPosition);
        prefsEditor.commit();

    }
    public void setBpm(int bpm) {

        this.bpm = bpm;
        prefsEditor.putInt("BPM", bpm);
        prefsEditor.commit();

    }


    public void setOwnCheckBox(Boolean ownCheckBox) {

        this.ownCheckBox = ownCheckBox;
        prefsEditor.putBoolean("ownChecBox", ownCheckBox);
        prefsEditor.commit();

    }
    public void setMelodyCheckBox(Boolean melodyCheckBox) {

        this.melodyCheckBox = melodyCheckBox;
        prefsEditor.putBoolean("melodyCheckBox", melodyCheckBox);
        prefsEditor.commit();

    }
    public void setRhythmCheckBox(Boolean rhythmCheckBox) {

        this.rhythmCheckBox = rhythmCheckBox;
        prefsEditor.putBoolean("rhythmCheckBox", rhythmCheckBox);
        prefsEditor.commit();

    }
    public void setChordCheckBox(Boolean chordCheckBox) {

        this.chordCheckBox = chordCheckBox;
        prefsEditor.putBoolean("chordCheckBox", chordCheckBox);
        prefsEditor.commit();

    }
    public void setImportedCheckBox(Boolean importedCheckBox) {

        this.importedCheckBox = importedCheckBox;
        prefsEditor.putBoolean("importedCheckBox", importedCheckBox);
        prefsEditor.commit();

    }



    public void setStringCheckBox(Boolean stringCheckBox) {
        this.stringCheckBox = stringCheckBox;
        prefsEditor.putBoolean("stringCheckBox", stringCheckBox);
        prefsEditor.commit();
    }

    public void setPercussionCheckBox(Boolean percussionCheckBox) {
        this.percussionCheckBox = percussionCheckBox;
        prefsEditor.putBoolean("percussionCheckBox", percussionCheckBox);
        prefsEditor.commit();
    }

    public void setWindCheckBox(Boolean windCheckBox) {
        this.windCheckBox = windCheckBox;
        prefsEditor.putBoolean("windCheckBox", windCheckBox);
        prefsEditor.commit();
    }

    public void setStereoMode(Boolean stereoMode) {
        this.stereoMode = stereoMode;
        prefsEditor.putBoolean("StereoMode", stereoMode);
        prefsEditor.commit();
    }

    public void setMobileService(String mobileService) {
        this.mobileService = mobileService;
        prefsEditor.putString("MobileService", mobileService);
        prefsEditor.commit();
    }

    /**
     * Reads the in-memory mode and time signature, so it reflects setters called since loading
     * without touching storage.
     */
    public int getBarLength(){
        return ChordTable.computeTotal(mode, beatNumerator, beatDenominator);
    }

    /**
     * Public so the fields can be re-synced from storage; another AppSettings instance on the same
     * file writes only its own fields, which leaves this one stale until this is called.
     */
    public void loadSettings() {
        try {
            readPreferences();
        }
        catch(ClassCastException e) {

            // The custom key is set before recordException so that the recorded report carries it.
            FirebaseCrashlytics.getInstance().setCustomKey("Settings", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e("Error", "Data prefs mismatch -  clearing preferences");
            // clear removes every key in the default preferences file, not only the ones read
            // here; after the commit no key remains, so the second read below assigns every
            // default.
            prefsEditor.clear().commit();

            // read default preferences
            readPreferences();
        }
    }

    /**
     * Only the composition and rhythm counters have setters here; the chord, melody and recording
     * counters are only loaded.
     */
    public void setAutomaticCompositionConsec(int automaticCompositionConsec) {
        this.automaticCompositionConsec = automaticCompositionConsec;
        prefsEditor.putInt("automaticCompositionConsec", automaticCompositionConsec);
        prefsEditor.commit();
    }

    public void setAutomaticRhythmConsec(int automaticRhythmConsec) {
        this.automaticRhythmConsec = automaticRhythmConsec;
        prefsEditor.putInt("automaticRhythmConsec", automaticRhythmConsec);
        prefsEditor.commit();
    }

    public void setServerTester(Boolean serverTester) {

        this.serverTester = serverTester;
        prefsEditor.putBoolean("serverTester", serverTester);
        prefsEditor.commit();

    }

    public void setBecomeTester(Boolean becomeTester) {

        this.becomeTester = becomeTester;
        prefsEditor.putBoolean("becomeTester", becomeTester);
        prefsEditor.commit();

    }

    public void setLastDateCheckedInstruments(String lastDateCheckedInstruments) {

        this.lastDateCheckedInstruments = lastDateCheckedInstruments;
        prefsEditor.putString("lastDateCheckedInstruments", lastDateCheckedInstruments);
        prefsEditor.commit();

    }

    public void setDaysToCheckNewInstr(int daysToCheckNewInstr) {

        this.daysToCheckNewInstr = daysToCheckNewInstr;
        prefsEditor.putInt("daystochecknewInstr", daysToCheckNewInstr);
        prefsEditor.commit();

    }


    public void setAppRated(Boolean appRated) {

        this.appRated = appRated;
        prefsEditor.putBoolean("apprated", appRated);
        prefsEditor.commit();

    }

    public void setDownloadedCheckBox(Boolean downloadedCheckBox) {

        this.downloadedCheckBox = downloadedCheckBox;
        prefsEditor.putBoolean("downloadedCheckBox", downloadedCheckBox);
        prefsEditor.commit();

    }


    public void setNotDownloadedCheckBox(Boolean notDownloadedCheckBox) {

        this.notDownloadedCheckBox = notDownloadedCheckBox;
        prefsEditor.putBoolean("notdownloadedCheckBox", notDownloadedCheckBox);
        prefsEditor.commit();

    }

    /**
     * Stored with putFloat to match the getFloat in readPreferences; writing this key as another
     * type would send loading down the ClassCastException path.
     */
    public void setLastVolumeUsedRhythm(float volumeUsed) {
        this.lastVolumeUsedRhythm =volumeUsed;
        prefsEditor.putFloat("lastVolumeUsedRhythm", volumeUsed);
        prefsEditor.commit();

    }

    /**
     * Of the four first-time empty flags, only this one has a setter here.
     */
    public void setFirstTimeRhythmEmpty(Boolean firstTimeEmpty)
    {
        this.firstTimeRhythmEmpty =firstTimeEmpty;
        prefsEditor.putBoolean("firstTimeRhythmEmpty", firstTimeEmpty);
        prefsEditor.commit();
    }

}
