/*
 * Draws a help hint: an indicator drawable at an anchor point, with a block of wrapped text placed
 * on one side of it. Text, size, color, font, offsets, box width and side are read from XML styled
 * attributes in the constructor. The indicator is loaded only in setAnchor, and onDraw draws
 * nothing until then. Each setter rebuilds the StaticLayout and invalidates, and onMeasure sizes
 * the view from that layout plus padding.
 */
package com.bridelin.rhythmcreator.uinterface.common.components;

import com.bridelin.rhythmcreator.R;

import fonts.FontLoader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class HelpTutorial extends View {
    Typeface typeface;
    PointF position;
    Drawable indicatorDrawable;
    TextPaint textPaint;
    /**
     * The styled attributes stay open after construction because setAnchor and every setter read
     * the indicator drawable and the text width from them later.
     */
    TypedArray styledAttributes;

    String helpText;
    String textPosition;
    StaticLayout textLayout;
    /**
     * Pixel offsets of the text from the indicator. A top/bottom offset of 0 means the indicator
     * height is used instead.
     */
    float leftRightOffset, topToBottomOffset;

    /**
     * Holds the canvas from the most recent onDraw.
     */
    public Canvas canvas;

    public HelpTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);

        styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HelpTutorial,
                0, 0);

        readAttributes(styledAttributes);
    }

    /**
     * Moves the origin to the anchor and draws the indicator at its intrinsic bounds. It then
     * shifts again by side before drawing the text, so both offsets are measured from the
     * indicator's top-left corner. save and restore keep these translations from leaking into
     * later drawing. position and textLayout must be set before this is called.
     */
    private void drawTutorial(Canvas canvas) {
        canvas.save();
        canvas.translate(position.x, position.y);  // initial position

        indicatorDrawable.draw(canvas);         // draw indicator

        float offset = topToBottomOffset;
        if (textPosition.equals("top")) {
            // A zero vertical offset counts as unset and is replaced by the indicator height, for
            // this draw only. For example, a 48px indicator puts the text 48px above.
            if (offset == 0) offset = -indicatorDrawable.getIntrinsicHeight();
            canvas.translate(leftRightOffset, offset); // above the indicator
        } else
        if (textPosition.equals("bottom")) {
            // For example, with no offset set, a 48px indicator puts the top of the text at y=48,
            // directly under it.
            if (offset == 0) offset = indicatorDrawable.getIntrinsicHeight();
            canvas.translate(leftRightOffset, offset); // below the indicator
        } else if (textPosition.equals("left")) {
            // Left shifts by the full text box width and right by the indicator width, and the
            // vertical offset is not applied for these positions.
            canvas.translate(-textLayout.getWidth() + leftRightOffset, 0); // left of the indicator
        } else if (textPosition.equals("right")) {
            canvas.translate(indicatorDrawable.getIntrinsicWidth() + leftRightOffset, 0); // right of the indicator
        }

        // A position string that matches none of the four values applies no shift, so the text is
        // drawn at the anchor over the indicator.
        textLayout.draw(canvas);

        canvas.restore();
    }

    /**
     * Builds the text paint and layout from the styled attributes. Defaults are position "bottom",
     * 16px text, white, zero offsets and a 300px box. helpText has no default, and its length is
     * read when the layout is built, so the attribute has to be present.
     */
    private void readAttributes(TypedArray styledAttributes) {
        textPaint = new TextPaint();


        helpText = styledAttributes.getString(R.styleable.HelpTutorial_helpText);
        textPosition = styledAttributes.getString(R.styleable.HelpTutorial_helpTextPosition);
        if (textPosition == null) textPosition = "bottom";

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextSize, 16));
        textPaint.setColor(styledAttributes.getColor(R.styleable.HelpTutorial_helpTextColor, Color.WHITE));
        typeface = FontLoader.load(getContext(), styledAttributes.getResourceId(R.styleable.HelpTutorial_helpFont, 0));
        textPaint.setTypeface(typeface);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        leftRightOffset = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpLeftRightOffset, 0);
        topToBottomOffset = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTopBottomOffset, 0);

        int textBoxWidth = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextWidth, 300);

        // Line spacing (0, 1) adds no extra space and uses a multiplier of 1. includePad false
        // drops the font's extra top and bottom padding, so the box hugs the text.
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, textBoxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
    }

    /**
     * Stores the given PointF itself as the draw origin. It reloads the indicator drawable on each
     * call and gives it its intrinsic size as bounds so draw has an area to fill, then
     * invalidates. Before the first call, indicatorDrawable is null and onDraw skips drawing.
     */
    public void setAnchor(PointF anchor) {
        position = anchor;
        indicatorDrawable = styledAttributes.getDrawable(R.styleable.HelpTutorial_helpIndicator);
        indicatorDrawable.setBounds(0, 0, indicatorDrawable.getIntrinsicWidth(), indicatorDrawable.getIntrinsicHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        if (indicatorDrawable != null) {
            drawTutorial(canvas);
        }
    }

    /**
     * EXACTLY takes the spec size. Otherwise the size is the text box plus padding, capped under
     * AT_MOST. The indicator and offsets are not counted. For example, a 300px box plus 16px of
     * padding measured under AT_MOST 280 becomes 280 wide, and the text is rewrapped to 280px
     * without subtracting the padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        //Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else {
            width = textLayout.getWidth() + this.getPaddingLeft() + this.getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                if (width > widthSize) {
                    //widthSize even though it is too small.
                    width = widthSize;
                    // The narrower layout replaces the old one, so the height below and later
                    // draws use the rewrapped text until a setter rebuilds the layout.
                    textLayout = new StaticLayout(helpText, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                }
            }
        }

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else {
            height = textLayout.getHeight() + this.getPaddingTop() + this.getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                //Dont be Larger than hightSize
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Only this rebuild uses a caller-supplied width. It does not request layout, so the measured
     * size changes only at the next layout pass.
     */
    public void setHelpWidth(int helpWidth) {
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, helpWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    /**
     * helptext must be non-null because its length is read. The layout is rebuilt at the styled
     * width, so a width from setHelpWidth or onMeasure is reset.
     */
    public void setHelptext(String helptext) {
        helpText = helptext;
        int textBoxWidth = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextWidth, 300);
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, textBoxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    /**
     * The rebuild does not depend on the offset itself, but it still resets the box to the styled
     * width, like the other setters.
     */
    public void setLeftRightOffset(int leftRightOffset) {
        this.leftRightOffset = leftRightOffset;
        int textBoxWidth = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextWidth, 300);
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, textBoxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        invalidate();

    }

    /**
     * Only "top", "bottom", "left" and "right" move the text. "left" and "right" ignore the
     * vertical offset.
     */
    public void setTextPosition(String textPosition) {
        this.textPosition = textPosition;
        int textBoxWidth = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextWidth, 300);
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, textBoxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    /**
     * Passing 0 brings back the indicator-height default for the top and bottom positions.
     */
    public void setToptoBottomOffset(int toptoBottomOffset) {
        this.topToBottomOffset = toptoBottomOffset;
        int textBoxWidth = styledAttributes.getDimensionPixelSize(R.styleable.HelpTutorial_helpTextWidth, 300);
        textLayout = StaticLayout.Builder.obtain(helpText, 0, helpText.length(), textPaint, textBoxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        invalidate();
    }
}
