/*
 * A Picasso Transformation that crops a bitmap to its centred square, paints that square as a
 * circle through a BitmapShader and strokes a white ring over the edge. key includes the colour
 * and width, so Picasso's cache keeps these results apart from other transforms of the same image.
 */
package com.quarolin.buyer.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that crops the centre square of the image to a circle and rings it
 * with a white border.
 */
public class BorderedCircleTransform implements Transformation {

    private static final int BORDER_COLOR = Color.WHITE;
    private static final int BORDER_WIDTH_DIPS = 2;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Example: a 400x300 source gives size 300, x 50, y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers all of it, and recycling
        // it then would free the bitmap still being drawn. Picasso expects the source to be
        // recycled whenever a new bitmap is returned.
        if (squared != source) {
            source.recycle();
        }

        // getConfig can be null for some bitmap formats, so ARGB_8888 is the fallback.
        Bitmap.Config config = squared.getConfig() != null ? squared.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(size, size, config);
        Canvas canvas = new Canvas(result);

        // Example: size 300 on a density-3 screen gives radius 150 and a border of min(6, 37.5) =
        // 6 px; a 20 px image gives min(6, 2.5) = 2.5 px.
        float radius = size / 2f;
        // The border is at most a quarter of the radius, so small images keep most of the picture.
        float borderWidth = Math.min(BORDER_WIDTH_DIPS * Resources.getSystem().getDisplayMetrics().density, radius / 4f);

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle runs along the middle of the stroke, so the ring hides the image's edge and
        // its outer edge reaches exactly radius.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, imagePaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(borderWidth);
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);

        // The shader's pixels are already drawn into result, so squared can be freed.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "bordered_circle(color=" + BORDER_COLOR + ", width=" + BORDER_WIDTH_DIPS + "dp)";
    }
}
