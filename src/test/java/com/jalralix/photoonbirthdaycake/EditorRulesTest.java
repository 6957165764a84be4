/*
 * Robolectric checks of two editor rules: BitmapUtils.applyOverlay recolouring a photo through a
 * tiled lookup table while keeping alpha, and the corner hit areas of a StickerView's four
 * handles.
 */
package com.jalralix.photoonbirthdaycake;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BitmapUtils;
import unnamed.StickerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * A 4-level table (64 entries) in 2 x 2 tiles of 4 x 4, each entry holding its own
     * coordinates: red the column in the tile, green the row, blue the tile.
     */
    private static Bitmap coordinateTable() {
        // An 8 x 8 bitmap holds the four 4 x 4 tiles. The tile index (y / 4) * 2 + x / 4 numbers
        // them 0 and 1 across the top and 2 and 3 below, so pixel (4, 6) stores rgb(0, 2, 3).
        Bitmap table = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                table.setPixel(x, y, Color.rgb(x % 4, y % 4, (y / 4) * 2 + x / 4));
            }
        }
        return table;
    }

    @Test
    public void theLookupTakesRedAsColumnGreenAsRowAndBlueAsTileAndKeepsAlpha() {
        Bitmap photo = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        photo.setPixel(0, 0, Color.argb(255, 255, 0, 0));
        photo.setPixel(1, 0, Color.argb(255, 0, 170, 255));
        photo.setPixel(2, 0, Color.argb(128, 85, 255, 170));
        Bitmap mapped = BitmapUtils.applyOverlay(RuntimeEnvironment.getApplication(), photo, coordinateTable());
        // Full red lands on level 3 and picks column 3 of tile 0. In the next pixel, green 170 is
        // level 2 and blue 255 is tile 3, which is the entry at (4, 6).
        assertEquals(Color.argb(255, 3, 0, 0), mapped.getPixel(0, 0));
        assertEquals(Color.argb(255, 0, 2, 3), mapped.getPixel(1, 0));
        assertEquals(128, Color.alpha(mapped.getPixel(2, 0)));
    }

    @Test
    public void eachHandleIsHitOnlyNearItsCornerAndAPhotoLayerHasNoEditHandle() {
        StickerView layer = new StickerView(RuntimeEnvironment.getApplication(), true);
        layer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 400, 400);
        layer.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), true);
        float reach = layer.handleRadius;
        // A 100 x 50 bitmap in a 400 x 400 view is centred: (400 - 100) / 2 = 150 and (400 - 50) /
        // 2 = 175, so the corners are (150, 175), (250, 175), (250, 225) and (150, 225).
        assertEquals(150, layer.getContentRect().left, 0.01);
        assertEquals(175, layer.getContentRect().top, 0.01);

        // Delete sits at the top-left corner, edit at the top-right, scale at the bottom-right and
        // flip at the bottom-left. A point half a radius away hits, and one and a half radii away
        // misses.
        assertTrue(layer.isOnDeleteHandle(150 + reach / 2, 175));
        assertFalse(layer.isOnDeleteHandle(150 + reach * 1.5f, 175));
        assertTrue(layer.isOnEditHandle(250, 175 - reach / 2));
        assertTrue(layer.isOnScaleHandle(250, 225));
        assertTrue(layer.isOnFlipHandle(150, 225));
        assertFalse(layer.isOnScaleHandle(150, 225));
        assertFalse(layer.isOnFlipHandle(250, 225));

        // After setEffect(true) the top-right corner no longer counts as the edit handle.
        layer.setEffect(true);
        assertFalse(layer.isOnEditHandle(250, 175));
    }
}
