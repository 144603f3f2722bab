/*
 * Decodes an image in two passes: the first reads only its dimensions, and the second decodes its
 * pixels at a reduced sample size.
 */
package com.torbetec.android.basis.peak.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    public BitmapUtil() {
    }

    /**
     * Decodes the image at the uri, subsampled by a power of two so that it is still at least as
     * large as the screen in both directions.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, DisplayMetrics metrics) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight, and no
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int sampleSize = 1;
        // Doubles the sample size while halving once more still covers the screen. For example, a
        // 4000x3000 image on a 720x1280 screen stops at 2, because 3000/4 = 750 is less than 1280.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = resolver.openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("cannot decode image " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
