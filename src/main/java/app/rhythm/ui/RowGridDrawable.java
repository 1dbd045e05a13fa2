/*
 * Paints a white background with vertical lines that divide the width into cellCount equal cells
 * and horizontal lines every rowHeight, using thicker strokes to mark groups of cells. update sets
 * the cell count from a compass count and the settings' bar length, and the constructor starts
 * with four compasses.
 */
package app.rhythm.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.rhythm.util.AppSettings;

import com.bridelin.rhythmcreator.R;

import graphics.PaintFactory;

/**
 * Grid background drawable that repeats pattern cells horizontally.
 */
public class RowGridDrawable extends Drawable {
    private Paint linePaint;
    private Paint backgroundPaint;
    private float rowHeight;
    private Rect bounds;
    private int cellCount = 1;
    private AppSettings settings;

    public RowGridDrawable(Context context, AppSettings settings) {
        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setColor(Color.parseColor("#F0F0F0"));

        backgroundPaint = PaintFactory.createPaint(context, Color.WHITE);
        rowHeight = context.getResources().getDimension(R.dimen.rc_row_height);
        this.settings = settings;
        update(4, settings);
    }

    /** Recomputes the number of grid cells from the given settings. */
    public void update(int numCompasses, AppSettings settings) {
        // Keeps the bounds at the time of the call; draw takes its width and height from this
        // Rect.
        this.bounds = getBounds();
        this.settings = settings;
        int barLength = settings.getBarLength();
        // Example: 4 compasses with a bar length of 4 gives 16 cells across the width.
        this.cellCount = numCompasses * barLength;
        invalidateSelf();
    }


    @Override
    public void draw(Canvas canvas) {
        // background
        canvas.drawRect(0, 0, bounds.width(), bounds.height(), backgroundPaint);

        // Example: a width of 800 and 16 cells give a cellWidth of 50, so lines fall at 0, 50,
        // ..., 800.
        float cellWidth = (float) bounds.width() / cellCount;

        int index = 0;
        // Lines 0 to cellCount, so the closing line at the right edge is drawn too.
        for (float x = 0; index <= cellCount; x = index * cellWidth) {
            if (index % 3 == 0) {
                linePaint.setStrokeWidth(6);
            }
            if (index % ((settings.beatNumerator * 3)) == 0) {
                linePaint.setStrokeWidth(8);
            }
            canvas.drawLine(x, 0, x, bounds.height(), linePaint);
            // Reset after every line so that only marked lines are thick.
            linePaint.setStrokeWidth(3);
            index++;
        }

        linePaint.setStrokeWidth(6);
        // Horizontal lines start one rowHeight down, so the top edge gets none.
        for (float y = rowHeight; y <= bounds.height(); y += rowHeight) {
            canvas.drawLine(0, y, bounds.width(), y, linePaint);
        }
        linePaint.setStrokeWidth(4);
    }

    @Override
    public void setAlpha(int alpha) {
        // no-op
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // no-op
    }

    @Override
    public int getOpacity() {
        // Reported opaque because draw first covers the bounds with the white background.
        return PixelFormat.OPAQUE;
    }
}
