/*
 * Shows a small volume popup anchored at a given screen point. Moves of its seek bar are forwarded
 * to a VolumeDialogListener and echoed in a text label. show() inflates the layout, sets the
 * initial level, creates the dialog and wires the listeners, then positions the window from the
 * screen's top-left corner. Closing through the cancel button reports onClose, while cancelling
 * the dialog itself reports onCancelled.
 */
package app.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.rhythmcreator.R;

import listeners.VolumeDialogListener;

/**
 * Volume popup with a seek bar, shown at the given screen position.
 */
public class VolumeDialog {
    Context context;
    AlertDialog dialog;
    /**
     * Window x offset in pixels from the left edge, applied unchanged.
     */
    int xPosition;
    /**
     * Reference y in pixels; show() places the popup 22 dp above it.
     */
    int yOffset;
    int initialVolume;

    SeekBar volumeSeekBar;
    TextView volumeLevelText;
    ImageButton cancelButton;

    private final VolumeDialogListener listener;

    public VolumeDialog(Context context, int x, int y, int initialVol, VolumeDialogListener listener) {
        this.context = context;
        this.xPosition = x;
        this.yOffset = y;
        this.initialVolume = initialVol;
        this.listener = listener;
    }

    private void setListeners() {
        // Volume changes are reported through the listener.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic changes. Because setProgress in show() runs before
                // this listener exists, the initial volume is not reported.
                listener.onVolumeChanged(progress);
                volumeLevelText.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Start and stop of a drag both report the bar's value at that moment.
                listener.onStartTracking(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTracking(seekBar.getProgress());
            }

        });

        // show() leaves the dialog cancelable, so a back press or an outside tap takes this path
        // and reports onCancelled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
                VolumeDialog.this.dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reports onClose, which is kept separate from the onCancelled path
                // above.
                listener.onClose();
                dialog.dismiss();
            }
        });
    }

    public void show() {
        View dialogLayout = View.inflate(context, R.layout.dialog_mc_ui_volume_note_seekbar,null);
        volumeSeekBar = dialogLayout.findViewById(R.id.volume);
        volumeLevelText = dialogLayout.findViewById(R.id.volumelevel);
        volumeSeekBar.setProgress(initialVolume);
        cancelButton = dialogLayout.findViewById(R.id.btncancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();
        dialog.setView(dialogLayout);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        volumeLevelText.setText("" + initialVolume);
        setListeners();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        float density =  this.context.getResources().getDisplayMetrics().density;
        params.width  = (int)(300.0F * density);
        params.height = (int)(140.0F * density);
        // TOP|LEFT makes x and y offsets from the screen's top-left corner instead of from its
        // center.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = xPosition;
        // For example, y 500 at density 2.0 gives 500 - 44 = 456 pixels.
        params.y = yOffset - (int)(22.0F * density);
        params.windowAnimations = R.style.LeftRightDialogAnimation;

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
}
