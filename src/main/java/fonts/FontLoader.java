package fonts;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads a font resource; id 0 (no font set) gives null, the default typeface.
 */
public class FontLoader {
    public static Typeface load(Context context, int fontResId) {
        if (fontResId == 0) return null;
        return ResourcesCompat.getFont(context, fontResId);
    }
}
