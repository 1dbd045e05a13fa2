package listeners;

/** What VolumeDialog reports: volumes are 0 to 100. */
public interface VolumeDialogListener {
    void onVolumeChanged(int volume);
    void onStartTracking(int volume);
    void onStopTracking(int volume);
    void onCancelled();
    void onClose();
}
