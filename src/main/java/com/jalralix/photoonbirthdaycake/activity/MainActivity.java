/*
 * Runs the home screen. Buttons open a frame-type chooser overlay, the saved-creations screen
 * (after an interstitial), the store listing, a share sheet, and a settings dialog that reuses
 * those same actions. On creation it also fills a three-column grid of other apps from a JSON feed
 * fetched with Volley. The feed is fetched when no fetch day is stored or the stored day is before
 * today; otherwise the grid is rebuilt from the body cached in shared preferences. setupAppList
 * must run before requestAppList, because the request's success handler writes through the
 * preferences and currentDate fields that setupAppList assigns.
 */
package com.jalralix.photoonbirthdaycake.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalralix.photoonbirthdaycake.MyApplication;
import com.jalralix.photoonbirthdaycake.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdManager;
import unnamed.ApiConfig;
import unnamed.AppItem;
import unnamed.AppListAdapter;
import unnamed.BaseActivity;
import unnamed.FontPaths;

public class MainActivity extends BaseActivity
        {

    /**
     * imageSelectLayout is the frame-type chooser, shown and hidden in place through its
     * visibility rather than as a separate dialog; startLayout reveals it and dialogCloseButton
     * hides it.
     */
    public RelativeLayout startLayout,myCreationLayout,imageSelectLayout;
    public ImageView settingButton, dialogCloseButton;
    public TextView dialogTitle;
    public LinearLayout squareFrameLayout, portraitFrameLayout, shareLayout, rateLayout;

    public RecyclerView appListView;

    /**
     * The adapter is built over this exact list object, so both fill paths clear and refill it in
     * place and then call refreshItems instead of assigning a new list.
     */
    public AppListAdapter appAdapter;
    public ArrayList<AppItem> appList;



    /**
     * Assigned in setupAppList before any fetch starts, and written to later by the asynchronous
     * success handler in requestAppList.
     */
    public SharedPreferences preferences;
    /**
     * Both hold a day as dd/MM/yyyy text: oldDate is the day of the last successful fetch read
     * from preferences ("" when none), and currentDate is today, which a successful fetch stores
     * as the new fetch day.
     */
    public String oldDate, currentDate;
    public SimpleDateFormat dateFormat;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Replaces the process-wide VM policy with one built with no detections enabled, dropping
        // any VM checks set before this point.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        startLayout = findViewById(R.id.llStart);
        shareLayout = findViewById(R.id.llShare);
        rateLayout = findViewById(R.id.llRate);
        myCreationLayout = findViewById(R.id.llMyCreation);

        ((TextView) findViewById(R.id.txtTitle)).setTypeface(Typeface.createFromAsset(getAssets(), FontPaths.titleFont));
        ((TextView) findViewById(R.id.tvStart)).setTypeface(Typeface.createFromAsset(getAssets(), FontPaths.textFont));
        ((TextView) findViewById(R.id.tvShare)).setTypeface(Typeface.createFromAsset(getAssets(), FontPaths.textFont));
        ((TextView) findViewById(R.id.txtMyCreation)).setTypeface(Typeface.createFromAsset(getAssets(), FontPaths.textFont));

        imageSelectLayout = findViewById(R.id.llImageSelect);
        dialogCloseButton = findViewById(R.id.imgDialogClose);
        dialogTitle = findViewById(R.id.txtDialogTitle);

        squareFrameLayout = findViewById(R.id.llSquareFrame);
        portraitFrameLayout = findViewById(R.id.llPortraitFrame);


        dialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageSelectLayout.setVisibility(View.GONE);
            }
        });

        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageSelectLayout.setVisibility(View.VISIBLE);
            }
        });

        // Each frame choice hides the chooser first so it is not still open when the user comes
        // back, then opens its list screen with the ImageEdit extra set to "Yes".
        portraitFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageSelectLayout.setVisibility(View.GONE);
                Intent intent = new Intent(getApplicationContext(), PortraitFrameListActivity.class);
                intent.putExtra("ImageEdit", "Yes");
                startActivity(intent);
            }
        });

        squareFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                imageSelectLayout.setVisibility(View.GONE);
                Intent intent = new Intent(getApplicationContext(), SquareFrameListActivity.class);
                intent.putExtra("ImageEdit", "Yes");
                startActivity(intent);

            }
        });

        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        myCreationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MyCreationActivity is started only from the callback handed to AdManager, so
                // when that screen opens depends on how AdManager runs the callback around the
                // interstitial.
                AdManager.getInstance().showInterstitial(MainActivity.this,
                        () -> startActivity(new Intent(getApplicationContext(), MyCreationActivity.class)));
            }
        });


        settingButton = findViewById(R.id.imgSetting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        // Called last, once all views are bound, because it looks up the grid and may start a
        // network request.
        setupAppList();
    }

    /**
     * shareApp and rateApp only forward to shareImage and openPlayStoreListing, the same methods
     * the settings dialog calls for its first two options.
     */
    private void shareApp() {
        shareImage();
    }

    private void rateApp() {
        openPlayStoreListing();
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        // Array positions are the indices the switch below dispatches on, so reordering or
        // inserting an option means moving its case to match.
        String options[] = {"Rate Now", "Share App", "More Apps", "Feedback", "Privacy Policy"};
        builder.setItems(options, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    openPlayStoreListing();
                    break;
                case 1:
                    shareImage();
                    break;
                case 2:
                    openDeveloperPage();
                    break;
                case 3:
                    sendFeedback();
                    break;
                case 4:
                    openPrivacyPolicy();
                    break;
            }
        });
        builder.create().show();
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, is caught and only printed.
     */
    public final void openPrivacyPolicy() {
        try {
            Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse("http://app-legal.example/legal.html"));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openDeveloperPage() {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the listing URI from getPackageName(), so it always targets the installed package. If
     * nothing handles the flagged intent, the catch retries once with a plain intent without the
     * flags, and a second failure is only printed.
     */
    public final void openPlayStoreListing() {
        try {
            // send the user to the Play Store listing
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public final void setupAppList() {
        appList = new ArrayList<>();
        appListView = findViewById(R.id.rvAppList);
        appAdapter = new AppListAdapter(getApplicationContext(), appList);
        appListView.setAdapter(appAdapter);
        // Three columns, scrolling vertically, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        appListView.setLayoutManager(gridLayoutManager);

        try {
            preferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
            oldDate = preferences.getString("OldDate", "");
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            currentDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());

            // An empty stored day means no fetch has succeeded yet, so the feed is always
            // requested.
            if (oldDate.equalsIgnoreCase("")) {
                requestAppList();
            } else {
                try {
                    Date startDate = dateFormat.parse(oldDate);
                    Date endDate = dateFormat.parse(currentDate);
                    // compareTo is negative only when the stored day is strictly earlier; for
                    // example, a stored day of yesterday triggers a fetch, while today, or any day
                    // after today, falls through to the cached body.
                    if (startDate.compareTo(endDate) < 0) {
                        requestAppList();
                    } else {
                        try {  // list cached from an earlier request on the same day
                            // Parses the body saved by the last successful fetch in the same way
                            // requestAppList does; a missing body parses as "" and throws, which
                            // is caught and leaves the grid empty.
                            appList.clear();
                            String response = preferences.getString("response", "");
                            JSONObject jsonObject = new JSONObject(response);
                            String baseUrl = jsonObject.getString("imageurl");
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject dataObj = dataArr.getJSONObject(i);
                                String feedApplication = dataObj.getString("application");
                                // Icon URLs are the feed's shared imageurl prefix joined directly
                                // to each entry's icon value, with no separator added.
                                String feedImageUrl = baseUrl + dataObj.getString("icon");
                                String feedAppLink = dataObj.getString("app_link");

                                String ownAppLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                // Entries whose link matches this app's own listing, ignoring
                                // case, are skipped so the app never shows itself in the grid.
                                if (ownAppLink.equalsIgnoreCase(feedAppLink)) {
                                } else {
                                    appList.add(new AppItem(feedApplication, feedImageUrl, feedAppLink));
                                }
                            }
                            appAdapter.refreshItems();
                        } catch (Exception ae) {
                            ae.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareImage() {
        // Decodes the banner drawable and writes it as PNG to a fixed file name, so each share
        // overwrites the previous file in the external cache directory.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_banner);
        String bitmapName = "photo_on_birthday_cake.png";
        File filePath = new File(getExternalCacheDir() + "/" + bitmapName);
        try {
            OutputStream outputStream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_TEXT,
                    "App: " + getString(R.string.app_name) + "\n\nURL: https://play.google.com/store/apps/details?id=" + getPackageName());
            // FileProvider only hands out a content URI when a provider with this
            // package-plus-".provider" authority is declared; otherwise it throws, and the catch
            // below ends the share silently.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, MainActivity.this.getPackageName() + ".provider", filePath));
            startActivity(Intent.createChooser(share, "Share Image using"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so returning from another screen requests a fresh banner.
        loadBannerAd();
    }

    public void loadBannerAd() {

        LinearLayout adContainerMainActivity = findViewById(R.id.adBanner);
        // Clearing the container first keeps repeated resumes from stacking one banner view on
        // another.
        adContainerMainActivity.removeAllViews();
        AdManager.getInstance().showBanner(MainActivity.this, adContainerMainActivity);

    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen directly; the exit sheet's buttons are the only way this
        // code finishes the activity.
        showExitDialog();
    }

    public void showExitDialog() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        mBottomSheetDialog.setContentView(sheetView);
        // Touches outside the sheet do not dismiss it, so the user has to choose an action.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        // After setContentView the sheet view sits inside the dialog's container; making that
        // parent transparent lets the inflated layout's own background show through.
        View parent = ((View) sheetView.getParent());
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mBottomSheetDialog.show();

        LinearLayout exitLayout = sheetView.findViewById(R.id.llExit);
        TextView exitTextView = sheetView.findViewById(R.id.btnExit);

        // The row and its text view both cancel the sheet before finishing, so tapping either one
        // exits.
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.cancel();
                finish();
            }
        });

        exitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.cancel();
                finish();
            }
        });

        FrameLayout nativeAdLayout = sheetView.findViewById(R.id.native_ad_google);
        // The native ad is placed into the sheet's frame after the sheet is already showing.
        AdManager.getInstance().showNative(MainActivity.this, nativeAdLayout);
    }

    public void sendFeedback() {
        try {
            // A NameNotFoundException from this lookup falls to the catch below and no email is
            // started.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            // The subject and the body, including version, OS release, model, language and time
            // zone, are each percent-encoded with Uri.encode before being joined into the mailto
            // query.
            String mailTo = "mailto:" + Uri.encode("feedback@support.example") +
                    "?subject=" + Uri.encode("App : " + getResources().getString(R.string.app_name)) +
                    "&body=" + Uri.encode("Give Your Valuable Feedback \n" +
                    "\n\n\n Version : " + versionName +
                    "\n Android OS : " + Build.VERSION.RELEASE +
                    "\n Model : " + Build.MODEL +
                    "\n Language: " + Locale.getDefault().getDisplayLanguage() +
                    "\n TimeZone: " + TimeZone.getDefault().getID());
            Uri uri = Uri.parse(mailTo.replaceAll("\\n", "\n"));
            email.setData(uri);
            startActivity(email);
        } catch (Exception e) {
            // Failures, including having no email app, are only logged.
            Log.e("error", e.toString());
        }
    }


    public void requestAppList() {
        String tag_json_obj = "json_obj_req";

        // The endpoint is obtained by Base64-decoding ApiConfig.encodedUrl as UTF-8 text on every
        // call.
        String url = new String(Base64.decode(ApiConfig.encodedUrl, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Runs asynchronously on success: it clears the list, caches the body and today's day,
        // then parses and refreshes the grid.
        Request<String> postReq = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    appList.clear();
                    // The day and raw body are saved before parsing, so a body that later fails to
                    // parse is still what the same-day cache path reads back.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("OldDate", currentDate);
                    edit.putString("response", response);
                    edit.apply();

                    JSONObject jsonObject = new JSONObject(response);
                    String baseUrl = jsonObject.getString("imageurl");
                    JSONArray dataArr = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject dataObj = dataArr.getJSONObject(i);
                        String feedApplication = dataObj.getString("application");
                        String feedImageUrl = baseUrl + dataObj.getString("icon");
                        String feedAppLink = dataObj.getString("app_link");

                        String ownAppLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        if (ownAppLink.equalsIgnoreCase(feedAppLink)) {
                        } else {
                            appList.add(new AppItem(feedApplication, feedImageUrl, feedAppLink));
                        }
                    }
                    appAdapter.refreshItems();
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
        }, error -> {
        }) {

            // Every attempt carries a Basic Authorization header built from ApiConfig.credentials.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + ApiConfig.credentials);
                return headers;
            }

            // The POST is sent with no form parameters.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // Each attempt gets a 20000 ms initial timeout, with Volley's default retry count and
        // backoff multiplier.
        postReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application-wide request queue under the tag "json_obj_req".
        MyApplication.getInstance().addToRequestQueue(postReq, tag_json_obj);

    }


}
