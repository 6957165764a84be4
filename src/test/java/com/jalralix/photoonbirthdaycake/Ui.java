package com.jalralix.photoonbirthdaycake;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.jalralix.photoonbirthdaycake.activity.EditActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: run the main looper while real worker threads (Glide, Volley, AsyncTask) work, and touch views. */
public class Ui {
    /** FileProvider keeps each authority's roots in a static cache, which outlives one test's folders. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void idle() {
        idleUntil(() -> false, 5);
    }

    public static void idleUntil(BooleanSupplier condition) {
        assertTrue("condition not met in time", idleUntil(condition, 200));
    }

    private static boolean idleUntil(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** A point of the view, from its top left, in window coordinates. */
    public static float[] at(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[]{location[0] + x, location[1] + y};
    }

    /** One pointer's event through the activity, as the window hands it on. */
    public static void touch(Activity activity, int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void drag(Activity activity, float[] from, float[] to) {
        touch(activity, MotionEvent.ACTION_DOWN, from);
        touch(activity, MotionEvent.ACTION_MOVE, new float[]{(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        touch(activity, MotionEvent.ACTION_MOVE, to);
        touch(activity, MotionEvent.ACTION_UP, to);
    }

    /** The editor as a frame list opens it: a 200 x 100 photo under the given frame, its frame loaded. */
    public static EditActivity editor(String frames, int frame) throws Exception {
        File photo = photo(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg", 200, 100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("frames", frames).putExtra("frameName", frame).setData(Uri.fromFile(photo));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        idleUntil(() -> editor.frameView.getDrawable() != null);
        return editor;
    }

    /** A JPEG photo, its left half red and its right half blue. */
    public static File photo(File folder, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
