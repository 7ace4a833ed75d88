package com.quarolin.buyer.utils.parallax;

/**
 * Told the direction of each scroll of a ParallaxListView.
 */
public interface OnDetectScrollListener {
    void onUpScrolling();

    void onDownScrolling();
}
