/*
 * A SwipeRefreshLayout that, after its first layout pass, sets the pull distance needed to start a
 * refresh to the smaller of 60% of its parent's height and 200 dp. The constructor registers a
 * global layout listener, and onGlobalLayout removes it after the first call, so the distance is
 * set once. The value goes into a private superclass field by reflection.
 */
package com.quarolin.buyer.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

public class TriggerDistanceSwipeRefreshLayout extends SwipeRefreshLayout
        implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * In dp. Multiplied by the display density, so a density of 2.0 gives 400 px.
     */
    private static int DEFAULT_REFRESH_TRIGGER_DISTANCE = 200;
    private static float MAX_SWIPE_DISTANCE_FACTOR = .6f;

    private int refreshTriggerDistance = DEFAULT_REFRESH_TRIGGER_DISTANCE;

    ViewTreeObserver vto;

    public TriggerDistanceSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The parent must be a View. Example: with a 500 px parent and density 2.0, min(300, 400)
        // gives 300 px.
        float distanceToTriggerSync = Math.min(((View) getParent()).getHeight() * MAX_SWIPE_DISTANCE_FACTOR,
                    refreshTriggerDistance * displayMetrics.density);

        // the trigger distance is not exposed, so it is set through reflection
        try {
            // Relies on the library's private field name. If it is absent, the error is printed
            // and the library's own distance stays in effect.
            Field distanceField = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            distanceField.setAccessible(true);
            distanceField.setFloat(this, distanceToTriggerSync);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        ViewTreeObserver obs = getViewTreeObserver();

        // Removing the listener here means later layout passes do not recompute the distance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            obs.removeOnGlobalLayoutListener(this);
        } else {
            obs.removeGlobalOnLayoutListener(this);
        }
    }
}
