/*
 * Lets the user generate random rhythms at a chosen complexity, hear them on a shared AudioPlayer
 * and insert the chosen one through a RandomRhythmListener. The constructor registers this dialog
 * as the player's only listener. For non-pro settings it also creates and loads an interstitial
 * ad, whose close or completion inserts currentRhythm and dismisses the dialog. show() builds the
 * views and wires the buttons. Create and Similar call generateRhythm(), which reads the
 * complexity spinner through buildRhythmParams(), and then play() runs the rhythm on the player.
 * Playback callbacks are posted to the UI thread to swap the replay icon.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ads.AdMobAds;
import ads.AdTracker;
import ads.HmsAds;

import adcallbacks.AdCloseListener;

import app.audio.AudioPlayer;
import app.audio.PlaybackListener;
import app.catalog.ApiUrls;
import app.rhythm.ChordTable;
import app.rhythm.Instrument;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.util.AppSettings;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;

import listeners.RandomRhythmListener;

import java.io.IOException;
import java.util.List;

/**
 * Rhythm generator dialog with complexity options, similar generation, insert, playback and ad tracking.
 */
public class RandomRhythmDialog implements PlaybackListener {
    private final static String LOG_TAG = "g";

    private final RandomRhythmListener randomRhythmListener ;
    private final Context context;
    private AlertDialog dialog;

    private Spinner complexitySpinner;
    private Button similarButton;
    private Button createButton;
    private Button insertButton;
    private ImageButton replayButton;
    private ImageButton loopButton;
    private ImageButton backButton;

    /**
     * Label of the last complexity read by buildRhythmParams(), used only in the ad event log. It
     * is null until the first read and keeps its old value when the spinner matches no option.
     */
    private String patternName;

    private final AppSettings settings;

    private final AudioPlayer player;
    private final RhythmInstrumentList rhythmSource;
    /**
     * The last generated rhythm. It is null until Create, Similar or Insert generates one, and it
     * stays unchanged when generation throws.
     */
    private Rhythm currentRhythm;

    /**
     * Null in pro mode or when mobileService is neither "hms" nor "gms". Every use in this class
     * checks it for null.
     */
    private AdTracker interstitialAd;

