/*
 * Draws a horizontal timeline ruler with numbered bar ticks and lets the user set a playback range
 * with start and end markers. Positions are integer grid steps. Each step is
 * AppUtils.getPositionSize(meter.mode) pixels wide, four times that when zoomed, and drawing, hit
 * rects, measuring and touch handling all convert with that factor. Tapping moves the start and
 * dragging moves a grabbed marker. normalizePlayback keeps start before end by swapping them when
 * they cross, and changes are reported through the RulerIndicatorListener. Setters change range,
 * meter or markers, then invalidate and re-layout.
 */
package com.bridelin.rhythmcreator.uinterface.musiccreator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;

import app.rhythm.ChordTable;
import graphics.PaintFactory;
import ui.RulerIndicatorListener;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;

public class MusicEditorRuler extends View {
    private static final String TAG = MusicEditorRuler.class.getSimpleName();
    // dimension size of the ruler
    private float leftPadding, topPadding;
    private float rulerHeight;

    /**
     * Ruler length in grid positions. The end marker is drawn and hit-tested no further than this,
     * and it defaults to 16 bars.
     */
    private int rulerMaxPosition;
    private float textSize;
    private float textSeparation;
    /**
     * Extra width added to the measured width beyond the ruler itself.
     */
    private float iconsWidth;
    /**
     * Supplies the mode, bar length and time signature. It is replaced by setMeterAndZoom.
     */
    private AppSettings meter;

    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint linePaint;
    // marker attributes
    private Paint markerPaint;
    private float markerWidth;
    /**
     * Hit areas in view pixels, tested by markerAt. They are rebuilt by updateMarkerRects after
     * positions, zoom or range change.
     */
    private RectF startMarkerRect;
    private RectF endMarkerRect;

    private RulerIndicatorListener indicatorListener;

    /**
     * Playback range in grid positions. normalizePlayback accepts it only when 0 <= start < end <=
     * rulerMaxPosition.
     */
    private int playbackStart, playbackEnd;
    private int playbackMiddle;
    private boolean showPlaybackEnd;


    private int touchState = 0; // 0: finished or not tracking, 1: moving a marker
    private int touchedMarker = 0; // 0: none, 1: start, 2: end
    private boolean zoomed = false; // when zoomed, one compass is shown four times wider


    public MusicEditorRuler(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read XML values
        readStyle(context, attrs);

        initState(context);
    }

    /**
     * The start rect extends markerWidth to the right of the start x, and the end rect extends
     * markerWidth to the left of the end x, both over the full ruler height. For example, a 10px
     * step zoomed becomes 40px, so start 2 gives x=80. The end x is clamped to the ruler length
     * truncated to whole pixels.
     */
    private void updateMarkerRects() {
        float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
        if (zoomed) lineSeparation *= 4;

        // update marker positions
        float startXMarker = playbackStart * lineSeparation;
        float endXMarker = playbackEnd * lineSeparation;
        float endMarkerLimit = (int)(rulerMaxPosition * lineSeparation);
        if( endXMarker > endMarkerLimit )
            endXMarker = endMarkerLimit;
        startMarkerRect = new RectF(startXMarker, 0, startXMarker+markerWidth, rulerHeight);
        endMarkerRect = new RectF(endXMarker - markerWidth, 0, endXMarker, rulerHeight);
    }

