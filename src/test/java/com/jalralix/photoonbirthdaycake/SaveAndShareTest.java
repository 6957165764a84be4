/*
 * Robolectric tests of saving a composition and the screens that follow. The editor's confirm
 * writes a JPEG into the save folder, registers it with MediaStore and the media scanner, and
 * opens SaveActivity, while a failed write leaves the editor open with a toast. SaveActivity and
 * MyCreationDetailsActivity show a saved file and share it to an installed app or through a
 * chooser, SaveActivity's home item returns to a fresh home screen, and MyCreationActivity lists
 * saved photos. Photo files are placed straight into the folder from MyApplication to feed the
 * later screens.
 */
package com.jalralix.photoonbirthdaycake;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalralix.photoonbirthdaycake.activity.EditActivity;
import com.jalralix.photoonbirthdaycake.activity.MainActivity;
import com.jalralix.photoonbirthdaycake.activity.MyCreationActivity;
import com.jalralix.photoonbirthdaycake.activity.MyCreationDetailsActivity;
import com.jalralix.photoonbirthdaycake.activity.SaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {
    private File saveFolder;

    @Before
    public void setUp() throws Exception {
        Ui.forgetFileProviderRoots();
        // The editor writes into this folder and MyCreationActivity lists from it, as the tests
        // below rely on.
        saveFolder = new File(MyApplication.getInstance().getSaveFolderPath());
    }

    private static <T extends SaveActivity> T saved(Class<T> type, File photo) {
        // The data URI is parsed from a plain absolute path with no scheme, so its getPath returns
        // that same path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setData(Uri.parse(photo.getAbsolutePath()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Ui.idle();
        return activity;
    }

    @Test
    public void confirmSavesAJpegRegistersItAndOpensTheSaveScreen() throws Exception {
        EditActivity editor = Ui.editor("Square", 0);
        List<Thread> drawnOn = new CopyOnWriteArrayList<>();
        // A full-size child view records the thread of every onDraw, to show where the composition
        // is drawn.
        editor.photoLayout.addView(new View(editor) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
            }
        }, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        Ui.idle();
        // Draws from the first layout pass are cleared, so only those caused by saving remain.
        drawnOn.clear();
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        Ui.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // Exactly one entry, the main thread: saving draws the layout once, and does so on the UI
        // thread.
        assertEquals("the composition is drawn on the main thread", Arrays.asList(Looper.getMainLooper().getThread()), drawnOn);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File file = new File(next.getData().getPath());
        assertEquals(saveFolder, file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("BirthdayCake_\\d+\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which is enough for the MIME type and the
        // width. The width equals photoLayout's width, so the file keeps the layout's own size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(editor.photoLayout.getWidth(), options.outWidth);
        // The first ContentResolver insert carries the file's name as DISPLAY_NAME, and the
        // scanner is given the folder path itself.
        assertEquals(file.getName(), shadowOf(editor.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saveFolder.getAbsolutePath()));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aFailedWriteShowsTheToastAndTheEditorStays() throws Exception {
        EditActivity editor = Ui.editor("Square", 0);
        // Replacing the folder with a plain file of the same name makes the write into it fail.
        saveFolder.delete();
        new FileOutputStream(saveFolder).close();
        shadowOf(editor).clickMenuItem(R.id.menu_crop);
        Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't Save Photo : Error", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // After a failed write no activity is started.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void theSaveScreenShowsThePhotoAndSharesToAnInstalledApp() throws Exception {
        File photo = Ui.photo(saveFolder, "BirthdayCake_1.jpg", 200, 100);
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        // A share target is registered for ACTION_SEND of image/jpeg. With checkActivities(true),
        // Robolectric throws on any intent that nothing resolves, so the share must name a package
        // that is installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/jpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        SaveActivity save = saved(SaveActivity.class, photo);
        Bitmap shown = ((BitmapDrawable) ((ImageView) save.findViewById(R.id.ivsharephoto)).getDrawable()).getBitmap();
        // The shown bitmap keeps the file's 200-pixel width.
        assertEquals(200, shown.getWidth());
        save.findViewById(R.id.tvshare1).performClick();
        Intent share = shadowOf(save).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalralix.photoonbirthdaycake.provider", stream.getAuthority());
        // The stream is a FileProvider URI with read permission granted, so the receiving app can
        // open it.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aMissingAppGivesAToast() throws Exception {
        // No share targets are registered, so no share button's intent resolves, and each button
        // shows a toast naming the app at the same index.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SaveActivity save = saved(SaveActivity.class, Ui.photo(saveFolder, "BirthdayCake_1.jpg", 200, 100));
        String[] names = {"WhatsApp", "Facebook", "Instagram"};
        int[] buttons = {R.id.ivshare1, R.id.ivshare2, R.id.ivshare3};
        for (int i = 0; i < buttons.length; i++) {
            save.findViewById(buttons[i]).performClick();
            assertEquals(names[i] + " doesn't installed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void moreSharesThroughAChooserAndBackOpensAFreshHome() throws Exception {
        SaveActivity save = saved(SaveActivity.class, Ui.photo(saveFolder, "BirthdayCake_1.jpg", 200, 100));
        save.findViewById(R.id.ivsharemore).performClick();
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner intent streams the file that is shown.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("BirthdayCake_1.jpg"));

        // The home item starts MainActivity with CLEAR_TASK, so a fresh home replaces the back
        // stack, and this screen finishes.
        shadowOf(save).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(save).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(save.isFinishing());
    }

    @Test
    public void myCreationListsSavedPhotosNewestNameFirstAndOpensOne() throws Exception {
        // Names and extensions are mixed. Only BirthdayCake_3.png, BirthdayCake_2.jpeg and
        // BirthdayCake_1.jpg are expected, so SHOUT.JPG and notes.txt are left out.
        for (String name : new String[]{"BirthdayCake_1.jpg", "BirthdayCake_3.png", "BirthdayCake_2.jpeg", "SHOUT.JPG", "notes.txt"}) {
            Ui.photo(saveFolder, name, 400, 300);
        }
        // A 1024-byte file of zeros with a matching name is left out too.
        try (FileOutputStream tiny = new FileOutputStream(new File(saveFolder, "BirthdayCake_9.jpg"))) {
            tiny.write(new byte[1024]);
        }
        MyCreationActivity creations = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        Ui.idle();
        // The list is sorted by name, highest first: 3, then 2, then 1.
        assertEquals(Arrays.asList("BirthdayCake_3.png", "BirthdayCake_2.jpeg", "BirthdayCake_1.jpg"),
                Arrays.asList(MyCreationActivity.creationPaths.stream().map(path -> new File(path).getName()).toArray()));
        RecyclerView list = creations.findViewById(R.id.rvMyCreation);
        // Three rows bind, so the click on row 0 opens the highest name.
        Ui.idleUntil(() -> list.getChildCount() == 3);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(creations).getNextStartedActivity();
        assertEquals(MyCreationDetailsActivity.class.getName(), open.getComponent().getClassName());

        MyCreationDetailsActivity details = Robolectric.buildActivity(MyCreationDetailsActivity.class, open).setup().get();
        // The details screen shows the 400-pixel-wide photo written above.
        assertEquals(400, ((BitmapDrawable) ((ImageView) details.findViewById(R.id.ivsharephoto)).getDrawable()).getBitmap().getWidth());
        details.findViewById(R.id.ivsharemore).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(details).getNextStartedActivity().getAction());

        // imgBack finishes the list screen.
        creations.findViewById(R.id.imgBack).performClick();
        assertTrue(creations.isFinishing());
    }
}
