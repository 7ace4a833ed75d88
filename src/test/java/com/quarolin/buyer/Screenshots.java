/*
 * Renders an activity's window into a bitmap and saves a bitmap as a PNG file. capture first runs
 * the main looper's pending work. It lays the decor view out at the display size itself when the
 * view has no size yet, sets the frame's drawing time, and draws into a new ARGB_8888 bitmap that
 * write then encodes.
 */
package com.quarolin.buyer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Draws an activity's window into a PNG (needs @GraphicsMode(NATIVE) to show real pixels). */
public final class Screenshots {
    private Screenshots() {}

    public static Bitmap capture(Activity activity) {
        // Queued main-looper work runs first, so pending layout and posted changes show in the
        // drawing.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // A zero-sized decor would make createBitmap throw. For example, a 1080x1920 display gives
        // EXACTLY specs of 1080 and 1920 and a layout at (0, 0, 1080, 1920).
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        // As ViewRootImpl.draw does on a device: the frame's time, on which view animations run.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        // mAttachInfo is null when the decor is not attached, and then the drawing time is left
        // alone.
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File write(Bitmap bitmap, File file) throws IOException {
        // getAbsoluteFile comes first, so a bare relative name still has a parent directory to
        // create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports failure by returning false, not by throwing, so that result is
            // turned into an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed");
            }
        }
        return file;
    }
}
