package listeners;

import app.rhythm.Instrument;

/**
 * What the channel pop-up changes on its row.
 */
public interface ChannelMenuListener {
    void onVolumeChanged(int volume);

    void onMuteChanged(boolean isMute);

    void onSoloChanged(boolean isSolo);

    void onInstrumentChanged(Instrument instrument);

    void onDeleteRequested();
}
