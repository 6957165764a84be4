package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * The editor's shared settings and helpers.
 */
public class AppUtils {
    public static final String defaultFontPath = "fonts/Roboto-Light.ttf";
    public static final String cropFileName = "cropped_image.jpg";
    public static final String savedFilePrefix = "BirthdayCake";
    /**
     * What the editor last asked for: 1 gallery, 2 camera, 3 save.
     */
    public static int actionType = 0;

    /**
     * A copy of the bitmap inside a white border of the given width on each side.
     */
    public static Bitmap addBorder(Bitmap bitmap, int borderWidth) {
        Bitmap bordered = Bitmap.createBitmap(bitmap.getWidth() + 2 * borderWidth,
                bitmap.getHeight() + 2 * borderWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bordered);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        return bordered;
    }

    public static int getScreenX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static int getScreenY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
