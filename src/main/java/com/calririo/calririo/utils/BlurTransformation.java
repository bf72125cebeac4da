package com.calririo.calririo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Blurs a bitmap for Glide: the image is scaled down by SAMPLING and then box-blurred across and
 * down with RADIUS. The result stays small; the view scales it back up, which softens it further.
 */
public class BlurTransformation extends BitmapTransformation {

    /**
     * The ID is part of both the cache key and hashCode. Changing it keeps old cached blurs from
     * being reused.
     */
    private static final String ID = "com.calririo.calririo.utils.BlurTransformation.1";
    private static final int SAMPLING = 4;
    private static final int RADIUS = 8;

    public BlurTransformation() {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 1000 × 800 becomes 250 × 200. The floor of 1 keeps images under 4 pixels from giving an
        // empty bitmap.
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas draws the whole source into the smaller bitmap.
        canvas.scale((float) width / toTransform.getWidth(), (float) height / toTransform.getHeight());
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs along rows and writes the result transposed, so the second pass blurs
        // the columns and turns the image back.
        blurRows(pixels, transposed, width, height);
        blurRows(transposed, pixels, height, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with RADIUS neighbours on either side of its row, repeating the edge
     * pixels past the ends, and writes row y of in as column y of out.
     */
    private static void blurRows(int[] in, int[] out, int width, int height) {
        // 17 pixels go into each average, so each sum stays at most 17 × 255.
        int window = RADIUS * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                // Clamped indices repeat the edge pixels.
                int c = in[row + Math.min(Math.max(i, 0), width - 1)];
                // The unsigned shift keeps alpha between 0 and 255.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writing at x * height + y transposes the row into a column.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides one pixel: the pixel entering is added and the one leaving is
                // dropped.
                int next = in[row + Math.min(x + RADIUS + 1, width - 1)];
                int last = in[row + Math.max(x - RADIUS, 0)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + SAMPLING + RADIUS).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // The transformation has no state, so any two instances are equal.
        return o instanceof BlurTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
