package com.quarolin.buyer.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that fits its image in the view and lets the user zoom it with a pinch or a
 * double tap and pan it while zoomed in. A single tap is a click. While zoomed in, it scrolls
 * horizontally itself, so a parent ViewPager swipes only once the image is panned to its edge.
 */
public class TouchImageView extends TargetImageView {

    /**
     * The screen the view is shown on.
     */
    public enum PhotoScreen {
        /**
         * The full-screen image of the image details pager: the image goes back to fitting the
         * view whenever the view is hidden, so the next full-screen view starts unzoomed.
         */
        IMAGE_DETAILS
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix imageMatrix;
    // Zoom relative to the fitted image: 1 is fitted.
    private float scale = 1f;
    private final RectF imageRect = new RectF();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PhotoScreen type;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                zoomBy(newScale / scale, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomedIn()) {
                    fitImageToView();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
                }
                return true;
            }
        });
        fitImageToView();
    }

    public void setType(PhotoScreen type) {
        this.type = type;
    }

    public boolean isZoomedIn() {
        return scale > MIN_SCALE + 0.01f;
    }

    // setImageBitmap ends up here too.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImageToView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (type == PhotoScreen.IMAGE_DETAILS && visibility != VISIBLE) {
            fitImageToView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToView();
    }

    /**
     * Scales the image to fit inside the view, centred, and resets the zoom. ImageView's
     * constructor sets the drawable before this class is initialised, so it waits for the matrix.
     */
    private void fitImageToView() {
        if (imageMatrix == null) {
            return;
        }
        scale = 1f;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = contentWidth();
        int viewHeight = contentHeight();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                    (float) viewHeight / drawable.getIntrinsicHeight());
            imageMatrix.setScale(fit, fit);
            imageMatrix.postTranslate((viewWidth - fit * drawable.getIntrinsicWidth()) / 2f,
                    (viewHeight - fit * drawable.getIntrinsicHeight()) / 2f);
        }
        setImageMatrix(imageMatrix);
    }

    // The image matrix works inside the padding, so these are the sizes it maps into.
    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Zooms by factor around a point given inside the padding.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        scale *= factor;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
    }

    /**
     * Keeps the image centred along a side where it is smaller than the view, and otherwise
     * keeps its edges from coming inside the view.
     */
    private void fixTranslation() {
        if (!mapImageRect()) {
            return;
        }
        float dx = translationFix(imageRect.left, imageRect.right, contentWidth());
        float dy = translationFix(imageRect.top, imageRect.bottom, contentHeight());
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    private static float translationFix(float start, float end, float size) {
        if (end - start <= size) {
            return (size - start - end) / 2f;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0f;
    }

    /**
     * Puts the image's bounds (inside the padding) into imageRect; false when there is no image.
     */
    private boolean mapImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || imageMatrix == null) {
            return false;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(imageRect);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues the pan from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomedIn() && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomedIn() || !mapImageRect()) {
            return false;
        }
        if (direction < 0) {
            return imageRect.left < -1;
        }
        return imageRect.right > contentWidth() + 1;
    }
}
