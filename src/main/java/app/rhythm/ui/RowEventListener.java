/*
 * Declares the header callbacks for a row. Each one passes the RhythmIconControlView and the row's
 * RhythmInstrumentList.RhythmEntry; mute and solo also carry the new state, and preview carries
 * the originating View.
 */
package app.rhythm.ui;

import android.view.View;

import app.rhythm.RhythmInstrumentList;

/**
 * Listener for row-level header actions (preview/settings/mute/solo).
 */
public interface RowEventListener {

    void onRowPreview(RhythmIconControlView controlView, RhythmInstrumentList.RhythmEntry entry, View origin);
    void onRowSettingsRequested(RhythmIconControlView controlView, RhythmInstrumentList.RhythmEntry entry);
    void onRowMuteChanged(RhythmIconControlView controlView, RhythmInstrumentList.RhythmEntry entry, boolean muted);
    void onRowSoloChanged(RhythmIconControlView controlView, RhythmInstrumentList.RhythmEntry entry, boolean solo);
}
