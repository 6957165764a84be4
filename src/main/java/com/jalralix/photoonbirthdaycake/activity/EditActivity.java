/*
 * Runs the photo editing screen: the passed photo becomes a background layer under a frame taken
 * from bundled assets, the user stacks effect, sticker, image and text layers on top, and the
 * composed view is saved as a JPEG. onCreate reads the intent extras, builds frameUrls from the
 * "frames" or "portrait" asset folder depending on frameType, and binds the toolbar buttons to
 * handlers that fill the shared selectRecycler or open the text panel. editMode picks what the
 * back key and menu items do, and loading picks whether the confirm item or a spinner is shown.
 * dispatchTouchEvent hit-tests the StickerView children of photoLayout and uses focusability as
 * the single-selection marker. Picked or captured photos go through ImagePicker to UCrop and
 * return as new layers, while SaveImageTask renders photoLayout, writes and registers the file,
 * and opens SaveActivity after an interstitial.
 */
package com.jalralix.photoonbirthdaycake.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalralix.photoonbirthdaycake.MyApplication;
import com.jalralix.photoonbirthdaycake.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.BackgroundImageView;
import unnamed.BaseActivity;
import unnamed.BitmapLoader;
import unnamed.BitmapUtils;
import unnamed.ColorAdapter;
import unnamed.EffectAdapter;
import unnamed.FontAdapter;
import unnamed.ImagePicker;
import unnamed.ImagePickerCallback;
import unnamed.LayerColorAdapter;
import unnamed.LayerFactory;
import unnamed.ScreenUtils;
import unnamed.StickerAdapter;
import unnamed.StickerView;

/**
 * Serves as the Listener for the BackgroundImageView built in setBackgroundImage; onViewChanged is
 * that callback.
 */
public class EditActivity extends BaseActivity implements BackgroundImageView.Listener {
    /**
     * Filled by applyToolbarOptions from the "com.yalantis.ucrop.UcropToolbarTitleText" extra; the
     * visible title is written to titleView by setupToolbar and the handlers instead.
     */
    public String toolbarTitleText;

    /**
     * Screen width in pixels, set once in onCreate. It sizes the square photo and background
     * layers, sets the half-width fit of new layers, and bounds the strip rectangle tested on
     * ACTION_UP.
     */
    public int screenSize;
    /**
     * Twenty-three hex colors shared by the text color grid and the layer tint strip. At six per
     * row the grid shows four rows, the last with five. A picked entry is read by
     * Color.parseColor.
     */
    public String[] colorHexes = {"#000000", "#515A5A", "#AAB7B8", "#FFFFFF",
            "#873600", "#DC7633", "#9C640C", "#9A7D0A",
            "#0E6655", "#1D8348", "#52BE80", "#48C9B0",
            "#1A5276", "#2980B9", "#5DADE2", "#5B2C6F",
            "#A569BD", "#C39BD3", "#7B241C", "#C0392B",
            "#E74C3C", "#FA8072", "#F08080"};

    /**
     * True while a spinner replaces the confirm menu item. It starts true, setupToolbar clears it,
     * and SaveImageTask sets it for the length of a save; onPrepareOptionsMenu reads it.
     */
    public boolean loading = true;

    /**
     * Scratch array shared by the loaders: each one overwrites it with its folder listing, then
     * with the filtered, folder-prefixed paths it gives to an adapter.
     */
    public String[] assetNames;
    /**
     * The photo loaded in onCreate, left null if loading threw. updateImageLayers always starts
     * from it, so a new effect replaces the previous one instead of stacking on it.
     */
    public Bitmap sourceBitmap;
    public StickerAdapter stickerAdapter;
    public EffectAdapter effectAdapter;
    /**
     * 0 for plain editing, 1 while the text panel is open, 2 for the camera panel; onKeyDown and
     * onOptionsItemSelected branch on it.
     */
    public int editMode = 0;
    /**
     * photoLayout holds the movable StickerView layers and is the view that gets saved;
     * resultLayout holds the BackgroundImageView.
     */
    public RelativeLayout photoLayout, resultLayout;
    public ImageView effectButton, stickerButton, textsButton, addTextButton, frameView, backgroundButton;
    public RelativeLayout cameraPanel;
    public RelativeLayout textPanel;

    public RecyclerView selectRecycler, textRecycler;

    public TextView titleView;

    public EditText textInput;

    public AutofitTextView overlayText;

    /**
     * The committed text style. applyTextStyle updates each field only when given a non-empty
     * value, and addTextLayer and the confirm in onOptionsItemSelected copy them into a layer.
     */
    public String textColor;
    public String fontPath;
    public String textValue;
    /**
     * Their Integer tags carry the current text settings: alignButton 1 center, 2 left, 3 right;
     * circleButton 0 off, 1 on, which gives the overlay a white shadow.
     */
    public ImageView alignButton, circleButton;

    public String[] fontNames;

    /**
     * From the "frames" extra. "Square", compared without case, selects the square layout and the
     * "frames" asset folder; any other value selects the "portrait" folder.
     */
    public String frameType = "";
    /**
     * Index into frameUrls of the frame shown in frameView. It comes from the "frameName" extra at
     * start and from the frame picker's result afterwards.
     */
    public int frameIndex = 0;

    /**
     * Asset URLs of the files whose names contain "frame" in the chosen folder, in the order the
     * asset listing returns them.
     */
    public ArrayList<String> frameUrls = new ArrayList<>();

    /**
     * Thumbnail path of the last applied effect. The default contains "effect_00001", the name
     * applyEffectPreview treats as no overlay.
     */
    public String currentEffect = "effect_00001";

    /**
     * Click handler for alignButton; steps the alignment through center, left and right.
     */
    private void toggleAlign(View view) {
        cycleAlignment();
    }

    /**
     * Click handler for circleButton; toggles the shadow setting between its two states.
     */
    private void toggleCircle(View view) {
        cycleCircle();
    }

