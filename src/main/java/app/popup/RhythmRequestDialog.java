/*
 * Collects a request text and an optional link, then hands both strings to a RequestCallback. The
 * int type selects one of two request kinds. show() inflates the layout and looks up the views,
 * installs the listeners, and clears the request field so the watcher runs and disables Send for
 * empty input. It then styles the texts for the type. Send passes both strings and dismisses,
 * while the cancel button reports onCancel and dismisses. For types other than 3 and 6, the texts
 * keep their layout defaults and the watcher never changes Send.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.rhythm.util.AppUtils;

import com.bridelin.rhythmcreator.R;

import listeners.RequestCallback;

import java.util.Objects;

/**
 * Dialog for requesting a new rhythm or instrument, with an optional link.
 */
public class RhythmRequestDialog {
    Context context;
    AlertDialog dialog;

    private TextView requestMessage;
    private TextView linkMessage;
    private EditText linkEdit;
    private EditText requestEdit;
    private Button sendButton;
    private ImageButton cancelButton;
    private TextView errorMessage;

    /**
     * Latest request text seen by the watcher, which is the only place that writes it.
     */
    private String currentText;
    private final int requestType;
    private final RequestCallback callback;
    boolean inputValid;

    public RhythmRequestDialog(Context context, final int type, RequestCallback receiver) {
        this.context = context;
        this.callback = receiver;
        requestType = type;
        inputValid = false;
    }

    private void setupListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pass the request text and the link to the callback.
                callback.onRequest(requestEdit.getText().toString(), linkEdit.getText().toString());
                // The link text is sent as it is, even when empty; nothing validates it.
                dialog.dismiss();
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports to the callback before dismissing, which is the reverse order
                // from Send.
                callback.onCancel();
                dialog.dismiss();
            }
        });
        TextWatcher requestWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and also on the setText("") in show(), so Send starts
                // disabled and the empty-field message starts visible.
                currentText = s.toString();
                // Type 3 requests a rhythm, type 6 an instrument.
                if (requestType == 3) {
                    // Only emptiness is checked, so a single space counts as valid input and
                    // enables Send.
                    if (currentText.length() == 0) {
                        // elemEmpty is formatted with the type's element string, so one message
                        // resource serves both types.
                        errorMessage.setText(context.getString(R.string.elemEmpty, context.getString(R.string.rhythmMin)));
                        sendButton.setEnabled(false);
                    } else {
                        errorMessage.setText("");
                        sendButton.setEnabled(true);
                    }
                } else if (requestType == 6){
                    if (currentText.length() == 0) {
                        errorMessage.setText(context.getString(R.string.elemEmpty, context.getString(R.string.instrumentMin)));
                        sendButton.setEnabled(false);
                    } else {
                        errorMessage.setText("");
                        sendButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Only the request field is watched, so edits to the link never change Send.
        requestEdit.addTextChangedListener(requestWatcher);
    }

    /**
     * The two known types use the same red palette and differ only in the element string placed
     * into the prompt. The cancel button and both edit fields get new drawables built from these
     * colors.
     */
    private void applyTypeStyle() {
        int textColor;
        int backgroundColor;
        // The Send label is set for every type, including unknown ones.
        sendButton.setText(R.string.request);

        if (requestType == 3) {
            requestMessage.setText(context.getString(R.string.requestmessage, context.getString(R.string.rhythmMin)));
            textColor =  context.getResources().getColor(R.color.red, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.redlight, context.getTheme());
            cancelButton.setBackground(AppUtils.createToggleDrawable(context, textColor, backgroundColor, true));
            requestMessage.setTextColor(textColor);
            linkEdit.setTextColor(textColor);
            linkEdit.setBackground(AppUtils.createButtonDrawable(context, Color.WHITE, textColor));
            requestEdit.setTextColor(textColor);
            requestEdit.setBackground(AppUtils.createButtonDrawable(context, Color.WHITE, textColor));
            errorMessage.setTextColor(textColor);
            linkMessage.setTextColor(textColor);
        } else if (requestType == 6) {
            requestMessage.setText(context.getString(R.string.requestmessage, context.getString(R.string.instrumentMin)));
            textColor =  context.getResources().getColor(R.color.red, context.getTheme());
            backgroundColor =  context.getResources().getColor(R.color.redlight, context.getTheme());
            cancelButton.setBackground(AppUtils.createToggleDrawable(context, textColor, backgroundColor, true));
            requestMessage.setTextColor(textColor);
            linkEdit.setTextColor(textColor);
            linkEdit.setBackground(AppUtils.createButtonDrawable(context, Color.WHITE, textColor));
            requestEdit.setTextColor(textColor);
            requestEdit.setBackground(AppUtils.createButtonDrawable(context, Color.WHITE, textColor));
            errorMessage.setTextColor(textColor);
            linkMessage.setTextColor(textColor);
        }
    }

    public void show() {
        //Fullscreen mode
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();

        // requireNonNull throws NullPointerException at once if the dialog has no window.
        Window window = Objects.requireNonNull(dialog.getWindow() );
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        float density =  this.context.getResources().getDisplayMetrics().density;
        params.width  = (int)(400.0F * density);
        // At density 3.0 the window is 1200 by 639 pixels.
        params.height = (int)(213.0F * density);
        params.gravity = Gravity.CENTER;
        params.windowAnimations = R.style.LeftRightDialogAnimation;

        View dialogLayout = View.inflate(context,R.layout.dialog_mu_ui_request_element,null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(dialogLayout);

        requestMessage = dialogLayout.findViewById(R.id.tvrequestmessage);
        linkMessage = dialogLayout.findViewById(R.id.tvlinkmessage);
        requestEdit = dialogLayout.findViewById(R.id.edtrequest);
        linkEdit = dialogLayout.findViewById(R.id.edtlink);
        sendButton = dialogLayout.findViewById(R.id.btnrequest);
        cancelButton = dialogLayout.findViewById(R.id.btncancel);
        errorMessage = dialogLayout.findViewById(R.id.tvmsgerror);

        // Listeners are installed before the text is cleared, so the watcher sees that change and
        // sets up Send.
        setupListeners();
        requestEdit.setText("");
        applyTypeStyle();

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
