/*
 * Forwards one instrument row's channel menu events to the editor and the row's icon. Volume
 * changes go to the channel as a fraction and to the icon as a whole number. Mute and solo change
 * the icon, and solo also reapplies muting across the roll. Picking a different instrument remaps
 * the row, and a delete request opens a confirmation dialog whose answer DeleteConfirmHandler
 * handles.
 */
package com.bridelin.rhythmcreator.uinterface.rhythmcreator;

import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;

import app.popup.MessageDialog;
import listeners.ChannelMenuListener;
import app.rhythm.Instrument;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.ui.RhythmIconControlView;

class ChannelActions implements ChannelMenuListener {
    final RhythmMainEditor editor;
    final RhythmInstrumentList.RhythmEntry entry;
    final RhythmIconControlView iconView;
    final LinearLayout layout;

    ChannelActions(RhythmMainEditor editor, RhythmInstrumentList.RhythmEntry row, RhythmIconControlView iconView, LinearLayout layout) {
        this.editor = editor;
        this.entry = row;
        this.iconView = iconView;
        this.layout = layout;
    }

    @Override
    public void onVolumeChanged(int volume) {
        editor.markUserEdit();
        // The channel stores volume as a fraction while the icon keeps the whole number, so 75
        // from the menu becomes 0.75 here and stays 75 on the icon.
        entry.channel.setVolume(volume / 100f);
        iconView.setVolume(volume);
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        // Only the icon changes here; the channel's mute flag is set in
        // RhythmMainEditor.onRowMuteChanged.
        iconView.setMuted(isMute);
    }

    @Override
    public void onInstrumentChanged(Instrument instrument) {
        // Picking the row's current instrument again does nothing, so the grid cells are not
        // remapped.
        if (instrument.getId() != entry.instrument.getId()) {
            editor.updateInstrumentRow(iconView, entry, instrument);
        }
    }

    @Override
    public void onDeleteRequested() {
        MessageDialog alert = new MessageDialog(editor.themeContext, new DeleteConfirmHandler(this),
                editor.themeContext.getString(R.string.deletechannelquestion),
                editor.themeContext.getString(R.string.delete),
                editor.themeContext.getString(R.string.cancel),
                3);
        // The top layout is dimmed while the dialog is open, and every outcome in
        // DeleteConfirmHandler sets it back to transparent.
        layout.setBackgroundColor(ContextCompat.getColor(editor.themeContext, R.color.popupbackcolor));
        alert.show();
    }

    @Override
    public void onSoloChanged(boolean isSolo) {
        iconView.setSolo(isSolo);
        // Solo on one row changes what the other rows play, so muting is recomputed for the whole
        // roll.
        editor.instrumentRoll.updateMuting();
    }
}
