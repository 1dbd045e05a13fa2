/*
 * Shows a small floating popup for editing one row's volume, mute, solo and instrument, positioned
 * near the screen point passed in the launching intent. onCreate reads the row's current state
 * from the intent extras, fills the controls, then attaches listeners that pass each change to the
 * DialogManager singleton as soon as it happens. The instrument button opens the library screen
 * through the result launcher, and the returned id is loaded into an Instrument that relabels the
 * button and is handed to DialogManager. Delete returns RESULT_OK with a "delete" extra before
 * closing, while cancel only closes.
 */
package com.bridelin.rhythmcreator.uinterface;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bridelin.rhythmcreator.R;

import app.rhythm.Instrument;
import listeners.DialogManager;

import java.util.Objects;

public class Activity_mc_ui_volume_seekbar extends AppCompatActivity {

    SeekBar volumeBar;
    TextView volumeLevel;
    ImageView deleteButton;
    Button instrumentButton;
    ToggleButton muteToggle;
    ToggleButton soloToggle;
    ImageButton cancelButton;
    ActivityResultLauncher<Intent> launcher;

    /**
     * Screen offset in pixels from the caller, used as the popup window's top-left position after
     * the vertical adjustment in onCreate.
     */
    int posX;
    int posY;
    /**
     * Mirrors the seek bar progress and is refreshed from it in every seek bar callback.
     */
    int volume;
    /**
     * Decides whether the instrument button is usable (types 2, 4 and 8), which library mode it
     * opens (8 differs) and the vertical offset of the window.
     */
    int channelType;
    long instrumentId;
    boolean muted;
    boolean solo;
    boolean isPlaying;

    /**
     * Forwarded to the library only for channel type 8, and set to an empty array when the
     * launching intent omits it.
     */
    String[] instrumentIds;

    private void hideSystemUi() {
        // Hide navigation bar and keep status bar hidden
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // Allow temporary system bar showing
    }

