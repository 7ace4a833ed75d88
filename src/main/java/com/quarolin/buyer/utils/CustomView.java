/*
 * A RelativeLayout with a delete-mode flag: while the flag is set it intercepts every touch event,
 * so its children get none and the layout's own touch handling receives them. The flag defaults to
 * false and is only changed from outside through setDeleteMode.
 */
package com.quarolin.buyer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout{
    private static final String TAG = CustomView.class.getName();
    private boolean deleteMode;

    public CustomView(Context context) {
        super(context);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // in delete mode, touches are kept from reaching the children
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If delete mode is switched on during a gesture, the next event is intercepted and the
        // child that had the gesture receives ACTION_CANCEL.
        if (isDeleteMode()) {
            Log.d(TAG, "onInterceptTouchEvent: ");
            return true;
        }
        // With delete mode off, events are never intercepted and pass on to the children as usual.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }
}
