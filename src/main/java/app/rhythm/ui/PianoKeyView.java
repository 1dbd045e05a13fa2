/*
 * Draws one cell of a rhythm grid row as a key that can be enabled and toggled active, and turns
 * touches and drag events on it into NotePressedListener callbacks. A single tap toggles the
 * active state, and a long press on an active key is reported. Moving an active key past a third
 * of its size starts a drag. The DragListener tints keys while a drag hovers over them, scrolls
 * the parent RhythmMainEditor near the grid edges, and reports drops and drag ends. Size and
 * drawing come from rowHeight and noteWidth read in readAttributes; the enabled and active flags,
 * the instruments and the listener are set from outside.
 */
package app.rhythm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import app.rhythm.Instrument;
import app.rhythm.RhythmInstrument;
import app.rhythm.util.AppSettings;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.rhythmcreator.RhythmMainEditor;

import graphics.PaintFactory;

/**
 * Custom View representing one Piano Key in the row
 */
public class PianoKeyView extends View {
    private static final String TAG = PianoKeyView.class.getSimpleName();
    /**
     * Receives taps, long presses, drag starts, drops and drag ends. The tap and long-press paths
     * check it for null, but the drag paths call it directly, so a listener must be set before any
     * drag involves this key.
     */
    private NotePressedListener notePressedListener;
    /**
     * Starts false, so a new key ignores taps and draws with disabledPaint until setEnabled(true)
     * is called.
     */
    private boolean enabled;
    /**
     * Toggled by taps. A drag can start only from an active key, and an active key refuses drops.
     */
    private boolean active;
    private Paint borderPaint;
    private Paint fillPaint;
    private Paint textPaint;
    private Paint highlightPaint;
    private Paint disabledPaint;
    private Paint gradientPaint;
    private float textSize;
    private Instrument instrument;
    private int pianoKeyId;
    /**
     * Used only during drag-location events, to find the grid bounds and scroll; while it is null,
     * no auto-scroll happens.
     */
    private RhythmMainEditor parentEditor;
    private Paint percentPaint;
    private RhythmInstrument rhythmInstrument;
    /**
     * Preferred height and width read in readAttributes. They drive onMeasure, the area drawn in
     * drawKey and the drag threshold in onTouchEvent.
     */
    private float rowHeight=0;
    private float noteWidth=0;
    //Drag Status
    private int dragState = DRAG_STATE_NONE;
    /**
     * Chosen once from the hosting Activity's display, and picks the 8 or 20 px corner radius of
     * the highlight.
     */
    private boolean compactCorners = false;
    /**
     * The Gesture Detector.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Where the last ACTION_DOWN on an active key landed; move distances for the drag threshold
     * are measured from here.
     */
    PointF touchStart = new PointF(0,0);

    /**
     * Paints and sizes must exist before the first measure or draw, so readAttributes runs here.
     * initGestures then clears the instruments and wires up touch and drag handling.
     */
    public PianoKeyView(Context context) {
        super(context);
        readAttributes(context, null);
        initGestures();
    }

    /**
     * Draws the padded area given by noteWidth and rowHeight rather than the measured view size,
     * so an exact layout size that differs from these does not change the drawing.
     */
    private void drawKey (Canvas canvas) {
        float x = getPaddingLeft();
        float y = getPaddingTop();

        float height = (rowHeight - getPaddingTop() - getPaddingBottom());
        float width = (noteWidth - getPaddingLeft() - getPaddingRight());

        float xWidth = x + width;

        float yHeight = y + height;

        // For disabled keys, fill the entire area
        if (!enabled) {
            canvas.drawRect(x, y, xWidth, yHeight, disabledPaint);
        }

        // Highlight the active key
        if (instrument != null && rhythmInstrument != null && active) {
            // The highlight is inset on all sides by mc_key_notes_sub_space, leaving a margin of
            // the key background around it.
            float inset = getResources().getDimension(R.dimen.mc_key_notes_sub_space);
            float rx = compactCorners ? 8f : 20f;
            canvas.drawRoundRect(
                    x + inset,
                    y + inset,
                    xWidth - inset,
                    yHeight - inset,
                    rx, rx, highlightPaint
            );
            // The volume is scaled and truncated: 0.756 becomes (int) 75.6 = 75, drawn as "75%".
            String volumeText = (int) (rhythmInstrument.getVolume() * 100.0) + "%";
                        float padding = getResources().getDimension(R.dimen.mc_key_notes_padding);
                        canvas.drawText(volumeText, padding, height - padding, percentPaint);
        }
    }

