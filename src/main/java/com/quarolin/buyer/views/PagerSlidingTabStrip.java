/*
 * Builds one equal-width TextView tab per page of a ViewPager inside a LinearLayout held by this
 * scroll view, and draws a faint full-width underline plus a moving indicator below them.
 * setViewPager registers one PageListener for both page and adapter changes, then calls
 * notifyDataSetChanged to rebuild the tabs. Scroll callbacks update currentPosition and
 * currentPositionOffset, which steer the indicator and the horizontal scroll. Selection callbacks
 * update selectedPosition, which sets the tab text colors. notifyDataSetChanged reads pager
 * without a check, so setViewPager has to come first.
 */
package com.quarolin.buyer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tabs for a ViewPager, one per page, sharing the width. The selected tab's title takes the
 * selected text color, and an indicator of that color under the tabs follows the pager while it
 * scrolls. A tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Serves as both the normal and the selected text color, so until setTabSelectedTextColor is
     * called, the selected tab and the indicator are the same gray as the other tabs.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFF666666;
    /**
     * Black at 0x1A/0xFF alpha, about 10% opacity.
     */
    private static final int UNDERLINE_COLOR = 0x1A000000;
    private static final int TEXT_SIZE_SP = 12;
    private static final int TAB_PADDING_DIPS = 24;
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int UNDERLINE_HEIGHT_DIPS = 1;

    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private final int tabPadding;
    private final int indicatorHeight;
    private final int underlineHeight;
    private final PageListener pageListener = new PageListener();

    private ViewPager pager;
    /**
     * currentPosition follows the scroll and drives the indicator, while selectedPosition follows
     * onPageSelected and drives the text colors; the two can differ partway through a swipe.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private int selectedPosition;
    private int tabTextColor = DEFAULT_TEXT_COLOR;
    private int tabSelectedTextColor = DEFAULT_TEXT_COLOR;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // ViewGroups skip onDraw by default, and the underline and indicator are drawn there.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;
        tabPadding = (int) (TAB_PADDING_DIPS * density);
        indicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * density);
        underlineHeight = (int) (UNDERLINE_HEIGHT_DIPS * density);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * pager must not be null, since it is dereferenced below; the listeners come off the previous
     * pager first so that pager no longer moves this strip.
     */
    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
            this.pager.removeOnAdapterChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        // A later setAdapter on the pager rebuilds the tabs from the new adapter.
        pager.addOnAdapterChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * onDraw also paints the indicator with this color, hence the invalidate.
     */
    public void setTabSelectedTextColor(int color) {
        tabSelectedTextColor = color;
        updateTabStyles();
        invalidate();
    }

    /**
     * Rebuilds the tabs from the pager adapter's page titles.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A null adapter yields no tabs, and onDraw then draws nothing.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        // Both positions restart at the pager's current page, so after a rebuild the indicator and
        // the highlighted title agree.
        currentPosition = selectedPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles();
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        // Tabs share the width equally.
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // The cast holds because addTab is the only place tabs are added, and it adds only
            // TextViews.
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == selectedPosition ? tabSelectedTextColor : tabTextColor);
            tab.setSelected(i == selectedPosition);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        // HorizontalScrollView clamps the target to its scroll range.
        scrollTo(tabsContainer.getChildAt(position).getLeft() + offset, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        // Skipped in the layout editor preview and when there are no tabs.
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        int height = getHeight();

        paint.setColor(UNDERLINE_COLOR);
        // Spans the width of the whole tab row, not only the visible part.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        // The indicator moves from the current tab towards the next by the scroll offset.
        View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, tabCount - 1));
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            // With a current left of 100, a next left of 300 and an offset of 0.5, left becomes
            // 200; floats are kept, so there is no truncation.
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        paint.setColor(tabSelectedTextColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabsContainer.getChildCount()) {
                return;
            }
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // Scrolls past the tab's left edge by the same fraction of its width: an offset of 0.5
            // on a 300 px tab scrolls 150 px.
            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the swipe settles, the scroll snaps to the current page's tab, with no
                // leftover offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the text colors change here; the indicator moves through onPageScrolled.
            selectedPosition = position;
            updateTabStyles();
        }

        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            // The new adapter may be null, which leaves the strip with no tabs.
            notifyDataSetChanged();
        }
    }
}
