/*
 * Decodes a drawable resource in two passes. The first reads only its size; the second decodes the
 * pixels at a power-of-two sample size chosen from the target view, which cuts memory use for
 * large images.
 */
package com.tornemex.quran;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads images no larger than the views that show them.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Decodes the drawable resource scaled down by the largest power of two that keeps it at
     * least as big as the view (the screen when the view isn't laid out yet) and shows it in
     * the view, whose scale type fits it.
     */
    public static void setScaledImage(ImageView view, Resources resources, int resId) {
        int width = view.getWidth();
        int height = view.getHeight();
        // Before layout, getWidth and getHeight return 0, so the screen size is used instead.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        // Example: a 2000x1600 image for a 400x300 view. 1000x800 and 500x400 still cover the view
        // and 250x200 doesn't, so sampleSize ends at 4 and the image is decoded at 500x400.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        view.setImageBitmap(bitmap);
    }
}