    /**
     * Builds every Paint and reads rowHeight and noteWidth. Each styled value falls back to the
     * named resource when the attributes supply none, and the constructor passes null attrs.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // keyBorderColor supplies both the border and the gradient color.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PianoKeyView, 0, 0);
        AppSettings appSettings = new AppSettings(context);
        try {

            textSize = typedArray.getDimension(R.styleable.PianoKeyView_keyTextSize, getResources().getDimension(R.dimen.mc_key_notes_text_size));
            // Casts the context to Activity, so creating this view with any other kind of context
            // throws ClassCastException here.
            compactCorners = PaintFactory.isCompactDisplay((Activity) context);

            fillPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyFillColor, ContextCompat.getColor(getContext(), R.color.white)));
            textPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyTextColor, Color.BLACK));
            // This size stays in place until setTextSize replaces it.
            textPaint.setTextSize(textSize);

            percentPaint = PaintFactory.createPaint(context,ContextCompat.getColor(getContext(), R.color.white));
            percentPaint.setTextSize(getResources().getDimension(R.dimen.mc_key_notes_text_volume_size));

            borderPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyBorderColor, ContextCompat.getColor(getContext(), R.color.graybuttons)));
            borderPaint.setStyle(Paint.Style.STROKE);

            gradientPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyBorderColor, ContextCompat.getColor(getContext(), R.color.reddark)));
            gradientPaint.setStyle(Paint.Style.STROKE);
            // Vertical gradient from blue at y = 0 to red at y = 90 px; CLAMP keeps the end
            // colours beyond that range.
            Shader gradient = new LinearGradient(0, 0, 0, 90, ContextCompat.getColor(getContext(), R.color.blue), ContextCompat.getColor(getContext(), R.color.red), Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);

            disabledPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyDisabledColor, ContextCompat.getColor(getContext(), R.color.disabled)));
            highlightPaint = PaintFactory.createPaint(context,typedArray.getInteger(R.styleable.PianoKeyView_keyHighlightColor, ContextCompat.getColor(getContext(), R.color.redlight)));
            rowHeight = typedArray.getDimension(R.styleable.PianoKeyView_keyRowHeight,getResources().getDimension(R.dimen.rc_row_height));
            noteWidth= typedArray.getDimension(R.styleable.PianoKeyView_keyNoteWidth,getResources().getDimension(R.dimen.rc_rhythm_notes_width));
        } finally {
            // Recycling in finally returns the TypedArray even if creating a paint throws.
            typedArray.recycle();
        }

    }

    /**
     * Resets the drag state and both instruments, then installs a GestureDetectorCompat for taps
     * and long presses and a DragListener for drag events.
     */
    private void initGestures() {
        //Gestures
        dragState = DRAG_STATE_NONE;
        instrument = null;
        rhythmInstrument = null;

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap always reaches toggleActive, which ignores it on a disabled key.
                toggleActive();
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is reported only while no drag is in progress, so a press that
                // has already started a drag does not also trigger the long-press action.
                if (dragState == DRAG_STATE_NONE)
                    notifyLongPress();
                super.onLongPress(e);
            }

