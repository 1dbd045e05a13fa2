/*
 * Holds one shared instance that forwards each channel-menu change to the listener given by the
 * last showChannelMenu call; every setter calls that listener directly, so showChannelMenu has to
 * come first.
 */
package listeners;

import app.rhythm.Instrument;

/**
 * Relays the channel pop-up's changes to the row whose menu the editor opened last.
 */
public class DialogManager {
    private static DialogManager instance;
    private ChannelMenuListener listener;

    public static synchronized DialogManager getInstance() {
        if (instance == null) instance = new DialogManager();
        return instance;
    }

    public void showChannelMenu(ChannelMenuListener listener) {
        // Replaces any earlier listener; later changes go only to this row.
        this.listener = listener;
    }

    public void setVolume(int volume) {
        listener.onVolumeChanged(volume);
    }

    public void setMuted(boolean muted) {
        listener.onMuteChanged(muted);
    }

    public void setSolo(boolean solo) {
        listener.onSoloChanged(solo);
    }

    public void setInstrument(Instrument instrument) {
        listener.onInstrumentChanged(instrument);
    }

    public void deleteRow() {
        listener.onDeleteRequested();
    }
}
