/*
 * A ListView that takes over a gesture as soon as an extra finger touches down, and otherwise
 * leaves intercepting to ListView's normal logic.
 */
package com.quarolin.buyer.picture.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;

public class InterceptTouchEventListView extends ListView {
    public InterceptTouchEventListView(Context context) {
        super(context);
    }

    public InterceptTouchEventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The masked action drops the pointer-index bits, so a second or third finger both match
        // ACTION_POINTER_DOWN.
        int action = MotionEventCompat.getActionMasked(ev);
        // Returning true sends the rest of the gesture to this list's own onTouchEvent and cancels
        // it for the child views.
        if( action == MotionEvent.ACTION_POINTER_DOWN){
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
