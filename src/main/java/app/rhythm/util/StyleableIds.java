package app.rhythm.util;

import com.bridelin.rhythmcreator.R;

/** The attribute sets of the custom views (res/values/attrs.xml); their order gives the indexes read. */
public final class StyleableIds {
    public static final int[] MusicEditorRuler = R.styleable.MusicEditorRuler;
    /** RhythmMainEditor */
    public static final int[] attrIdSet139 = R.styleable.RhythmMainEditor;
    /** PianoKeyView */
    public static final int[] attrIdSet131 = R.styleable.PianoKeyView;
    public static final int[] HelpTutorial = R.styleable.HelpTutorial;

    private StyleableIds() {
    }
}
