package app.rhythm.util;

import com.bridelin.rhythmcreator.R;

/** The attribute sets of the custom views (res/values/attrs.xml); their order gives the indexes read. */
public final class StyleableIds {
    public static final int[] MusicEditorRuler = R.styleable.MusicEditorRuler;
    public static final int[] RhythmMainEditor = R.styleable.RhythmMainEditor;
    public static final int[] PianoKeyView = R.styleable.PianoKeyView;
    public static final int[] HelpTutorial = R.styleable.HelpTutorial;

    private StyleableIds() {
    }
}
