/*
 * Shows an export dialog that renders the current melody to MP3, WAV, MIDI or JSON on a background
 * thread and then opens the system share chooser for the resulting file. show() must run first: it
 * inflates the layout, looks up the views, checks connectivity for non-pro users and wires the ad
 * callback and the button listeners. For a non-pro MP3 or WAV export, the click stores
 * selectedFormat and shows an ad when one is available, and the ad callback later starts the
 * export for that stored format. AudioExporter reports back through onProgress and
 * onExportFinished, which undo the exporting flag and the disabled buttons that startExport set.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.Activity_mc_ui_rhythm;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AdTracker;
import app.audio.AudioExporter;
import app.audio.MelodyRenderer;
import app.catalog.ApiUrls;
import app.download.DownloadCallback;
import app.export.ExportListener;
import app.rhythm.MelodyBase;
import app.rhythm.util.AppSettings;

public class ShareDialog implements ExportListener{

    /**
     * Format codes passed to startExport; FORMAT_MP3 is 0, so selectedFormat means MP3 until a
     * click sets it.
     */
    public static int FORMAT_MP3 = 0, FORMAT_WAV = 1, FORMAT_MIDI = 2, FORMAT_JSON = 3;

    Context context;
    /**
     * Its background is reset to the transparent colour when the dialog is closed.
     */
    private final LinearLayout container;
    private final AdTracker billing;
    private final MelodyBase project;
    private final MelodyRenderer renderer;
    AlertDialog dialog;

    private final AudioExporter exporter;
    private ImageButton mp3Button, wavButton, midiButton, musicButton, cancelButton;
    private ImageView proBadge;
    private ProgressBar progressBar;
    private TextView statusText;
    private final AppSettings user;
    /**
     * Remembers the format across the ad flow so the DownloadCallback knows what to export; only
     * the MP3 and WAV clicks set it.
     */
    private int selectedFormat;

    /**
     * exporting is true from startExport until onExportFinished and decides whether Cancel stops
     * the export or closes the dialog; online is set once in show() for non-pro users and gates
     * the ad-backed exports.
     */
    private boolean exporting, online;

    public ShareDialog(Context ctx,MelodyBase projectRef,MelodyRenderer rendererRef, LinearLayout container, AdTracker billing) {
        this.context = ctx;
        this.renderer = rendererRef;
        this.billing = billing;
        this.container = container;
        this.project = projectRef;
        exporting = false;
        exporter = new AudioExporter(context);
        user = new AppSettings(context);
        online = false;
    }

    /**
     * Registers the callback that AdTracker invokes after an ad flow. On success it exports
     * selectedFormat; it has no branch for FORMAT_JSON, so that value starts nothing.
     */
    private void setupBillingCallback(){
        if(billing != null) {
            billing.setDownloadCallback(new DownloadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    if(selectedFormat == FORMAT_MP3){
                        startExport(FORMAT_MP3);
                    }
                    else if(selectedFormat == FORMAT_WAV){
                        startExport(FORMAT_WAV);
                    } else if(selectedFormat == FORMAT_MIDI){
                        startExport(FORMAT_MIDI);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if (context != null) {
                        // Codes 2 and -10 show the internet-error toast, -1979 goes on with the
                        // export as on success, and any other code shows the no-internet toast.
                        if (errorCode == 2) {
                            CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.internetError), Toast.LENGTH_SHORT, true);
                        } else if (errorCode == -10) {
                            CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.internetError), Toast.LENGTH_SHORT, true);

                        } else if (errorCode == -1979) {
                            if (selectedFormat == FORMAT_MP3) {
                                startExport(FORMAT_MP3);
                            } else if (selectedFormat == FORMAT_WAV) {
                                startExport(FORMAT_WAV);
                            } else if (selectedFormat == FORMAT_MIDI) {
                                startExport(FORMAT_MIDI);
                            }
                        } else {
                            CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.nointernet), Toast.LENGTH_SHORT, true);
                        }
                    }
                }
            });
        }
    }
    /**
     * Every export click checks writable storage on the hosting activity, which must be an
     * Activity_mc_ui_rhythm for the casts to succeed. Each click is logged through trackEvent when
     * billing is present.
     */
    private void setupClickListeners() {
        mp3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(((Activity_mc_ui_rhythm) context).hasWritableStorage()){
                    // Non-pro users must be online. If an ad is available, the export waits for
                    // the ad callback; otherwise it starts at once. A new ad load starts after
                    // every non-pro click, online or not.
                    if(!user.proVersion){
                        if(online) {
                            selectedFormat = FORMAT_MP3;
                            if(billing.isAdAvailable(context)){
                                billing.showAd( (Activity_mc_ui_rhythm) context);
                            } else{
                                startExport(FORMAT_MP3);
                            }
                        }else{
                            CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.internetError), Toast.LENGTH_SHORT, true);
                        }
                        // Start loading the next ad
                        billing.loadAd(context);
                    } else{
                        startExport(FORMAT_MP3);
                    }
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "MP3");
                    }
                }
            }
        });

        wavButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(( (Activity_mc_ui_rhythm) context).hasWritableStorage()){
                    if(!user.proVersion){
                        if(online) {
                            selectedFormat = FORMAT_WAV;
                            if(billing.isAdAvailable(context)){
                                billing.showAd( (Activity_mc_ui_rhythm) context);
                            } else{
                                startExport(FORMAT_WAV);
                            }
                        }else{
                            CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.internetError), Toast.LENGTH_SHORT, true);
                        }
                        // Start loading the next ad
                        billing.loadAd(context);
                    } else{
                        startExport(FORMAT_WAV);
                    }
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "WAV");
                    }
                }
            }
        });
        midiButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // MIDI export is for pro users only; other users get the VIP-only toast and a
                // separate tracking label.
                if(user.proVersion){
                    if(( (Activity_mc_ui_rhythm) context).hasWritableStorage()) {
                        startExport(FORMAT_MIDI);
                    }
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "MIDI");
                    }
                } else{
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "MIDIPRO");
                    }
                    CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.onlyvip), Toast.LENGTH_SHORT, false);
                }

            }
        });
        musicButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // JSON export runs for pro and non-pro users alike, with no ad step; only the
                // tracking label differs.
                if(user.proVersion){

                    if(( (Activity_mc_ui_rhythm) context).hasWritableStorage()) {

                        startExport(FORMAT_JSON);
                    }
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "JSON");
                    }
                }else{
                    if(( (Activity_mc_ui_rhythm) context).hasWritableStorage()) {
                        startExport(FORMAT_JSON);
                    }
                    if(billing!=null) {
                        billing.trackEvent("Manual_Download_Formatted_Song", AdTracker.CATEGORY_EXPORT, "JSONPRO");
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // While an export runs, Cancel asks the exporter to stop and keeps the dialog
                // open; otherwise it closes the dialog and clears the container background.
                if (exporting && exporter != null) {
                    exporter.cancel();
                } else {
                    dialog.dismiss();
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                }
            }
        });

    }

    private void startExport(int format) {
        // Does nothing unless the context is the rhythm activity and has writable storage. The
        // exporting flag and the disabled buttons are set before the thread starts, so the format
        // buttons cannot start a second export meanwhile; onExportFinished undoes both.
        if(context instanceof Activity_mc_ui_rhythm && ( (Activity_mc_ui_rhythm) context).hasWritableStorage()) {
            try {
                exporting = true;
                setButtonsEnabled(false);
                // An empty project name is replaced so the exported file gets a name; this renames
                // the project object itself.
                if (project.getName().equals("")) {
                    project.setName("exportedAudioFile");
                }
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(context.getResources().getString(R.string.exporting));
                // Rendering and encoding run off the UI thread; the exporter reports progress and
                // completion back to this object as its ExportListener.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (format == FORMAT_MP3) {
                            exporter.exportMp3(renderer, ShareDialog.this, project.getName(), project.getAuthor(), 0);
                        } else if (format == FORMAT_WAV) {
                            exporter.exportWav(renderer, ShareDialog.this, project.getName(), project.getAuthor(), 0);
                        } else if (format == FORMAT_MIDI) {
                            exporter.exportMidi(project, ShareDialog.this, project.getName(), project.getAuthor(), 0);
                        } else if (format == FORMAT_JSON) {
                            exporter.exportJson(project, ShareDialog.this, project.getName());
                        }
                    }
                }).start();
            } catch (Exception e) {
                // This catch covers only the setup and thread start on the calling thread.
                FirebaseCrashlytics.getInstance().setCustomKey("ShareDialog", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("ShareDialog", "Error exporting wav. " + e.getMessage());
                e.printStackTrace();
                statusText.setText(context.getResources().getString(R.string.exportError));
            }
        }
    }

    /**
     * Hands the exported file's URI to an ACTION_SEND chooser, tagged with the MIME type the
     * exporter reported.
     */
    public void shareFile(Uri uri, String mimeType){

        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.selectionmessage)));
    }

    /**
     * The cancel button is left out so it stays usable during an export.
     */
    public void setButtonsEnabled(boolean enable){
        midiButton.setEnabled(enable);
        wavButton.setEnabled(enable);
        mp3Button.setEnabled(enable);
        musicButton.setEnabled(enable);
    }

    /**
     * The exporter may call this from its worker thread, so all UI changes are posted to the UI
     * thread, which requires context to be an Activity. Success shows the path and opens the share
     * chooser; a cancel or failure only updates the status text.
     */
    @Override
    public void onExportFinished(final boolean cancelled, final boolean success, final Uri uri, final String path, final String mimeType, final int id){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                progressBar.setProgress(100);
                exporting = false;
                setButtonsEnabled(true);
                if(cancelled) {
                    statusText.setText(context.getResources().getString(R.string.exportCancelled));

                } else if(success) {
                    statusText.setText(context.getResources().getString(R.string.exportFinished) + " "+ path);

                    shareFile(uri, mimeType);
                } else{
                    statusText.setText(context.getResources().getString(R.string.exportError));
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    public void onProgress(int percent, int id){

        // The bar's max is 100, so percent fills it. id is ignored.
        progressBar.setProgress(percent);

    }

    public void show(){

        dialog = new AlertDialog.Builder(context).create();
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the window is 960 x 520 px.
        wmlp.width = (int) (480 * density);
        wmlp.height = (int) (260 * density);
        wmlp.gravity = Gravity.CENTER;
        wmlp.windowAnimations = R.style.LeftRightDialogAnimation;

        final View dialogView = View.inflate(context, R.layout.dialog_mu_ui_share, null);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(dialogView);

        wavButton = dialogView.findViewById(R.id.btnWav);
        midiButton = dialogView.findViewById(R.id.btnMidi);
        proBadge = dialogView.findViewById(R.id.imgpro2);
        // When the mobileService setting equals "hms", the MIDI button and its pro badge are
        // hidden and the button is disabled.
        if(user.mobileService.equals("hms")){
            midiButton.setEnabled(false);
            midiButton.setVisibility(View.INVISIBLE);
            proBadge.setVisibility(View.INVISIBLE);
        }
        mp3Button = dialogView.findViewById(R.id.btnMp3);
        musicButton = dialogView.findViewById(R.id.btnMusic);
        cancelButton = dialogView.findViewById(R.id.btncancel);
        progressBar = dialogView.findViewById(R.id.exportProgress);
        statusText = dialogView.findViewById(R.id.exportText);
        progressBar.setVisibility(View.INVISIBLE);
        // A max of 100 matches the percent values passed to onProgress.
        progressBar.setMax(100);
        statusText.setVisibility(View.INVISIBLE);

        // Connectivity is checked once, when the dialog opens, and only for non-pro users. The ad
        // callback is registered only when online, and an exception from the check leaves online
        // false.
        if(!user.proVersion) {
                try{
                    if(ApiUrls.isOnline()) {
                        online = true;
                        setupBillingCallback();
                    } else{
                        online = false;
                        CustomToast.showToast((Activity_mc_ui_rhythm) context, context.getString(R.string.nointernet), Toast.LENGTH_SHORT, false);
                    }
                } catch (Exception e){
                }
            // The status text is filled in here but stays invisible until startExport shows it.
            statusText.setText(context.getResources().getString(R.string.exporting));
        }

        // Listeners are bound only after every view field has been looked up, because they use all
        // of them.
        setupClickListeners();

        // Show the window unfocusable so the immersive flags are applied before it takes focus
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Immersive sticky full-screen flags
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);


    }
}