    private void setupListeners() {
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic progress changes also reach DialogManager;
                // onCreate sets the initial progress before this listener is attached, so opening
                // the popup does not resend the volume.
                volume = seekBar.getProgress();
                DialogManager.getInstance().setVolume(volume);
                volumeLevel.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                volume = seekBar.getProgress();
                DialogManager.getInstance().setVolume(volume);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volume = seekBar.getProgress();
                DialogManager.getInstance().setVolume(volume);
            }
        });

        // Mute and solo exclude each other: checking one calls setChecked(false) on the other,
        // which fires that toggle's listener and also sends its false state to DialogManager.
        muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DialogManager.getInstance().setMuted(isChecked);
                if(isChecked){
                    muted = true;
                    soloToggle.setChecked(false);
                }else{
                    muted = false;
                }
            }
        });

        soloToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DialogManager.getInstance().setSolo(isChecked);
                if(isChecked){
                    solo = true;
                    muteToggle.setChecked(false);
                }else{
                    solo = false;
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The row is removed through DialogManager first, and the "delete" extra then lets
                // the caller react to the removal once this screen finishes.
                DialogManager.getInstance().deleteRow();
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("delete", "S");
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        instrumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel type 8 opens the library in rhythm-instrument mode with the id list, and
                // every other type opens the plain instrument list; both results come back to the
                // launcher callback.
                if(channelType == 8) {
                    Intent intent = new Intent(Activity_mc_ui_volume_seekbar.this, Activity_mu_ui_CompLibrary.class);
                    intent.putExtra("show", "rhythminstrument");
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("instidnames", instrumentIds);
                    intent.putExtras(bundle);
                    launcher.launch(intent);
                }else{
                    Intent intent = new Intent(Activity_mc_ui_volume_seekbar.this, Activity_mu_ui_CompLibrary.class);
                    intent.putExtra("show", "instrument");
                    launcher.launch(intent);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setResult, so the caller gets the default cancelled result, and
                // changes already sent to DialogManager are not undone.
                finish();
            }
        });

        // Initialize the ActivityResultLauncher
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any other result code, such as the library closing without a choice,
                        // leaves the button and the DialogManager instrument unchanged.
                        if (result.getResultCode() == RESULT_OK) {
                            // Handle the Intent.
                            Intent intent = result.getData();
                            // The library must attach data to an OK result, because requireNonNull
                            // throws when it is missing.
                            Objects.requireNonNull(intent);
                            // A missing "selectedId" reads as 0, which loads the instrument named
                            // "piano" instead of looking one up by id.
                            instrumentId = intent.getLongExtra("selectedId", 0);
                            Instrument instrument = new Instrument();
                            if(instrumentId==0) {
                                instrument.setIdentifier("piano");
                                instrument.loadByName(Activity_mc_ui_volume_seekbar.this);
                            }else{
                                instrument.setId(instrumentId);
                                instrument.loadById(Activity_mc_ui_volume_seekbar.this);
                            }
                            instrumentButton.setText(instrument.getName());
                            Drawable icon = instrument.loadIcon(Activity_mc_ui_volume_seekbar.this);
                            // setCompoundDrawables uses the drawable's own bounds, so the icon is
                            // given a 60 by 60 pixel box before it is attached.
                            icon.setBounds(0, 0, 60, 60);
                            instrumentButton.setCompoundDrawables(icon, null, null, null);
                            DialogManager.getInstance().setInstrument(instrument);
                        }
                    }
                });
    }

    /**
     * INVISIBLE keeps the button's layout space, so the popup layout does not shift for channel
     * types that cannot choose an instrument.
     */
    private void updateInstrumentButton() {
        // Only these channel types let the user pick an instrument
        if( channelType == 2 || channelType == 4 || channelType == 8){
            instrumentButton.setVisibility(View.VISIBLE);
            instrumentButton.setEnabled(true);
        }else{
            instrumentButton.setVisibility(View.INVISIBLE);
            instrumentButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_iu_volume_seekbar);

        Intent intent = getIntent();
        // The launching intent must carry an extras bundle, because getExtras() is dereferenced
        // directly.
        instrumentIds = intent.getExtras().getStringArray("instidnames");
        if(instrumentIds==null)
            instrumentIds = new String[0];

        // Each absent extra falls back to 0 or false, so a missing channelType hides the
        // instrument button and a missing id skips the label lookup.
        posX = intent.getIntExtra("posx", 0);
        posY = intent.getIntExtra("posy", 0);
        volume = intent.getIntExtra("volume", 0);
        channelType= intent.getIntExtra("channelType", 0);
        instrumentId= intent.getLongExtra("idinstrument", 0);
        muted = intent.getBooleanExtra("muted", false);
        solo = intent.getBooleanExtra("solo", false);
        isPlaying = intent.getBooleanExtra("isplaying", false);

        // The progress and the mute and solo states are set here, before setupListeners runs, so
        // restoring them sends nothing to DialogManager.
        volumeBar = findViewById(R.id.volume);
        volumeLevel = findViewById(R.id.volumelevel);
        volumeBar.setProgress(volume);
        volumeLevel.setText("" + volume);

        deleteButton = findViewById(R.id.btndeleterow);
        instrumentButton = findViewById(R.id.spinstrument);
        cancelButton = findViewById(R.id.btncancel);

        muteToggle = findViewById(R.id.mute);
        soloToggle = findViewById(R.id.solo);

        muteToggle.setChecked(muted);
        soloToggle.setChecked(solo);

        hideSystemUi();
        setupListeners();

        // Enablement is decided in order: first enabled, then disabled for unsupported channel
        // types, then disabled while playing. For example, channelType 4 with isplaying true ends
        // visible but disabled.
        instrumentButton.setEnabled(true);
        updateInstrumentButton();
        if(isPlaying)
            instrumentButton.setEnabled(false);

        Instrument instrument = new Instrument();

        // The button label and icon are loaded only for a nonzero id on a supported channel type;
        // otherwise the button keeps the text from the layout.
        if(instrumentId!=0 && channelType==2
                || instrumentId!=0 && channelType==4
                || instrumentId!=0 && channelType==8) {
            instrument.setId(instrumentId);
            instrument.loadById(this);
            instrumentButton.setEnabled(!isPlaying);

            instrumentButton.setText(instrument.getName());
            Drawable icon = instrument.loadIcon(this);
            icon.setBounds(0, 0, 60, 60);
            instrumentButton.setCompoundDrawables(icon, null, null, null);
        }

        // Set the window properties for floating/pop-up behavior
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starting from a copy of the current attributes keeps the fullscreen flag and other
        // existing settings when only size, position and animation are replaced.
        params.copyFrom(getWindow().getAttributes());

        // Sizes are given in density-independent units and converted to pixels, so at density 2.0
        // the popup is 1000 by 440 pixels.
        float density = getResources().getDisplayMetrics().density;
        params.width = (int) (500 * density); // Width in pixels
        params.height = (int) (220 * density); // Height in pixels

        // Position the dialog at the specified X and Y coordinates
        params.gravity = Gravity.TOP | Gravity.LEFT; // You can change gravity as needed
        params.x = posX; // X offset
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner. Type 8 is lifted 83
        // dp instead of 58 dp, so at density 2.0 and posY 600 y becomes 434 rather than 484.
        if(channelType==8) {
            params.y = posY - (int) (density * 83);
        }else{
            params.y = posY - (int) (density * 58);
        }
        // Set animation
        params.windowAnimations = R.style.LeftRightDialogAnimation;

        // Hide navigation bar and keep status bar hidden
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // Allow temporary system bar showing

        // Keep the window focusable
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Apply the params to the window
        getWindow().setAttributes(params);

        // Transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
