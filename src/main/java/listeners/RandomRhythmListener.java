package listeners;

import app.rhythm.Rhythm;

/**
 * RandomRhythmDialog's answer: the rhythm to insert, then the dialog's close.
 */
public interface RandomRhythmListener {
    void onRhythmSelected(Rhythm rhythm, boolean isNew);

    void onDialogClosed();
}
