package com.jalralix.photoonbirthdaycake;

import com.jalralix.photoonbirthdaycake.activity.EditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTmpTest {
    @Test
    public void debug() throws Exception {
        ShadowLog.stream = System.out;
        java.io.File photo = Ui.photo(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg", 200, 100);
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("frames", "Square").putExtra("frameName", 0).setData(android.net.Uri.fromFile(photo));
        EditActivity e = org.robolectric.Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("frame " + e.frameView.getWidth() + "x" + e.frameView.getHeight() + " photo " + e.photoLayout.getWidth() + "x" + e.photoLayout.getHeight() + " drawable " + e.frameView.getDrawable() + " urls " + e.frameUrls + " lr " + e.frameView.isLayoutRequested() + " root " + e.getWindow().getDecorView().getWidth()+"x"+e.getWindow().getDecorView().getHeight());
    }
}