    private void drawRuler(Canvas canvas) {
        // Padding is reread on every draw, so padding changes apply without other updates.
        leftPadding = getPaddingLeft();
        topPadding = getPaddingTop();
        float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
        if (zoomed) lineSeparation *= 4;
        // Pixels per bar; for example, a bar length of 16 with a 10px step gives 160px between bar
        // lines.
        float spacingBetweenLines = meter.getBarLength()*lineSeparation;
        // height of the ruler with padded adjustment
        int rulerAdjustedHeight =  (int)rulerHeight - getPaddingTop() - getPaddingBottom();
        // total length of the ruler
        int rulerLength = (int)(rulerMaxPosition * lineSeparation);

        Rect bounds = new Rect();
        String someNumber = "0";
        // The height of the digit "0" is used to center every label vertically.
        textPaint.getTextBounds(someNumber, 0, someNumber.length(), bounds);
        int textHeight = bounds.height();
        // This is a baseline position, and the subtraction uses integer division. For example, an
        // adjusted height of 40 and a text height of 11 give a baseline of topPadding + 14 + 11.
        float textYpos = topPadding + (rulerAdjustedHeight-textHeight)/2 + textHeight;

        // draw background
        canvas.drawRect(
                leftPadding,
                topPadding,
                leftPadding + rulerLength,
                topPadding + rulerAdjustedHeight,
                backgroundPaint
        );

        // draw top line
        canvas.drawLine(leftPadding, topPadding, leftPadding + rulerLength, topPadding, linePaint);


        // draw vertical lines and numbers
        int num = rulerMaxPosition / ChordTable.computeTotal(meter.mode, meter.beatNumerator, meter.beatDenominator);
        // num is rulerMaxPosition divided by ChordTable.computeTotal for the meter. The loop draws
        // num+1 lines so the last bar is closed, but labels only the first num. The int cast
        // applies to the spacing before multiplying, so a 160.5px spacing places lines at
        // multiples of 160.
        for(int index=0; index < (num+1); index++) {
            // compute x pos of line and the compass label
            float xPos = leftPadding + (int)spacingBetweenLines*index;
            String str = ""+(index+1);

            // the first vertical line is shifted by 2 so it isn't drawn right at the edge
            float vline = xPos;
            if( index == 0 ) vline = vline + 2;

            // vertical line
            canvas.drawLine(vline, topPadding,
                    vline, topPadding + rulerAdjustedHeight, // top and bottom
                    linePaint
            );
            // draw the compass number
            if( index < num ) {
                // don't draw text if zoomed, the zoomed labels are drawn below
                if( !zoomed )
                    canvas.drawText(str, xPos+textSeparation, textYpos, textPaint); // this is the whole numbers 1,2,3,4
            }
        }
        // draw the extra line and numbers for the zoomed ruler
        if( zoomed ) {
            // Beat spacing inside the zoomed bar; for example, 640px over 4 beats gives 160px.
            float lineCompassSeparation = spacingBetweenLines / meter.beatNumerator;
            int hlineYpos = rulerAdjustedHeight / 2;
            int compAdj = 0;
            // Labels read bar.beat: compAdj advances each time the beat index wraps to 0, so with
            // 3 beats they go 1.1, 1.2, 1.3, 2.1. The beat ticks run from mid height to the
            // bottom.
            for(int index=0; index < (num*meter.beatNumerator); index++) { // each index indicates a beat
                float xPos = leftPadding + (int)lineCompassSeparation*index;
                int timeNumber = index % meter.beatNumerator;
                if( timeNumber == 0 ) compAdj++;
                timeNumber++;
                String str = ""+compAdj+"."+timeNumber;
                // vertical line
                canvas.drawLine(xPos, topPadding + hlineYpos,
                        xPos, topPadding + rulerAdjustedHeight, // top and bottom
                        linePaint
                );
                // string
                canvas.drawText(str, xPos+textSeparation, textYpos, textPaint);
            }
        }

        // Markers are drawn last so they sit on top of the ticks and labels.
        drawPlaybackMarkers(canvas);
    }

    /**
     * Recomputes the marker x positions the same way updateMarkerRects does. Each marker is an 8px
     * bar at y=2 with a PaintFactory marker shape starting below it at y=10, three quarters of the
     * ruler height tall. For example, a 40px ruler gives a 30px shape.
     */
    private void drawPlaybackMarkers(Canvas canvas) {
        float startRectHeightAdjusted = 2;
        float startRectHeight = 8;
        float endRectHeightAdjusted = 2;
        float endRectHeight = 8;
        float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
        if (zoomed) lineSeparation *= 4;

        // update marker positions
        float startXMarker = playbackStart * lineSeparation;
        float endXMarker = playbackEnd * lineSeparation;
        float endMarkerLimit = (int)(rulerMaxPosition * lineSeparation);
        if( endXMarker > endMarkerLimit )
            endXMarker = endMarkerLimit;

        // Start Marker (75% of rulerHeight)
        float startMarkerHeight = rulerHeight*3/4;
        // a filled rectangle above the marker shape
        float startRectLeft = startXMarker;
        float startRectTop = startRectHeightAdjusted;
        canvas.drawRect(
                startRectLeft,
                startRectTop,
                startRectLeft + markerWidth,
                startRectTop + startRectHeight,
                markerPaint
        );
        PaintFactory.drawMarker(startXMarker, startRectHeightAdjusted + startRectHeight,
                markerWidth, startMarkerHeight,
                PaintFactory.MARKER_START,
                markerPaint,
                canvas
        );

        // End Marker (75% of rulerHeight), only if showPlaybackEnd
        if( showPlaybackEnd ) {
            float endMarkerHeight = rulerHeight * 3 / 4;
            // The end marker is drawn to the left of the end x, so its right edge lines up with
            // the end position, matching endMarkerRect.
            float endRectLeft = endXMarker - markerWidth;
            float endRectTop = endRectHeightAdjusted;
            canvas.drawRect(
                    endRectLeft,
                    endRectTop,
                    endRectLeft + markerWidth,
                    endRectTop + endRectHeight,
                    markerPaint
            );
            PaintFactory.drawMarker(endXMarker - markerWidth, endRectHeightAdjusted + endRectHeight,
                    markerWidth, endMarkerHeight,
                    PaintFactory.MARKER_END,
                    markerPaint,
                    canvas
            );
        }
    }

