/*
 * Builds preconfigured Glide requests for two uses, a fixed-size list bitmap and a full image
 * cropped by a PreviewCrop; callers still choose the target on the returned builder.
 */
package com.quarolin.buyer.glide;

import android.content.Context;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.quarolin.buyer.picture.PreviewCrop;

public class Factories {

    public static GenericRequestBuilder getParallaxListRequestBuilder(Context context, String url, PreviewCrop previewCrop) {

        // Decodes as a bitmap, scales it to fit inside 640x480 keeping its aspect ratio, and
        // caches that resized result on disk rather than the source.
        return Glide.with(context)
                .load(url)
                .asBitmap()
                .override(640, 480)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .fitCenter();
    }

    public static GenericRequestBuilder getPhotoDetailsRequestBuilder(Context context, String url, PreviewCrop previewCrop) {

        // The band-remove crop runs on each load, and RESULT caching stores the cropped output.
        return Glide.with(context)
                .load(url)
                .transform(new BitmapTransformation[]{new BitmapBandRemoveTransformation(context, previewCrop)})
                .diskCacheStrategy(DiskCacheStrategy.RESULT);
    }
}
