package ui;

/** Told when a MusicEditorRuler marker moves: marker 1 is the playback start, 2 the end. */
public interface RulerIndicatorListener {
    void onIndicatorMoved(int position, float x, int marker);
}