    /**
     * Default values are 14px text, a parsed hex background color, black text and lines, the
     * purpledk marker color and the mu_ruler_height dimension. The TypedArray is recycled in
     * finally even if a read throws.
     */
    private void readStyle( Context context, AttributeSet attrs ){
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.MusicEditorRuler, 0, 0
        );
        try {
            textSize = typedArray.getDimension(R.styleable.MusicEditorRuler_rulerTextSize, 14f);
            backgroundPaint = PaintFactory.createPaint(
                    context,
                    typedArray.getInteger(R.styleable.MusicEditorRuler_rulerBackgroundColor, Color.parseColor("#f0f0f0"))
            );
            textPaint = PaintFactory.createPaint(
                    context,
                    typedArray.getInteger(R.styleable.MusicEditorRuler_rulerTextColor, Color.BLACK)
            );
            textPaint.setTextSize(textSize);

            linePaint = PaintFactory.createPaint(
                    context,
                    typedArray.getInteger(R.styleable.MusicEditorRuler_rulerLineColor, Color.BLACK)
            );
            linePaint.setStyle(Paint.Style.STROKE);
            markerPaint = PaintFactory.createPaint(
                    context,
                    typedArray.getInteger(R.styleable.MusicEditorRuler_rulerMarkerColor, ContextCompat.getColor(context, R.color.purpledk))
            );
            rulerHeight = typedArray.getDimension(R.styleable.MusicEditorRuler_rulerHeight, getResources().getDimension(R.dimen.mu_ruler_height));
            typedArray.getBoolean(R.styleable.MusicEditorRuler_rulerZoomed, false);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * rulerHeight from readStyle and markerWidth set here must both exist before updateMarkerRects
     * builds the hit rects. The range starts out covering the whole ruler with the end marker
     * hidden.
     */
    private void initState( Context context ) {
        this.leftPadding = 0;
        this.topPadding = 0;
        this.iconsWidth = getResources().getDimension(R.dimen.mu_icons_width);
        this.touchState = 0;

        meter = new AppSettings(context);
        // Sixteen bars; for example, a bar length of 16 gives 256 positions.
        this.rulerMaxPosition = meter.getBarLength()*16;
        Log.d(TAG, "rulerMaxPosition " + rulerMaxPosition );

        this.playbackStart = 0;
        this.playbackEnd = rulerMaxPosition;
        this.playbackMiddle = rulerMaxPosition/2;
        this.showPlaybackEnd = false;

        this.textSeparation = getResources().getDimension(R.dimen.mu_ruler_text_separation);

        this.markerWidth = getResources().getDimension(R.dimen.mu_ruler_markers_width);

        updateMarkerRects();
    }

    /**
     * Returns the codes used by touchedMarker: 1 for start, 2 for end, 0 for none. Start is tested
     * first, so where the two rects overlap the start marker wins. Coordinates are truncated to
     * ints before the test.
     */
    private int markerAt(float x, float y) {
        if (startMarkerRect != null && startMarkerRect.contains((int)x, (int)y)) {
            return 1;
        } else if (endMarkerRect != null && endMarkerRect.contains((int)x, (int)y)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * When the markers have crossed, it swaps both the rects and the positions and reports each
     * new position to the listener, scaled to pixels by AppUtils.scaleDimension. It then checks
     * the range rule. A false result leaves the values as they are, and onTouchEvent then skips
     * notifying the listener.
     */
    public boolean normalizePlayback() {
        boolean success = true;
        if(playbackEnd < playbackStart) {
            RectF rectF = startMarkerRect;
            startMarkerRect = endMarkerRect;
            endMarkerRect = rectF;

            int tmp = playbackEnd;
            playbackEnd = playbackStart;
            playbackStart = tmp;

            if (indicatorListener != null) {
                float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
                float scX1 = AppUtils.scaleDimension(playbackStart, lineSeparation);
                float scX2 = AppUtils.scaleDimension(playbackEnd, lineSeparation);
                indicatorListener.onIndicatorMoved(playbackStart, scX1, 1);
                indicatorListener.onIndicatorMoved(playbackEnd, scX2, 2);
            }
        }
        Log.d(TAG, "ps:" + playbackStart + " pe:" + playbackEnd + " pe:" + rulerMaxPosition);
        if(playbackStart < 0 || playbackStart >= playbackEnd || playbackEnd > rulerMaxPosition) {
            success = false;
        }
        return success;
    }

    public void setMeterAndZoom( AppSettings graphicsSettings, boolean zoomed )
    {
        this.meter = graphicsSettings;
        this.zoomed = zoomed;
        // Zooming shows a single bar. Turning zoom off keeps the current rulerMaxPosition until
        // setRulerMaxPosition changes it.
        if( zoomed )
            rulerMaxPosition = graphicsSettings.getBarLength();   // 1 compass
        // force redraw
        invalidate();
        // requestLayout makes onMeasure recompute the width with the x4 factor.
        requestLayout();
        // The hit rects follow the new scale.
        updateMarkerRects();
    }
    public int getNumCompasses() {
        // Integer division; for example, 256 positions with a bar length of 16 gives 16 bars.
        return (rulerMaxPosition / meter.getBarLength() );
    }

    public void setPlaybackEnd(int playbackEnd) {
        // Notifies the listener. Use updatePlaybackEnd with false to move the marker silently.
        updatePlaybackEnd(playbackEnd, true);
    }

    public void setRulerHeight(int rulerHeight) {
        // Only the stored height changes here. The hit rects keep their old height until the next
        // updateMarkerRects.
        this.rulerHeight = rulerHeight;

        // updating all pre computed values and forcing redraw
        invalidate();
        requestLayout();
    }

    public void setParams( AppSettings gfxs )
    {
        // force redraw
        setMeterAndZoom( gfxs, false );
    }

    public void setPlaybackStart(int playbackStart) {
        updatePlaybackStart(playbackStart, true);
    }

    public int getPlaybackEnd() {
        return playbackEnd;
    }

    public int getPlaybackStart() {
        return playbackStart;
    }

    public float getRulerHeight() {
        return rulerHeight;
    }

    public RulerIndicatorListener getRulerIndicatorListener() {
        return this.indicatorListener;
    }

    public void setRulerIndicatorListener(RulerIndicatorListener indicatorListener) {
        this.indicatorListener = indicatorListener;
    }

    public int getRulerMaxPosition() {
        return rulerMaxPosition;
    }

    /**
     * The maximum is never set below ChordTable.computeTotalOf(meter). A smaller request becomes
     * the playback end instead; for example, with a lower bound of 16, a request for 10 sets end
     * 10 and max 16. A larger request that is below the current end pulls the end down to it.
     */
    public void setRulerMaxPosition(int maxPosition) {
        int lower = ChordTable.computeTotalOf(meter);
        if( maxPosition < lower ) {
            playbackEnd = maxPosition;
            maxPosition = lower;
        }
        this.rulerMaxPosition = maxPosition;
        // setting a maxPosition less than playback end should update the playback end
        if( playbackEnd > rulerMaxPosition) playbackEnd = rulerMaxPosition;
        // force redraw
        invalidate();
        requestLayout();
        updateMarkerRects();
    }

    public void setShowPlaybackEnd(boolean showPlaybackEnd) {
        this.showPlaybackEnd = showPlaybackEnd;
        // force redraw
        invalidate();
    }

    public void setTextSize( int newTextSize )
    {
        textPaint.setTextSize(newTextSize);
        // force redraw
        invalidate();
        requestLayout();
    }

    /**
     * callListener false lets a caller sync the marker without echoing the change back. When
     * notified, the listener gets marker code 2 and a pixel x. The value is stored unclamped, and
     * only drawing and the hit rects clamp it to the ruler length.
     */
    public void updatePlaybackEnd(int playbackEnd, boolean callListener) {

        this.playbackEnd = playbackEnd;

        if (indicatorListener != null && callListener) {
            float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
            float scX = AppUtils.scaleDimension(playbackEnd, lineSeparation);
            indicatorListener.onIndicatorMoved(playbackEnd, scX, 2);
        }

        // force redraw
        invalidate();
        requestLayout();
        updateMarkerRects();
    }

    /**
     * Same as updatePlaybackEnd, but for the start marker with listener code 1.
     */
    public void updatePlaybackStart(int playbackStart, boolean callListener) {
        this.playbackStart = playbackStart;
        if (indicatorListener != null && callListener) {
            float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
            float scX = AppUtils.scaleDimension(playbackStart, lineSeparation);
            indicatorListener.onIndicatorMoved(playbackStart, scX, 1);
        }

        updateMarkerRects();
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRuler(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired width is positions times step size, plus the icon width. For example, 256
        // positions with a 10px step and 48px of icons gives 2608. Height is the ruler height.
        int desiredWidth = (int)(rulerMaxPosition * AppUtils.getPositionSize(getContext(), meter.mode) + iconsWidth);
        int desiredHeight = (int)rulerHeight;

        if( zoomed ) desiredWidth = (int)( (rulerMaxPosition * AppUtils.getPositionSize(getContext(), meter.mode)*4) + iconsWidth );

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(
                Math.max(width, getSuggestedMinimumWidth()),
                Math.max(height, getSuggestedMinimumHeight())
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Milliseconds since the gesture's down event.
        long pressTime = event.getEventTime() - event.getDownTime();

        // This tap check runs before the action branches below, so a short UP first moves the
        // start here and then also ends tracking in the UP branch.
        if(event.getAction() == MotionEvent.ACTION_UP && pressTime < 200) {
            float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
            if (zoomed) lineSeparation *= 4;
            int position = AppUtils.ratioToInt(event.getX(), lineSeparation);
            // Strictly below the maximum, so a tap can never place the start on the ruler's last
            // position.
            if (position >= 0 && position < rulerMaxPosition) {
                // Without a listener, the new start is kept as-is with no normalization.
                playbackStart = position;
                // normalize markers
                if (indicatorListener != null) {
                    // A tap past the end is swapped into the end by normalizePlayback.
                    int marker = playbackEnd < playbackStart ? 2 : 1;
                    if (normalizePlayback()) {
                        // all good
                        indicatorListener.onIndicatorMoved(position, event.getRawX(), marker);
                    }
                }
                updateMarkerRects();
                invalidate();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int markerTouched = markerAt(event.getX(), event.getY());
            if (markerTouched > 0) {
                touchState = 1;
                touchedMarker = markerTouched;
                // Stops a scrolling parent from taking over the gesture while a marker is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Every DOWN is consumed, even when no marker is hit, so this view keeps receiving the
            // MOVE and UP events of the gesture.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchState = 0;

            // The hit rects are refreshed here because MOVE only invalidates.
            updateMarkerRects();

            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchState == 1) {
            float lineSeparation = AppUtils.getPositionSize(getContext(), meter.mode);
            if (zoomed) lineSeparation *= 4;
            int position = AppUtils.ratioToInt( event.getX(), lineSeparation );
            // A drag may reach the maximum, so the end can sit at the ruler's end. The != checks
            // keep a marker from landing on the other one.
            if (position >= 0 && position <= rulerMaxPosition) {
                if (touchedMarker == 1 && position != playbackEnd) {
                    playbackStart = position;
                    } else if (touchedMarker== 2 && position != playbackStart) {
                    playbackEnd = position;
                }

                // normalize markers
                if (indicatorListener != null) {
                    // A marker dragged past the other is swapped by normalizePlayback, and the
                    // drag goes on with the other marker.
                    if (playbackEnd < playbackStart) touchedMarker = 3 - touchedMarker;
                    if (normalizePlayback()) {
                        // all good
                        indicatorListener.onIndicatorMoved(position, event.getRawX(), touchedMarker);
                    }
                }

                invalidate();
            }
            return true;
        } else {
            return false;
        }
    }
}
