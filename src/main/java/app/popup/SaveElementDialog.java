/*
 * Shows a fixed-size modal dialog where the user names an element and then saves, updates or
 * cancels, with each choice reported through SaveCallback before the dialog closes. The
 * constructor only stores its arguments, and the view fields are looked up in show(), so show()
 * must run before any other method touches them. Inside show() the listeners are bound before
 * populateViews sets the initial name, so the name watcher checks that name and enables or
 * disables the buttons that mode makes visible.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.rhythmcreator.R;

import app.popup.callback.SaveCallback;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;

public class SaveElementDialog {

	Context context;
	AlertDialog dialog;
	private final SaveCallback callback;
	private final int elementType;
	private final String initialName, initialAuthor;
	/**
	 * Mode picks the visible buttons: MODE_SAVE shows only Save, MODE_UPDATE only Update, and any
	 * other value, MODE_BOTH included, shows both.
	 */
	public static int MODE_SAVE =1, MODE_UPDATE = 2, MODE_BOTH = 3;
	private final int mode;

	boolean saving;

	private EditText nameEdit;
	private Button saveButton, updateButton;
	private ImageButton cancelButton;
	private TextView titleText, authorText,errorText, authorMsgText;

	private String nameText;

	AppSettings userSettings;

	public SaveElementDialog(Context ctx, int elementType, SaveCallback callback, String initialname, String initialAuthor, int mode){
		this.context = ctx;
		this.callback = callback;
		this.elementType = elementType;
		saving = false;
		this.initialName = initialname;
		this.initialAuthor = initialAuthor;
		this.userSettings = new AppSettings(ctx);
		this.mode = mode;
	}

	/**
	 * Enables only the buttons the mode makes visible, so validation never enables a hidden
	 * button; the name watcher calls it.
	 */
	private void enableButtons() {
		if(mode == MODE_SAVE){
			saveButton.setEnabled(true);
		} else if(mode == MODE_UPDATE){
			updateButton.setEnabled(true);
		} else{
			saveButton.setEnabled(true);
			updateButton.setEnabled(true);
		}
	}

	/**
	 * Counterpart of enableButtons, used by the name watcher when the name fails validation.
	 */
	private void disableButtons() {
		if(mode == MODE_SAVE){
			saveButton.setEnabled(false);
		} else if(mode == MODE_UPDATE){
			updateButton.setEnabled(false);
		} else{
			saveButton.setEnabled(false);
			updateButton.setEnabled(false);
		}
	}
	
	private void bindListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// If the author label still shows the placeholder suggestion, an empty author is
				// passed so the placeholder is not stored as the author's name.
				String author = authorText.getText().toString();
				if(author.equals(context.getString(R.string.authorsuggestion))){
					author = "";
				}
				callback.onSave(nameEdit.getText().toString(), author );
				dialog.dismiss();
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String author = authorText.getText().toString();
				if(author.equals(context.getString(R.string.authorsuggestion))){
					author = "";
				}
				callback.onUpdate(nameEdit.getText().toString(), author);
				dialog.dismiss();
			}
		});

		// Cancel is the only way to close the dialog without saving, because show() turns off
		// back-button and outside-touch cancelling.
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				callback.onCancel();
				dialog.dismiss();
			}
		});

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, including the setText calls made in show() and
				// populateViews, so the initial name is checked as well.
				nameText = s.toString();

				// An empty name, or one equal to the default new-rhythm name, shows a message and
				// disables the buttons; any other name enables them and clears the message.
				if(nameText.length()==0){
					errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.rhythmMin)));
					disableButtons();
				} else if(nameText.equals(context.getString(R.string.newrhythm))){
					// Show error message and disable the buttons
					errorText.setText(R.string.typeOtherElemName);
					disableButtons();
				} else{
					enableButtons();
					errorText.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		nameEdit.addTextChangedListener(textWatcher);

	}
	
	/**
	 * Colours the views in the red theme and sets each button's text, visibility and enabled state
	 * from mode. The initial name is set last, so the watcher's verdict on it overrides the
	 * mode-based enabling; for example, an empty initialName leaves the buttons disabled.
	 */
	private void populateViews() {
		saveButton.setText(R.string.save);
		titleText.setText(R.string.saverhythmtitle);

		int redColor = context.getResources().getColor(R.color.red, context.getTheme());
		int backColor = context.getResources().getColor(R.color.redlight, context.getTheme());
		cancelButton.setBackground(AppUtils.createToggleDrawable(context, redColor, backColor, true));
		titleText.setTextColor(redColor);
		authorText.setTextColor(redColor);
		nameEdit.setTextColor(redColor);

		nameEdit.setBackground(AppUtils.createButtonDrawable(context, Color.WHITE, redColor));

		errorText.setTextColor(redColor);
		authorMsgText.setTextColor(redColor);
		saveButton.setBackground(AppUtils.createToggleDrawable(context, redColor, backColor, false));
		updateButton.setBackground(AppUtils.createToggleDrawable(context, redColor, backColor, false));

		if(mode == MODE_SAVE){
			saveButton.setEnabled(true);
			saveButton.setText(R.string.save);
			saveButton.setVisibility(View.VISIBLE);
			updateButton.setEnabled(false);
			updateButton.setVisibility(View.INVISIBLE);
		} else if(mode == MODE_UPDATE){
			saveButton.setEnabled(false);
			saveButton.setVisibility(View.INVISIBLE);
			updateButton.setEnabled(true);
			updateButton.setText(R.string.update);
			updateButton.setVisibility(View.VISIBLE);
		} else{
			saveButton.setEnabled(true);
			saveButton.setText(R.string.save);
			saveButton.setVisibility(View.VISIBLE);
			updateButton.setEnabled(true);
			updateButton.setText(R.string.update);
			updateButton.setVisibility(View.VISIBLE);
		}

		nameEdit.setText(initialName);
	}

	public void show(){
		dialog = new AlertDialog.Builder(context).create();
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		float density = context.getResources().getDisplayMetrics().density;
		// Size is given in dp and converted to pixels; at density 2.0 the window is 540 x 440 px.
		wmlp.width = (int) (270 * density);
		wmlp.height = (int) (220 * density);
		wmlp.gravity = Gravity.CENTER;
		wmlp.windowAnimations = R.style.LeftRightDialogAnimation;

		final View dialogView = View.inflate(context, R.layout.dialog_mu_ui_save_element, null);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setView(dialogView);

		titleText = dialogView.findViewById(R.id.tvsavemessage);
		authorMsgText = dialogView.findViewById(R.id.tvauthormsg);
		nameEdit = dialogView.findViewById(R.id.edtcompname);
		authorText = dialogView.findViewById(R.id.tvauthora);

		// Pro users, and elements whose initial author is empty, get the user's saved author, or
		// the placeholder suggestion when none is saved; all others get a fixed author text.
		// initialAuthor is only tested for emptiness and is never displayed.
		if(userSettings.proVersion || initialAuthor.equals("")){
			if(userSettings.author.equals("")){
				authorText.setText(context.getString(R.string.authorsuggestion));
			} else{
				authorText.setText(userSettings.author);
			}
		} else {
			authorText.setText("Music Touch - Sample Studio");
		}

		saveButton = dialogView.findViewById(R.id.btnsave);
		updateButton = dialogView.findViewById(R.id.btnupdate);
		cancelButton = dialogView.findViewById(R.id.btncancel);
		errorText = dialogView.findViewById(R.id.tvmsgerror);

		// Listeners are attached before the name is set, so the watcher checks every name written
		// into the field.
		bindListeners();

		nameEdit.setText("");

		populateViews();

		// Show the window unfocusable so the immersive flags are applied before it takes focus
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		// Immersive sticky full-screen flags
		dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.getWindow().setAttributes(wmlp);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
