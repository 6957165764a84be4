/*
 * Reads the frame pictures in one asset folder and shows them as a three-column grid. A tap then
 * either opens a photo picker, later starting EditActivity with the frame and the picked photo, or
 * returns the frame's index to the caller. Subclasses set frameFolder and frameType in their
 * constructor, so both are in place before onCreate reads them. The tapped index waits in
 * chosenFrame between the tap and the picker's answer.
 */
package com.jalralix.photoonbirthdaycake.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralix.photoonbirthdaycake.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.ImagePicker;
import unnamed.ImagePickerCallback;
import unnamed.StickerAdapter;

/**
 * The square frames. With ImageEdit "Yes" a chosen frame asks for a photo and opens the editor
 * with both; with "No" (from the editor) the frame's index goes back as the result.
 */
public class SquareFrameListActivity extends BaseActivity {
    public String frameFolder = "frames";
    public String frameType = "Square";
    public List<String> frames = new ArrayList<>();
    public int chosenFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_list);
        ((TextView) findViewById(R.id.txtTitle)).setText(frameType.equals("Square") ? R.string.square : R.string.portrait);
        findViewById(R.id.imgBack).setOnClickListener(view -> finish());

        // The same filter and order as EditActivity's frameUrls, so an index means one frame.
        try {
            // list returns bare file names, so the folder is prefixed to form asset paths; names
            // without "frame" are skipped.
            for (String fileName : getAssets().list(frameFolder)) {
                if (fileName.contains("frame")) {
                    frames.add(frameFolder + "/" + fileName);
                }
            }
        } catch (IOException e) {
            // On a failed listing the grid is simply empty.
            e.printStackTrace();
        }
        StickerAdapter adapter = new StickerAdapter(frames.toArray(new String[0]), this);
        // indexOf maps the tapped asset path back to its position; names within one folder are
        // unique, so the first match is the tapped item.
        adapter.setOnItemClickListener((view, item) -> onFrameChosen(frames.indexOf(item)));
        RecyclerView frameList = findViewById(R.id.rvFrames);
        frameList.setLayoutManager(new GridLayoutManager(this, 3));
        frameList.setAdapter(adapter);
    }

    private void onFrameChosen(int index) {
        // Kept in a field because the picked photo arrives later, in onActivityResult.
        chosenFrame = index;
        if ("Yes".equals(getIntent().getStringExtra("ImageEdit"))) {
            if (ImagePicker.canHandleGallery(this)) {
                // The same request code is used for gallery and documents; handleActivityResult
                // receives it either way.
                ImagePicker.openGallery(this, 0);
            } else {
                ImagePicker.openDocuments(this, 0);
            }
        } else {
            // The caller gets the index, not the path, under "frameName".
            setResult(RESULT_OK, new Intent().putExtra("frameName", index));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.handleActivityResult(requestCode, resultCode, data, this, new ImagePickerCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, ImagePicker.ImageSource source, int type) {
                Intent intent = new Intent(SquareFrameListActivity.this, EditActivity.class);
                intent.putExtra("frames", frameType);
                intent.putExtra("frameName", chosenFrame);
                // Only the first picked file is used.
                intent.setData(Uri.fromFile(imageFiles.get(0)));
                startActivity(intent);
            }

            @Override
            public void onCanceled(ImagePicker.ImageSource source, int type) {
            }

            @Override
            public void onImagePickerError(Exception e, ImagePicker.ImageSource source, int type) {
                e.printStackTrace();
            }
        });
    }
}