    /**
     * Opens the text panel for a new text layer. No StickerView is put into editing here, so the
     * later confirm creates a new layer unless some layer was still left in editing.
     */
    private void startAddText(View view) {
        selectRecycler.setVisibility(View.GONE);
        editMode = 1;
        titleView.setText(getResources().getString(R.string.addtext));

        textPanel.setVisibility(View.VISIBLE);
        textRecycler.setVisibility(View.GONE);
        textInput.setVisibility(View.VISIBLE);
        textInput.requestFocus();
        overlayText.setText("");
        textInput.setText("");
        // Resets what an earlier edit may have left behind: center alignment, circle off and no
        // shadow.
        alignButton.setTag(1);
        alignButton.setImageResource(R.drawable.iccentertextalignment);
        circleButton.setTag(0);
        circleButton.setImageResource(R.drawable.iccircle);
        overlayText.setShadowLayer(0, 0, 0, Color.WHITE);

        // Disables the toolbar tools and photoLayout until back or a menu item closes the panel.
        setPanelsClickable(false);
        // New text starts white in the same default font that styles the toolbar title.
        String font = AppUtils.defaultFontPath;
        // The empty text argument leaves textValue unchanged. The overlay and input were cleared
        // above, and the confirm reads the overlay, not the old textValue.
        applyTextStyle("#ffffff", font, "");
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                textInput,
                InputMethodManager.SHOW_IMPLICIT
        );
    }

    /**
     * Callback of the frame launcher registered in onCreate. A canceled pick changes nothing, and
     * an OK result is applied only once the interstitial's callback runs.
     */
    private void handleFrameResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            AdManager.getInstance().showInterstitial(this, () -> applyFrameResult(activityResult));
        }
    }

    /**
     * Opens the square or portrait frame list according to frameType, the same test onCreate used
     * to pick the folder for frameUrls. The result returns through frameResultLauncher to
     * handleFrameResult.
     */
    private void openFramePicker(ActivityResultLauncher<Intent> frameResultLauncher, View view) {
        titleView.setText(getResources().getString(R.string.frames));
        selectRecycler.setVisibility(View.GONE);
        Intent localIntent;
        if (frameType.equalsIgnoreCase("Square")) {
            localIntent = new Intent(this, SquareFrameListActivity.class);
        } else {
            localIntent = new Intent(EditActivity.this, PortraitFrameListActivity.class);
        }
        localIntent.putExtra("ImageEdit", "No");
        frameResultLauncher.launch(localIntent);
    }

    /**
     * The "frameName" extra, default 0, becomes frameIndex and must be a valid index into
     * frameUrls or get throws. Glide loads the frame asynchronously into frameView.
     */
    private void applyFrameResult(ActivityResult activityResult) {
        frameIndex = activityResult.getData().getIntExtra("frameName", 0);
        Glide
                .with(getApplicationContext())
                .asBitmap()
                .load(Uri.parse(frameUrls.get(frameIndex)))
                .apply(
                        new RequestOptions()
                )
                .into(frameView);

    }

    /**
     * The effect, sticker and text pickers share selectRecycler: each shows it, sets the title and
     * swaps in its own adapter, so only the picker opened last receives clicks.
     */
    private void showEffects(View view) {
        selectRecycler.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.effects));
        loadEffects();
    }

    /**
     * Stickers and texts both use StickerAdapter, and picks from either go to onStickerSelected.
     */
    private void showStickers(View view) {
        selectRecycler.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.stickers));
        loadStickers();
    }

    private void showTexts(View view) {
        selectRecycler.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.texts));
        loadTexts();
    }

    /**
     * Closes the camera panel and returns to mode 0 before handing off. AppUtils.actionType
     * becomes 1 here, 2 for the camera and 3 for a save. The pick returns through onActivityResult
     * to ImagePicker.
     */
    private void openGallery(View view) {
        cameraPanel.setVisibility(View.GONE);
        editMode = 0;
        titleView.setText(getResources().getString(R.string.editphoto));
        setPanelsClickable(true);
        try {
            AppUtils.actionType = 1;
            // When canHandleGallery is false, the documents picker is opened instead of the
            // gallery.
            if (ImagePicker.canHandleGallery(this)) {
                ImagePicker.openGallery(this, 0);
            } else {
                ImagePicker.openDocuments(this, 0);
            }

        } catch (Exception e) {
            Log.i("Photos to Collage", e.getMessage());
        }
    }

    /**
     * Same hand-off as openGallery but with actionType 2 and the camera; if the shot is canceled,
     * onActivityResult deletes the pending file.
     */
    private void openCamera(View view) {
        cameraPanel.setVisibility(View.GONE);
        editMode = 0;
        titleView.setText(getResources().getString(R.string.editphoto));
        setPanelsClickable(true);
        try {
            AppUtils.actionType = 2;
            ImagePicker.openCamera(this, 0);
        } catch (Exception ex) {
            Log.i("Photos to Collage", ex.getMessage());
        }
    }

    /**
     * Switches the text panel back from a font or color grid to the input field and raises the
     * keyboard.
     */
    private void editTextInput(View view) {
        textRecycler.setVisibility(View.GONE);
        textInput.setVisibility(View.VISIBLE);
        textInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                textInput,
                InputMethodManager.SHOW_IMPLICIT
        );
    }

    /**
     * Hides the input and keyboard and shows the fonts as a four-column grid in textRecycler.
     */
    private void showFontPicker(View view) {
        textRecycler.setVisibility(View.VISIBLE);
        textInput.setVisibility(View.GONE);
        hideKeyboard();
        textRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        loadFonts();
    }

    /**
     * Shows colorHexes as a six-column grid; a pick changes only the overlay's color.
     */
    private void showColorPicker(View view) {
        textRecycler.setVisibility(View.VISIBLE);
        textInput.setVisibility(View.GONE);
        hideKeyboard();
        textRecycler.setLayoutManager(new GridLayoutManager(this, 6));
        ColorAdapter colorAdapter = new ColorAdapter(colorHexes, this);
        textRecycler.setAdapter(colorAdapter);
        colorAdapter.setOnItemClickListener((view1, item) -> selectColor(view1, item));
    }

    /**
     * Toolbar colors from the ucrop-style extras, defaulting to colorPrimaryDark and white.
     * toolbarWidgetColor also tints the cross and the menu icons.
     */
    public int toolbarColor;
    public int toolbarWidgetColor;
    /**
     * Fifty dp converted to pixels, for example 150 at a density of 3.0.
     */
    public int toolbarHeight;

    /**
     * Double-tap state for dispatchTouchEvent. A second body tap on a layer within 300 ms of
     * lastTapTime, while one is pending, opens that text layer for editing.
     */
    public long lastTapTime;
    public boolean doubleTapPending = false;

    /**
     * Set on ACTION_DOWN when a layer claims the press; ACTION_UP deselects all layers when it is
     * false.
     */
    public boolean touchHandled;
    /**
     * Adapter of the layer tint strip. ACTION_UP compares selectRecycler's adapter to it so the
     * selection is kept while a tint is picked.
     */
    public LayerColorAdapter colorAdapter;

    /**
     * Set true just before the confirm item starts the save task, and false on the paths that
     * finish the activity.
     */
    public boolean cropRequested;


    /**
     * Builds the editor from the launching intent: its data gives the photo's path, and its extras
     * give the frame type and index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Intent intent = getIntent();
        // This must follow setContentView, because applyToolbarOptions builds the toolbar through
        // findViewById. It also sets titleView, which the later handlers use.
        applyToolbarOptions(intent);
        cropRequested = false;
        screenSize = ScreenUtils.getScreenWidth(this);
        // A failure in this block is only printed, which leaves sourceBitmap null.
        try {
            frameType = intent.getStringExtra("frames");
            frameIndex = intent.getIntExtra("frameName", 0);
            // The data Uri's path is used directly as a file path, so the photo has to be a local
            // file.
            sourceBitmap = BitmapLoader.load(
                    getApplicationContext(),
                    new File(intent.getData().getPath()).getAbsolutePath()
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // photoLayout, resultLayout and frameView are looked up here because the frame and
        // background setup below writes into them.
        photoLayout = findViewById(R.id.rlphoto);
        resultLayout = findViewById(R.id.rlend);
        frameView = findViewById(R.id.ivframe);
        selectRecycler = findViewById(R.id.rvselect);
        // selectRecycler scrolls horizontally and holds effects, stickers, texts or layer tints.
        selectRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Square mode also loads the banner and fixes photoLayout as a centered screenSize square,
        // for example 1080 x 1080 on a 1080-pixel-wide screen. Portrait mode keeps the layout's
        // own params.
        if (frameType.equalsIgnoreCase("Square")) {
            loadAdBanner();
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(screenSize, screenSize);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            photoLayout.setLayoutParams(relativeParams);

            try {
                assetNames = getAssets().list("frames");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // frameIndex from the intent must be a valid index into the filtered list, since get
            // runs outside the try.
            if (assetNames != null) {
                frameUrls.clear();
                for (String fileName : assetNames) {
                    if (fileName.contains("frame")) {
                        frameUrls.add("file:///android_asset/frames/" + fileName);
                    }
                }
                Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(Uri.parse(frameUrls.get(frameIndex)))
                        .apply(
                                new RequestOptions()
                        )
                        .into(frameView);


            }
        } else {
            try {
                // Same steps as the square branch, reading the "portrait" asset folder.
                assetNames = getAssets().list("portrait");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (assetNames != null) {
                frameUrls.clear();
                for (String fileName : assetNames) {
                    if (fileName.contains("frame")) {
                        frameUrls.add("file:///android_asset/portrait/" + fileName);
                    }
                }
                Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(Uri.parse(frameUrls.get(frameIndex)))
                        .apply(
                                new RequestOptions()
                        )
                        .into(frameView);


            }
        }
        // Runs after frameView has been found, because setBackgroundImage hands it to the new
        // background layer.
        setBackgroundImage(sourceBitmap);
        // AndroidX needs launchers registered before the activity is started, so this happens in
        // onCreate, and the background button's lambda captures the launcher.
        ActivityResultLauncher<Intent> frameResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleFrameResult(result)
        );


        // The block below binds the toolbar and panel buttons to the private handlers;
        // setPanelsClickable relies on these fields being assigned.
        backgroundButton = findViewById(R.id.icbackground);
        backgroundButton.setOnClickListener(view -> openFramePicker(frameResultLauncher, view));

        effectButton = findViewById(R.id.iceffect);
        effectButton.setOnClickListener(view -> showEffects(view));

        stickerButton = findViewById(R.id.icsticker);
        stickerButton.setOnClickListener(view -> showStickers(view));

        textsButton = findViewById(R.id.icabc);
        textsButton.setOnClickListener(view -> showTexts(view));

        addTextButton = findViewById(R.id.ictext);
        addTextButton.setOnClickListener(view -> startAddText(view));

        cameraPanel = findViewById(R.id.rlcamera);
        ImageView galleryButton = findViewById(R.id.ivgallery);
        galleryButton.setOnClickListener(view -> openGallery(view));
        ImageView cameraButton = findViewById(R.id.ivcamera);
        cameraButton.setOnClickListener(view -> openCamera(view));

        textPanel = findViewById(R.id.rltext);
        textRecycler = findViewById(R.id.rvtext);
        overlayText = findViewById(R.id.afltext);
        textInput = findViewById(R.id.edtext);

        ImageView changeTextButton = findViewById(R.id.ivchangetext);
        changeTextButton.setOnClickListener(view -> editTextInput(view));
        // Only the input field uses this fixed font; the overlay preview gets the chosen font
        // through applyTextStyle.
        textInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
        // Copies each edit into overlayText, the view that the confirm later renders and commits.
        textInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                overlayText.setText(s.toString());
            }
        });

        ImageView changeFontButton = findViewById(R.id.ivchangefont);
        changeFontButton.setOnClickListener(view -> showFontPicker(view));

        ImageView changeColorButton = findViewById(R.id.ivchangecolor);
        changeColorButton.setOnClickListener(view -> showColorPicker(view));

        alignButton = findViewById(R.id.ivalign);
        alignButton.setOnClickListener(view -> toggleAlign(view));

        circleButton = findViewById(R.id.ivcircle);
        circleButton.setOnClickListener(view -> toggleCircle(view));

    }


    /**
     * Empties the banner container before loading so that repeated calls leave a single banner.
     */
    public void loadAdBanner() {
        LinearLayout bannerLayout = findViewById(R.id.adBanner);
        bannerLayout.removeAllViews();
        AdManager.getInstance().loadBanner(this, bannerLayout);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK crop result skips both branches. Only the UCrop.RESULT_ERROR check below still
        // applies, since it tests the result code on its own. A picker result of any kind goes to
        // ImagePicker, so a canceled camera shot reaches onCanceled.
        if (resultCode != RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A successful crop is decoded from UCrop's output into a new effect layer.
            onCropSuccess(data);
        } else {
            // Any other request goes to ImagePicker, which calls one of the three callbacks below.
            ImagePicker.handleActivityResult(requestCode, resultCode, data, this, new ImagePickerCallback() {
                @Override
                public void onImagePickerError(Exception e, ImagePicker.ImageSource mediaSource, int type) {
                    e.printStackTrace();
                }

                @Override
                public void onImagesPicked(List<File> imageFiles, ImagePicker.ImageSource mediaSource, int type) {
                    // A picked or captured image goes straight to the cropper, whose result
                    // returns here with UCrop.REQUEST_CROP.
                    forwardCroppedFiles(EditActivity.this, imageFiles);
                }

                @Override
                public void onCanceled(ImagePicker.ImageSource mediaSource, int type) {
                    // Only a canceled camera shot leaves a file behind, so the pending photo, if
                    // one exists, is deleted.
                    if (mediaSource == ImagePicker.ImageSource.CAMERA) {
                        File photoFile = ImagePicker.getPendingCameraPhoto(EditActivity.this);
                        if (photoFile != null) {
                            photoFile.delete();
                        }
                    }
                }
            });
        }
        if (resultCode == UCrop.RESULT_ERROR) {
            onCropError(data);
        }
    }


    /**
     * Inflates the loader and the confirm (menu_crop) items. Each icon is mutated before tinting
     * so the color filter stays on this instance, and the loader icon is started as an animation.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_loader);
        Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            try {
                drawable.mutate();
                drawable.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItem.setIcon(drawable);
            } catch (IllegalStateException ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
            ((Animatable) menuItem.getIcon()).start();
        }
        MenuItem cropMenuItem = menu.findItem(R.id.menu_crop);
        Drawable cropDrawable = cropMenuItem.getIcon();
        if (cropDrawable != null) {
            cropDrawable.mutate();
            cropDrawable.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
            cropMenuItem.setIcon(cropDrawable);
        }
        // Returning true shows the menu; onPrepareOptionsMenu decides which item is visible.
        return true;
    }


    /**
     * Back key per editMode. Mode 0 finishes and still passes the event to super. Modes 1 and 2
     * close the open panel without committing and return before super, which skips the default
     * back-key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (editMode) {
                case 0:
                    cropRequested = false;
                    finish();
                    break;
                // Mode 1 clears every layer's editing flag so that a later confirm does not update
                // a stale layer.
                case 1:
                    disableAllTextEdit();
                    editMode = 0;
                    textPanel.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.editphoto));
                    setPanelsClickable(true);
                    return false;
                case 2:
                    editMode = 0;
                    cameraPanel.setVisibility(View.GONE);
                    setPanelsClickable(true);
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Menu handling per editMode; the cross arrives as android.R.id.home and the confirm item as
     * menu_crop.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        if (editMode == 0) {
            // In mode 0 the confirm item saves the composition.
            if (menuitem.getItemId() == R.id.menu_crop) {
                cropRequested = true;
                startSaveTask();
            } else if (menuitem.getItemId() == android.R.id.home) {
                cropRequested = false;
                finish();
            }
        } else if (editMode == 1) {
            if (menuitem.getItemId() == R.id.menu_crop) {
                // The overlay text is what gets committed. An empty string commits nothing and,
                // like the cross, clears the editing flags; the panel below still closes.
                textValue = overlayText.getText().toString();
                if (!textValue.equals("")) {
                    // The overlay is rendered through its drawing cache, and createBitmap is
                    // called on that cache before it is disabled.
                    overlayText.setDrawingCacheEnabled(true);
                    overlayText.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap cachedBitmap = Bitmap.createBitmap(overlayText.getDrawingCache());
                    overlayText.setDrawingCacheEnabled(false);
                    // Looks for the StickerView put into editing by a double tap or the edit
                    // handle. That layer takes the new text, style and bitmap, and the loop stops.
                    boolean handled = false;
                    for (int k = 0; k < photoLayout.getChildCount(); k++) {
                        try {
                            if (photoLayout.getChildAt(k) instanceof StickerView) {
                                if (((StickerView) photoLayout.getChildAt(k)).isEditing()) {
                                    try {

                                        ((StickerView) photoLayout.getChildAt(k)).setEdit(false);
                                        ((StickerView) photoLayout.getChildAt(k)).setText(textValue);
                                        ((StickerView) photoLayout.getChildAt(k)).setColor(textColor);
                                        ((StickerView) photoLayout.getChildAt(k)).setFont(fontPath);
                                        ((StickerView) photoLayout.getChildAt(k)).setAlign((Integer) alignButton.getTag());
                                        ((StickerView) photoLayout.getChildAt(k)).setCircle((Integer) circleButton.getTag());
                                        ((StickerView) photoLayout.getChildAt(k)).setBitmap(cachedBitmap, false);
                                        handled = true;
                                        break;
                                    } catch(Exception ignored) {}
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("Photos to Collage", ex.getMessage());
                            // a failed check also skips the following layer
                            k++;
                        }
                    }

                    // When no layer was in editing, the text becomes a new layer built from the
                    // current style fields.
                    if (!handled) {
                        addTextLayer(cachedBitmap);
                    }
                } else {
                    disableAllTextEdit();
                }

            } else if (menuitem.getItemId() == android.R.id.home) {
                disableAllTextEdit();
            }
            // Whatever the item, mode 1 ends here: the panel closes, the tools come back and the
            // keyboard is hidden.
            textPanel.setVisibility(View.GONE);
            editMode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setPanelsClickable(true);
            hideKeyboard();
        } else if (editMode == 2) {
            cameraPanel.setVisibility(View.GONE);
            editMode = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setPanelsClickable(true);
        }
        return super.onOptionsItemSelected(menuitem);
    }


    /**
     * Runs again after each invalidateOptionsMenu and shows exactly one of the confirm item and
     * the loader, so the confirm cannot be tapped while loading is true.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_crop).setVisible(!loading);
        menu.findItem(R.id.menu_loader).setVisible(loading);
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Required by BackgroundImageView.Listener; changes to the background layer need no action
     * here.
     */
    @Override
    public void onViewChanged(BackgroundImageView imageLayer) {
    }

    /**
     * Static forwarders called from listener callbacks. forwardTextStyle keeps applyTextStyle's
     * rule that an empty argument changes nothing.
     */
    public static void forwardTextStyle(EditActivity activity, String color, String font, String text) {
        activity.applyTextStyle(color, font, text);
    }

    /**
     * Passes the picked files on to startCrop, which crops the first one.
     */
    public static void forwardCroppedFiles(EditActivity activity, List<File> files) {
        activity.startCrop(files);
    }

    /**
     * Enables or disables the five tool buttons and photoLayout together. They are turned off
     * while the text panel is open and back on whenever a panel closes.
     */
    public final void setPanelsClickable(boolean flag) {
        backgroundButton.setClickable(flag);
        effectButton.setClickable(flag);
        stickerButton.setClickable(flag);
        addTextButton.setClickable(flag);
        textsButton.setClickable(flag);
        photoLayout.setClickable(flag);
    }

    /**
     * Logs the message of the UCrop error carried in the result intent.
     */
    public final void onCropError(Intent intent) {
        Throwable cropError = UCrop.getError(intent);
        Log.i("Photos to Collage", cropError.getMessage());
    }

    /**
     * A null output Uri does nothing; otherwise the cropped file becomes a new effect layer.
     */
    public final void onCropSuccess(Intent intent) {
        Uri uri = UCrop.getOutput(intent);
        if (uri != null) {
            // Decoded with the same 1440 x 1440 pair that resizeForCrop uses to cap the crop.
            Bitmap croppedBitmap = BitmapLoader.decodeFile(
                    this,
                    new int[]{1440, 1440},
                    new File(uri.getPath()).getAbsolutePath()
            );
            // screenSize / 60 goes to addBorder, for example 18 on a 1080-pixel screen, using
            // integer division.
            addEffectLayer(AppUtils.addBorder(croppedBitmap, screenSize / 60));
        }
    }

    /**
     * Adds a cropped photo as a movable StickerView in photoLayout, matching the parent and
     * aligned to the top and bottom of R.id.image.
     */
    public final void addEffectLayer(Bitmap bitmap) {
        StickerView imageLayer = new StickerView(this, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(imageLayer, layoutParams);
        // Fits the longer side to half the screen width and keeps the aspect ratio. With
        // screenSize 1080, a 1600 x 1200 bitmap gives 540 x (1200 x 540 / 1600) = 540 x 405;
        // multiplying before dividing keeps the integer result exact enough.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = BitmapUtils.resize(
                    bitmap,
                    screenSize / 2,
                    bitmap.getHeight() * (screenSize / 2) / bitmap.getWidth()
            );
        } else {
            bitmap = BitmapUtils.resize(
                    bitmap,
                    bitmap.getWidth() * (screenSize / 2) / bitmap.getHeight(),
                    screenSize / 2
            );
        }
        // Marked as an effect layer and tagged "isimage", unlike stickers and images, whose tag is
        // their asset path.
        imageLayer.setEffect(true);
        imageLayer.setBitmap(bitmap, true);
        imageLayer.setTag("isimage");
    }

    /**
     * Creates a background layer through LayerFactory and adds it to resultLayout at the origin as
     * a screenSize square. It receives this activity and frameView through setup.
     */
    public final void setBackgroundImage(Bitmap bitmap) {
        BackgroundImageView backgroundLayer = (BackgroundImageView) LayerFactory.create(LayerFactory.BACKGROUND, this);
        backgroundLayer.setup(this, frameView);
        backgroundLayer.setImage(bitmap);
        backgroundLayer.setLayoutParams(new RelativeLayout.LayoutParams(screenSize, screenSize));
        backgroundLayer.setPosition(0, 0);
        resultLayout.addView(backgroundLayer);
        backgroundLayer.setTag("isimage");
    }

    /**
     * Ignored while the text or camera panel is open or when the path lacks "thumb_effect_". An
     * accepted pick is stored, previewed, and closes the strip.
     */
    private void selectEffect(View view, String effectPath) {

        if (textPanel.getVisibility() == View.GONE) {
            if (cameraPanel.getVisibility() == View.GONE) {
                if (effectPath.contains("thumb_effect_")) {
                    currentEffect = effectPath;
                    applyEffectPreview(effectPath);
                    selectRecycler.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * list must hold at least one file, and only the first is cropped. Output goes to
     * AppUtils.cropFileName in the cache directory, so each crop overwrites the last, and the
     * result returns to onActivityResult with UCrop.REQUEST_CROP.
     */
    public final void startCrop(List<File> list) {
        UCrop uCrop = UCrop.of(Uri.fromFile(list.get(0)),
                Uri.fromFile(new File(getCacheDir(), AppUtils.cropFileName)));
        // Size limits are applied first, then the output options.
        uCrop = resizeForCrop(uCrop);
        uCrop = prepareCropOptions(uCrop);

        uCrop.start(this);
    }

    /**
     * Reads the toolbar extras, then builds the toolbar; onCreate calls this right after
     * setContentView.
     */
    @SuppressLint("PrivateResource")
    public final void applyToolbarOptions(Intent intent) {
        toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor", ContextCompat.getColor(this, R.color.colorPrimaryDark));
        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor", ContextCompat.getColor(this, R.color.white));
        toolbarTitleText = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        toolbarTitleText = TextUtils.isEmpty(toolbarTitleText) ? toolbarTitleText : getResources().getString(R.string.editphoto);
        setupToolbar();
    }


    /**
     * Styles the toolbar and binds titleView, the custom title that every handler writes to, so
     * the action bar's own title is turned off. Clearing loading at the end lets
     * onPrepareOptionsMenu show the confirm item instead of the spinner.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarWidgetColor);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setTextColor(toolbarWidgetColor);
        titleView.setText(getResources().getString(R.string.editphoto));
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), AppUtils.defaultFontPath));
        // The cross is mutated before tinting so the tint stays on this instance; it is the
        // navigation button that reports android.R.id.home.
        Drawable navDrawable = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        navDrawable.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navDrawable);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        loading = false;
    }

    /**
     * Only the color changes; the font and text stay as they are.
     */
    private void selectColor(View view, String color) {
        // color is one of colorHexes, and applyTextStyle parses it.
        applyTextStyle(color, "", "");
    }


    /**
     * Clears the editing flag on every StickerView in photoLayout; an exception on one child is
     * logged and the loop goes on.
     */
    public final void disableAllTextEdit() {

        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    ((StickerView) photoLayout.getChildAt(i)).setEdit(false);
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }

    /**
     * Maps a thumbnail to its full effect, for example "effects/thumb_effect_00005.jpg" becomes
     * "effects/effect_00005.png". A path containing "effect_00001" gives null, which restores the
     * plain photo.
     */
    public final void applyEffectPreview(String source) {
        Bitmap effectBitmap = source.contains("effect_00001")
                ? null
                : BitmapLoader.decodeAsset(this, new int[]{512, 512}, source.replace("thumb_", "").replace("jpg", "png"));
        updateImageLayers(effectBitmap);
    }

    /**
     * Updates each BackgroundImageView in resultLayout. The overlay is always blended onto
     * sourceBitmap, so switching effects replaces the earlier one instead of compounding it.
     */
    public final void updateImageLayers(Bitmap bitmap) {
        for (int i = 0; i < resultLayout.getChildCount(); i++) {
            try {
                if (resultLayout.getChildAt(i) instanceof BackgroundImageView) {
                    if (bitmap != null) {
                        ((BackgroundImageView) resultLayout.getChildAt(i)).setImage(
                                BitmapUtils.applyOverlay(this, sourceBitmap, bitmap)
                        );
                    } else {
                        ((BackgroundImageView) resultLayout.getChildAt(i)).setImage(sourceBitmap);
                    }
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }


    /**
     * Shows a frame picked from the strip directly in frameView by decoding the ".png" asset named
     * after the thumbnail; frameIndex and frameUrls stay unchanged.
     */
    public final void showFramePreview(String source) {
        String filePath = source.replace("thumb_", "").replace(".jpg", ".png");
        frameView.setImageBitmap(
                BitmapLoader.decodeAsset(this, new int[]{1440, 1440}, filePath)
        );
    }

    /**
     * Adds an asset image, a strip item named with none of "frame", "text_" or "sticker_", as a
     * StickerView tagged with its path.
     */
    public final void addImageLayer(String source) {
        StickerView imageLayer = new StickerView(this, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(imageLayer, layoutParams);
        Bitmap overlayBitmap = BitmapLoader.decodeAsset(
                this,
                new int[]{512, 512},
                source.replace("thumb_", "")
        );

        // Same half-screen fit as addEffectLayer; for example, a 512 x 256 asset on a 1080 screen
        // becomes 540 x 270.
        if (overlayBitmap.getWidth() >= overlayBitmap.getHeight()) {
            overlayBitmap = BitmapUtils.resize(
                    overlayBitmap,
                    screenSize / 2,
                    overlayBitmap.getHeight() * (screenSize / 2) / overlayBitmap.getWidth()
            );
        } else {
            overlayBitmap = BitmapUtils.resize(
                    overlayBitmap,
                    overlayBitmap.getWidth() * (screenSize / 2) / overlayBitmap.getHeight(),
                    screenSize / 2
            );
        }
        imageLayer.setBitmap(overlayBitmap, true);
        imageLayer.setTag(source);
    }


    /**
     * Adds committed text as a new StickerView from the rendered overlay. The color, font, text,
     * align and circle values stored on it let the edit handle or a double tap load them back into
     * the panel.
     */
    public final void addTextLayer(Bitmap bitmap) {
        StickerView textLayer = new StickerView(this, true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(textLayer, layoutParams);
        textLayer.setBitmap(bitmap, true);
        textLayer.setTag("text");
        textLayer.setColor(textColor);
        textLayer.setFont(fontPath);
        textLayer.setText(textValue);
        textLayer.setAlign((Integer) alignButton.getTag());
        textLayer.setCircle((Integer) circleButton.getTag());
    }

    /**
     * Same steps as addImageLayer, but decoded with a 720 pair and created with the flag set to
     * true.
     */
    public final void addStickerLayer(String source) {
        StickerView stickerLayer = new StickerView(this, true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(stickerLayer, layoutParams);
        Bitmap overlayBitmap = BitmapLoader.decodeAsset(
                this,
                new int[]{720, 720},
                source.replace("thumb_", "")
        );

        if (overlayBitmap.getWidth() >= overlayBitmap.getHeight()) {

            overlayBitmap = BitmapUtils.resize(
                    overlayBitmap,
                    screenSize / 2,
                    overlayBitmap.getHeight() * (screenSize / 2) / overlayBitmap.getWidth()
            );
        } else {
            overlayBitmap = BitmapUtils.resize(
                    overlayBitmap,
                    overlayBitmap.getWidth() * (screenSize / 2) / overlayBitmap.getHeight(),
                    screenSize / 2
            );
        }
        stickerLayer.setBitmap(overlayBitmap, true);
        stickerLayer.setTag(source);
    }

    /**
     * Lists the "texts" folder, keeps names containing "sticker", adds the "texts/" prefix, and
     * uses the sticker adapter so picks reach onStickerSelected.
     */
    public final void loadTexts() {
        try {
            assetNames = getAssets().list("texts");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (assetNames != null) {
            List<String> textAssetList = new ArrayList<>();
            for (String fileName : assetNames) {
                if (fileName.contains("sticker")) {
                    textAssetList.add("texts/" + fileName);
                }
            }
            assetNames = textAssetList.toArray(new String[textAssetList.size()]);
            stickerAdapter = new StickerAdapter(assetNames, this);
            selectRecycler.setAdapter(stickerAdapter);
            setStickerClickListener();
        }
    }

    /**
     * Lists "effects" and keeps names containing "thumb_". The strip's current height goes to the
     * adapter, and picks go to selectEffect.
     */
    public final void loadEffects() {
        try {
            assetNames = getAssets().list("effects");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (assetNames != null) {
            List<String> effectAssetList = new ArrayList<>();
            for (String fileName : assetNames) {
                if (fileName.contains("thumb_")) {
                    effectAssetList.add("effects/" + fileName);
                }
            }
            assetNames = effectAssetList.toArray(new String[effectAssetList.size()]);
            effectAdapter = new EffectAdapter(assetNames, this, selectRecycler.getHeight());
            selectRecycler.setAdapter(effectAdapter);
            setEffectListener();
        }
    }

    /**
     * Adds "fonts/" to each file name in place so it works as an asset path for
     * Typeface.createFromAsset; a pick changes only the font.
     */
    public final void loadFonts() {
        try {
            fontNames = getAssets().list("fonts");
        } catch (IOException ex) {
            ex.printStackTrace();
        }


        if (fontNames != null) {
            for (int i = 0; i < fontNames.length; i++) {
                fontNames[i] = "fonts/" + fontNames[i];
            }
            FontAdapter fontAdapter = new FontAdapter(fontNames, this);
            textRecycler.setAdapter(fontAdapter);
            fontAdapter.setOnItemClickListener(new FontAdapter.OnFontClickListener() {
                @Override
                public void onFontClick(View view, String item) {
                    forwardTextStyle(EditActivity.this, "", item, "");
                }
            });
        }
    }

    /**
     * Applies each non-empty part of a style to the overlay and records it in the matching field;
     * an empty string leaves that part alone. For example ("", "fonts/a.ttf", "") sets only the
     * typeface and fontPath. Text also goes into textInput, whose watcher copies it back to
     * overlayText, and Color.parseColor throws on a malformed color.
     */
    public final void applyTextStyle(String color, String font, String text) {
        if (!text.equals("")) {
            overlayText.setText(text);
            textInput.setText(text);
            textValue = text;
        }
        if (!color.equals("")) {
            overlayText.setTextColor(Color.parseColor(color));
            textColor = color;
        }
        if (!font.equals("")) {
            overlayText.setTypeface(Typeface.createFromAsset(getAssets(), font));
            fontPath = font;
        }
    }

    /**
     * Toggles the circle tag between 0 and 1; 1 gives the overlay a white shadow of radius 1.6
     * offset by 4, 4, and 0 removes it.
     */
    public final void cycleCircle() {
        if (circleButton.getTag().equals(0)) {
            circleButton.setImageResource(R.drawable.iccirclepressed);
            circleButton.setTag(1);
            overlayText.setShadowLayer((float) 1.6, 4, 4, Color.WHITE);
        } else if (circleButton.getTag().equals(1)) {
            circleButton.setTag(0);
            circleButton.setImageResource(R.drawable.iccircle);
            overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }

    public final void setEffectListener() {
        effectAdapter.setOnItemClickListener((view, item) -> selectEffect(view, item));
    }

    /**
     * Steps the alignment tag 1 to 2 to 3 and back to 1 (center, left, right) and matches the
     * overlay gravity and icon. Tags are compared to boxed ints with equals, so any other tag
     * leaves everything as it is.
     */
    public final void cycleAlignment() {
        if (alignButton.getTag().equals(1)) {
            overlayText.setGravity(Gravity.LEFT);
            alignButton.setImageResource(R.drawable.icalignleft);
            alignButton.setTag(2);
        } else if (alignButton.getTag().equals(2)) {
            overlayText.setGravity(Gravity.RIGHT);
            alignButton.setImageResource(R.drawable.icalignright);
            alignButton.setTag(3);
        } else if (alignButton.getTag().equals(3)) {
            overlayText.setGravity(Gravity.CENTER);
            alignButton.setImageResource(R.drawable.iccentertextalignment);
            alignButton.setTag(1);
        }
    }

    /**
     * Same as loadTexts, but for the "stickers" folder.
     */
    public final void loadStickers() {
        try {
            assetNames = getAssets().list("stickers");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (assetNames != null) {
            List<String> stickerAssetList = new ArrayList<>();
            for (String fileName : assetNames) {
                if (fileName.contains("sticker")) {
                    stickerAssetList.add("stickers/" + fileName);
                }
            }
            assetNames = stickerAssetList.toArray(new String[stickerAssetList.size()]);
            stickerAdapter = new StickerAdapter(assetNames, this);
            selectRecycler.setAdapter(stickerAdapter);
            setStickerClickListener();
        }
    }


    public final void setStickerClickListener() {
        stickerAdapter.setOnItemClickListener((view, item) -> onStickerSelected(view, item));
    }

    /**
     * Always hides the strip. Then, only when neither panel is open, routes by name: "frame"
     * first, then "text_" or "sticker_" to a sticker layer, and anything else to an image layer.
     */
    private void onStickerSelected(View view, String item) {
        selectRecycler.setVisibility(View.GONE);
        if (textPanel.getVisibility() == View.GONE) {
            if (cameraPanel.getVisibility() == View.GONE) {
                if (item.contains("frame")) {
                    showFramePreview(item);
                } else if (item.contains("text_") || item.contains("sticker_")) {
                    addStickerLayer(item);
                } else {
                    addImageLayer(item);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token; with no focused view
     * nothing happens.
     */
    public final void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Deselects every layer by clearing focusable, the selection marker that dispatchTouchEvent
     * reads.
     */
    public final void clearFocusable() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    (photoLayout.getChildAt(i)).setFocusable(false);
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }


    /**
     * Handles layer selection, handle presses and double taps before normal dispatch, but only
     * while the text panel is hidden; the event then still goes to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (textPanel.getVisibility() == View.GONE) {
            // On the initial press this finds which layer was hit.
            // touchHandled is reset here and read again on ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchHandled = false;
                // The event position is truncated to int, then photoLayout's screen offset is
                // subtracted; for example x 350.7 with photoLayout at 40 gives 310.
                float touchX = (int) event.getX() - AppUtils.getScreenX(photoLayout);
                float touchY = (int) event.getY() - AppUtils.getScreenY(photoLayout);
                // Scans from the last child down, since later children draw on top, so the topmost
                // hit wins.
                for (int j = photoLayout.getChildCount() - 1; j >= 0; j--) {
                    try {
                        if (photoLayout.getChildAt(j) instanceof StickerView) {
                            // Handles count only on the focusable layer. Focusable serves as the
                            // selection marker, and clearFocusable keeps at most one layer set. A
                            // delete, flip or edit hit stops the scan. The view itself acts on the
                            // delete and flip hits.
                            if (((StickerView) photoLayout.getChildAt(j)).isOnDeleteHandle(touchX, touchY) && ((StickerView) photoLayout.getChildAt(j)).isFocusable()) {
                                touchHandled = true;
                                break;
                            } else if (((StickerView) photoLayout.getChildAt(j)).isOnFlipHandle(touchX, touchY) && ((StickerView) photoLayout.getChildAt(j)).isFocusable()) {
                                touchHandled = true;
                                break;
                            } else if (((StickerView) photoLayout.getChildAt(j)).isOnEditHandle(touchX, touchY) && ((StickerView) photoLayout.getChildAt(j)).isFocusable()) {
                                touchHandled = true;
                                // An empty text marks a non-text layer: its edit handle opens the
                                // tint strip instead of the text panel.
                                if (((StickerView) photoLayout.getChildAt(j)).getText().equals("")) {
                                    // The tint strip takes over selectRecycler, sized to the
                                    // strip's current height, and is shown.
                                    colorAdapter = new LayerColorAdapter(colorHexes, this, selectRecycler.getHeight());
                                    selectRecycler.setAdapter(colorAdapter);
                                    selectRecycler.setVisibility(View.VISIBLE);

                                    // A picked tint goes to the first selected layer that reports
                                    // isColorable.
                                    colorAdapter.setOnItemClickListener((view, item) -> {
                                        for (int k = 0; k < photoLayout.getChildCount(); k++) {
                                            try {
                                                if (photoLayout.getChildAt(k) instanceof StickerView) {
                                                    if (((StickerView) photoLayout.getChildAt(k)).isFocusable()) {
                                                        if (((StickerView) photoLayout.getChildAt(k)).isColorable()) {
                                                            ((StickerView) photoLayout.getChildAt(k)).applyTint(Color.parseColor(item));
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                } else {
                                    // Opens the panel for this layer: editing mode, the layer
                                    // flagged as editing so the confirm updates it in place, and
                                    // the input focused.
                                    titleView.setText(getResources().getString(R.string.edittext));
                                    editMode = 1;
                                    ((StickerView) photoLayout.getChildAt(j)).setEdit(true);
                                    textPanel.setVisibility(View.VISIBLE);
                                    textRecycler.setVisibility(View.GONE);
                                    textInput.setVisibility(View.VISIBLE);
                                    // Loads the layer's stored alignment and circle values into
                                    // the button tags, then mirrors them on the overlay and the
                                    // icons.
                                    alignButton.setTag(((StickerView) photoLayout.getChildAt(j)).getAlign());
                                    textInput.requestFocus();
                                    if (alignButton.getTag().equals(1)) {
                                        overlayText.setGravity(Gravity.CENTER);
                                        alignButton.setImageResource(R.drawable.iccentertextalignment);
                                    } else if (alignButton.getTag().equals(2)) {
                                        overlayText.setGravity(Gravity.LEFT);
                                        alignButton.setImageResource(R.drawable.icalignleft);
                                    } else if (alignButton.getTag().equals(3)) {
                                        overlayText.setGravity(Gravity.RIGHT);
                                        alignButton.setImageResource(R.drawable.icalignright);
                                    }
                                    circleButton.setTag(((StickerView) photoLayout.getChildAt(j)).getCircle());
                                    if (circleButton.getTag().equals(0)) {
                                        circleButton.setImageResource(R.drawable.iccircle);
                                        overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
                                    } else if (circleButton.getTag().equals(1)) {
                                        circleButton.setImageResource(R.drawable.iccirclepressed);
                                        overlayText.setShadowLayer((float) 1.6, 4, 4, Color.WHITE);
                                    }
                                    // Fills the panel with the layer's color, font and text; each
                                    // empty value leaves that part of the overlay unchanged.
                                    applyTextStyle(
                                            ((StickerView) photoLayout.getChildAt(j)).getColor(),
                                            ((StickerView) photoLayout.getChildAt(j)).getFont(),
                                            ((StickerView) photoLayout.getChildAt(j)).getText()
                                    );
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                                            textInput,
                                            InputMethodManager.SHOW_IMPLICIT
                                    );
                                }
                                break;
                            } else if (!((StickerView) photoLayout.getChildAt(j)).isOnScaleHandle(touchX, touchY) || !((StickerView) photoLayout.getChildAt(j)).isFocusable()) {
                                // This is reached unless the press is on the scale handle of the
                                // selected layer; that case goes to the final else, which claims
                                // the touch and stops. A hit on the body claims the touch, and an
                                // unselected layer becomes the only selected one and is raised
                                // above its siblings. The scan then stops, so the layers below
                                // are not tested.
                                if (((StickerView) photoLayout.getChildAt(j)).getContentRect().contains(touchX, touchY)) {
                                    touchHandled = true;
                                    if (!((StickerView) photoLayout.getChildAt(j)).isFocusable()) {
                                        // Selecting a new layer clears all others first, so at
                                        // most one stays selected, and raises it to the top of
                                        // both drawing and scan order.
                                        clearFocusable();
                                        (photoLayout.getChildAt(j)).setFocusable(true);
                                        (photoLayout.getChildAt(j)).bringToFront();
                                    }
                                    // Starts a new double-tap window unless one is pending and at
                                    // most 300 ms old. Taps at 1000 and 1250 ms differ by 250, so
                                    // the second opens the editor; at 1000 and 1400 ms the second
                                    // only restarts the window.
                                    if (!doubleTapPending || ((System.currentTimeMillis() - lastTapTime) > 300)) {
                                        doubleTapPending = true;
                                        lastTapTime = System.currentTimeMillis();
                                    } else {
                                        doubleTapPending = false;
                                        // Only text layers open the editor on a double tap; other
                                        // layers just clear the pending flag.
                                        if (!((StickerView) photoLayout.getChildAt(j)).getText().equals("")) {
                                            titleView.setText(getResources().getString(R.string.edittext));
                                            editMode = 1;

                                            ((StickerView) photoLayout.getChildAt(j)).setEdit(true);
                                            textPanel.setVisibility(View.VISIBLE);
                                            textRecycler.setVisibility(View.GONE);
                                            textInput.setVisibility(View.VISIBLE);
                                            alignButton.setTag(((StickerView) photoLayout.getChildAt(j)).getAlign());
                                            textInput.requestFocus();
                                            if (alignButton.getTag().equals(1)) {
                                                overlayText.setGravity(Gravity.CENTER);
                                                alignButton.setImageResource(R.drawable.iccentertextalignment);
                                            } else if (alignButton.getTag().equals(2)) {
                                                overlayText.setGravity(Gravity.LEFT);
                                                alignButton.setImageResource(R.drawable.icalignleft);
                                            } else if (alignButton.getTag().equals(3)) {
                                                overlayText.setGravity(Gravity.RIGHT);
                                                alignButton.setImageResource(R.drawable.icalignright);
                                            }
                                            circleButton.setTag(((StickerView) photoLayout.getChildAt(j)).getCircle());
                                            if (circleButton.getTag().equals(0)) {
                                                circleButton.setImageResource(R.drawable.iccircle);
                                                overlayText.setShadowLayer(0, 0, 0, Color.WHITE);
                                            } else if (circleButton.getTag().equals(1)) {
                                                circleButton.setImageResource(R.drawable.iccirclepressed);
                                                overlayText.setShadowLayer((float) 1.6, 4, 4, Color.WHITE);
                                            }
                                            applyTextStyle(
                                                    ((StickerView) photoLayout.getChildAt(j)).getColor(),
                                                    ((StickerView) photoLayout.getChildAt(j)).getFont(),
                                                    ((StickerView) photoLayout.getChildAt(j)).getText()
                                            );
                                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                                                    textInput,
                                                    InputMethodManager.SHOW_IMPLICIT
                                            );
                                        }
                                    }
                                    // The scan stops only when the body was hit; a miss goes on to
                                    // the layer below.
                                    break;
                                }
                            } else {
                                // A press on the selected layer's scale handle claims the touch
                                // and stops the scan.
                                touchHandled = true;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log.i("Photos to Collage", ex.getMessage());
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The strip rectangle spans the screen width and runs from selectRecycler's top
                // down by its height.
                Rect rect = new Rect(0, selectRecycler.getTop(), screenSize, selectRecycler.getTop() + selectRecycler.getHeight());
                if (!touchHandled) {
                    // A press that no layer claimed deselects all layers, except when the tint
                    // strip is showing and the release falls inside it, so the selection survives
                    // picking a tint.
                    if (selectRecycler.getAdapter() != colorAdapter || !rect.contains((int) event.getX(), (int) event.getY())) {
                        clearFocusable();
                    }
                }
            }
        }
        // Exceptions from the normal dispatch are printed and the event is reported as not
        // handled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps the source aspect ratio and caps the cropped output at 1440 x 1440.
     */
    public final UCrop resizeForCrop(UCrop uCrop) {
        return uCrop.useSourceImageAspectRatio().withMaxResultSize(1440, 1440);
    }

    /**
     * The crop output is compressed as JPEG.
     */
    public final UCrop prepareCropOptions(UCrop uCrop) {
        UCrop.Options cropOptions = new UCrop.Options();
        cropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        return uCrop.withOptions(cropOptions);
    }

    /**
     * Saves the composition in three steps: onPreExecute renders photoLayout on the main thread,
     * doInBackground writes and registers the JPEG, and onPostExecute opens SaveActivity or shows
     * an error. As a non-static inner class it keeps a reference to the activity.
     */
    public class SaveImageTask extends AsyncTask<String, String, Exception> {
        /**
         * Set in doInBackground and read by openSaveActivity after a successful save.
         */
        public File outputFile;
        /**
         * Rendered in onPreExecute before doInBackground reads it.
         */
        private Bitmap composedBitmap;

        /**
         * Passes the saved file's absolute path as the intent data and then finishes the editor.
         */
        private void openSaveActivity() {
            Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
            intent.setData(Uri.parse(outputFile.getAbsolutePath()));
            startActivity(intent);
            finish();
        }

        public Uri insertImage(Context context, String path) {
            ContentValues values = new ContentValues();
            // datetaken is in epoch milliseconds.
            values.put("datetaken", System.currentTimeMillis());
            values.put("mime_type", "image/jpeg");
            // The "_data" column takes the absolute file path. MediaStore refuses that column from
            // Android 10 on, which failed every save there; the entry is named by the file instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put("_data", path);
            } else {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            }
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
            );
        }

        @Override
        public Exception doInBackground(String... params) {
            // The name is AppUtils.savedFilePrefix, an underscore, the current milliseconds and
            // ".jpg".
            String outputFileName = AppUtils.savedFilePrefix + "_" + System.currentTimeMillis() + ".jpg";
            outputFile = new File(MyApplication.getInstance().getSaveFolderPath(), outputFileName);
            // Failures are returned instead of thrown so that onPostExecute can branch on them;
            // null means no step threw.
            Exception e = null;
            try {
                // try-with-resources closes the stream even when compress or flush throws.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // Quality 100 is the highest JPEG setting.
                    composedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }
                insertImage(EditActivity.this, outputFile.getAbsolutePath());
                // The scan is requested for the save folder path, not for the single file.
                scanMedia(EditActivity.this, MyApplication.getInstance().getSaveFolderPath());
            } catch (Exception ex) {
                e = ex;
            }
            return e;
        }

        /**
         * Draws the view into a new ARGB_8888 bitmap of its current size. The view must already be
         * laid out, because Bitmap.createBitmap rejects a zero width or height.
         */
        public Bitmap getViewBitmap(View view) {
            Bitmap bitmap = Bitmap.createBitmap(
                    view.getWidth(),
                    view.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas bitmapCanvas = new Canvas(bitmap);
            view.draw(bitmapCanvas);
            return bitmap;
        }

        /**
         * The scan request passes no completion callback, so nothing waits for it.
         */
        public void scanMedia(Context context, String path) {
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{path},
                    new String[]{"image/jpeg"},
                    null
            );
        }

        public void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // On success, the next screen opens only after the interstitial's callback. On
            // failure, a toast is shown and the editor stays open with its confirm action back.
            loading = false;
            if (e == null) {
                AdManager.getInstance().showInterstitial(EditActivity.this, () -> openSaveActivity());
            } else {
                invalidateOptionsMenu();
                Toast.makeText(EditActivity.this, "Couldn't Save Photo : Error", Toast.LENGTH_SHORT).show();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            // With loading true, the refreshed menu hides the confirm item, so a second save
            // cannot start while this one runs.
            loading = true;
            invalidateOptionsMenu();
            // The layers are drawn here, on the main thread, so no touch or redraw changes them
            // mid-way. This is an ARGB_8888 bitmap at the view's size, 4 bytes per pixel, so
            // 1080 x 1080 takes 4,665,600 bytes.
            photoLayout.setDrawingCacheEnabled(true);
            composedBitmap = getViewBitmap(photoLayout);
            photoLayout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Sets actionType 3 and runs a fresh SaveImageTask, since an AsyncTask can execute only once;
     * no arguments are passed because doInBackground does not read its params.
     */
    public final void startSaveTask() {
        try {
            AppUtils.actionType = 3;
            new SaveImageTask().execute();
        } catch (Exception ex) {
            Log.i("Photos to Collage", ex.getMessage());
        }
    }

}
