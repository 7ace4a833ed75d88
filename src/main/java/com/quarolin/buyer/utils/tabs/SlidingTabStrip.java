/*
 * Drives the tab indicator and dividers for SlidingTabLayout, which adds the tab views to this
 * strip and calls onViewPagerPageChanged with the pager's page and scroll fraction. Each call
 * stores that pair and invalidates, and dispatchDraw then places the indicator between the stored
 * tab and the next one by that fraction. Colors come from the custom colorizer when one is set,
 * and otherwise from defaultTabColorizer.
 */
package com.quarolin.buyer.utils.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside {@link SlidingTabLayout}. Draws the dividers between tabs and the
 * indicator under the selected tab, which slides (and blends into the next tab's color) while
 * the pager scrolls.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    /**
     * The indicator color of defaultTabColorizer, used whenever no custom colorizer is set.
     */
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
    /**
     * Applied to black, so default dividers are black at 32/255 opacity, about 12.5%.
     */
    private static final int DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    // Dividers are half as tall as the strip, centred vertically.
    private static final float DIVIDER_HEIGHT_RATIO = 0.5f;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;
    private final SimpleTabColorizer defaultTabColorizer;

    /**
     * Only onViewPagerPageChanged sets these two fields; the offset is the pager's fraction of the
     * way towards the next page.
     */
    private int selectedPosition;
    private float selectionOffset;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        defaultTabColorizer = new SimpleTabColorizer(DEFAULT_SELECTED_INDICATOR_COLOR,
                Color.argb(DEFAULT_DIVIDER_COLOR_ALPHA, 0, 0, 0));

        // The cast truncates: at density 1.5, 3 dips gives 4.5 and so 4 px.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerPaint = new Paint();
        // At densities below 1 this truncates to 0, which Paint draws as a one-pixel hairline.
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the tabs, so their backgrounds do not cover the indicator.
        super.dispatchDraw(canvas);
        final int height = getHeight();
        final int childCount = getChildCount();
        final int dividerHeightPx = (int) (DIVIDER_HEIGHT_RATIO * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // On the last tab there is no next tab, so any offset is ignored and the indicator
            // stays on that tab.
            if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next color gets the weight selectionOffset: at 0.25 the result is 25%
                    // next color and 75% current color.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                // Moves the indicator part way towards the next tab
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation, truncated to int: with a current left of 0, a next left of
                // 200 and an offset of 0.25, left becomes 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider at the right edge of each tab but the last, so with zero or one tab none are
        // drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Blends color1 and color2: a ratio of 1 gives color1, 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is blended separately and alpha is dropped, since Color.rgb returns an
        // opaque color; a ratio of 0.5 between red 255 and red 0 gives 127.5, truncated to 127.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Returns the same colors for every position, so with it the indicator never blends.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private final int indicatorColor;
        private final int dividerColor;

        SimpleTabColorizer(int indicatorColor, int dividerColor) {
            this.indicatorColor = indicatorColor;
            this.dividerColor = dividerColor;
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColor;
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColor;
        }
    }
}
