package com.quarolin.buyer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Target;

/**
 * An ImageView that can route its Picasso loads through a Target (see BitmapUtils). Picasso
 * keeps only a weak reference to a Target, so the view holds the strong one: the Target lives
 * as long as the view.
 */
public class TargetImageView extends ImageView {

    private Target target;

    public TargetImageView(Context context) {
        super(context);
    }

    public TargetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TargetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return the Target the view's Picasso loads go to, or null to load into the view itself.
     */
    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }
}
