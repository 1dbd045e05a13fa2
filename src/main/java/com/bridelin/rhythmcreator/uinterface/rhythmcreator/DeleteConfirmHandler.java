/*
 * Handles the three answers to the delete-channel dialog that ChannelActions opens. The first
 * option removes the row unless it is the only icon left, in which case it shows a toast instead.
 * The second option and cancel only clear the dimmed background. Every path ends by setting the
 * layout back to transparent.
 */
package com.bridelin.rhythmcreator.uinterface.rhythmcreator;

import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import listeners.ConfirmCallback;

class DeleteConfirmHandler implements ConfirmCallback {
    final ChannelActions channelActions;

    DeleteConfirmHandler(ChannelActions channelActions) {
        this.channelActions = channelActions;
    }

    @Override
    public void onOption1() {
        try {
            // A row is removed only while more than one icon is in the keys container, so the last
            // remaining instrument cannot be deleted here.
            if (channelActions.editor.keysContainer.getChildCount() > 1) {
                channelActions.editor.removeInstrumentRow(channelActions.entry);
            } else {
                CustomToast.showToast(channelActions.editor.activity, channelActions.editor.getContext().getString(R.string.dialog_error_delete_instrument), Toast.LENGTH_SHORT, false);
            }
        } catch (Exception e) {
            // A failed removal is reported under a custom key and logged rather than thrown, so
            // the background reset below still runs.
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 11");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(RhythmMainEditor.TAG, "Error deleting row: " + e.getMessage());
            e.printStackTrace();
        }
        channelActions.layout.setBackgroundColor(ContextCompat.getColor(channelActions.editor.themeContext, R.color.transparente));
    }

    @Override
    public void onOption2() {
        channelActions.layout.setBackgroundColor(ContextCompat.getColor(channelActions.editor.themeContext, R.color.transparente));
    }

    @Override
    public void onCancel() {
        channelActions.layout.setBackgroundColor(ContextCompat.getColor(channelActions.editor.themeContext, R.color.transparente));
    }
}
