/*
 * Loads images into ImageViews through the app's Picasso instance, choosing resize, fit, centering
 * and placeholder for each request, and decodes local files with their EXIF rotation applied. The
 * showScaledImage overloads all end in one method that branches on the URI scheme and hands the
 * request to loadCroppedImage, which prefers a TargetImageView's own target. The callbacks from
 * dismissSpinner and dismissLoadingDialog post an event on the app bus on both success and
 * failure, so a waiting screen can close its progress indicator either way.
 */
package com.quarolin.buyer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.views.TargetImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getName();

    public static final int LIST_IMG_DOWNSAMPLE_WIDTH = 640;
    public static final int LIST_IMG_DOWNSAMPLE_HEIGHT = 480;

    private static final boolean DEBUG = false;

    /**
     * Returns a Picasso callback that posts DismissSpinnerEvent whatever the outcome; a failure is
     * also logged through RemoteLog before the event is posted.
     */
    public static Callback dismissSpinner() {

        return new Callback() {
            @Override
            public void onSuccess() {
                App.getInstance().getBus().post(new DismissSpinnerEvent());
            }

            @Override
            public void onError(Exception e) {
                RemoteLog.d(TAG, e);
                App.getInstance().getBus().post(new DismissSpinnerEvent());
            }
        };

    }

    /**
     * Same pattern as dismissSpinner, but posts DismissLoadingDialogEvent so a loading dialog is
     * closed on both success and error.
     */
    public static Callback dismissLoadingDialog() {

        return new Callback() {
            @Override
            public void onSuccess() {
                App.getInstance().getBus().post(new DismissLoadingDialogEvent());
            }

            @Override
            public void onError(Exception e) {
                RemoteLog.d(TAG, e);
                App.getInstance().getBus().post(new DismissLoadingDialogEvent());
            }
        };

    }

    /**
     * Uses CENTER_CROP, no callback and no placeholder.
     */
    public static void showScaledImage(Activity activity,
                                       ImageView imageView, String uri) {
        showScaledImage(activity, imageView, uri, CenterType.CENTER_CROP);
    }

    public static void showScaledImage(Activity activity,
                                       ImageView imageView, String uri, CenterType type) {
        showScaledImage(activity, imageView, uri, null, type);
    }

    /**
     * Passes -1 for both sizes, meaning no size was requested, and turns the placeholder off.
     */
    public static void showScaledImage(Activity activity,
                                       ImageView imageView, String uri, Callback callback, CenterType type) {
        showScaledImage(activity, imageView, uri, callback, -1, -1, false, type);
    }


    public static void showScaledImage(Context context, final ImageView imageView, String uri, Callback callback, int reqWidth, int reqHeight
        , boolean placeholder, CenterType centerType) {
        if( uri == null ) {
            App.getInstance().getPicassoImageLibrary().load(uri)
                    .placeholder(R.drawable.ic_dreamstime)
                    .error(R.drawable.ic_dreamstime)
                    .into(imageView);
            return;
        }

        if( uri.startsWith("file://") ) {

            // without a requested size, local files are scaled to the screen size
            if(reqWidth == -1 || reqHeight == -1) {
                // Uses the display size in pixels, so on a 1080 by 1920 screen the request becomes
                // resize(1080, 1920).
                Display display = ((WindowManager) App.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                reqWidth = size.x;
                reqHeight = size.y;
            }

            RequestCreator creator = App.getInstance().getPicassoImageLibrary().load(uri)
                    .error(R.drawable.ic_dreamstime).resize(reqWidth, reqHeight);

            // Picasso refuses centerCrop or centerInside on a request with no target size, which
            // is why centering is applied only after resize.
            updateCenteringType(centerType, creator);

            if(placeholder) creator.placeholder(R.drawable.ic_dreamstime);

            // Skips the callback if the view is a TargetImageView with a target set.
            loadCroppedImage(creator, imageView, callback);

        } else if( uri.startsWith("http://") || uri.startsWith("https://") ) {

            RequestCreator creator = App.getInstance().getPicassoImageLibrary().load(uri).error(R.drawable.ic_dreamstime);

            boolean resized = false;
            // Both sizes must be given; if only one is -1 the image is loaded at its own size.
            if (reqWidth != -1 && reqHeight != -1) {
                creator.resize(reqWidth, reqHeight);
                resized = true;
            }

            // centering only applies to a resized request
            if( resized ) {
                updateCenteringType(centerType, creator);
            }

            if(placeholder) creator.placeholder(R.drawable.ic_dreamstime);

            loadCroppedImage(creator, imageView, callback);

        }

    }

    /**
     * When the view is a TargetImageView whose target is non-null, the image goes to that target
     * and the callback is never invoked; otherwise it is loaded straight into the view with the
     * callback.
     */
    private static void loadCroppedImage(RequestCreator creator, ImageView imageView, Callback callback) {

        if( imageView instanceof TargetImageView ) {
            TargetImageView targetImageView = (TargetImageView) imageView;
            if( targetImageView.getTarget() != null ) {
                creator.into(targetImageView.getTarget());
                return;
            }
        }

        creator.into(imageView, callback);
    }

    public static void showImage(Activity activity, final ImageView imageView, Object data, boolean fit, boolean placeholder, CenterType centerType) {
        showImage(activity, imageView, data, fit, placeholder, centerType, null);
    }

    /**
     * Chooses the Picasso load overload from the runtime type of data: a String, a Uri, a File or
     * an Integer resource id.
     */
    public static void showImage(Activity activity, final ImageView imageView, Object data, boolean fit, boolean placeholder, CenterType centerType, Callback callback) {

        if( data == null ) {
            // The cast picks load(Uri); a bare null would be ambiguous between the load overloads
            // and would not compile.
            App.getInstance().getPicassoImageLibrary().load((Uri)null)
                    .placeholder(R.drawable.ic_dreamstime)
                    .error(R.drawable.ic_dreamstime)
                    .into(imageView);
            return;
        }

        RequestCreator creator = null;
        Picasso picasso = App.getInstance().getPicassoImageLibrary();

        if( data instanceof String ) {
            creator = picasso.load((String)data);
        } else if( data instanceof Uri ) {
            creator = picasso.load((Uri) data);
        } else if( data instanceof File ) {
            creator = picasso.load((File) data);
        } else if( data instanceof Integer ) {
            creator = picasso.load((Integer) data);
        }

        creator.error(R.drawable.ic_dreamstime);

        if( fit ) {
            // fit waits until the view has been measured and then sizes the request to the view's
            // bounds.
            creator.fit();
        }

        // centering only applies to a fitted request
        if( fit ) updateCenteringType(centerType, creator);

        if(placeholder) creator.placeholder(R.drawable.ic_dreamstime);

        // Unlike showScaledImage, this path loads straight into the view and never uses a
        // TargetImageView's target.
        creator.into(imageView, callback);

    }

    /**
     * NONE matches no case, so the request is left uncentered.
     */
    private static void updateCenteringType(CenterType centerType, RequestCreator creator) {
        switch (centerType) {
            case CENTER_INSIDE:
                creator.centerInside();
                break;

            case CENTER_CROP:
                creator.centerCrop();
                break;
        }
    }

    public static Bitmap getBitmapFromSdCard(String localPath) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Android rounds inSampleSize down to a power of two, so 6 acts as 4: a 4000 by 3000 photo
        // decodes at about 1000 by 750.
        options.inSampleSize = 6;

        Bitmap bitmap = BitmapFactory.decodeFile(localPath,options);
        int rotation = 0;

        try {
            // rotate the decoded bitmap according to its EXIF orientation
            ExifInterface exif = new ExifInterface(localPath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag counts as normal, so the bitmap is not rotated.
            int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;

            // Only the three pure rotations are mapped; mirrored or transposed orientations leave
            // rotation at 0.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation=90;
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation=180;
            if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation=270;

            if (rotation != 0) {
                Matrix matrix = new Matrix();
                // Rotating about the centre and copying through createBitmap gives a bitmap with
                // swapped dimensions for 90 and 270, e.g. 1000 by 750 becomes 750 by 1000; the
                // true flag smooths the pixels.
                matrix.setRotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Chooses how a resized or fitted image fills its bounds; NONE applies no centering.
     */
    public enum CenterType{
        CENTER_INSIDE,
        CENTER_CROP,
        NONE;
    }

    /**
     * Bus event posted by dismissLoadingDialog's callback once a load finishes or fails.
     */
    public static class DismissLoadingDialogEvent extends BaseBusEvent {
    }

    /**
     * Bus event posted by dismissSpinner's callback once a load finishes or fails.
     */
    public static class DismissSpinnerEvent extends BaseBusEvent {
    }

}
