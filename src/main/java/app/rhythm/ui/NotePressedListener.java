package app.rhythm.ui;

/** Callback interface used by PianoKeyView to notify listeners of user actions. */
public interface NotePressedListener {
    void onNoteTapped(PianoKeyView noteView);
    void onNoteLongPressed(PianoKeyView noteView);
    void onDragStarted(PianoKeyView sourceView);
    /**
     * Sent only for target keys that are enabled and not active.
     */
    void onNoteDropped(PianoKeyView targetView, boolean isSuccess);
    void onDragEnded(boolean isSuccess);
}
