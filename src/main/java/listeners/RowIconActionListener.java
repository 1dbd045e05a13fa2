package listeners;

import android.view.View;

/**
 * Taps on a row's header: its icon, its edit button and its solo and mute toggles.
 */
public interface RowIconActionListener {
    void onIconClick(View icon);
    void onEditClick(View editButton);
    void onSoloChanged(boolean isChecked);
    void onMuteChanged(boolean isChecked);
}
