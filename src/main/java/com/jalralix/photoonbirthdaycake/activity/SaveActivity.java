/*
 * Shows a saved image named by the incoming Intent's data path and offers four ways to share it,
 * while keeping a banner ad at the bottom of the screen. onCreate sets the layout, styles the
 * toolbar from intent extras through setupViews and setupAppBar, loads the preview, and then wires
 * each share icon. Every icon handler first rebuilds the banner with showBanner, then reads the
 * path back through getPathSaved and wraps it in a FileProvider content URI. Each text label only
 * forwards its click to the icon beside it, so both share one handler. The back key and the
 * toolbar's home button both return to a fresh MainActivity.
 */
package com.jalralix.photoonbirthdaycake.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalralix.photoonbirthdaycake.R;

import java.io.File;

import unnamed.AppUtils;
import unnamed.BitmapLoader;

public class SaveActivity extends AppCompatActivity {


    /**
     * Absolute path of the image being shown. It is set once in onCreate from the launching
     * Intent's data URI and read by every share handler and by movetoApp.
     */
    public String pathSaved;

    /**
     * Toolbar colours and title, resolved by setupViews from intent extras with fallbacks when an
     * extra is absent, then applied by setupAppBar.
     */
    public int mToolbarColor;
    public int mToolbarWidgetColor;
    public String mToolbarTitle;
    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, because setupAppBar looks the toolbar up with
        // findViewById.
        setContentView(R.layout.activity_save);

        Intent dataSave = getIntent();
        setupViews(dataSave);


        showBanner();



        Typeface typeface_mat = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
        final ImageView ivSharePhoto = findViewById(R.id.ivsharephoto);
        File fSaved = new File(dataSave.getData().getPath());
        pathSaved= fSaved.getAbsolutePath();
        try
        {
            // A load failure is only logged, which leaves the preview empty while the share
            // buttons still work from pathSaved.
            ivSharePhoto.setImageBitmap(BitmapLoader.load(getApplicationContext(),pathSaved));
        }
        catch (Exception ex)
        {ex.printStackTrace();}

        TextView tvLabelShare= findViewById(R.id.tvshare);
        tvLabelShare.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"));


