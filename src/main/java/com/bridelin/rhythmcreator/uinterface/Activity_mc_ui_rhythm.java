/*
 * Hosts the rhythm editor screen and keeps its controls, the shared AppSettings and the editor in
 * step. Tempo, meter and loop changes go both to settings and to the editor. Child screens open
 * through ActivityResultLauncher objects, and dim and clearDim tint the top layout while one is
 * up. Save, update and random-rhythm results come back through the SaveCallback and
 * RandomRhythmListener methods, and the public methods at the end let other code drive the play
 * button, time label, pickers and ads.
 */
package com.bridelin.rhythmcreator.uinterface;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.bridelin.rhythmcreator.uinterface.rhythmcreator.RhythmMainEditor;

import java.util.ArrayList;
import java.util.List;

import ads.AdMobAds;
import ads.AdTracker;
import ads.HmsAds;
import app.popup.RandomRhythmDialog;
import app.popup.SaveElementDialog;
import app.popup.callback.SaveCallback;
import app.rhythm.Instrument;
import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;
import listeners.RandomRhythmListener;
import storage.StorageUtils;

/**
 * The launcher: the rhythm editor with its controls. It starts on a new one-bar rhythm with the
 * default rows.
 */
public class Activity_mc_ui_rhythm extends AppCompatActivity implements SaveCallback, RandomRhythmListener {
    static final String TAG = Activity_mc_ui_rhythm.class.getSimpleName();
    static final String[] METERS = {"4/4", "3/4", "2/4", "6/8"};

