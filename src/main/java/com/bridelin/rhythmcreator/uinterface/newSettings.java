/*
 * Edits the app settings held in an AppSettings object: onCreate loads them, shows their values in
 * the controls, and then attaches listeners that pass every change straight to an AppSettings
 * setter, so there is no separate save step. The BPM spinner lists 30 to 180 so that list position
 * equals bpm minus 30, and the interval spinner lists four choices that map to 0, 1, 7 and 30
 * days. The tester switch and the database-update controls appear only when becomeTester is set.
 * The apply button only shows the saved database version in a toast.
 */
package com.bridelin.rhythmcreator.uinterface;

import app.rhythm.util.AppSettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.rhythmcreator.R;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class newSettings extends Activity {

    private EditText authorEdit;
    private Switch stereoSwitch;
    private Switch testerSwitch;
    private Spinner bpmSpinner;
    private Spinner timeSpinner;
    private ImageButton backButton;
    private TextView testerText;
    private TextView dbUpdatesText;
    private Button applyButton;
    AppSettings settings;

    /**
     * Builds 151 entries, so position 0 is 30 BPM and position 150 is 180 BPM; setBpm(position+30)
     * and selectBpm(bpm-30) both depend on this mapping, and selectBpm expects a bpm between 30
     * and 180.
     */
    private void populateBpmSpinner() {
        List<String> bpmList = new ArrayList<>();
        for (int i = 30; i <= 180; i++) {
            bpmList.add(i + " BPM");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bpmList);
        bpmSpinner.setAdapter(adapter);
    }

    private void populateTimeSpinner() {
        List<String> dayList = new ArrayList<>();
        // Only i = 0, 1, 7 and 30 add a label, so the list has exactly four entries in that order,
        // matching the day array used by the spinner listener.
        for (int i = 0; i <= 30; i++) {
            if (i == 0) {
                dayList.add(getString(R.string.always));
            } else if (i == 1) {
                dayList.add(getString(R.string.daily));
            } else if (i == 7) {
                dayList.add(getString(R.string.weekly));
            } else if (i == 30) {
                dayList.add(getString(R.string.monthly));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dayList);
        timeSpinner.setAdapter(adapter);
    }

    private void hideSystemUi(){
        // Hide navigation bar and keep status bar hidden
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // Allow temporary system bar showing
    }

    /**
     * Called last in onCreate, so setting the initial switch states and author text does not
     * trigger these writes.
     */
    private void setupListeners(){
        stereoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setStereoMode(isChecked);
            }
        });

        testerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setServerTester(isChecked);
            }
        });

        bpmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the list layout: position 45 stores 75 BPM.
                settings.setBpm(position+30);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position back to a day count, e.g. position 2 (weekly) stores
                // 7.
                settings.setDaysToCheckNewInstr(new int[]{0, 1, 7, 30}[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and stores the whole current text, so the author is updated
                // keystroke by keystroke rather than on leaving the field.
                settings.setAuthor(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        authorEdit.addTextChangedListener(watcher);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings were already written as each control changed, so closing needs no extra
                // step.
                finish();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the version stored by DatabaseHelper and only shows it in a long toast; no
                // setting is changed here.
                String version = DatabaseHelper.getInstance(newSettings.this).getSavedVersion();

                Toast.makeText(newSettings.this, "Cambios aplicados " + version, Toast.LENGTH_LONG).show();

            }
        });
    }

    private void selectBpm(){
        bpmSpinner.setSelection(settings.bpm-30);
    }

    private void selectTimeOption(){
        // -1 is treated as an unset value: it is replaced with 30 days and the spinner ends on
        // position 3.
        if(settings.daysToCheckNewInstr == -1){
            settings.setDaysToCheckNewInstr(30);
            if(settings.daysToCheckNewInstr == 0){
                timeSpinner.setSelection(0);
            }else if(settings.daysToCheckNewInstr == 1){
                timeSpinner.setSelection(1);
            }else if(settings.daysToCheckNewInstr == 7){
                timeSpinner.setSelection(2);
            }else if(settings.daysToCheckNewInstr == 30){
                timeSpinner.setSelection(3);
            }
            timeSpinner.setSelection(3);
        }else{
            // Values outside the four choices are reset to 30 so the spinner has a matching entry;
            // for example, 14 becomes 30 and selects position 3.
            if(settings.daysToCheckNewInstr == 0 ||
               settings.daysToCheckNewInstr == 1 ||
               settings.daysToCheckNewInstr == 7 ||
               settings.daysToCheckNewInstr == 30){

            }else {
                settings.setDaysToCheckNewInstr(30);
            }
            // Converts the day count to its spinner position: 0 to 0, 1 to 1, 7 to 2 and 30 to 3.
            if(settings.daysToCheckNewInstr == 0){
                timeSpinner.setSelection(0);
            }else if(settings.daysToCheckNewInstr == 1){
                timeSpinner.setSelection(1);
            }else if(settings.daysToCheckNewInstr == 7){
                timeSpinner.setSelection(2);
            }else if(settings.daysToCheckNewInstr == 30){
                timeSpinner.setSelection(3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_new_settings);

        hideSystemUi();

        authorEdit = findViewById(R.id.edtauthor);
        stereoSwitch = findViewById(R.id.stereosound);
        testerSwitch = findViewById(R.id.swtester);
        bpmSpinner = findViewById(R.id.spbpm);
        timeSpinner = findViewById(R.id.sptime);
        backButton = findViewById(R.id.backset);
        testerText = findViewById(R.id.tvtester);
        dbUpdatesText = findViewById(R.id.tvapply_db_updates);
        applyButton = findViewById(R.id.btnapply_db_update);

        // Every control below is filled from this object's fields, and all later changes go
        // through its setters.
        settings = new AppSettings(this);

        authorEdit.setText(settings.author);
        // Ends equal to settings.stereoMode, and because listeners are not attached yet, this does
        // not write the value back.
        stereoSwitch.setChecked(false);
        if(settings.stereoMode)
            stereoSwitch.setChecked(true);

        testerSwitch.setChecked(false);
        // Without becomeTester, the tester and database-update views keep the visibility given in
        // the layout, and the tester switch stays unchecked.
        if(settings.becomeTester) {
            testerText.setVisibility(View.VISIBLE);
            testerSwitch.setVisibility(View.VISIBLE);
            testerSwitch.setChecked(settings.serverTester);

            dbUpdatesText.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }
        // Each adapter must be set before its selection, because setSelection picks a position
        // among the adapter's items.
        populateBpmSpinner();
        selectBpm();
        populateTimeSpinner();
        selectTimeOption();
        setupListeners();
    }
}
