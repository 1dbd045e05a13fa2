/*
 * Draws the loop markers and the playhead over the grid, storing the loop ends as fractions of the
 * width and the playhead as a pixel offset from the left edge. Each setter that changes the
 * picture calls invalidateSelf so the host redraws. draw maps the fractions onto the current
 * bounds, so the loop lines follow a resize without new calls.
 */
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;

/**
 * The grid's foreground: the loop start and end lines (while visible) and the playhead. Positions
 * are fractions of the grid width; getScale() is that width in pixels.
 */
public class LoopOverlay extends Drawable {
    private final Paint loopPaint = new Paint();
    private final Paint playheadPaint = new Paint();
    private boolean loopVisible;
    private float startFraction = 0f;
    private float endFraction = 1f;
    /**
     * Playhead offset in pixels from the left edge of the bounds, not a fraction.
     */
    private float position;
    /**
     * Only stored and returned for callers; draw does not use it.
     */
    private float scroll;

    public LoopOverlay(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        loopPaint.setColor(ContextCompat.getColor(context, R.color.purpledk));
        loopPaint.setStrokeWidth(3 * density);
        playheadPaint.setColor(ContextCompat.getColor(context, R.color.red));
        playheadPaint.setStrokeWidth(2 * density);
    }

    public void setVisible(boolean visible) {
        loopVisible = visible;
        invalidateSelf();
    }

    public void setStart(int pos, int max) {
        // pos 3 of max 4 gives 0.75; a max of 0 puts the start at the left edge.
        startFraction = max > 0 ? (float) pos / max : 0f;
        invalidateSelf();
    }

    public void setEnd(int pos, int max) {
        // Capped at 1 so the end line stays within the bounds; a max of 0 puts it at the right
        // edge.
        endFraction = max > 0 ? Math.min((float) pos / max, 1f) : 1f;
        invalidateSelf();
    }

    /** Moves the playhead to the fraction of the width and returns its x in pixels. */
    public float updatePosition(float fraction) {
        position = fraction * getScale();
        invalidateSelf();
        return position;
    }

    /** Like updatePosition, but never past maxRightPx. */
    public float updatePositionClamped(float fraction, int maxRightPx) {
        // With an 800px width, fraction 0.9 gives 720, but a maxRightPx of 700 holds it at 700.
        position = Math.min(fraction * getScale(), maxRightPx);
        invalidateSelf();
        return position;
    }

    public float getScale() {
        return getBounds().width();
    }

    public float getScroll() {
        return scroll;
    }

    public void setScroll(float scroll) {
        this.scroll = scroll;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (loopVisible) {
            float xs = b.left + startFraction * b.width();
            float xe = b.left + endFraction * b.width();
            canvas.drawLine(xs, b.top, xs, b.bottom, loopPaint);
            canvas.drawLine(xe, b.top, xe, b.bottom, loopPaint);
        }
        canvas.drawLine(b.left + position, b.top, b.left + position, b.bottom, playheadPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Only thin lines are drawn over the bounds, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
