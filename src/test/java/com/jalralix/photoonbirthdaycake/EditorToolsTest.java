/*
 * Robolectric tests that drive an EditActivity, made in openEditor with Ui.editor("Square", 0),
 * through its tools: effects, stickers, text layers, layer handles, gallery and camera photos sent
 * through uCrop, and leaving the editor. Layers are found as children of photoLayout, and the
 * tests rely on the newest layer being the last child. Touch points are built from fractions of a
 * layer's bitmap mapped through its matrix, so they follow a layer after it moves, scales or
 * turns. Confirming goes through the menu_crop item and discarding through the home item.
 */
package com.jalralix.photoonbirthdaycake;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalralix.photoonbirthdaycake.activity.EditActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import unnamed.BackgroundImageView;
import unnamed.ColorAdapter;
import unnamed.EffectAdapter;
import unnamed.FontAdapter;
import unnamed.LayerColorAdapter;
import unnamed.StickerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
    private EditActivity editor;

    @Before
    public void openEditor() throws Exception {
        Ui.forgetFileProviderRoots();
        editor = Ui.editor("Square", 0);
    }

    /** Taps a tool, then the list's item at that position. */
    private void pick(int tool, RecyclerView list, int position) {
        // The list fills only after the tool's click, and getChildAt returns null for a position
        // not yet bound, so the click on the item must wait for the condition.
        editor.findViewById(tool).performClick();
        Ui.idleUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        Ui.idle();
    }

    private StickerView topLayer() {
        // A new layer is expected to be added as photoLayout's last child, so this returns the one
        // just created.
        return (StickerView) editor.photoLayout.getChildAt(editor.photoLayout.getChildCount() - 1);
    }

    /** A point of a layer's bitmap (0-1 of its width and height), in window coordinates. */
    private float[] onLayer(StickerView layer, float u, float v) {
        // u and v scale the bitmap's size, so (0, 0) is the top-left corner and (1, 1) the
        // bottom-right. The layer's matrix then places that point where the layer is drawn, after
        // any drag, scale or turn.
        float[] point = {layer.bitmap.getWidth() * u, layer.bitmap.getHeight() * v};
        layer.matrix.mapPoints(point);
        return Ui.at(editor.photoLayout, point[0], point[1]);
    }

    private void tap(float[] point) {
        // Sends a down and then an up at one point through Ui.touch on the editor, with no move
        // between them.
        Ui.touch(editor, MotionEvent.ACTION_DOWN, point);
        Ui.touch(editor, MotionEvent.ACTION_UP, point);
    }

    private void typeText(String text) {
        // Opens the text panel with the ictext tool, then types into edtext. Tests later check
        // that the text has reached overlayText.
        editor.findViewById(R.id.ictext).performClick();
        Ui.idle();
        ((EditText) editor.findViewById(R.id.edtext)).setText(text);
        Ui.idle();
    }

    @Test
    public void effectsRecolourThePhotoAndTheFirstRestoresIt() {
        // Position 0, picked later, restores the untouched photo, so position 1 is the first
        // effect that changes it.
        pick(R.id.iceffect, editor.selectRecycler, 1);
        assertTrue(editor.selectRecycler.getAdapter() instanceof EffectAdapter);
        Bitmap shown = ((BackgroundImageView) editor.resultLayout.getChildAt(0)).image;
        // The sampled source pixel is strongly blue, so a brown result shows that the effect
        // changed the pixel rather than passing it through.
        int before = editor.sourceBitmap.getPixel(150, 50), after = shown.getPixel(150, 50);
        assertTrue(Color.blue(before) > 200 && Color.red(before) < 50);
        // Sepia: blue turns to a brown tone.
        assertTrue(Color.red(after) > Color.green(after) && Color.green(after) > Color.blue(after));

        pick(R.id.iceffect, editor.selectRecycler, 0);
        // assertSame checks that the very sourceBitmap object is shown again, not an equal copy.
        assertSame(editor.sourceBitmap, ((BackgroundImageView) editor.resultLayout.getChildAt(0)).image);
    }

    @Test
    public void stickersAndTextStickersAddLayersHalfTheScreenWide() {
        pick(R.id.icsticker, editor.selectRecycler, 1);
        // Positions start at 0, so position 1 holds the file numbered 2.
        assertEquals("stickers/sticker_2.png", topLayer().getTag());
        assertEquals(editor.screenSize / 2, topLayer().bitmap.getWidth());
        pick(R.id.icabc, editor.selectRecycler, 0);
        assertEquals("texts/text_sticker_1.png", topLayer().getTag());
        // The height is the half-screen width scaled by 160/400. Multiplying before dividing keeps
        // integer maths from rounding 160/400 to 0. For a screenSize of 800, the height is 160 *
        // 400 / 400 = 160.
        assertEquals(160 * (editor.screenSize / 2) / 400, topLayer().bitmap.getHeight());
    }

    @Test
    public void aLayerIsSelectedDraggedFlippedTintedScaledRotatedAndDeleted() {
        pick(R.id.icsticker, editor.selectRecycler, 0);
        StickerView layer = topLayer();
        float[] middle = onLayer(layer, 0.5f, 0.5f);
        // A single tap inside the layer selects it, and the selection shows as isFocusable.
        tap(middle);
        assertTrue(layer.isFocusable());

        RectF start = layer.getContentRect();
        // Dragging from inside the layer moves it by the same offset, so the content rect shifts
        // by exactly 20 and 10.
        Ui.drag(editor, middle, new float[]{middle[0] + 20, middle[1] + 10});
        assertEquals(start.left + 20, layer.getContentRect().left, 0.01);
        assertEquals(start.top + 10, layer.getContentRect().top, 0.01);

        // Bitmap point (0, 1) is the bottom-left corner, where the flip handle sits.
        tap(onLayer(layer, 0, 1));
        assertTrue(layer.flipped);

        // The top-right corner, (1, 0), is the edit handle. For a sticker it opens the layer
        // colour palette in selectRecycler.
        tap(onLayer(layer, 1, 0));
        assertTrue(editor.selectRecycler.getAdapter() instanceof LayerColorAdapter);
        assertEquals(View.VISIBLE, editor.selectRecycler.getVisibility());
        RecyclerView palette = editor.selectRecycler;
        Ui.idleUntil(() -> palette.getChildCount() > 2);
        // The swatch is touched through the editor and then clicked, so the check on selection
        // below covers the touch as well as the click.
        tap(Ui.at(palette.getChildAt(2), 5, 5));
        palette.getChildAt(2).performClick();
        assertTrue("a tap on the palette keeps the selection", layer.isFocusable());
        int centre = layer.bitmap.getPixel(layer.bitmap.getWidth() / 2, layer.bitmap.getHeight() / 2);
        // The tint fills the bitmap with the colour at the same index of colorHexes.
        assertEquals(Color.parseColor(editor.colorHexes[2]), centre);

        // The handle dragged 1.5 times as far from the centre and a quarter turn on: 1.5 times the size, turned 90°.
        float[] c = onLayer(layer, 0.5f, 0.5f), handle = onLayer(layer, 1, 1);
        // The target point is (dx, dy) turned to (-dy, dx) and stretched 1.5 times. With the
        // handle 50 right and 50 down of the centre, it goes to 75 left and 75 down.
        float dx = handle[0] - c[0], dy = handle[1] - c[1];
        Ui.drag(editor, handle, new float[]{c[0] - 1.5f * dy, c[1] + 1.5f * dx});
        // The checks read the matrix directly: the bitmap's top edge must now run straight down at
        // 1.5 times its width, within half a pixel.
        float[] across = {layer.bitmap.getWidth(), 0};
        layer.matrix.mapVectors(across);
        assertEquals(0, across[0], 0.5);
        assertEquals(1.5f * layer.bitmap.getWidth(), across[1], 0.5);

        // The top-left corner, (0, 0), is the delete handle. indexOfChild returns -1 once the
        // layer has left photoLayout.
        tap(onLayer(layer, 0, 0));
        assertEquals(-1, editor.photoLayout.indexOfChild(layer));
    }

    @Test
    public void aTapOnOverlappingLayersSelectsOnlyTheTopOneAndOneBesideThemClearsIt() {
        // Each text confirmed through menu_crop becomes a new layer on top, so below holds the
        // first text and above the second.
        typeText("Happy");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        StickerView below = topLayer();
        typeText("Birthday");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        Ui.idle();
        StickerView above = topLayer();
        // The centre of above also falls on below where they overlap. Only the topmost layer is
        // selected, and it stays the last child.
        tap(onLayer(above, 0.5f, 0.5f));
        assertTrue(above.isFocusable());
        assertFalse(below.isFocusable());
        assertSame(above, topLayer());
        // A single tap leaves editMode at 0. The double-tap test shows that a second tap sets it
        // to 1.
        assertEquals("one tap opens no text editor", 0, editor.editMode);
        // A point 2 pixels in from photoLayout's corner lies outside both layers, so a tap there
        // clears the selection.
        tap(Ui.at(editor.photoLayout, 2, 2));
        assertFalse(above.isFocusable());
    }

    @Test
    public void addedTextTakesItsStyleAndConfirmAddsALayer() {
        typeText("Happy 7th, Emma!");
        assertEquals(View.VISIBLE, editor.textPanel.getVisibility());
        assertEquals("Happy 7th, Emma!", editor.overlayText.getText().toString());
        // Font position 0 gives DejaVuSerif-Bold and colour position 13 gives #2980B9, as the
        // checks after confirming show.
        pick(R.id.ivchangefont, editor.textRecycler, 0);
        assertTrue(editor.textRecycler.getAdapter() instanceof FontAdapter);
        pick(R.id.ivchangecolor, editor.textRecycler, 13);
        assertTrue(editor.textRecycler.getAdapter() instanceof ColorAdapter);
        // One click of the align tool makes getAlign return 2, and one click of the circle tool
        // makes getCircle return 1.
        editor.findViewById(R.id.ivalign).performClick();
        editor.findViewById(R.id.ivcircle).performClick();
        // A greeting that wraps to a second line shows whole in the preview the layer is made from.
        assertEquals(2, editor.overlayText.getLineCount());
        // The laid-out text plus its top and bottom padding must fit inside the view's height, or
        // the second line would be cut off in the layer.
        assertTrue(editor.overlayText.getLayout().getHeight() + editor.overlayText.getTotalPaddingTop()
                + editor.overlayText.getTotalPaddingBottom() <= editor.overlayText.getHeight());
        int layers = editor.photoLayout.getChildCount();
        // Confirming adds exactly one layer, and its bitmap has overlayText's height, so the layer
        // is made from the preview as laid out.
        shadowOf(editor).clickMenuItem(R.id.menu_crop);

        assertEquals(layers + 1, editor.photoLayout.getChildCount());
        StickerView text = topLayer();
        assertEquals("Happy 7th, Emma!", text.getText());
        assertEquals(editor.overlayText.getHeight(), text.bitmap.getHeight());
        assertEquals("#2980B9", text.getColor());
        assertEquals("fonts/DejaVuSerif-Bold.ttf", text.getFont());
        assertEquals(2, text.getAlign());
        assertEquals(1, text.getCircle());
        assertEquals(View.GONE, editor.textPanel.getVisibility());

        // Confirming an empty text adds no layer.
        typeText("");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        assertEquals(layers + 1, editor.photoLayout.getChildCount());
    }

    @Test
    public void aDoubleTapOrTheEditHandleReEditsATextLayerAndTheCrossDiscards() {
        typeText("Happy");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        Ui.idle();
        StickerView text = topLayer();
        Bitmap first = text.bitmap;
        float[] middle = onLayer(text, 0.5f, 0.5f);
        // Two taps at one point make a double tap. It reopens the text editor (editMode 1) with
        // the layer's text in edtext.
        tap(middle);
        tap(middle);
        assertEquals(1, editor.editMode);
        assertEquals("Happy", ((EditText) editor.findViewById(R.id.edtext)).getText().toString());
        ((EditText) editor.findViewById(R.id.edtext)).setText("Party");
        Ui.idle();
        int layers = editor.photoLayout.getChildCount();
        // Confirming while re-editing changes the existing layer in place: the layer count stays
        // the same, and a new bitmap object replaces the first.
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        assertEquals(layers, editor.photoLayout.getChildCount());
        assertEquals("Party", text.getText());
        assertNotEquals(first, text.bitmap);
        assertFalse(text.isEditing());

        // The edit handle at the top-right corner opens the same editor.
        tap(onLayer(text, 1, 0));
        assertEquals("the edit handle reopens it too", 1, editor.editMode);
        assertTrue(text.isEditing());
        // The home item discards the edit and ends editing.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertFalse(text.isEditing());

        tap(onLayer(text, 1, 0));
        ((EditText) editor.findViewById(R.id.edtext)).setText("");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        assertFalse("confirming an emptied text leaves the layer as it was", text.isEditing());
        // With no layer being edited, the next confirmed text becomes a new layer, and the earlier
        // layer still reads Party.
        typeText("New");
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        assertEquals(layers + 1, editor.photoLayout.getChildCount());
        assertEquals("Party", text.getText());

        // Text discarded with home adds no layer and closes the panel.
        typeText("Gone");
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(layers + 1, editor.photoLayout.getChildCount());
        assertEquals(View.GONE, editor.textPanel.getVisibility());
    }

    @Test
    public void aPickedPhotoGoesThroughUCropToABorderedLayer() throws Exception {
        // The gallery tool starts a pick for a result. The test answers it with a file URI for a
        // 300 x 200 photo.
        editor.findViewById(R.id.ivgallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File photo = Ui.photo(editor.getCacheDir(), "gallery.jpg", 300, 200);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // That result starts uCrop with UCrop.REQUEST_CROP. Building UCropActivity from the same
        // intent, and checking that it isn't finishing, shows that the intent carries what the
        // crop screen needs.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        assertFalse(cropScreen.isFinishing());

        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output is written at the path the editor chose as EXTRA_OUTPUT_URI, then
        // returned the way uCrop returns it.
        Ui.photo(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), 300, 200);
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        StickerView layer = topLayer();
        assertEquals("isimage", layer.getTag());
        assertEquals(editor.screenSize / 2, layer.bitmap.getWidth());
        // Pixel (0, 0) is white, the layer's border, while a point a quarter of the way in shows
        // the photo's red. The packed colour ints are compared as numbers, so the 0x202020
        // tolerance bounds the whole difference, not each channel.
        assertEquals(Color.WHITE, layer.bitmap.getPixel(0, 0));
        assertEquals(Color.RED, layer.bitmap.getPixel(layer.bitmap.getWidth() / 4, layer.bitmap.getHeight() / 2), 0x202020);
    }

    @Test
    public void theCameraButtonCropsTheCamerasPhoto() throws Exception {
        editor.findViewById(R.id.ivcamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera's output file comes from ImagePicker.getPendingCameraPhoto, and the test
        // writes the photo there itself.
        File shot = unnamed.ImagePicker.getPendingCameraPhoto(editor);
        Ui.photo(shot.getParentFile(), shot.getName(), 300, 200);
        // The result carries no data intent, so the crop input must come from the pending file, as
        // the URI check shows.
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(shot), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void backClosesAnOpenPanelThenLeavesTheEditor() {
        typeText("x");
        // The first back only hides the open text panel. The second, with no panel open, finishes
        // the editor.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, editor.textPanel.getVisibility());
        assertFalse(editor.isFinishing());
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theToolbarCrossLeavesTheEditor() {
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anEmptyTextStyleArgumentLeavesThatPartUnchanged() {
        // An empty string for colour, font or text leaves that part unchanged, while a non-empty
        // one replaces only its own part: "Yo" changes the text, and the colour stays red.
        editor.applyTextStyle("#FF0000", "fonts/Roboto-Light.ttf", "Hi");
        editor.applyTextStyle("", "", "");
        assertEquals("#FF0000", editor.textColor);
        assertEquals("fonts/Roboto-Light.ttf", editor.fontPath);
        assertEquals("Hi", editor.overlayText.getText().toString());
        editor.applyTextStyle("", "", "Yo");
        assertEquals("Yo", editor.textValue);
        assertEquals(Color.RED, editor.overlayText.getCurrentTextColor());
    }
}
