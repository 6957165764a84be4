/*
 * Robolectric tests of MainActivity, the home screen. They cover its views and ad banner, the
 * frame-type dialog, sharing and rating the app, the settings list, the feedback mail, the exit
 * sheet, and a list of other apps fetched from a local HTTP server and cached for the day. Each
 * test launches its own activity through launch. A test that starts a server keeps it in server,
 * so stopServer can stop it even after a failed assertion.
 */
package com.jalralix.photoonbirthdaycake;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.jalralix.photoonbirthdaycake.activity.MainActivity;
import com.jalralix.photoonbirthdaycake.activity.MyCreationActivity;
import com.jalralix.photoonbirthdaycake.activity.PortraitFrameListActivity;
import com.jalralix.photoonbirthdaycake.activity.SquareFrameListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import moreapps.MoreAppsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private HttpServer server;

    @Before
    public void freshFileProvider() throws Exception {
        Ui.forgetFileProviderRoots();
    }

    @After
    public void stopServer() {
        // Only the more-apps tests start a server, so elsewhere the field is null. Stopping the
        // server frees port 8765 for the next test.
        if (server != null) {
            server.stop(0);
        }
    }

    private MainActivity launch() {
        // setup takes the activity through create, start and resume before any view is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        return activity;
    }

    private Intent next(MainActivity activity) {
        // Each call removes the next started intent from Robolectric's queue, so repeated calls
        // see intents in start order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsTheHomeScreenAndTheFrameTypeDialog() {
        MainActivity activity = launch();
        for (int id : new int[]{R.id.txtTitle, R.id.llStart, R.id.llShare, R.id.llRate, R.id.llMyCreation, R.id.imgSetting, R.id.rvAppList}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Start", ((TextView) activity.findViewById(R.id.tvStart)).getText().toString());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.adBanner)).getChildAt(0) instanceof AdView);

        // llImageSelect is a dialog built into the layout and is shown and hidden through its
        // visibility, not as a Dialog window.
        View dialog = activity.findViewById(R.id.llImageSelect);
        assertEquals(View.GONE, dialog.getVisibility());
        activity.findViewById(R.id.llStart).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        activity.findViewById(R.id.imgDialogClose).performClick();
        assertEquals(View.GONE, dialog.getVisibility());

        // Choosing a frame closes the dialog, so llStart reopens it before each choice.
        activity.findViewById(R.id.llStart).performClick();
        activity.findViewById(R.id.llSquareFrame).performClick();
        Intent square = next(activity);
        assertEquals(SquareFrameListActivity.class.getName(), square.getComponent().getClassName());
        assertEquals("Yes", square.getStringExtra("ImageEdit"));
        activity.findViewById(R.id.llStart).performClick();
        activity.findViewById(R.id.llPortraitFrame).performClick();
        assertEquals(PortraitFrameListActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(View.GONE, dialog.getVisibility());
    }

    @Test
    public void shareAppSendsTheBannerThroughTheFileProvider() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.llShare).performClick();
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.jalralix.photoonbirthdaycake"));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalralix.photoonbirthdaycake.provider", stream.getAuthority());
        // The banner is written to the external cache as a PNG before the share, and its URI goes
        // through the app's FileProvider authority.
        assertTrue(new File(activity.getExternalCacheDir(), "photo_on_birthday_cake.png").length() > 0);
    }

    @Test
    public void rateAndEachSettingsItemStartTheirIntent() {
        MainActivity activity = launch();
        activity.findViewById(R.id.llRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.jalralix.photoonbirthdaycake", next(activity).getDataString());

        // Each entry is the fragment expected for the settings item at the same position: the
        // store page, a share chooser, a developer listing, a mail link and the legal page.
        // toUri(0) holds both the action and the data, so one contains check covers either.
        String[] expected = {"details?id=com.jalralix.photoonbirthdaycake", Intent.ACTION_CHOOSER, "apps/dev?id=", "mailto:", "legal.html"};
        for (int item = 0; item < expected.length; item++) {
            // The settings dialog is opened anew for each item and taken as the latest dialog
            // shown.
            activity.findViewById(R.id.imgSetting).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            // The position is passed as both the index and the id.
            list.performItemClick(list.getChildAt(item), item, item);
            Ui.idle();
            Intent intent = next(activity);
            assertNotNull("item " + item, intent);
            assertTrue("item " + item + ": " + intent, intent.toUri(0).contains(expected[item]));
        }
    }

    @Test
    public void feedbackMailCarriesVersionAndDevice() {
        MainActivity activity = launch();
        activity.sendFeedback();
        Intent mail = next(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body travels in the mailto URI's query, so it is decoded before matching. The
        // recipient is the part before '?'.
        String body = Uri.decode(mail.getData().getEncodedQuery());
        assertTrue(body, body.contains("Version : 1.0") && body.contains("Model : ") && body.contains("TimeZone: "));
        assertEquals("feedback@support.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);
    }

    @Test
    public void moreAppsComeFromTheServerThenFromTheDaysCache() throws Exception {
        // The server is started with stubs/more-apps.json before launch, so the activity's first
        // fetch can reach it.
        server = MoreAppsServer.start(8765, Paths.get("stubs/more-apps.json"), "moreapps:birthday");
        MainActivity activity = launch();
        RecyclerView apps = activity.findViewById(R.id.rvAppList);
        // Both the adapter count and the bound child count are awaited, since the click below
        // needs bound rows.
        Ui.idleUntil(() -> apps.getAdapter().getItemCount() == 2 && apps.getChildCount() == 2);
        assertEquals("Cake Name Maker", activity.appList.get(0).name);
        assertEquals("http://127.0.0.1:8765/icons/party.png", activity.appList.get(1).iconUrl);
        // Icons load after the rows bind, so the first row's drawable is awaited separately.
        Ui.idleUntil(() -> ((android.widget.ImageView) apps.getChildAt(0).findViewById(R.id.ivAppIcon)).getDrawable() != null);

        apps.getChildAt(1).performClick();
        // The store intent is started on the application, so it is read from the application's
        // queue rather than the activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.partyframes", open.getDataString());
        // A successful fetch stores today's date under OldDate in dd/MM/yyyy form.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
                activity.preferences.getString("OldDate", ""));

        // With the server stopped, a second launch on the same day still lists both apps, so they
        // come from the saved response and not the network.
        server.stop(0);
        server = null;
        MainActivity later = launch();
        assertEquals(2, later.appList.size());
        assertEquals("Party Frames", later.appList.get(1).name);
    }

    @Test
    public void aListCachedOnAnEarlierDayIsFetchedAnew() throws Exception {
        // The cache holds an earlier day and an empty list, so only a fresh fetch can bring the
        // count to 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("OldDate", "01/01/2020").putString("response", "{\"imageurl\": \"\", \"data\": []}").apply();
        server = MoreAppsServer.start(8765, Paths.get("stubs/more-apps.json"), "moreapps:birthday");
        MainActivity activity = launch();
        Ui.idleUntil(() -> activity.appList.size() == 2);
    }

    @Test
    public void backOpensTheExitSheetAndEitherControlFinishes() {
        // Each control gets a fresh activity, since a click finishes the one before it.
        for (int control : new int[]{R.id.btnExit, R.id.llExit}) {
            MainActivity activity = launch();
            activity.onBackPressed();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            // The sheet holds an AdView inside its native_ad_google container.
            assertTrue(((android.view.ViewGroup) sheet.findViewById(R.id.native_ad_google)).getChildAt(0) instanceof AdView);
            sheet.findViewById(control).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void myCreationOpensAfterTheInterstitial() {
        MainActivity activity = launch();
        activity.findViewById(R.id.llMyCreation).performClick();
        assertEquals(MyCreationActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