    public RandomRhythmDialog(Context context, RandomRhythmListener receiver, RhythmInstrumentList rhythmSet,
                              AppSettings config, AudioPlayer player) {
        this.context = context;
        this.randomRhythmListener = receiver;
        this.settings = config;
        this.player = player;
        // Clearing the listeners first makes this dialog the player's only registered listener for
        // playback events.
        this.player.clearListeners();
        this.player.addListener(this);
        rhythmSource = rhythmSet;
        if (!settings.proVersion && interstitialAd == null) {
            // The ad implementation follows settings.mobileService: "hms" gives HmsAds and "gms"
            // gives AdMobAds. Any other value leaves no ad, and showInterstitial() then does
            // nothing.
            if (settings.mobileService.equals("hms")) {
                interstitialAd = new HmsAds();
                interstitialAd.init(context);
                interstitialAd.setAdUnitId(context.getString(R.string.RandomRhythmIntersticialHms));
            } else if (settings.mobileService.equals("gms")) {
                interstitialAd = new AdMobAds();
                interstitialAd.init(context);
                interstitialAd.setAdUnitId(context.getString(R.string.RandomRhythmIntersticial));
            }
            if (interstitialAd != null) interstitialAd.loadAd();
            // This only prepares the ad and installs its close listener. The ad itself is
            // displayed later, through showAd() in the Insert handler.
            showInterstitial();
        }
    }

    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.prepare(context);
            // Once the ad is closed the current rhythm is inserted and the dialog closes.
            interstitialAd.setAdCloseListener(new AdCloseListener() {
                @Override
                public void onAdClosed() {
                    // Uses the dialog field, which is assigned in show(), so show() must have run
                    // before the ad closes or completes.
                    randomRhythmListener.onRhythmSelected(currentRhythm, false);
                    randomRhythmListener.onDialogClosed();
                    dialog.dismiss();
                }

                @Override
                public void onAdFailed(int errorCode) {

                }

                @Override
                public void onAdCompleted(){
                    randomRhythmListener.onRhythmSelected(currentRhythm, false);
                    randomRhythmListener.onDialogClosed();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Reads the selected complexity and returns the matching pattern parameters.
     */
    private String[] buildRhythmParams() {
        String selectedComplexity = (String) complexitySpinner.getSelectedItem();
        String complexities[] = context.getResources().getStringArray(R.array.rhythm_complexity_options);
        // The linear scan keeps the last matching index. If the selected item is not among the
        // resource options, idx stays -1 and is still passed to ChordTable.
        int idx = -1;
        for (int i = 0; i < complexities.length; i++) {
            if (selectedComplexity.equals(complexities[i])) {
                idx = i;
            }
        }

        // Indexes 0, 1 and 2 map to the LOW, MEDIUM and HIGH labels. For example, selecting the
        // second spinner option gives idx 1 and MEDIUM_PATTERN.
        if (idx == 0) {
            patternName = "LOW_PATTERN";
        }
        if (idx == 1) {
            patternName = "MEDIUM_PATTERN";
        }
        if (idx == 2) {
            patternName = "HIGH_PATTERN";
        }
        // The pattern set depends on the complexity index and on the time signature from settings.
        return ChordTable.patternsFor(idx, settings.beatNumerator, settings.beatDenominator);
    }

    private void setupListeners() {
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first, so nothing keeps playing once the dialog is
                // dismissed.
                stop();
                boolean isNew = false;
                // If nothing has been generated yet, Insert creates a fresh rhythm first and flags
                // it as new for the listener.
                if (currentRhythm == null) {
                    generateRhythm(false);
                    isNew = true;
                }
                // Pro users insert at once. Others try the interstitial first. Only when there is
                // no ad, or showAd() returns false, does the online check decide between inserting
                // and showing the internet-error toast.
                if (settings.proVersion) {
                    randomRhythmListener.onRhythmSelected(currentRhythm, isNew);
                    randomRhythmListener.onDialogClosed();
                    dialog.dismiss();
                } else if (interstitialAd == null || !interstitialAd.showAd((Activity)context)) {
                    try {
                        // isOnline() can throw. Both exceptions are only printed, and the dialog
                        // stays open.
                        if (ApiUrls.isOnline()) {
                            randomRhythmListener.onRhythmSelected(currentRhythm, isNew);
                            randomRhythmListener.onDialogClosed();
                            dialog.dismiss();
                        } else {
                            CustomToast.showToast((Activity)RandomRhythmDialog.this.context,
                                                 RandomRhythmDialog.this.context.getString(R.string.internetError),Toast.LENGTH_SHORT, true);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The event is logged on every Insert tap while an ad object exists, whether or
                // not the rhythm was inserted.
                if (interstitialAd != null) {
                    interstitialAd.logEvent("Random", AdTracker.EVENT_ACTION, "Melody", patternName);
                }
            }
        }); //insertButton

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                // Back closes the dialog without selecting a rhythm, but onDialogClosed is still
                // reported.
                dialog.dismiss();
                randomRhythmListener.onDialogClosed();
            }
        }); //backButton

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    stop();
                    // Create always builds a brand-new rhythm (derived false) and plays it. Any
                    // exception from either step is printed and ignored.
                    generateRhythm(false);
                    play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }); //createButton

        similarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!settings.proVersion) {
                        stop();
                        // Passing true makes generateRhythm() mutate the current rhythm when one
                        // exists.
                        generateRhythm(true);
                        play();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }); //similarButton

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop state lives only in this button's selected flag. play() reads it when
                // playback starts, so toggling it mid-playback affects the next start.
                loopButton.setSelected(!loopButton.isSelected());
            }
        });
    }

    @Override
    public void onAbort(long position) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Restore the start status for the button
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_play_24dp));
            }
        });
    }

    @Override
    public void onPlaybackStart() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Sets a stop image during playback
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_stop_24dp));
            }
        });
    }

    /**
     * Pause, finish, position and loop events need no UI change here.
     */
    @Override
    public void onPlaybackPause(long frames) {

    }

    @Override
    public void onFinish(long frames) {

    }


    @Override
    public void onPosition(long position, int time, float pos) {

    }

    @Override
    public void onLoop(long frames, int loopCount) {

    }

    /**
     * Generates random rhythm using parameters from the UI.
     */
    public void generateRhythm(boolean derived) {
        try {
            List<Instrument> rhythmInstruments = rhythmSource.getInstruments();
            // Size and units come from settings through ChordTable, while the patterns come from
            // the spinner, so show() must have run first.
            int size = ChordTable.computeTotalOf(settings);
            String patterns[] = buildRhythmParams();
            // Similar mode mutates the existing rhythm instead of creating a new random one.
            if (derived && currentRhythm != null) {
                // With no current rhythm, derived mode falls through to createRandom like a plain
                // Create.
                currentRhythm = Rhythm.mutate(currentRhythm, 0.3);
            } else {
                int units = ChordTable.computeUnitsOf(settings);
                currentRhythm = Rhythm.createRandom(context, rhythmInstruments, size, patterns, units);
            }
        } catch (Exception e) {
            // A failure is only logged, and currentRhythm keeps its previous value, which may be
            // null.
            Log.e(LOG_TAG, "Error generating new random rhythm");
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isRunning();
        }
        return false;
    }

    /**
     * Does nothing while the player is running. Otherwise it resets the player, loads the whole
     * current rhythm as one block and configures a loop over it, using tempo, mode and time
     * signature from settings. For a rhythm of size 16, the block length is 16 and the loop range
     * runs from 0 to 16.
     */
    public void play() throws Exception {
        if (player == null || !player.isRunning()) {
            player.reset(false);
            Rhythm block = this.currentRhythm;
            player.prepareBlock(block, block.getSize());
            player.setLooping(loopButton.isSelected());
            player.configureLoop(settings.bpm,
                                 settings.mode,
                                 settings.beatNumerator,
                                 settings.beatDenominator,
                                 0,
                                 block.getSize(),
                                 block.getSize());
            player.start();
        }
    }

    /**
     * Chooses stop or play from the player's running state. Errors from play() are logged and not
     * rethrown.
     */
    public void togglePlay() {
        try {
             if (isPlaying()) {
                stop();
            } else {
                play();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error playing random rhythm");
            e.printStackTrace();
        }
    }

    public void show() {
        //Fullscreen mode
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        float density = context.getResources().getDisplayMetrics().density;
        // At density 1.5 the window is 780 by 480 pixels.
        params.width = (int)(520.0F * density);
        params.height = (int)(320.0F * density);
        params.gravity = Gravity.CENTER;
        params.windowAnimations = R.style.LeftRightDialogAnimation;

        View dialogLayout = View.inflate(context,R.layout.dialog_rc_ui_random_rhythm_request,null);
        // Neither outside taps nor back presses close it, so Back, Insert or the ad listener must
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(dialogLayout);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getWindow().getDecorView();
            }
        });

        complexitySpinner = dialogLayout.findViewById(R.id.rhythm_complexity);
        // Index 0 preselects the first complexity option.
        complexitySpinner.setSelection(0);
        backButton = dialogLayout.findViewById(R.id.btnback);
        createButton = dialogLayout.findViewById(R.id.btncreate);
        similarButton = dialogLayout.findViewById(R.id.btnsimilar);
        replayButton = dialogLayout.findViewById(R.id.btnreplay);
        loopButton = dialogLayout.findViewById(R.id.btnloop);
        insertButton = dialogLayout.findViewById(R.id.btninsert);

        // Looping starts enabled.
        loopButton.setSelected(true);
        // Runs after every button lookup, because the listeners reference all of these fields.
        setupListeners();


        // Show without focus so the immersive flags apply, then give focus back.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();
        // Immersive sticky fullscreen
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Stops the shared player. It is called before each generate, insert and close.
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }
}
