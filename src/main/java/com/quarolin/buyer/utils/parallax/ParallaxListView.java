package com.quarolin.buyer.utils.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that reports the scroll direction to an {@link OnDetectScrollListener}, so the
 * callers can shift the row images against it (parallax), and that forwards the scroll events
 * to several OnScrollListeners, where a plain ListView keeps only one.
 */
public class ParallaxListView extends ListView implements AbsListView.OnScrollListener {

    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private OnDetectScrollListener onDetectScrollListener;
    private int oldFirstVisibleItem;
    private int oldTop;

    public ParallaxListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onDetectScrollListener != null) {
            detectScrollDirection(view, firstVisibleItem);
        }
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Compares the first visible row and its top with the previous call: content moving down
     * (earlier rows coming into view) is "up" scrolling, content moving up is "down" scrolling.
     * A call with no movement (e.g. after a data change) reports nothing.
     */
    private void detectScrollDirection(AbsListView view, int firstVisibleItem) {
        View first = view.getChildAt(0);
        int top = first == null ? 0 : first.getTop();

        if (firstVisibleItem == oldFirstVisibleItem) {
            if (top > oldTop) {
                onDetectScrollListener.onUpScrolling();
            } else if (top < oldTop) {
                onDetectScrollListener.onDownScrolling();
            }
        } else if (firstVisibleItem < oldFirstVisibleItem) {
            onDetectScrollListener.onUpScrolling();
        } else {
            onDetectScrollListener.onDownScrolling();
        }

        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;
    }
}
