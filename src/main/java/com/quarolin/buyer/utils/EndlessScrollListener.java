package com.quarolin.buyer.utils;

import android.util.Log;
import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within threshold items of its end, and for
 * the previous page when scrolled to within threshold items of its start. Each request sets its
 * loading flag first, so no second request is made until the owner clears it with
 * setIsNextPageLoading(false) / setIsPreviousPageLoading(false). Nothing is requested until the
 * owner reports more or less pages with setHasMore / setHasLess.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private static final String TAG = EndlessScrollListener.class.getName();

    private static final int DEFAULT_THRESHOLD = 5;

    /**
     * Only named in the log.
     */
    private final Object owner;
    private int threshold = DEFAULT_THRESHOLD;
    private boolean isNextPageLoading = false;
    private boolean isPreviousPageLoading = false;
    private boolean hasMore = false;
    private boolean hasLess = false;

    public EndlessScrollListener() {
        this(null);
    }

    public EndlessScrollListener(Object owner) {
        this.owner = owner;
    }

    public abstract void onLoadMore();

    public abstract void onLoadLess();

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setIsNextPageLoading(boolean isNextPageLoading) {
        this.isNextPageLoading = isNextPageLoading;
    }

    public void setIsPreviousPageLoading(boolean isPreviousPageLoading) {
        this.isPreviousPageLoading = isPreviousPageLoading;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setHasLess(boolean hasLess) {
        this.hasLess = hasLess;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }
        if (hasMore && !isNextPageLoading && firstVisibleItem + visibleItemCount >= totalItemCount - threshold) {
            isNextPageLoading = true;
            Log.d(TAG, (owner != null ? owner.getClass().getSimpleName() + ": " : "") + "onLoadMore");
            onLoadMore();
        }
        if (hasLess && !isPreviousPageLoading && firstVisibleItem <= threshold) {
            isPreviousPageLoading = true;
            Log.d(TAG, (owner != null ? owner.getClass().getSimpleName() + ": " : "") + "onLoadLess");
            onLoadLess();
        }
    }
}
