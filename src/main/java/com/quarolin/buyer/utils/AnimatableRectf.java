/*
 * Resizes a RectF by width or height while keeping its left and top edges fixed.
 */
package com.quarolin.buyer.utils;

import android.graphics.RectF;

public class AnimatableRectf extends RectF {

    public void setWidth( float width ) {
        right = left + width;
    }

    public void setHeight( float height ) {
        bottom = top + height;
    }

}
