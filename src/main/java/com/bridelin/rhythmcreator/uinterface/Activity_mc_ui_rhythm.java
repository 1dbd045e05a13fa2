package com.bridelin.rhythmcreator.uinterface;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.bridelin.rhythmcreator.uinterface.rhythmcreator.RhythmMainEditor;

import java.util.ArrayList;
import java.util.List;

import app.rhythm.MelodyBase;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;
import storage.StorageUtils;

/**
 * The launcher: the rhythm editor with its controls. It starts on a new one-bar rhythm with the
 * default rows.
 */
public class Activity_mc_ui_rhythm extends AppCompatActivity {
    static final String TAG = Activity_mc_ui_rhythm.class.getSimpleName();
    static final String[] METERS = {"4/4", "3/4", "2/4", "6/8"};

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

        playButton.setOnClickListener(v -> {
            if (editor.isAudioPlaying()) resetPlaybackUi();
            else startPlayback();
        });
        loopButton.setOnCheckedChangeListener((b, checked) -> editor.setPlaybackEndVisible(checked));
        soundButton.setOnCheckedChangeListener((b, checked) -> editor.setPlaybackPaused(checked));
        initBpmSpinner();
        initMeterSpinner();

        editor.loadElement(this, settings, 0);
        updateRhythmTitle(editor.getMusicalElement());
    }

    private void initBpmSpinner() {
        List<Integer> values = new ArrayList<>();
        for (int bpm = 40; bpm <= 240; bpm += 5) values.add(bpm);
        if (!values.contains(settings.bpm)) values.add(settings.bpm);
        bpmSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        bpmSpinner.setSelection(values.indexOf(settings.bpm), false);
        bpmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int bpm = values.get(position);
                if (bpm != settings.bpm) {
                    settings.setBpm(bpm);
                    editor.setPlaybackBpm(bpm);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initMeterSpinner() {
        int current = java.util.Arrays.asList(METERS).indexOf(settings.beatNumerator + "/" + settings.beatDenominator);
        meterSpinner.setSelection(Math.max(current, 0), false);
        meterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] meter = METERS[position].split("/");
                int num = Integer.parseInt(meter[0]);
                int den = Integer.parseInt(meter[1]);
                // The meter changes only while the grid is empty (setSpinnersEnabled): the editor
                // starts over on a new rhythm in that meter.
                if (num != settings.beatNumerator || den != settings.beatDenominator) {
                    resetPlaybackUi();
                    settings.setBeatNumerator(num);
                    settings.setBeatDenominator(den);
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
        timeView.setText(AppUtils.formatTime(frames * 1000 / 48000));
    }

    public void updateRhythmTitle(MelodyBase element) {
        String name = element != null ? element.getName() : null;
        titleView.setText(name == null || name.isEmpty() ? getString(R.string.rc_new_rhythm) : name);
    }

    public boolean hasWritableStorage() {
        int state = StorageUtils.getState(this);
        if (state == StorageUtils.STATE_NOT_WRITABLE) {
            CustomToast.showToast(this, getString(R.string.external_storage_no_writable), Toast.LENGTH_LONG, true);
            return false;
        } else return state == StorageUtils.STATE_WRITABLE;
    }

    // The library, the channel pop-up and the ads come with the editor's dialogs.

    public void openInstrumentPicker(String[] idnames) {
    }

    public void openVolumeEditor(int x, int y, int volume, int channelType, long instrumentId,
                                 boolean muted, boolean solo, boolean playing, String[] idnames) {
    }

    public void showInterstitial() {
    }
}