    /**
     * Cleared after a successful save or a load from the library, and set when a random rhythm
     * replaces the grid.
     */
    public boolean hasChanges;
    AppSettings settings;
    RhythmMainEditor editor;
    Button playButton;
    ToggleButton loopButton;
    ToggleButton soundButton;
    Spinner bpmSpinner;
    Spinner meterSpinner;
    TextView titleView;
    TextView timeView;
    LinearLayout toplayout;
    /**
     * Null when the pro version is on. showInterstitial checks for that, and the share button
     * passes the value to the editor as it is.
     */
    AdTracker adTracker;
    /**
     * All four are registered in onCreate, before the activity starts, as the result API requires.
     */
    ActivityResultLauncher<Intent> libraryLauncher, instrumentLauncher, volumeLauncher, screenLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mc_ui_rhythm);
        settings = new AppSettings(this);
        editor = findViewById(R.id.editor);
        playButton = findViewById(R.id.btn_play);
        loopButton = findViewById(R.id.btn_loop);
        soundButton = findViewById(R.id.btn_sound);
        bpmSpinner = findViewById(R.id.spinner_bpm);
        meterSpinner = findViewById(R.id.spinner_meter);
        titleView = findViewById(R.id.tv_title);
        timeView = findViewById(R.id.tv_time);
        toplayout = findViewById(R.id.toplayout);
        if (!settings.proVersion) {
            // The mobileService setting picks the ad service: "hms" gives HmsAds and any other
            // value gives AdMobAds.
            adTracker = settings.mobileService.equals("hms") ? new HmsAds() : new AdMobAds();
            adTracker.init(this);
        }
        // Launchers must exist before any click below can launch one.
        registerLaunchers();
        findViewById(R.id.btn_library).setOnClickListener(v ->
                launch(libraryLauncher, new Intent(this, Activity_mu_ui_CompLibrary.class).putExtra("show", "rhythm")));
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            dim();
            // Overwrite is offered only when the open rhythm has a stored id above 0; a rhythm
            // that was never stored can only be saved as new.
            new SaveElementDialog(this, editor.getElementType(), this, editor.getRhythmName(), editor.getRhythmAuthor(),
                    editor.getMusicalElement().getId() > 0 ? SaveElementDialog.MODE_BOTH : SaveElementDialog.MODE_SAVE).show();
        });
        findViewById(R.id.btn_random).setOnClickListener(v -> {
            // Playback stops before the random dialog opens, because the dialog is handed the
            // editor's audio player.
            resetPlaybackUi();
            dim();
            new RandomRhythmDialog(this, this, editor.getRhythmRoll(), settings, editor.getAudioPlayer()).show();
        });
        findViewById(R.id.btn_share).setOnClickListener(v -> editor.showPlaybackDialog(adTracker));
        findViewById(R.id.btn_settings).setOnClickListener(v -> launch(screenLauncher, new Intent(this, newSettings.class)));
        findViewById(R.id.btn_help).setOnClickListener(v -> openTutorial());

        playButton.setOnClickListener(v -> {
            // One button toggles playback: it stops audio that is playing and otherwise starts it.
            if (editor.isAudioPlaying()) resetPlaybackUi();
            else startPlayback();
        });
        // The loop toggle shows the ruler's end marker, and startPlayback also reads its checked
        // state each time to decide whether to loop.
        loopButton.setOnCheckedChangeListener((b, checked) -> editor.setPlaybackEndVisible(checked));
        soundButton.setOnCheckedChangeListener((b, checked) -> editor.setPlaybackPaused(checked));
        initBpmSpinner();
        initMeterSpinner();

        // Id 0 loads a new rhythm; the meter spinner uses the same call to start over.
        editor.loadElement(this, settings, 0);
        updateRhythmTitle(editor.getMusicalElement());
        if (settings.firstTimeRhythmEmpty) {
            settings.setFirstTimeRhythmEmpty(false);
            // Posted so that it runs after layout, because the tutorial records on-screen
            // positions that are only known once views are measured. The flag is cleared first, so
            // it opens only once.
            toplayout.post(this::openTutorial);
        }
    }

    private void registerLaunchers() {
        libraryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            clearDim();
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                resetPlaybackUi();
                // A missing selectedId gives 0, which loads a new rhythm. The picked rhythm's own
                // bpm then becomes the setting, and the spinner is rebuilt so that it lists that
                // value.
                editor.loadElement(this, settings, (int) result.getData().getLongExtra("selectedId", 0));
                settings.setBpm(editor.getMusicalElement().getBpm());
                initBpmSpinner();
                hasChanges = false;
            }
        });
        instrumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            clearDim();
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                // Only the chosen instrument's id comes back. loadById fills in the rest, and the
                // row is added only when that load returns true.
                Instrument instrument = new Instrument();
                instrument.setId(result.getData().getLongExtra("selectedId", 0));
                try {
                    if (instrument.loadById(this)) editor.addInstrumentRow(instrument);
                } catch (Exception e) {
                    // Failures are only logged, and the screen carries on.
                    Log.e(TAG, "Error adding a row: " + e.getMessage());
                }
            }
        });
        // "delete" = "S" comes back while the confirm dialog is open: that dialog clears the dim.
        volumeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getData() == null || !"S".equals(result.getData().getStringExtra("delete"))) clearDim();
        });
        // The settings screen and the tutorial share this launcher, so after either one, settings
        // are read again and the bpm spinner is rebuilt to show the reloaded tempo.
        screenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            clearDim();
            settings.loadSettings();
            initBpmSpinner();
        });
    }

    private void launch(ActivityResultLauncher<Intent> launcher, Intent intent) {
        // Every launch through here dims the top layout, and each launcher's result handler clears
        // the dim.
        dim();
        launcher.launch(intent);
    }

    private void dim() {
        toplayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
    }

    private void clearDim() {
        toplayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparente));
    }

    /** The tutorial points at the controls where they are on the screen. */
    private void openTutorial() {
        // The tutorial overlay gets what it needs in ContentValues: the element type, whether the
        // grid has notes, and positions keyed by name with posx and posy suffixes.
        ContentValues values = new ContentValues();
        values.put("elementtype", editor.getElementType());
        values.put("hasContent", editor.hasActiveNotes());
        // the part of the grid on the screen
        Rect grid = new Rect();
        editor.getGridLayout().getGlobalVisibleRect(grid);
        values.put("chposx", grid.left);
        values.put("chposy", grid.top);
        values.put("chwidth", grid.width());
        values.put("chheight", grid.height());
        putPosition(values, "varita", findViewById(R.id.btn_random));
        putPosition(values, "save", findViewById(R.id.btn_save));
        // The editor gives the add-row button as x, y, width and height.
        int[] add = editor.getAddRowImageButtonPosition();
        values.put("addposx", add[0]);
        values.put("addposy", add[1]);
        values.put("addposw", add[2]);
        values.put("addposh", add[3]);
        putPosition(values, "slash", meterSpinner);
        putPosition(values, "library", findViewById(R.id.btn_library));
        putPosition(values, "bpm", bpmSpinner);
        // Goes through screenLauncher, so closing the tutorial also reloads settings.
        launch(screenLauncher, new Intent(this, Activity_mc_ui_tutorial.class).putExtra("contentvalues", values));
    }

    private static void putPosition(ContentValues values, String key, View view) {
        int[] location = new int[2];
        // getLocationOnScreen gives absolute pixels; only x and y are stored, not the size.
        view.getLocationOnScreen(location);
        values.put(key + "posx", location[0]);
        values.put(key + "posy", location[1]);
    }

    @Override
    public void onSave(String name, String author) {
        clearDim();
        // Save always writes a new rhythm of the user's own, also when a stored one is open.
        if (editor.saveNewElement(name, author, settings.bpm, false, true)) {
            // The flag and the title change only when the save succeeds. The dim was already
            // cleared either way.
            hasChanges = false;
            updateRhythmTitle(editor.getMusicalElement());
        }
    }

    @Override
    public void onUpdate(String name, String author) {
        clearDim();
        // Overwrites the open rhythm, with the same success rule as onSave.
        if (editor.saveExistingElement(name, author, false)) {
            hasChanges = false;
            updateRhythmTitle(editor.getMusicalElement());
        }
    }

    @Override
    public void onCancel() {
        clearDim();
    }

    @Override
    public void onRhythmSelected(Rhythm rhythm, boolean isNew) {
        // The random rhythm becomes the editor's element, and its notes are copied into the grid.
        // It counts as an unsaved change.
        editor.setMusicalElement(rhythm);
        editor.syncNotesFromElement(true);
        hasChanges = true;
        updateRhythmTitle(rhythm);
    }

    /** The dialog took the player's listeners: the editor gets its own back. */
    @Override
    public void onDialogClosed() {
        editor.resetAudioPlayer();
        clearDim();
    }

    private void initBpmSpinner() {
        List<Integer> values = new ArrayList<>();
        // Offers 31 values, 30 to 180 in steps of 5. A stored bpm off that grid, for example 92,
        // is added at the end so it can still be shown as selected.
        for (int bpm = 30; bpm <= 180; bpm += 5) values.add(bpm);
        if (!values.contains(settings.bpm)) values.add(settings.bpm);
        bpmSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        // The false argument selects without animation.
        bpmSpinner.setSelection(values.indexOf(settings.bpm), false);
        bpmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int bpm = values.get(position);
                // A selection equal to the current setting is ignored, so setting the initial
                // selection or rebuilding the spinner does not push the tempo again.
                if (bpm != settings.bpm) {
                    settings.setBpm(bpm);
                    // The new tempo goes to the setting and to the editor's playback.
                    editor.setPlaybackBpm(bpm);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initMeterSpinner() {
        // Finds the stored meter as "num/den" in METERS. An unlisted meter gives -1, so the
        // spinner shows the first entry, 4/4, and the settings are left unchanged.
        int current = java.util.Arrays.asList(METERS).indexOf(settings.beatNumerator + "/" + settings.beatDenominator);
        meterSpinner.setSelection(Math.max(current, 0), false);
        meterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, "6/8" splits into 6 and 8.
                String[] meter = METERS[position].split("/");
                int num = Integer.parseInt(meter[0]);
                int den = Integer.parseInt(meter[1]);
                // The meter changes only while the grid is empty (setSpinnersEnabled): the editor
                // starts over on a new rhythm in that meter.
                if (num != settings.beatNumerator || den != settings.beatDenominator) {
                    resetPlaybackUi();
                    settings.setBeatNumerator(num);
                    settings.setBeatDenominator(den);
                    // Playback is stopped and the new meter is stored before the reload, so the
                    // new rhythm is built in that meter.
                    editor.loadElement(Activity_mc_ui_rhythm.this, settings, 0);
                    updateRhythmTitle(editor.getMusicalElement());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Plays the grid from the ruler's start marker, looping when the loop control is on. */
    public void startPlayback() {
        try {
            if (editor.startPlayback(settings.bpm, settings.mode, settings.beatNumerator,
                    settings.beatDenominator, loopButton.isChecked())) {
                // The button turns to stop only when the editor reports that playback started. An
                // exception is logged and leaves the button text unchanged.
                playButton.setText(R.string.rc_stop);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting playback: " + e.getMessage());
        }
    }

    /** Stops playback and puts the play control back. */
    public void resetPlaybackUi() {
        editor.stopAudio();
        playButton.setText(R.string.rc_play);
    }

    /** 1: playback finished, 3: aborted. */
    public void onPlaybackStateChanged(int state) {
        // Any other state leaves the button as it is.
        if (state == 1 || state == 3) {
            playButton.setText(R.string.rc_play);
        }
    }

    /** The meter can't change while the grid holds notes. */
    public void setSpinnersEnabled(boolean enabled) {
        meterSpinner.setEnabled(enabled);
    }

    /** frames at 48 kHz */
    public void setPlaybackTime(long frames) {
        // Frames become milliseconds at 48,000 per second; for example, 96,000 frames give 2000
        // ms.
        timeView.setText(AppUtils.formatTime(frames * 1000 / 48000));
    }

    public void updateRhythmTitle(MelodyBase element) {
        String name = element != null ? element.getName() : null;
        // A null element, a null name or an empty name shows the new-rhythm title.
        titleView.setText(name == null || name.isEmpty() ? getString(R.string.rc_new_rhythm) : name);
    }

    public boolean hasWritableStorage() {
        int state = StorageUtils.getState(this);
        // The not-writable state shows a toast and returns false. Any other state returns true
        // only when it is STATE_WRITABLE, without a message.
        if (state == StorageUtils.STATE_NOT_WRITABLE) {
            CustomToast.showToast(this, getString(R.string.external_storage_no_writable), Toast.LENGTH_LONG, true);
            return false;
        } else return state == StorageUtils.STATE_WRITABLE;
    }

    public void openInstrumentPicker(String[] idnames) {
        // Reuses the library screen in rhythminstrument mode and passes the given idnames on as
        // instidnames.
        launch(instrumentLauncher, new Intent(this, Activity_mu_ui_CompLibrary.class)
                .putExtra("show", "rhythminstrument").putExtra("instidnames", idnames));
    }

    /** The channel pop-up for one row; the editor registers the row's actions with DialogManager. */
    public void openVolumeEditor(int x, int y, int volume, int channelType, long instrumentId,
                                 boolean muted, boolean solo, boolean playing, String[] idnames) {
        // Launches directly instead of going through launch, so no dim is applied here. The volume
        // result handler does the clearing.
        volumeLauncher.launch(new Intent(this, Activity_mc_ui_volume_seekbar.class)
                .putExtra("posx", x).putExtra("posy", y).putExtra("volume", volume)
                .putExtra("channelType", channelType).putExtra("idinstrument", instrumentId)
                .putExtra("muted", muted).putExtra("solo", solo).putExtra("isplaying", playing)
                .putExtra("instidnames", idnames));
    }

    public void showInterstitial() {
        // Does nothing for pro users, whose adTracker is null. The boolean from showAd is not
        // used.
        if (adTracker != null) adTracker.showAd(this);
    }
}
