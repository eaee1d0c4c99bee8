package com.alsano.podcasts.audioplayer.utils;

import android.graphics.Bitmap;

public class BitmapHelper {

    /**
     * Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio. For example,
     * 1000x500 into 128x128 gives 128x64. A bitmap that already fits is scaled up to touch the
     * bounds.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        double scaleFactor = Math.min(
                ((double) maxWidth) / src.getWidth(), ((double) maxHeight) / src.getHeight());
        return Bitmap.createScaledBitmap(src,
                Math.max(1, (int) (src.getWidth() * scaleFactor)),
                Math.max(1, (int) (src.getHeight() * scaleFactor)), false);
    }
}