        final ImageView ivShare1= findViewById(R.id.ivshare1);
        final TextView tvShare1= findViewById(R.id.tvshare1);
        tvShare1.setTypeface(typeface_mat);
        ivShare1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBanner();


                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for this app whose paths include the saved file. Otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(SaveActivity.this,SaveActivity.this.getPackageName()+ ".provider", new File(getPathSaved(SaveActivity.this)));
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                // Restricting the intent to one package skips the chooser. If that app is not
                // installed, startActivity throws ActivityNotFoundException, which is caught below
                // to show a toast.
                share.setPackage("com.whatsapp");
                // The shared text is the app name followed by a store address built from this
                // app's package name.
                share.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.app_name)+" Create By :https://play.google.com/store/apps/details?id="+getPackageName());
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                share.setType("image/jpeg");
                // The read grant lets the receiving app open the content URI, which it could not
                // otherwise access.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try
                {
                    startActivity(share);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(SaveActivity.this,"WhatsApp doesn't installed",Toast.LENGTH_LONG).show();
                }
            }
        });

        tvShare1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label reuses the icon's handler, so a tap on either runs the same share.
                ivShare1.performClick();
            }
        });

        final ImageView ivShare2= findViewById(R.id.ivshare2);
        final TextView tvShare2 = findViewById(R.id.tvshare2);
        tvShare2.setTypeface(typeface_mat);
        ivShare2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBanner();

                Uri photoURI = FileProvider.getUriForFile(SaveActivity.this,SaveActivity.this.getPackageName()+ ".provider", new File(getPathSaved(SaveActivity.this)));
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                // Same flow as the first icon, but aimed at a different fixed package and sending
                // only the image, with no text extra.
                share.setPackage("com.facebook.katana");
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try
                {
                    startActivity(share);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(SaveActivity.this,"Facebook doesn't installed",Toast.LENGTH_LONG).show();
                }

            }
        });
        tvShare2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivShare2.performClick();
            }
        });

        final ImageView ivShare3= findViewById(R.id.ivshare3);
        final TextView tvShare3 = findViewById(R.id.tvshare3);
        tvShare3.setTypeface(typeface_mat);
        ivShare3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBanner();

                Uri photoURI = FileProvider.getUriForFile(SaveActivity.this,SaveActivity.this.getPackageName()+ ".provider", new File(getPathSaved(SaveActivity.this)));
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                // Third fixed target, again sending the image alone with the same grant flags and
                // toast on a missing app.
                share.setPackage("com.instagram.android");
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try
                {
                    startActivity(share);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(SaveActivity.this,"Instagram doesn't installed",Toast.LENGTH_LONG).show();
                }

            }
        });

        tvShare3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivShare3.performClick();
            }
        });

        final ImageView ivShareMore = findViewById(R.id.ivsharemore);
        TextView tvShareMore = findViewById(R.id.tvsharemore);
        tvShareMore.setTypeface(typeface_mat);
        ivShareMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    showBanner();
                    Uri  photoURI = FileProvider.getUriForFile(SaveActivity.this, SaveActivity.this.getPackageName() + ".provider", new File(getPathSaved(SaveActivity.this)));
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, photoURI);

                    Intent createchooser = Intent.createChooser(share, "Share");
                    createchooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(createchooser);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads toolbar colour, widget colour and title from extras under the crop library's keys,
     * falling back to colorPrimaryDark, white and the savephoto string. An empty title string
     * counts as absent, and setupAppBar then applies the values.
     */
    @SuppressLint("PrivateResource")
    private void setupViews(@NonNull Intent intent) {
        mToolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor",ContextCompat.getColor(this,R.color.colorPrimaryDark));
        mToolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",ContextCompat.getColor(this,R.color.white));
        mToolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        mToolbarTitle = !TextUtils.isEmpty(mToolbarTitle) ? mToolbarTitle : getResources().getString(R.string.savephoto);

        setupAppBar();

    }


    /**
     * Colours the toolbar and its custom title view, tints the close icon used as the navigation
     * button, and installs the toolbar as the action bar with its built-in title hidden, so only
     * toolbar_title shows the text.
     */
    private void setupAppBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(mToolbarColor);
        toolbar.setTitleTextColor(mToolbarWidgetColor);

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(mToolbarWidgetColor);
        toolbarTitle.setText(mToolbarTitle);
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(),AppUtils.defaultFontPath));

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        final Drawable stateButtonDrawable = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        stateButtonDrawable.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(stateButtonDrawable);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }
    /**
     * Static accessor used from the anonymous click listeners, which pass SaveActivity.this. It
     * returns null if called before onCreate has set the path.
     */
    public static String getPathSaved(SaveActivity saveActivity) {

        return saveActivity.pathSaved;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent backMain = new Intent(this,MainActivity.class);
        // These flags start MainActivity in a cleared task, so it becomes the only activity, and
        // back from there leaves the app rather than returning here.
        backMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(backMain);
        finish();
    }

    /**
     * Sends the image straight to the activity described by resolveInfo. The explicit component is
     * set on an ACTION_SEND intent carrying a file URI, the result is wrapped in a chooser, and
     * any failure is only logged.
     */
    private void movetoApp(ResolveInfo resolveInfo) {
        try {
            ActivityInfo activity = resolveInfo.activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.setClassName(activity.packageName, activity.name);

            Uri uri = Uri.fromFile(new File(pathSaved));

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setComponent(name);
            startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home button, shown as the tinted close icon, takes the same path as the
        // back key, and the event is still passed to the superclass afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds a new banner on each call, and removeAllViews keeps only one in the container. The
     * previous banner is destroyed, so the adView field holds the only live one.
     */
    public void showBanner() {
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

            }

        });

        // The adBanner container must exist in activity_save, since the new banner is placed
        // there.
        LinearLayout layout = findViewById(R.id.adBanner);
        layout.removeAllViews();
        layout.addView(adView);

        // Requests register the device ID from the admob_testing resource as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.admob_testing)).build();
        adView.loadAd(adRequest);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current banner needs destroying here, since showBanner destroys each earlier
        // one before replacing it.
        if (adView != null) {
            adView.destroy();
        }
    }

}
