package com.quarolin.buyer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * A horizontal ProgressBar that, while animation is on, moves smoothly from the shown progress
 * to each new value instead of jumping to it.
 */
public class AnimatingProgressBar extends ProgressBar {

    private static final long ANIMATION_DURATION_MS = 300;

    private boolean animate;
    private ValueAnimator animator;

    public AnimatingProgressBar(Context context) {
        this(context, null);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs) {
        // Horizontal unless the layout gives another style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When turned off, a running animation stops where it is and later values are set at once.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
        if (!animate && animator != null) {
            animator.cancel();
        }
    }

    /**
     * A new value cancels the running animation and animates on from the progress shown at that
     * moment. ProgressBar's constructor calls this before the fields are set, so it then sets
     * the value directly.
     */
    @Override
    public synchronized void setProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animate || progress == getProgress()) {
            super.setProgress(progress);
            return;
        }
        animator = ValueAnimator.ofInt(getProgress(), progress);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AnimatingProgressBar.super.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
