/*
 * Builds and shows a non-cancelable message dialog with up to two option buttons and a cancel
 * button. Each button dismisses the dialog and then reports the choice to a ConfirmCallback. The
 * constructor only stores the message, labels and style. show() inflates the layout, looks up the
 * views and wires the click handlers, and only then calls applyColorTheme(), which needs those
 * view fields to be set. The window is shown while unfocusable, its decor flags are set and focus
 * is restored, and finally it is resized to 480 by 300 density-independent pixels.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.rhythmcreator.R;

import listeners.ConfirmCallback;
import app.rhythm.util.AppUtils;

/**
 * Modal message dialog with one or two actions plus cancel button.
 */
public class MessageDialog {
    Context context;
    AlertDialog dialog;

    /**
     * These view fields stay null until show() looks them up, so applyColorTheme() and the click
     * handlers work only after that.
     */
    Button option1Button;
    Button option2Button;
    TextView messageView;
    ImageButton cancelButton;

    String message;
    String option1Text;
    String option2Text;
    /**
     * Picks the palette in applyColorTheme(): 1, 2, 3 and 4 each select a color pair, and any
     * other value leaves the layout's own colors untouched.
     */
    int style;
    private final ConfirmCallback listener;

    public MessageDialog(Context context, ConfirmCallback listener, String message, String option1, String option2, int style) {
        this.context = context;
        this.listener = listener;
        this.message = message;
        this.option1Text = option1;
        this.option2Text = option2;
        this.style = style;
    }

    /**
     * Each branch reads a dark text color and a light background color from resources using the
     * context's theme. It builds one new toggle drawable for each option button and tints the
     * message text and the cancel icon with the dark color. For example, style 4 pairs reddark
     * text with an orangelight background.
     */
    private void applyColorTheme() {
        // Accent colors depend on the dialog style.
        int textColor;
        int backgroundColor;
        if (style == 1) {
            textColor =  context.getResources().getColor(R.color.bluedark, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.bluelight, context.getTheme());
            option1Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            messageView.setTextColor(textColor);
            option2Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            // SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its
            // shape.
            cancelButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

        } else if (style == 2) {
            textColor =  context.getResources().getColor(R.color.purpledark, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.purplelight, context.getTheme());
            option1Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            messageView.setTextColor(textColor);
            option2Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            cancelButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

        } else if (style == 4) {
            textColor =  context.getResources().getColor(R.color.reddark, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.orangelight, context.getTheme());
            option1Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            messageView.setTextColor(textColor);
            option2Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            cancelButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

        } else if (style == 3) {
            textColor =  context.getResources().getColor(R.color.red, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.redlight, context.getTheme());
            option1Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            messageView.setTextColor(textColor);
            option2Button.setBackground(AppUtils.createToggleDrawable(context,textColor, backgroundColor,false));
            cancelButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }            

    public void show() {
        //Fullscreen mode
        View dialogLayout = View.inflate(context, R.layout.dialog_mu_ui_message,null);

        // The dialog is created but not shown yet, so its window can be configured first.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();
        dialog.setView(dialogLayout);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses cannot close it, so the three buttons are the only way out, and each of
        // them calls the listener.
        dialog.setCancelable(false);

        // Starts from the window's current attributes and overrides size, gravity and animation.
        // These values take effect only when setAttributes runs after show().
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        float density =  this.context.getResources().getDisplayMetrics().density;
        // Size scales with screen density: at density 2.0 the window is 960 by 600 pixels.
        params.width  = (int)(480.0F * density);
        params.height = (int)(300.0F * density);

        params.gravity = Gravity.CENTER;
        params.windowAnimations = R.style.LeftRightDialogAnimation;

        messageView = dialogLayout.findViewById(R.id.messagex);

        messageView.setText(message);
        option1Button = dialogLayout.findViewById(R.id.btnoption1);
        option1Button.setText(option1Text);
        // An empty label hides the button with INVISIBLE, so it still takes its space in the
        // layout. Both option texts must be non-null, because equals is called on them.
        if (option1Text.equals("")) {
            option1Button.setVisibility(View.INVISIBLE);
        }
        option2Button = dialogLayout.findViewById(R.id.btnoption2);
        option2Button.setText(option2Text);
        if (option2Text.equals("")) {
            option2Button.setVisibility(View.INVISIBLE);
        }
        cancelButton = dialogLayout.findViewById(R.id.btncancel);

        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In all three handlers the dialog is dismissed before the callback runs.
                dialog.dismiss();
                listener.onOption1();
            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onOption2();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        // Must run after all the view lookups above; called earlier, the view fields would still
        // be null.
        applyColorTheme();

        // Show without focus so the immersive flags apply, then give focus back.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();
        // Immersive sticky fullscreen
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Size, centering and animation from params replace the window attributes only now, after
        // show(), and the background is set to transparent again afterwards.
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
