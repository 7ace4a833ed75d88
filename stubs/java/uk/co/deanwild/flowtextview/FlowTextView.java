/*
 * A small stand-in for the FlowTextView library (uk.co.deanwild:flowtextview), which no registry
 * serves. It holds only the members the app calls: a RelativeLayout that draws its text line by
 * line in the room its child views leave free, so the text flows around them.
 */
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class FlowTextView extends RelativeLayout {

    private static final float DEFAULT_TEXT_SIZE_SP = 16f;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float[] span = new float[2];
    private String text = "";
    // The text height the last measure used, or -1 when the height was fixed.
    private int measuredTextHeight = -1;

    public FlowTextView(Context context) {
        this(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * @param textSize the size in pixels
     */
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    /**
     * Grows a height that is not exact to hold the text. The text flows around the children
     * where they were last laid out.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredTextHeight = -1;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            measuredTextHeight = layoutText(getMeasuredWidth(), null);
            int needed = getPaddingTop() + measuredTextHeight + getPaddingBottom();
            if (needed > getMeasuredHeight()) {
                setMeasuredDimension(getMeasuredWidth(), resolveSize(needed, heightMeasureSpec));
            }
        }
    }

    /**
     * A layout may move the children from where the measure assumed them; if the text then
     * needs more height, it measures again. Only growth asks again, so the passes end.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (measuredTextHeight >= 0 && layoutText(getWidth(), null) > measuredTextHeight) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutText(getWidth(), canvas);
    }

    /**
     * Breaks the text into lines that fit beside the children, drawing them when canvas is not
     * null, and returns the height of the text.
     */
    private int layoutText(int width, Canvas canvas) {
        float lineHeight = paint.getFontSpacing();
        float y = getPaddingTop();

        for (String paragraph : text.split("\n", -1)) {
            int length = paragraph.length();
            int start = 0;
            do {
                boolean narrowed = freeSpan(y, y + lineHeight, width);
                // A gap too narrow for a word beside a child is skipped, the line goes below.
                if (narrowed && span[1] - span[0] < lineHeight * 2) {
                    y += lineHeight;
                    continue;
                }
                int end = start;
                if (start < length) {
                    end = start + Math.max(1, paint.breakText(paragraph, start, length, true, span[1] - span[0], null));
                    if (end < length) {
                        int space = paragraph.lastIndexOf(' ', end);
                        if (space > start) {
                            end = space;
                        }
                    }
                    if (canvas != null) {
                        canvas.drawText(paragraph, start, end, span[0], y - paint.ascent(), paint);
                    }
                }
                start = end;
                while (start < length && paragraph.charAt(start) == ' ') {
                    start++;
                }
                y += lineHeight;
            } while (start < length);
        }
        return (int) Math.ceil(y - getPaddingTop());
    }

    /**
     * Puts into span the horizontal room left on a line from top to bottom by the visible
     * children: a child in the left half takes the room left of its right edge, a child in the
     * right half the room right of its left edge. Returns whether a child narrowed the line.
     */
    private boolean freeSpan(float top, float bottom, int width) {
        span[0] = getPaddingLeft();
        span[1] = width - getPaddingRight();
        boolean narrowed = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child.getBottom() <= top || child.getTop() >= bottom) {
                continue;
            }
            if (child.getLeft() + child.getRight() < width) {
                span[0] = Math.max(span[0], child.getRight());
            } else {
                span[1] = Math.min(span[1], child.getLeft());
            }
            narrowed = true;
        }
        return narrowed;
    }
}