            // Returning true for the down event makes the detector claim the gesture. onTouchEvent
            // then returns true on ACTION_DOWN, and the view keeps receiving the move and up
            // events that taps and long presses need.
            public boolean onDown(MotionEvent e) {
                return true;
            }
        };

        gestureDetector = new GestureDetectorCompat(getContext(), listener);
        setOnDragListener(new DragListener());
    }

    public boolean isActive () {
        return active;
    }

    public Instrument getInstrument () {
        return instrument;
    }

    public NotePressedListener getNotePressedListener () {
        return notePressedListener;
    }

    public int getPianoKeyId () {
        return pianoKeyId;
    }

    public RhythmInstrument getRhythmInstrument () {
        return rhythmInstrument;
    }

    /**
     * Flips the state only on enabled keys and notifies after the flip, so onNoteTapped sees the
     * new value.
     */
    public void toggleActive () {
        if (enabled) {
            active = !active;
            if (notePressedListener != null)
                notePressedListener.onNoteTapped(this);

            invalidate();
        }
    }

    /**
     * Reports only for keys that are both enabled and active.
     */
    public void notifyLongPress() {
        if (enabled && active) {
            if (notePressedListener != null)
                notePressedListener.onNoteLongPressed(this);
        }
    }

    /**
     * Overrides View.isEnabled and returns this class's own flag.
     */
    public boolean isEnabled () {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawKey(canvas);
    }

    /**
     * Prefers noteWidth by rowHeight. EXACTLY takes the parent's size, AT_MOST caps the preferred
     * size, and UNSPECIFIED keeps it; for example, a noteWidth of 120 under AT_MOST 100 measures
     * 100 wide. The float sizes are truncated to ints.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = (int) noteWidth;
        int viewHeight = (int) rowHeight;

        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int heightVal = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthSpec) {
            case MeasureSpec.EXACTLY:
                viewWidth = widthVal;
                break;
            case MeasureSpec.AT_MOST:
                viewWidth = Math.min(viewWidth, widthVal);
                break;
        }

        switch (heightSpec) {
            case MeasureSpec.EXACTLY:
                viewHeight = heightVal;
                break;
            case MeasureSpec.AT_MOST:
                viewHeight = Math.min(viewHeight, heightVal);
                break;
        }

        // Validate sizes
        int measuredWidth = Math.max(viewWidth, getSuggestedMinimumWidth());
        int measuredHeight = Math.max(viewHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    /**
     * Values of dragState. DRAGGING is set once a move passes the threshold and is cleared on
     * ACTION_UP or ACTION_CANCEL.
     */
    public static final int DRAG_STATE_NONE = 0;
    public static final int DRAG_STATE_DRAGGING = 1;


    /**
     * Starts a drag when an active key is moved by more than a third of its
     * width or height. When the drag state changes the event is consumed;
     * otherwise it is passed on to the gesture detector for taps and long presses.
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compared at the end: only an event that changes dragState is consumed here, and every
        // other event goes to the gesture detector.
        int previousDragState = dragState;
        // touchStart is recorded only for active keys, because only they can start a drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isActive()) {
            touchStart.set(event.getX(), event.getY());
            // Stops a scrolling parent from stealing the move stream; released again on ACTION_UP or ACTION_CANCEL.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            dragState = DRAG_STATE_NONE;
            getParent().requestDisallowInterceptTouchEvent(false);
        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            double keyHeight = rowHeight;
            double keyWidth = noteWidth;
            // Threshold example: with noteWidth 90 and rowHeight 60, a move of more than 30 px
            // sideways or 20 px vertically qualifies. Each such move on an active key calls
            // onDragStarted, but only the first one changes dragState and is consumed.
            if((Math.abs(event.getX() - touchStart.x) > keyWidth/3) || (Math.abs(event.getY() - touchStart.y) > keyHeight/3 ))
                if (isActive()) {
                    notePressedListener.onDragStarted(this);
                    dragState = DRAG_STATE_DRAGGING;
                }
        }

        if (dragState != previousDragState) {
            return true;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Sets the state without notifying the listener, unlike toggleActive.
     */
    public void setActive (boolean active) {
        this.active = active;
        invalidate();
        requestLayout();
    }

    /**
     * Stores this class's own flag without calling View.setEnabled, and redraws so the disabled
     * fill appears or disappears.
     */
    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
        invalidate();
        requestLayout();
    }

    /**
     * Both instrument and rhythmInstrument must be set for an active key to draw its highlight and
     * volume text.
     */
    public void setInstrument (Instrument instrument) {
        this.instrument = instrument;
    }

    public void setNotePressedListener (NotePressedListener notePressedListener) {
        this.notePressedListener = notePressedListener;
    }

    public void setParentReference (RhythmMainEditor parentReference) {
        this.parentEditor = parentReference;
    }

    public void setPianoKeyId (int pianoKeyId) {
        this.pianoKeyId = pianoKeyId;
    }

    public void setRhythmInstrument (RhythmInstrument rhythmInstrument) {
        this.rhythmInstrument = rhythmInstrument;
    }

    /**
     * Replaces the text size set in readAttributes.
     */
    public void setTextSize (int textSizeInSp) {
        textPaint.setTextSize(textSizeInSp);

        invalidate();
        requestLayout();
    }

    /**
     * Drag listener for the key. It tints the key while a drag is over it,
     * reports drops on enabled, inactive keys and the end of a drag to the
     * listener, and scrolls the parent editor when the drag nears the edge
     * of the grid.
     */
    class DragListener implements OnDragListener {

        /**
         * Handles drag events.
         * @param v The view that the drag is being performed over.
         * @param event The drag action that is occurring.
         * @return False for a drop on a disabled or active key, else true.
         */
        public boolean onDrag (View v, DragEvent event) {
            PianoKeyView targetView;

            switch(event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // If we enter a drop area
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A semi-transparent black overlay marks the key under the drag.
                        // View.setForeground exists only from API 23, so older devices show no
                        // tint.
                        v.setForeground(new ColorDrawable(0x22000000));
                    }
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        v.setForeground(null);
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // A drag operation just ended, notify the listener of the result
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        v.setForeground(null);
                    }
                    // Every key that accepted the drag receives ACTION_DRAG_ENDED, so the listener
                    // can be told once per such key. event.getResult() is true when the drop was
                    // accepted.
                    notePressedListener.onDragEnded(event.getResult());
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    if (parentEditor != null) {
                        // Determine if we need to do scrolling
                        Rect parentBounds = new Rect();
                        // The grid's visible rectangle in screen coordinates; drags near its edges
                        // trigger scrolling.
                        parentEditor.getGridLayout().getGlobalVisibleRect(parentBounds);

                        float dropSiteDiameter = getContext().getResources().getDimension(R.dimen.mc_key_notes_width);

                        int dX=0, dY=0;
                        // event.getX and getY are relative to this key. Adding the key's offset in
                        // the grid and the grid's screen position, minus the editor's scroll
                        // offset, puts the drag point in the same coordinates as parentBounds.
                        float eventXGlobal = parentBounds.left + event.getX() + v.getLeft() - parentEditor.getScrollContentX();
                        float eventYGlobal = parentBounds.top + event.getY() + v.getTop() - parentEditor.getScrollContentY();

                        // Edge zones are dropSiteDiameter wide, and each step scrolls half of it,
                        // cast to int first. Example: with a diameter of 101.5 and the grid's
                        // right edge at 1000, a point at 950 gives dX = 101 / 2 = 50. The right
                        // test comes first, so where the two zones overlap the grid scrolls right,
                        // and likewise down.
                        if (eventXGlobal > parentBounds.right - dropSiteDiameter) {
                            // Scroll right
                            dX = ((int) dropSiteDiameter / 2);
                        } else if (parentBounds.left + dropSiteDiameter > eventXGlobal){
                            // Scroll left
                            dX = -((int) dropSiteDiameter / 2);
                        }

                        if (eventYGlobal > parentBounds.bottom - dropSiteDiameter) {
                            // Scroll down
                            dY = ((int) dropSiteDiameter / 2);
                        } else if (parentBounds.top + dropSiteDiameter > eventYGlobal){
                            // Scroll up
                            dY = -((int) dropSiteDiameter / 2);
                        }

                        // Scrolls once per location event while the point stays in a zone, so
                        // holding a drag at an edge keeps scrolling as new location events arrive.
                        if ((dX != 0) || (dY != 0)) {
                            parentEditor.scrollContentBy(dX, dY);
                        }
                    }
                    break;

                case DragEvent.ACTION_DROP:
                    if (v instanceof PianoKeyView) {
                        targetView = (PianoKeyView) v;
                        // Only enabled, inactive keys accept a drop. Returning false refuses it,
                        // and the platform then reports a false result in ACTION_DRAG_ENDED.
                        if (targetView.isEnabled() && !targetView.isActive()) {
                            notePressedListener.onNoteDropped(targetView, event.getResult());
                        } else {
                            return false;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Returning true for every other action, including ACTION_DRAG_STARTED, keeps this key
            // receiving the later events of the drag.
            return true;
        }
    }
}
