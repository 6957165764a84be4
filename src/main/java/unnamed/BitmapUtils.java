package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Maps each pixel's colour through the effect image, read as a colour lookup table: n levels
     * per channel (n³ = the table's pixel count, 64 in a 512 x 512 table), laid out as n tiles of
     * n x n, row by row. Blue picks the tile, red the column in it and green the row. Alpha is
     * kept.
     */
    public static Bitmap applyOverlay(Context context, Bitmap source, Bitmap effect) {
        int tableWidth = effect.getWidth();
        int[] table = new int[tableWidth * effect.getHeight()];
        effect.getPixels(table, 0, tableWidth, 0, 0, tableWidth, effect.getHeight());
        int levels = (int) Math.round(Math.cbrt(table.length));
        int tilesPerRow = tableWidth / levels;

        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = ((pixel >> 16) & 0xff) * (levels - 1) / 255;
            int green = ((pixel >> 8) & 0xff) * (levels - 1) / 255;
            int blue = (pixel & 0xff) * (levels - 1) / 255;
            int x = (blue % tilesPerRow) * levels + red;
            int y = (blue / tilesPerRow) * levels + green;
            pixels[i] = (pixel & 0xff000000) | (table[y * tableWidth + x] & 0x00ffffff);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
