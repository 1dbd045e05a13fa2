package graphics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;

/**
 * Paints, sizes and ruler markers shared by the editor's views.
 */
public class PaintFactory {

    public static final int MARKER_START = 4;
    public static final int MARKER_END = 5;

    public static Paint createPaint(Context context, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /** A display whose smallest side is under 600dp (a phone rather than a tablet). */
    public static boolean isCompactDisplay(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp < 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A triangular marker of width w below (x, y), reaching h down: a start marker points its
     * straight edge left, an end marker right.
     */
    public static void drawMarker(float x, float y, float w, float h, int kind, Paint paint, Canvas canvas) {
        Path path = new Path();
        if (kind == MARKER_END) {
            path.moveTo(x + w, y);
            path.lineTo(x + w, y + h);
            path.lineTo(x, y);
        } else {
            path.moveTo(x, y);
            path.lineTo(x, y + h);
            path.lineTo(x + w, y);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
