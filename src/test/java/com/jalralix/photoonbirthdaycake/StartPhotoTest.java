/*
 * Robolectric tests of the frame-to-editor flow. A frame list started with the "ImageEdit" extra
 * asks the gallery for an image, then opens EditActivity with "frames", "frameName" and the
 * photo's Uri. The editor's frame button reopens the square list for a result and swaps its frame.
 * Drags and pinches on the frame move and scale the background photo's matrix. The Ui helpers run
 * the main looper while real worker threads load frames and photos. Each test starts with
 * FileProvider's root cache emptied.
 */
package com.jalralix.photoonbirthdaycake;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalralix.photoonbirthdaycake.activity.EditActivity;
import com.jalralix.photoonbirthdaycake.activity.PortraitFrameListActivity;
import com.jalralix.photoonbirthdaycake.activity.SquareFrameListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import unnamed.BackgroundImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPhotoTest {

    /**
     * Runs before every test, so any FileProvider Uri made during the test resolves roots from
     * this test's folders.
     */
    @Before
    public void freshFileProvider() throws Exception {
        Ui.forgetFileProviderRoots();
    }

    /**
     * The bound admits PortraitFrameListActivity, so it extends SquareFrameListActivity. Ui.idle()
     * gives five 50 ms rounds so the RecyclerView has rows for getChildAt.
     */
    private static <T extends SquareFrameListActivity> T frameList(Class<T> type, String imageEdit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ImageEdit", imageEdit);
        T list = Robolectric.buildActivity(type, intent).setup().get();
        Ui.idle();
        return list;
    }

    /** The colour of the frame in the editor, where both square frames have their shape. */
    private static int frameColour(EditActivity editor) {
        // Throws ClassCastException unless the frame drawable is a BitmapDrawable.
        Bitmap frame = ((BitmapDrawable) editor.frameView.getDrawable()).getBitmap();
        // The sample is at the centre column and 640/720 of the height. Multiplying first keeps
        // precision: a 100-pixel-tall bitmap gives row 64000 / 720 = 88.
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 640 / 720);
    }

    private static BackgroundImageView background(EditActivity editor) {
        // The cast fails if the editor puts any other view first in resultLayout.
        return (BackgroundImageView) editor.resultLayout.getChildAt(0);
    }

    @Test
    public void aSquareFrameThenAPhotoOpenTheEditorWithBoth() throws Exception {
        SquareFrameListActivity list = frameList(SquareFrameListActivity.class, "Yes");
        RecyclerView frames = list.findViewById(R.id.rvFrames);
        assertEquals(2, frames.getAdapter().getItemCount());
        // With "ImageEdit" set to "Yes", a click on row 1 starts a picker for a result, as the
        // next lines check.
        frames.getChildAt(1).performClick();

        // This pops the request the list recorded. Its intent is passed back to receiveResult so
        // the result is matched to it.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // The photo is 200 x 100, left half red and right half blue.
        File photo = Ui.photo(list.getCacheDir(), "gallery.jpg", 200, 100);
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Square", edit.getStringExtra("frames"));
        assertEquals(1, edit.getIntExtra("frameName", -1));
        // Only sizes are compared: the editor's file must hold as many bytes as the picked one.
        assertEquals(photo.length(), new File(edit.getData().getPath()).length());

        // visible() attaches the window, so the layouts measured below have real sizes.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().visible().get();
        // Frames load asynchronously. idleUntil gives up after 200 rounds of 50 ms and fails the
        // test.
        Ui.idleUntil(() -> editor.frameView.getDrawable() != null);
        assertEquals(Color.parseColor("#F06292"), frameColour(editor));
        // A width of 200 means the photo reached the background view at its own size.
        assertEquals(200, background(editor).image.getWidth());
        // In a square frame the photo area's height equals the editor's screenSize. The portrait
        // test below expects a non-square area instead.
        assertEquals(editor.screenSize, editor.photoLayout.getHeight());
        assertEquals("Edit Photo", ((TextView) editor.findViewById(R.id.toolbar_title)).getText().toString());
        Menu menu = ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_crop).isVisible());
        assertNotNull(((android.view.ViewGroup) editor.findViewById(R.id.adBanner)).getChildAt(0));
    }

    @Test
    public void portraitFramesListTheirFolderAndCloseOnBack() {
        PortraitFrameListActivity list = frameList(PortraitFrameListActivity.class, "Yes");
        assertEquals("portrait/frame_p1.png", list.frames.get(0));
        assertEquals(2, list.frames.size());
        list.findViewById(R.id.imgBack).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void theEditorsPortraitAreaIsNotSquare() throws Exception {
        EditActivity editor = Ui.editor("Portrait", 1);
        // Index 1 gives frame_p2, because frameIndex counts from zero and the file names count
        // from one.
        assertEquals("file:///android_asset/portrait/frame_p2.png", editor.frameUrls.get(editor.frameIndex));
        assertNotEquals(editor.photoLayout.getWidth(), editor.photoLayout.getHeight());
    }

    @Test
    public void theFrameButtonChangesTheEditorsFrameAfterTheList() throws Exception {
        EditActivity editor = Ui.editor("Square", 0);
        // Frame 0 has a different colour from frame 1, which makes the swap below visible.
        assertEquals(Color.parseColor("#8D4E2A"), frameColour(editor));
        editor.findViewById(R.id.icbackground).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SquareFrameListActivity.class.getName(), request.intent.getComponent().getClassName());

        // Built from the editor's own request intent, the list finishes with a result on a click
        // instead of starting a picker.
        SquareFrameListActivity list = Robolectric.buildActivity(SquareFrameListActivity.class, request.intent).setup().get();
        Ui.idle();
        ((RecyclerView) list.findViewById(R.id.rvFrames)).getChildAt(1).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // Frame 0's drawable is already set, so the new colour is awaited too. A check for
        // non-null alone would pass at once.
        Ui.idleUntil(() -> editor.frameView.getDrawable() != null && frameColour(editor) == Color.parseColor("#F06292"));
        assertEquals(1, editor.frameIndex);
    }

    @Test
    public void draggingAndPinchingOnTheFrameMoveAndZoomThePhoto() throws Exception {
        EditActivity editor = Ui.editor("Square", 0);
        BackgroundImageView photo = background(editor);
        float[] before = new float[9];
        photo.matrix.getValues(before);

        // The drag goes from (100, 100) to (130, 120) in frame coordinates, by way of a midpoint
        // move at (115, 110). The translation should grow by 30 and 20.
        Ui.drag(editor, Ui.at(editor.frameView, 100, 100), Ui.at(editor.frameView, 130, 120));
        float[] moved = new float[9];
        photo.matrix.getValues(moved);
        assertEquals(before[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 20, moved[Matrix.MTRANS_Y], 0.01);

        // Two fingers 40 apart spread to 80 apart about the same midpoint: twice the zoom.
        float[] a = Ui.at(editor.frameView, 100, 150);
        pinch(editor, MotionEvent.ACTION_DOWN, 1, a[0], a[1], 0, 0);
        // The pointer index 1 is shifted into the action's index bits, so the second finger goes
        // down 40 to the right of the first.
        pinch(editor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, a[0], a[1], a[0] + 40, a[1]);
        // Each finger moves 20 outward, so the distance goes from 40 to 80 and the midpoint stays
        // at a + 20.
        pinch(editor, MotionEvent.ACTION_MOVE, 2, a[0] - 20, a[1], a[0] + 60, a[1]);
        pinch(editor, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, a[0] - 20, a[1], a[0] + 60, a[1]);
        pinch(editor, MotionEvent.ACTION_UP, 1, a[0] - 20, a[1], 0, 0);
        float[] zoomed = new float[9];
        photo.matrix.getValues(zoomed);
        // The scale is compared with the matrix after the drag, so the drag's translation does not
        // count.
        assertEquals(moved[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.01);
    }

    /**
     * pointers may be 1 or 2. With more, points has no row for them and indexing fails. Each
     * pointer's id equals its index.
     */
    private static void pinch(Activity activity, int action, int pointers, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are metaState, buttonState, precisions of 1, deviceId, edgeFlags,
        // source and flags. Unlike Ui.touch, the looper is not idled afterwards, so the matrix
        // reads rely on the editor handling each touch during dispatch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
