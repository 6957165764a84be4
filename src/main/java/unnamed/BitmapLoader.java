/*
 * load takes the screen's larger side as both maxima and passes them to decodeFile. decodeFile and
 * decodeAsset both make two decodes, one for bounds and one for pixels, and share sampleSize.
 * decodeAsset turns an IOException into null, while decodeFile returns BitmapFactory's null for an
 * unreadable file.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures no larger than a given size: the file or asset is read once for its bounds,
 * then decoded with the smallest power-of-two sample that fits both maxima.
 */
public class BitmapLoader {

    /**
     * A photo, bounded by the screen's larger side.
     */
    public static Bitmap load(Context context, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels);
        return decodeFile(context, new int[]{side, side}, path);
    }

    public static Bitmap decodeFile(Context context, int[] maxSize, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeAsset(Context context, int[] maxSize, String assetPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // An asset stream can't be rewound after the bounds pass, so it is opened a second
            // time for the real decode.
            try (InputStream in = context.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static int sampleSize(BitmapFactory.Options bounds, int[] maxSize) {
        int sample = 1;
        // Example: 4000 x 3000 with maxima 1920 x 1920; 4000/1 and 4000/2 are too wide, 4000/4 =
        // 1000 and 3000/4 = 750 fit, so the sample is 4.
        while (bounds.outWidth / sample > maxSize[0] || bounds.outHeight / sample > maxSize[1]) {
            sample *= 2;
        }
        return sample;
    }
}
