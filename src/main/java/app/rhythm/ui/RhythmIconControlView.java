/*
 * Builds a row header from an inflated layout that holds an icon, an edit button, a volume bar,
 * and solo and mute toggles, and forwards their actions to a single RowIconActionListener. init
 * finds the children, applies defaults, and only then binds listeners, so the default values fire
 * no callbacks. Solo and mute are kept exclusive: checking one unchecks the other, and both
 * changes reach the listener.
 */
package app.rhythm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import app.rhythm.util.AppSettings;

import com.bridelin.rhythmcreator.R;

import listeners.RowIconActionListener;

public class RhythmIconControlView extends LinearLayout {
    private static final String TAG = RhythmIconControlView.class.getSimpleName();
    /**
     * May be null. Every callback checks it first, so actions before setRowIconClickListener are
     * dropped.
     */
    private RowIconActionListener rowIconActionListener;
    private ToggleButton soloButton;
    private ToggleButton muteButton;
    private ImageView iconView;
    private SeekBar volumeBar;
    private ImageButton editButton;
    private AppSettings settings;

    public RhythmIconControlView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflates the layout with this view as parent and attaches its children, so the
        // findViewById calls below can find them.
        LinearLayout.inflate(context, R.layout.custom_rc_rhythm_icon_control_view, this);
        muteButton = findViewById(R.id.mute);
        soloButton = findViewById(R.id.solo);
        volumeBar = findViewById(R.id.volume);
        iconView = findViewById(R.id.icon);
        editButton = findViewById(R.id.btn_edit);
        settings = new AppSettings(context);
        applyDefaults();
        bindListeners(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners(Context context) {
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowIconActionListener != null) {
                    rowIconActionListener.onIconClick(v);
                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowIconActionListener != null) {
                    rowIconActionListener.onEditClick(v);
                }
            }
        });
        // A click on the volume bar is reported as an icon click, with the bar passed as the view.
        volumeBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowIconActionListener != null) {
                    rowIconActionListener.onIconClick(v);
                }
            }
        });
        soloButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rowIconActionListener != null) {
                    rowIconActionListener.onSoloChanged(isChecked);
                }
                // Example: with mute on, checking solo reports onSoloChanged(true). Unchecking
                // mute then runs mute's own listener, which reports onMuteChanged(false).
                if (isChecked) {
                    muteButton.setChecked(false);
                }
            }
        });
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rowIconActionListener != null) {
                    rowIconActionListener.onMuteChanged(isChecked);
                }
                if (isChecked) {
                    soloButton.setChecked(false);
                }
            }
        });
    }
    private void applyDefaults(){
        volumeBar.setProgress(settings.defaultChannelVolume);
        // The bar starts at the default channel volume but disabled, so the user cannot drag it.
        volumeBar.setEnabled(false);
        soloButton.setChecked(false);
        muteButton.setChecked(false);
    }

    public RowIconActionListener getRowIconActionListener () {
        return rowIconActionListener;
    }
    public void setIconColor (int color) {
        iconView.setColorFilter(color);
    }

    public void setImageDrawable (Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Goes through the toggle, so the listener hears the change, and checking mute also clears
     * solo.
     */
    public void setMuted (boolean muted) {
        muteButton.setChecked(muted);
    }

    public void setRowIconClickListener (RowIconActionListener listener) {
        rowIconActionListener = listener;
    }

    public void setSolo (boolean solo) {
        soloButton.setChecked(solo);
    }

    /**
     * No listener watches the bar's progress, so setting the volume reports nothing.
     */
    public void setVolume (int volume) {
        volumeBar.setProgress(volume);
    }
}
