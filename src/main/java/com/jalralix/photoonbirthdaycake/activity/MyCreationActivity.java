/*
 * Shows saved creations as a two-column staggered grid. Each resume clears the shared static path
 * list, refills it from the app's save folder in descending name order, and builds a fresh adapter
 * over it. Tapping an item opens the detail screen with that path, and a banner ad is reloaded on
 * each resume.
 */
package com.jalralix.photoonbirthdaycake.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jalralix.photoonbirthdaycake.MyApplication;
import com.jalralix.photoonbirthdaycake.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.AdManager;
import unnamed.BaseActivity;
import unnamed.CreationAdapter;
import unnamed.FontPaths;

public class MyCreationActivity extends BaseActivity implements CreationAdapter.ItemListener {

    /**
     * Static, so it outlives this activity instance; onResume clears and refills it, and the
     * positions the adapter reports index into it.
     */
    public static ArrayList<String> creationPaths = new ArrayList<>();
    public ImageView backButton;
    public RecyclerView creationList;
    public CreationAdapter creationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        ((TextView) findViewById(R.id.txtTitle)).setTypeface(Typeface.createFromAsset(getAssets(), FontPaths.titleFont));

        backButton = findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before every reload so that returning to the screen does not append duplicate
        // paths.
        creationPaths.clear();
        loadCreations(new File(MyApplication.getInstance().getSaveFolderPath()));
        creationList = findViewById(R.id.rvMyCreation);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        creationList.setLayoutManager(staggeredGridLayoutManager);
        // A new adapter over the same list is built on every resume, picking up files saved while
        // the screen was hidden.
        creationAdapter = new CreationAdapter(this, this, creationPaths);
        creationList.setAdapter(creationAdapter);

        loadBannerAd();
    }

    public void loadCreations(File pictureFolder) {
        // A missing folder or a path that is not a directory adds nothing, leaving the grid empty.
        if (pictureFolder.isDirectory()) {
            File[] listFiles = pictureFolder.listFiles();
            // listFiles() returns null when the folder cannot be read
            if (listFiles == null) {
                return;
            }
            // Sorts by file name ascending; arrays with zero or one entry are left as they are.
            if (listFiles != null && listFiles.length > 1) {
                Arrays.sort(listFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file2) {
                        return file.getName().compareTo(file2.getName());
                    }
                });
            }

            // Walking the sorted array backwards adds paths in descending name order, e.g. a.png,
            // b.png, c.png are added as c, b, a.
            for (int i = listFiles.length - 1; i >= 0; i--) {
                String path = listFiles[i].toString();
                File file = new File(path);
                // Keeps files larger than 1024 bytes whose full path contains .jpg, .png or .jpeg
                // anywhere, not only as the ending, so a name like x.png.tmp also passes.
                if (file.length() > 1024 && (file.toString().contains(".jpg") || file.toString().contains(".png") || file.toString().contains(".jpeg"))) {
                    creationPaths.add(path);
                }
            }
        }
    }

    public void loadBannerAd() {

        LinearLayout adContainer = findViewById(R.id.adBanner);
        // Cleared before each request so that repeated resumes do not stack banners.
        adContainer.removeAllViews();
        AdManager.getInstance().showBanner(MyCreationActivity.this, adContainer);

    }

    /**
     * Long clicks and selection have empty handlers, so they have no effect on this screen.
     */
    @Override
    public void onItemLongClick(int pictureIndex) {
    }

    @Override
    public void onItemSelected(int pictureIndex) {

    }

    @Override
    public void onItemClick(int pictureIndex) {
        Intent intent = new Intent().setClass(this, MyCreationDetailsActivity.class);
        // The plain file path is parsed as-is into the intent data, with no file scheme added.
        intent.setData(Uri.parse(creationPaths.get(pictureIndex)));
        startActivity(intent);
    }
}
