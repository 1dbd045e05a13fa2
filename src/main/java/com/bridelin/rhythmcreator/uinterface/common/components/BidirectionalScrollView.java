/*
 * Scrolls a single child in both directions, by finger drag or by animated scroll.
 * onInterceptTouchEvent watches each gesture and takes it over once the finger passes the touch
 * slop, after which onTouchEvent turns each move into a scrollBy. Every offset, from a drag or an
 * animation, ends in scrollTo, which clamps it to the child's size. smoothScrollBy starts the
 * OverScroller, and computeScroll steps it on each animation frame.
 */
package com.bridelin.rhythmcreator.uinterface.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A container that scrolls its one child both ways. A child that calls
 * requestDisallowInterceptTouchEvent(true) keeps the touch stream (the note drag).
 */
public class BidirectionalScrollView extends FrameLayout {
    /**
     * Drives smooth scrolls; a new touch or a new smooth scroll stops the one running.
     */
    private final OverScroller scroller;
    private final int touchSlop;
    private float lastX, lastY;
    /**
     * Set once a gesture moves past the slop; while true, the gesture belongs to this view rather
     * than the child.
     */
    private boolean dragging;

    public BidirectionalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The child takes the size it wants both ways.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Keeps the offset between 0 and the child's size minus the padded viewport: a
            // 1000px-wide child in a 400px view with no padding allows x from 0 to 600, and a
            // child narrower than the view gives a negative bound, so x stays 0.
            x = Math.max(0, Math.min(x, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight())));
            y = Math.max(0, Math.min(y, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom())));
        }
        super.scrollTo(x, y);
    }

    public void smoothScrollBy(int dx, int dy) {
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
        // Asks for a frame so computeScroll runs and moves the view one step.
        postInvalidateOnAnimation();
    }

    public void smoothScrollTo(int x, int y) {
        smoothScrollBy(x - getScrollX(), y - getScrollY());
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Keeps requesting frames until the scroller reports it has finished.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getChildCount() > 0 ? getChildAt(0).getWidth() : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildCount() > 0 ? getChildAt(0).getHeight() : super.computeVerticalScrollRange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis past the slop starts a drag; resetting lastX and lastY here keeps
                // the slop distance itself from being scrolled.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Content follows the finger: a finger moving 10px left gives a delta of +10 and
                // scrolls right.
                scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
