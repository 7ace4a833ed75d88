package com.quarolin.buyer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener when the user has scrolled to the right end,
 * so the next page of items can be appended.
 */
public class InfiniteHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollEndReached {
        void scrollEndReached();
    }

    private OnScrollEndReached onScrollEndReached;

    public InfiniteHorizontalScrollView(Context context) {
        super(context);
    }

    public InfiniteHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfiniteHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollEndReached(OnScrollEndReached onScrollEndReached) {
        this.onScrollEndReached = onScrollEndReached;
    }

    /**
     * Fires on every rightward scroll step that ends with the right edge of the content in view;
     * the listeners ignore calls while a page is still loading.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollEndReached == null || getChildCount() == 0 || l <= oldl) {
            return;
        }
        View content = getChildAt(0);
        if (content.getRight() - (getWidth() - getPaddingRight() + l) <= 0) {
            onScrollEndReached.scrollEndReached();
        }
    }
}
