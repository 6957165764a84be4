/*
 * Runs the photo editing screen. The photo named by the launching intent's data is shown as a
 * square PhotoView under a frame image. Frames, color effects, stickers, text art, typed text and
 * cropped gallery or camera photos are layered on top, most of them as StickerView children of
 * rlphoto. Each toolbar icon refills the bottom RecyclerView rvselect with a new adapter, whose
 * click listener routes asset paths to the add methods. The kindEdit field records which panel is
 * open and decides what the menu items and the back key do, while dispatchTouchEvent hit-tests
 * stickers before normal dispatch. Saving captures rlphoto's drawing cache to a JPEG, registers it
 * with MediaStore and then opens SaveActivity with the file path.
 */
package com.jalralix.photoonbirthdaycake;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalralix.photoonbirthdaycake.adapter.ColorAdapter;
import com.jalralix.photoonbirthdaycake.adapter.ColorAdapter2;
import com.jalralix.photoonbirthdaycake.adapter.EffectAdapter;
import com.jalralix.photoonbirthdaycake.adapter.FontAdapter;
import com.jalralix.photoonbirthdaycake.adapter.GalleryAdapter;
import com.jalralix.photoonbirthdaycake.bitmap.BitmapLoader;
import com.jalralix.photoonbirthdaycake.bitmap.BitmapProcessing;
import com.jalralix.photoonbirthdaycake.multitouch.ComponentFactory;
import com.jalralix.photoonbirthdaycake.other.DisplayUtil;
import com.jalralix.photoonbirthdaycake.other.PhotoView;
import com.jalralix.photoonbirthdaycake.other.StickerView;
import com.jalralix.photoonbirthdaycake.other.Util;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Implementing PhotoView.OnPhotoListener lets addImage2 register the activity as the main photo's
 * listener; onModifyPhoto has an empty body.
 */
public class EditActivity extends BaseActivity implements PhotoView.OnPhotoListener{
    /**
     * savePhoto captures rlphoto, so whatever is added to it ends up in the saved JPEG. rlend
     * holds the main PhotoView, rltext is the text editor panel and rlcamera is the gallery or
     * camera chooser.
     */
    private RelativeLayout rlphoto,rlend,rltext,rlcamera;
    private ImageView ivframe,icbackground,iceffect,icsticker,icabc,ictext,ivalign,ivcircle;
    private RecyclerView rvselect,rvtext;
    private EditText edtext;
    private AutofitTextView afltext;
    private GalleryAdapter galleryAdapter;
    private EffectAdapter effectAdapter;
    /**
     * listItem holds the asset paths last listed for rvselect, and every load method overwrites
     * it. Each listColor string feeds both the text color grid and the sticker recolor strip, so
     * each must be accepted by Color.parseColor.
     */
    private String[] listItem,listfont,listColor={"#000000","#515A5A","#AAB7B8","#FFFFFF","#873600","#DC7633",
            "#9C640C","#9A7D0A","#0E6655","#1D8348","#52BE80","#48C9B0","#1A5276","#2980B9","#5DADE2",
            "#5B2C6F","#A569BD","#C39BD3","#7B241C","#C0392B","#E74C3C","#FA8072","#F08080"};
    private boolean isNext;
    private String fontsample;
    private String textsample;
    private String colorsample;
    /**
     * kindEdit values: 0 is the main editor, 1 means the text panel rltext is open, and 2 means
     * the rlcamera chooser is open. onOptionsItemSelected and onKeyDown branch on this value.
     */
    private int widthScreen,kindEdit;
    /**
     * The recolor adapter is kept in a field so that ACTION_UP in dispatchTouchEvent can tell
     * whether rvselect is currently showing it.
     */
    private ColorAdapter2 colorAdapter2;
    /**
     * Set from savePhoto's return value in saveAndGo and passed to SaveActivity as the intent
     * data.
     */
    private String savePath;
    private String filter="effect_00001";
    /**
     * checkTouch records whether the current ACTION_DOWN landed on a sticker or one of its
     * handles. mShowLoader starts true, so only the loader item shows until setupAppBar clears it;
     * saveAndGo sets it again while saving.
     */
    private boolean checkTouch,mShowLoader=true;
    /**
     * timetouch and firstTouch together detect a double tap on a sticker's content. The first tap
     * stores the clock time, and a second tap within 300 ms opens the text editor.
     */
    private long timetouch;
    private boolean firstTouch=false;

    /**
     * These come from the intent's uCrop toolbar extras, with app colors as defaults;
     * mToolbarWidgetColor also tints the title, the navigation cross and the menu icons.
     */
    private int mToolBarHeight,mToolbarColor,mToolbarWidgetColor;
    private String mToolbarTitle;
    private TextView toolbarTitle;
    /**
     * bmmain is the source photo as loaded. applyEffect always filters this bitmap, not what the
     * PhotoView currently shows, so picking a new effect replaces the previous one instead of
     * stacking on it.
     */
    private Bitmap bmmain;

    /**
     * Destroyed again in onDestroy.
     */
    private AdView bannerAd;

    public EditActivity() {
        kindEdit=0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupViews, because setupAppBar looks up the toolbar
        // in it.
        setContentView(R.layout.activity_edit);

        Intent intent=getIntent();
        // setupViews has to run before any click can fire, because every tab handler below writes
        // to toolbarTitle, which setupAppBar assigns.
        setupViews(intent);
        isNext=false;

        // widthScreen is the side of the square canvas and the base for sticker sizes and for the
        // border added to cropped photos.
        widthScreen= DisplayUtil.getDisplayWidthPixels(this);

        try {
            // The photo is read from the path of the intent's data URI. If loading throws, the
            // trace is printed and bmmain stays null; that null is then what addImage2 and
            // applyEffect receive.
            bmmain=BitmapLoader.load(getApplicationContext(),new File(intent.getData().getPath()).getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Creates the app-specific album folder under getExternalFilesDir, the same folder
            // savePhoto writes into.
            File file = new File(String.valueOf(getExternalFilesDir(Util.ALBUM)));
            if (!file.exists())
                file.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        rlphoto=(RelativeLayout)findViewById(R.id.rlphoto);
        // Forces rlphoto to a square of widthScreen by widthScreen, centred in its parent; on a
        // 1080-pixel-wide screen that is 1080 by 1080.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthScreen,widthScreen);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlphoto.setLayoutParams(params);

        rlend=(RelativeLayout)findViewById(R.id.rlend);
        ivframe=(ImageView)findViewById(R.id.ivframe);
        // ivframe must be found before addImage2, which hands it to the PhotoView listener. This
        // path has no "thumb_" and no ".jpg", so addFrame loads it unchanged.
        addFrame("frames/frame_00001.webp");

        addImage2(bmmain);

        rvselect=(RecyclerView)findViewById(R.id.rvselect);
        // rvselect needs its horizontal layout manager before loadFrame gives it the first
        // adapter. Frames are the tab shown on opening.
        rvselect.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));

        loadFrame();

        showBanner();


        icbackground=(ImageView)findViewById(R.id.icbackground);
        // Each tab icon loads a fresh banner, retitles the toolbar and swaps rvselect's adapter.
        // The current tab is known only from which adapter is set.
        icbackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBanner();
                toolbarTitle.setText(getResources().getString(R.string.frames));
                loadFrame();
            }
        });
        iceffect=(ImageView)findViewById(R.id.iceffect);
        iceffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBanner();
                toolbarTitle.setText(getResources().getString(R.string.effects));
                loadEffect();
            }
        });
        icsticker=(ImageView)findViewById(R.id.icsticker);
        icsticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBanner();
                toolbarTitle.setText(getResources().getString(R.string.stickers));
                loadSticker();
            }
        });
        icabc=(ImageView)findViewById(R.id.icabc);
        icabc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBanner();
                toolbarTitle.setText(getResources().getString(R.string.texts));
                loadABC();
            }
        });
        ictext=(ImageView)findViewById(R.id.ictext);
        ictext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the text editor for a new sticker with blank text, centre alignment
                // (ivalign tag 1) and no shadow (ivcircle tag 0). The tags must be Integers,
                // because addText and onOptionsItemSelected cast them.
                kindEdit=1;
                toolbarTitle.setText(getResources().getString(R.string.addtext));
                rltext.setVisibility(View.VISIBLE);
                rvtext.setVisibility(View.GONE);
                edtext.setVisibility(View.VISIBLE);
                edtext.requestFocus();
                afltext.setText("");
                edtext.setText("");
                ivalign.setTag(1);
                ivalign.setImageResource(R.drawable.iccentertextalignment);
                ivcircle.setTag(0);
                ivcircle.setImageResource(R.drawable.iccircle);
                afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                // Disables the tab icons and rlphoto while the editor is open; confirming or
                // cancelling re-enables them.
                clickable(false);
                // With empty text, loadSampleText resets only the color, to white, and the font,
                // to FONT_MAIN, so colors or fonts from an earlier edit do not carry over.
                loadSampleText("#ffffff", Util.FONT_MAIN,"");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        rlcamera=(RelativeLayout)findViewById(R.id.rlcamera);
        ImageView ivgallery=(ImageView)findViewById(R.id.ivgallery);
        ivgallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlcamera.setVisibility(View.GONE);
                kindEdit=0;
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);
                try {
                    // KIND_REQUEST is written before the permission check, so
                    // onRequestPermissionsResult can replay this click once storage access is
                    // granted.
                    Util.KIND_REQUEST =1;
                    if (ContextCompat.checkSelfPermission(EditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getString(R.string.permission_write_storage_rationale),
                                102);
                    else {
                        // Devices without a gallery handler fall back to the document picker.
                        // Either result comes back through onActivityResult to EasyImage, and the
                        // 0 is the type value EasyImage hands back to its callbacks.
                        if (EasyImage.canDeviceHandleGallery(EditActivity.this)) {
                            EasyImage.openGallery(EditActivity.this, 0);
                        } else {
                            EasyImage.openDocuments(EditActivity.this, 0);
                        }
                    }
                }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
            }
        });
        ImageView ivcamera=(ImageView)findViewById(R.id.ivcamera);
        ivcamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlcamera.setVisibility(View.GONE);
                kindEdit=0;
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);
                try {
                    // Same flow as the gallery button, but KIND_REQUEST 2 makes a later permission
                    // grant replay the camera button.
                    Util.KIND_REQUEST =2;
                    if (ContextCompat.checkSelfPermission(EditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getString(R.string.permission_write_storage_rationale),
                                102);
                    else{
                       EasyImage.openCamera(EditActivity.this, 0);}
                }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
            }
        });

        // These text editor views are looked up after the tab listeners are attached. That order
        // works because the listeners can only fire after onCreate returns.
        rltext=(RelativeLayout)findViewById(R.id.rltext);
        rvtext=(RecyclerView)findViewById(R.id.rvtext);
        afltext=(AutofitTextView)findViewById(R.id.afltext);
        edtext=(EditText)findViewById(R.id.edtext);
        ImageView ivchangetext=(ImageView)findViewById(R.id.ivchangetext);
        ivchangetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back from the font or color grid to the text field and shows the
                // keyboard again.
                rvtext.setVisibility(View.GONE);
                edtext.setVisibility(View.VISIBLE);
                edtext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // This font applies only to the input field; the preview afltext gets its font from
        // loadSampleText.
        edtext.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"));
        edtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit copies the field into the afltext preview, whose drawing cache
                // becomes the sticker bitmap when the text is confirmed.
                afltext.setText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ImageView ivchangefont=(ImageView)findViewById(R.id.ivchangefont);
        ivchangefont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                // rvtext is shared by the font and color pickers, so each opens with its own
                // layout manager: four columns for fonts here, six for colors below.
                rvtext.setLayoutManager(new GridLayoutManager(EditActivity.this,4));
                loadFont();
            }
        });
        ImageView ivchangecolor=(ImageView)findViewById(R.id.ivchangecolor);
        ivchangecolor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                rvtext.setLayoutManager(new GridLayoutManager(EditActivity.this,6));
                // A new ColorAdapter is built on every open, so the listener is attached to that
                // instance each time.
                ColorAdapter colorAdapter=new ColorAdapter(listColor,EditActivity.this);
                rvtext.setAdapter(colorAdapter);
                colorAdapter.setOnItemClickListener(new ColorAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, String color) {
                        // Empty font and text arguments make loadSampleText change only the
                        // preview color.
                        loadSampleText(color,"","");
                    }
                });
            }
        });
        ivalign=(ImageView)findViewById(R.id.ivalign);
        ivalign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlignText();
            }
        });
        ivcircle=(ImageView)findViewById(R.id.ivcircle);
        ivcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCircleText();
            }
        });
    }

    public void showBanner() {
        // The previous banner is destroyed, so bannerAd holds the only live one.
        if(bannerAd!=null) {
            bannerAd.destroy();
        }
        // A new AdView is built on every call, so each tab switch requests a fresh banner.
        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(this.getString(R.string.admob_banner));
        bannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        LinearLayout layout=(LinearLayout)findViewById(R.id.adBanner);
        // Clearing the adBanner container first removes the destroyed banner's view, leaving only
        // the new one.
        layout.removeAllViews();
        layout.addView(bannerAd);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(this.getString(R.string.admob_testing))
                .build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Turns the five tab icons and rlphoto on or off together. Panels call it with false when they
     * open and with true when they close, so tab taps cannot swap rvselect underneath an open
     * panel.
     */
    private void clickable(boolean click){
        icbackground.setClickable(click);
        iceffect.setClickable(click);
        icsticker.setClickable(click);
        ictext.setClickable(click);
        icabc.setClickable(click);
        rlphoto.setClickable(click);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 102:
                // an interrupted request delivers empty result arrays
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The grant resumes the action that asked for it, as KIND_REQUEST records:
                    // 1 the gallery button, 2 the camera button, 3 the save.
                    if (Util.KIND_REQUEST == 1) {
                        // performClick runs the gallery handler again; with the permission now
                        // granted it goes straight to the picker.
                        findViewById(R.id.ivgallery).performClick();
                    } else if (Util.KIND_REQUEST == 2) {
                        findViewById(R.id.ivcamera).performClick();
                    } else {
                        // clickSave sets KIND_REQUEST to 3 itself before asking, which is how a
                        // save reaches this branch.
                        clickSave();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Must be called after each new EffectAdapter is built, because the listener belongs to that
     * adapter instance.
     */
    private void effectClick(){
        effectAdapter.setOnItemClickListener(new EffectAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String item) {
                // Taps are ignored while the text editor or the camera chooser is visible.
                if(rltext.getVisibility()==View.GONE && rlcamera.getVisibility()==View.GONE) {
                    // Only thumbnail entries are applied. filter keeps the last chosen path.
                    if (item.contains("thumb_effect_")) {
                        filter=item;
                        addEffect(item);
                    }
                }
            }
        });
    }
    /**
     * Re-attaches the routing listener to the current GalleryAdapter; each load method calls it
     * right after building a new adapter.
     */
    private void setClick() {
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String item) {
                if(rltext.getVisibility()==View.GONE && rlcamera.getVisibility()==View.GONE) {
                    // The checks run in order, so a path containing "frame" goes to addFrame even
                    // if it also contains "sticker_". For example, "stickers/sticker_01.png" goes
                    // to addABC, and a path matching none of the three keywords goes to addSnap.
                    if (item.contains("frame")) {
                        addFrame(item);
                    } else if (item.contains("text_") || item.contains("sticker_")) {
                        addABC(item);
                    } else
                        addSnap(item);
                }
            }
        });
    }
    private void addEffect(String item){
        // The first effect means "no effect", so the PhotoView gets the untouched bmmain back.
        if(item.contains("effect_00001"))
            applyEffect(null);
        else{
            // The full image path is derived from the thumbnail path:
            // "effects/thumb_effect_00002.jpg" becomes "effects/effect_00002.png". Every "jpg" in
            // the path is replaced, not just the extension.
            applyEffect(BitmapLoader.loadFromAsset(this,new int[]{512,512},item.replace("thumb_","").replace("jpg","png")));
        }
    }
    private void addFrame(String item){
        // The frame replaces ivframe's bitmap, so only one frame shows at a time.
        // "frames/thumb_frame_00002.jpg" loads "frames/frame_00002.png", while paths without
        // ".jpg" load unchanged.
        ivframe.setImageBitmap(BitmapLoader.loadFromAsset(this,new int[]{1440,1440},item.replace("thumb_","").replace(".jpg",".png")));
    }
    private void addABC(String item){
        // Each tap adds a new StickerView spanning rlphoto's width, aligned top and bottom to the
        // view with id image. Later stickers are added last and so sit on top.
        StickerView mCurrentView=new StickerView(this,true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP,R.id.image);
        rlphoto.addView(mCurrentView,params);
        Bitmap bitmap =BitmapLoader.loadFromAsset(this,new int[]{720,720},item.replace("thumb_",""));
        Bitmap bitmap1;
        // The longer side is scaled to half the screen and the shorter side keeps the ratio; with
        // widthScreen 1080, a 720 by 480 asset becomes 540 by 360 and a 480 by 720 one 360 by 540.
        // The multiplication runs before the division, so 540*480 is divided by 720 without
        // truncating early.
        if (bitmap.getWidth()>= bitmap.getHeight()) {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2,widthScreen/2*bitmap.getHeight()/bitmap.getWidth());
        }else {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2*bitmap.getWidth()/bitmap.getHeight(),widthScreen/2);
        }
        mCurrentView.setWaterMark(bitmap1,true);
        // The asset path is stored as the tag.
        mCurrentView.setTag(item);
    }
    private void addSnap(String item){
        // Same placement and scaling as addABC, but the StickerView is built with false and the
        // asset is loaded with the {512,512} pair.
        StickerView mCurrentView=new StickerView(this,false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP,R.id.image);
        rlphoto.addView(mCurrentView,params);
        Bitmap bitmap =BitmapLoader.loadFromAsset(this,new int[]{512,512},item.replace("thumb_",""));
        Bitmap bitmap1;
        if (bitmap.getWidth()>= bitmap.getHeight()) {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2,widthScreen/2*bitmap.getHeight()/bitmap.getWidth());
        }else {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2*bitmap.getWidth()/bitmap.getHeight(),widthScreen/2);
        }
        mCurrentView.setWaterMark(bitmap1,true);
        mCurrentView.setTag(item);
    }
    private void addImage(Bitmap bitmap){
        // Adds a cropped gallery or camera photo as a movable sticker. setEffect(true) is set
        // before setWaterMark, and the tag "isimage" matches the main photo's.
        StickerView mCurrentView=new StickerView(this,false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP,R.id.image);
        rlphoto.addView(mCurrentView,params);

        Bitmap bitmap1;
        if (bitmap.getWidth()>= bitmap.getHeight()) {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2,widthScreen/2*bitmap.getHeight()/bitmap.getWidth());
        }else {
            bitmap1= BitmapProcessing.resizeBitmap(bitmap,widthScreen/2*bitmap.getWidth()/bitmap.getHeight(),widthScreen/2);
        }
        mCurrentView.setEffect(true);
        mCurrentView.setWaterMark(bitmap1,true);
        mCurrentView.setTag("isimage");
    }
    private void addImage2(Bitmap bitmap){
        // ComponentFactory.create(0, this) is cast to PhotoView, so that call must return one. The
        // view gets the activity as listener along with ivframe, fills the widthScreen square from
        // 0,0 and goes into rlend rather than rlphoto.
        PhotoView mCurrentView=(PhotoView) ComponentFactory.create(0,this);
        mCurrentView.setListener(this,ivframe);
        mCurrentView.setImage(bitmap);
        mCurrentView.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen,widthScreen));
        mCurrentView.setXY(0,0);
        rlend.addView(mCurrentView);
        mCurrentView.setTag("isimage");
    }
    private void applyEffect(Bitmap bitmapEff){
        // Every PhotoView in rlend gets a lookup-filtered copy of bmmain, or bmmain itself when
        // bitmapEff is null. One that throws is logged and the loop moves on to the next child.
        for (int i = 0; i < rlend.getChildCount(); i++) {
            try{
                if(rlend.getChildAt(i) instanceof PhotoView) {
                    if(bitmapEff!=null)
                        ((PhotoView) rlend.getChildAt(i)).setImage(BitmapProcessing.LookupImage(this,bmmain,bitmapEff));
                    else
                        ((PhotoView) rlend.getChildAt(i)).setImage(bmmain);
                }
            }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sticker hit-testing runs only while the text editor is hidden. super.dispatchTouchEvent
        // still runs for every event, and if it throws this returns false.
        boolean onTouchEvent=false;
        if(rltext.getVisibility()==View.GONE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                checkTouch = false;
                // The raw coordinates are shifted by the offsets Util returns for rlphoto, so x
                // and y can be compared with the stickers' own hit areas.
                int x = (int) ev.getX() - Util.getRelativeLeft(rlphoto);
                int y = (int) ev.getY() - Util.getRelativeTop(rlphoto);
                // Hit-testing runs from the last child to the first, so the sticker drawn on top
                // wins. Each handle or content hit breaks out of the loop so only one sticker
                // reacts to a touch.
                for (int i = rlphoto.getChildCount() - 1; i >= 0; i--) {
                    try {
                        if (rlphoto.getChildAt(i) instanceof StickerView) {
                            StickerView stickerView = (StickerView) rlphoto.getChildAt(i);
                            // The delete, controller, edit and flip handles react only on the
                            // focused sticker; an unfocused sticker can be hit only through its
                            // content rect below.
                            if (stickerView.isInDelete(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            } else if (stickerView.isInController(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            } else if (stickerView.isInEdit(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                if (stickerView.getText().equals("")) {
                                    // An edit-handle tap on a sticker with no text turns rvselect
                                    // into a recolor strip sized to rvselect's height.
                                    colorAdapter2 = new ColorAdapter2(listColor, this,rvselect.getHeight());
                                    rvselect.setAdapter(colorAdapter2);
                                    colorAdapter2.setOnItemClickListener(new ColorAdapter2.OnRecyclerViewItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, String color) {
                                            for (int j = 0; j < rlphoto.getChildCount(); j++) {
                                                try {
                                                    if (rlphoto.getChildAt(j) instanceof StickerView) {
                                                        StickerView stickerView = (StickerView) rlphoto.getChildAt(j);
                                                        // A picked color goes to the first focused sticker
                                                        // with isDrawedit set, then the loop stops.
                                                        if (stickerView.isFocusable() && stickerView.isDrawedit()) {
                                                            stickerView.changeColor(Color.parseColor(color));
                                                            break;
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // An edit-handle tap on a text sticker reopens the editor: the
                                    // sticker is flagged as being edited, so confirming in
                                    // onOptionsItemSelected updates it instead of adding a new
                                    // one.
                                    toolbarTitle.setText(getResources().getString(R.string.edittext));
                                    kindEdit = 1;
                                    stickerView.setEdit(true);
                                    rltext.setVisibility(View.VISIBLE);
                                    rvtext.setVisibility(View.GONE);
                                    edtext.setVisibility(View.VISIBLE);

                                    // The sticker's stored alignment (1 centre, 2 left, 3 right)
                                    // restores both the preview gravity and the ivalign icon.
                                    ivalign.setTag(stickerView.getAlign());
                                    edtext.requestFocus();
                                    if(ivalign.getTag().equals(1)){
                                        afltext.setGravity(Gravity.CENTER);
                                        ivalign.setImageResource(R.drawable.iccentertextalignment);
                                    }else if(ivalign.getTag().equals(2)){
                                        afltext.setGravity(Gravity.LEFT);
                                        ivalign.setImageResource(R.drawable.icalignleft);
                                    }else if(ivalign.getTag().equals(3)){
                                        afltext.setGravity(Gravity.RIGHT);
                                        ivalign.setImageResource(R.drawable.icalignright);
                                    }
                                    // The stored shadow flag restores the preview: 0 clears the
                                    // shadow, and 1 draws a white shadow of radius 1.6 offset by
                                    // 4,4.
                                    ivcircle.setTag(stickerView.getCircle());
                                    if(ivcircle.getTag().equals(0)){
                                        ivcircle.setImageResource(R.drawable.iccircle);
                                        afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                                    }else if(ivcircle.getTag().equals(1)){
                                        ivcircle.setImageResource(R.drawable.iccirclepressed);
                                        afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                    }
                                    // Loads the sticker's own color, font and text into the
                                    // preview; edtext receives the text too, so the field opens
                                    // filled.
                                    loadSampleText(stickerView.getColor(),stickerView.getFont(),stickerView.getText());
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                }
                                break;
                            } else if (stickerView.isInFlip(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            } else if ((stickerView.getContentRect()).contains(x, y)) {
                                checkTouch = true;
                                if (!stickerView.isFocusable()) {
                                    resetStickersFocus();
                                    stickerView.setFocusable(true);
                                    stickerView.bringToFront();
                                }
                                // Double tap: taps at 1000 ms and 1250 ms are 250 ms apart, within
                                // 300, so the editor opens for a text sticker. A second tap 400 ms
                                // later instead restarts the timer from that tap.
                                if (firstTouch && System.currentTimeMillis() - timetouch <= 300) {
                                    firstTouch = false;
                                    if (!stickerView.getText().equals("")) {
                                        toolbarTitle.setText(getResources().getString(R.string.edittext));
                                        kindEdit = 1;
                                        stickerView.setEdit(true);
                                        rltext.setVisibility(View.VISIBLE);
                                        rvtext.setVisibility(View.GONE);
                                        edtext.setVisibility(View.VISIBLE);

                                        ivalign.setTag(stickerView.getAlign());
                                        edtext.requestFocus();
                                        if (ivalign.getTag().equals(1)) {
                                            afltext.setGravity(Gravity.CENTER);
                                            ivalign.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (ivalign.getTag().equals(2)) {
                                            afltext.setGravity(Gravity.LEFT);
                                            ivalign.setImageResource(R.drawable.icalignleft);
                                        } else if (ivalign.getTag().equals(3)) {
                                            afltext.setGravity(Gravity.RIGHT);
                                            ivalign.setImageResource(R.drawable.icalignright);
                                        }
                                        ivcircle.setTag(stickerView.getCircle());
                                        if (ivcircle.getTag().equals(0)) {
                                            ivcircle.setImageResource(R.drawable.iccircle);
                                            afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                                        } else if (ivcircle.getTag().equals(1)) {
                                            ivcircle.setImageResource(R.drawable.iccirclepressed);
                                            afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                        }
                                        loadSampleText(stickerView.getColor(), stickerView.getFont(), stickerView.getText());
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                } else {
                                    // A first tap, or a tap after the window has passed, only
                                    // records the time.
                                    firstTouch = true;
                                    timetouch = System.currentTimeMillis();
                                }
                                break;
                            }
                        }
                    } catch (Exception ex) {Log.i("Photos to Collage", ex.getMessage());}
                }
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // rcus covers the full-width band of rvselect, in the same window coordinates as
                // the event.
                Rect rcus=new Rect(0,rvselect.getTop(),widthScreen,rvselect.getTop()+rvselect.getHeight());
                // A release after a touch that hit no sticker clears all focus, unless the recolor
                // strip is showing and the release is inside it, so picking a color keeps the
                // sticker selected.
                if(!checkTouch) {
                    if (rvselect.getAdapter() != colorAdapter2)
                        resetStickersFocus();
                    else if (!rcus.contains((int) ev.getX(), (int) ev.getY()))
                        resetStickersFocus();
                }
            }
        }
        // Exceptions from normal dispatch are printed and the event reports as not handled.
        try {
            onTouchEvent=super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onTouchEvent;
    }
    private void resetEditSticker(){
        // Clears the edit flag on every sticker, so a cancelled or empty edit leaves no sticker
        // marked for the next confirm.
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try{
                if(rlphoto.getChildAt(i) instanceof StickerView ) {
                    ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                }
            }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
        }
    }
    private void resetStickersFocus() {
        // Unfocusing every sticker turns off their handle hit tests in dispatchTouchEvent until
        // one is tapped again.
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try{
                if(rlphoto.getChildAt(i) instanceof StickerView ) {
                    rlphoto.getChildAt(i).setFocusable(false);
                }
            }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
        }
    }
    private void clickSave() {
        try {
            // Recording 3 lets onRequestPermissionsResult resume the save after a storage grant.
            Util.KIND_REQUEST = 3;
            if (ContextCompat.checkSelfPermission(EditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.permission_write_storage_rationale),
                        102);
            } else {
                // saveAndGo shows the loader and does the capture in onPostExecute.
                new EditActivity.saveAndGo().execute();
            }
        } catch (Exception ex) {
            Log.i("Photos to Collage", ex.getMessage());
        }
    }
    private String pathtoSave() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + Util.ALBUM;
            } catch (Exception ex) {
                return Environment.getExternalStorageDirectory() + File.separator + Util.ALBUM;
            }
        } else {
            return getFilesDir() + File.separator +Util.ALBUM;
        }
    }
    private String savePhoto() {
        String fName="";
        // rlphoto is captured through its drawing cache, so the JPEG holds exactly what the square
        // shows, frame and stickers included.
        rlphoto.setDrawingCacheEnabled(true);
        rlphoto.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = rlphoto.getDrawingCache();
        // The file name is the day stamp in yyyyMMdd form followed by the millisecond clock and
        // ".jpg", so two saves on the same day still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File root = new File(String.valueOf(getExternalFilesDir(Util.ALBUM)));
        if (!root.exists()) {
            root.mkdirs();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole image is compressed at JPEG quality 100 into memory and then written to
            // the file in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File file = new File(root.getAbsolutePath()+ File.separator+ timeStamp);
            file.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
                fo.flush();
            }
            // fName is assigned only after the write succeeds, so any earlier exception returns
            // "", which onPostExecute reports as a failed save.
            fName= root.getAbsolutePath()+File.separator+ timeStamp;
            try{
                // A MediaStore failure is only logged; the file already exists, so the save still
                // counts as done.
                addImageGallery(fName);
            }catch (Exception ex){
                Log.i("Photos to Collage", ex.getMessage());
            }
            finally {
                rlphoto.setDrawingCacheEnabled(false);
            }
        }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
        return fName;
    }
    private void addImageGallery(String filePath) {
        // Registers the saved file with MediaStore as a JPEG through the DATA column, which points
        // at the absolute path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    private void loadFrame(){
        try {
            // If listing throws, the trace is printed and listItem keeps whatever array it already
            // held.
            listItem = getAssets().list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listItem!=null){
            List<String> list = new ArrayList<String>();
            for (String s:listItem) {
                // Only names containing "frame" are kept, each prefixed with its folder so the add
                // methods can load it directly from assets.
                if(s.contains("frame"))
                    list.add("frames/"+s );
            }
            listItem =list.toArray(new String[0]);
            galleryAdapter=new GalleryAdapter(listItem,this);
            rvselect.setAdapter(galleryAdapter);
            setClick();
        }
    }
    private void loadEffect(){
        try {
            listItem = getAssets().list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listItem!=null){
            List<String> list = new ArrayList<String>();
            for (String s:listItem) {
                // Only thumbnails are listed; addEffect later derives each full image path from
                // them.
                if(s.contains("thumb_"))
                    list.add("effects/"+s );
            }
            listItem =list.toArray(new String[0]);
            // EffectAdapter also receives rvselect's current height.
            effectAdapter=new EffectAdapter(listItem,this,rvselect.getHeight());
            rvselect.setAdapter(effectAdapter);
            effectClick();
        }
    }
    private void loadPattern(){
        try {
            listItem = getAssets().list("pattern");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listItem!=null){
            for (int i = 0; i < listItem.length; i++) listItem[i]="pattern/"+listItem[i];
            galleryAdapter=new GalleryAdapter(listItem,this);
            rvselect.setAdapter(galleryAdapter);
            setClick();
        }
    }
    private void loadSticker(){
        try {
            listItem = getAssets().list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listItem!=null){
            List<String> list = new ArrayList<String>();
            for (String s:listItem) {
                // Keeps only names containing "sticker"; setClick sends paths with "sticker_" to
                // addABC.
                if(s.contains("sticker"))
                    list.add("stickers/"+s );
            }
            listItem =list.toArray(new String[0]);
            galleryAdapter=new GalleryAdapter(listItem,this);
            rvselect.setAdapter(galleryAdapter);
            setClick();
        }
    }
    private void loadABC(){
        try {
            listItem = getAssets().list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listItem!=null){
            List<String> list = new ArrayList<String>();
            for (String s:listItem) {
                // Keeps names containing "text"; setClick sends paths with "text_" to addABC.
                if(s.contains("text"))
                    list.add("texts/"+s );
            }
            listItem =list.toArray(new String[0]);
            galleryAdapter=new GalleryAdapter(listItem,this);
            rvselect.setAdapter(galleryAdapter);
            setClick();
        }
    }
    private void loadFont(){
        try {
            listfont=getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(listfont!=null){
            // Every file in fonts is listed, unfiltered, so a non-font file there would reach
            // Typeface.createFromAsset when tapped.
            for (int i = 0; i < listfont.length; i++) listfont[i]="fonts/"+listfont[i];
            FontAdapter fontAdapter=new FontAdapter(listfont,this);
            rvtext.setAdapter(fontAdapter);
            fontAdapter.setOnItemClickListener(new FontAdapter.OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, String font) {
                    // Empty color and text arguments make loadSampleText change only the preview
                    // font.
                    loadSampleText("",font,"");
                }
            });
        }
    }
    /**
     * Each argument is applied only when non-empty, so callers pass "" for anything they want left
     * alone. The applied values are also stored in textsample, colorsample and fontsample, which
     * addText and the confirm path copy onto the sticker.
     */
    private void loadSampleText(String color,String font,String text){
        if(!text.equals("")) {
            afltext.setText(text);
            // Setting edtext fires the TextWatcher, which writes the same text to afltext again.
            edtext.setText(text);
            textsample=text;
        }
        if(!color.equals("")){
            afltext.setTextColor(Color.parseColor(color));
            colorsample=color;
        }
        if(!font.equals("")) {
            afltext.setTypeface(Typeface.createFromAsset(getAssets(),font));
            fontsample=font;
        }
    }
    @Override
    @SuppressLint("PrivateResource")
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from uCrop's resource: menu_crop serves as the confirm or save action,
        // and menu_loader is the spinner shown while mShowLoader is true.
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);

        MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoaderIcon = menuItemLoader.getIcon();
        if (menuItemLoaderIcon != null) {
            try {
                // mutate gives this icon its own state, so the tint does not spread to other users
                // of the same drawable.
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            ((Animatable) menuItemLoader.getIcon()).start();
        }

        MenuItem menuItemCrop = menu.findItem(R.id.menu_crop);
        Drawable menuItemCropIcon = menuItemCrop.getIcon();
        if (menuItemCropIcon != null) {
            menuItemCropIcon.mutate();
            menuItemCropIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
            menuItemCrop.setIcon(menuItemCropIcon);
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible; invalidateOptionsMenu in saveAndGo re-runs this
        // to swap them.
        menu.findItem(R.id.menu_crop).setVisible(!mShowLoader);
        menu.findItem(R.id.menu_loader).setVisible(mShowLoader);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In the main editor, the confirm item saves and the home arrow closes the screen.
        if(kindEdit==0) {
            if (item.getItemId() == R.id.menu_crop) {
                isNext = true;
                clickSave();
            } else if (item.getItemId() == android.R.id.home) {
                isNext = false;
                finish();
            }
        }else if(kindEdit==1){
            if (item.getItemId() == R.id.menu_crop){
                // What is confirmed is the preview's text, which mirrors the edit field.
                textsample=afltext.getText().toString();
                // Empty text adds or changes nothing and clears the edit flags, as cancelling
                // does; the editor below still closes.
                if(!textsample.equals("")) {
                    // The preview is rendered through its drawing cache, and the copy is taken
                    // before the cache is disabled, because disabling releases the cache bitmap.
                    afltext.setDrawingCacheEnabled(true);
                    afltext.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bitmap = afltext.getDrawingCache();
                    bitmap=bitmap.createBitmap(bitmap);
                    afltext.setDrawingCacheEnabled(false);

                    // gate records whether an existing sticker flagged as being edited took the
                    // new text. Only the first such sticker is updated; with none, a new text
                    // sticker is added.
                    boolean gate = false;
                    for (int i = 0; i < rlphoto.getChildCount(); i++) {
                        try{
                            if(rlphoto.getChildAt(i) instanceof StickerView ) {
                                if(((StickerView) rlphoto.getChildAt(i)).isEdit()) {
                                    try {
                                        ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                                        ((StickerView) rlphoto.getChildAt(i)).setText(textsample);
                                        ((StickerView) rlphoto.getChildAt(i)).setColor(colorsample);
                                        ((StickerView) rlphoto.getChildAt(i)).setFont(fontsample);
                                        ((StickerView) rlphoto.getChildAt(i)).setAlign((Integer) ivalign.getTag());
                                        ((StickerView) rlphoto.getChildAt(i)).setCircle((Integer) ivcircle.getTag());
                                        ((StickerView) rlphoto.getChildAt(i)).setWaterMark(bitmap,false);
                                        gate = true;
                                        break;
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }catch (Exception ex){Log.i("Photos to Collage",ex.getMessage());}
                    }
                    if (!gate) {
                        addText(bitmap);
                    }
                } else {
                    resetEditSticker();
                }
            }else if (item.getItemId() == android.R.id.home) {
                // The home arrow cancels: no sticker changes, and the edit flags are cleared.
                resetEditSticker();
            }
            // Confirming and cancelling both end here, closing the editor and re-enabling the
            // tabs.
            rltext.setVisibility(View.GONE);
            kindEdit=0;
            toolbarTitle.setText(getResources().getString(R.string.editphoto));
            clickable(true);
            closeKeyboard();
        }else if(kindEdit==2){
            // In the chooser state, any menu item closes the chooser and returns to the main
            // editor.
            rlcamera.setVisibility(View.GONE);
            kindEdit=0;
            toolbarTitle.setText(getResources().getString(R.string.editphoto));
            clickable(true);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in the main editor closes the screen.
            if(kindEdit==0) {
                isNext = false;
                finish();
            }else if(kindEdit==1){
                // Back in the text editor discards the edit and closes the panel. Returning false
                // skips super, so the activity stays open.
                resetEditSticker();
                kindEdit=0;
                rltext.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);
                return false;
            }else if(kindEdit==2) {
                // Back also closes the camera chooser without leaving the screen.
                kindEdit=0;
                rlcamera.setVisibility(View.GONE);
                clickable(true);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onModifyPhoto(PhotoView photoView) {

    }

    /**
     * doInBackground does nothing. onPreExecute shows the loader, and onPostExecute, on the main
     * thread, captures rlphoto, hides the loader and moves on to SaveActivity.
     */
    private class saveAndGo extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            return "";
        }

        @Override
        public void onPreExecute() {
            mShowLoader = true;
            invalidateOptionsMenu();
        }


        @Override
        public void onPostExecute(String result) {
            // savePhoto reads rlphoto's drawing cache here, on the main thread.
            savePath = savePhoto();
            mShowLoader = false;
            invalidateOptionsMenu();

            // An empty path means savePhoto failed, so a toast is shown and SaveActivity is not
            // opened.
            if(savePath.equals("")){
                Toast.makeText(EditActivity.this,"Couldn't save photo, error",Toast.LENGTH_SHORT).show();
                return;
            }
            // SaveActivity starts from the callback given to adMob's interstitial, with the saved
            // file's path as the intent data.
            adMob.getInstance().displayInterstitial(EditActivity.this,new adMob.MyCallback(){
                @Override
                public void callbackCall() {
                    Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                    intent.setData(Uri.parse(savePath));
                    startActivity(intent);
                }
            });
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is destroyed when the activity ends.
        if(bannerAd!=null) {
            bannerAd.destroy();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A successful crop goes to handleCropResult. Every other request is handed to EasyImage
        // whatever its result, so a cancelled camera capture reaches onCanceled.
        if (resultCode == RESULT_OK || requestCode != UCrop.REQUEST_CROP) {
            if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(result);
            } else {
                EasyImage.handleActivityResult(requestCode, resultCode, result, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        onPhotosReturned(imageFiles);
                    }
                    @Override
                    public void onCanceled(EasyImage.ImageSource source, int type) {
                        if(source == EasyImage.ImageSource.CAMERA){
                            // A cancelled camera capture may leave a photo file behind, and it is
                            // deleted here.
                            File photoFile = EasyImage.lastlyTakenButCanceledPhoto(EditActivity.this);
                            if(photoFile != null) photoFile.delete();
                        }
                    }
                });
            }
        }
        // Checked separately, for any request code, so a uCrop error reaches handleCropError even
        // though it failed the test above.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(result);
        }
    }
    private void onPhotosReturned(List<File> list) {
        // Only the first picked file is cropped. The output always goes to the same file in the
        // cache dir, so each crop overwrites the previous one; the list must not be empty.
        advancedConfig(basisConfig(UCrop.of(Uri.fromFile(list.get(0)), Uri.fromFile(new File(getCacheDir(),Util.CROPPED_IMAGE_NAME)))))
                .start(EditActivity.this);
    }
    @NonNull
    private UCrop basisConfig(@NonNull UCrop uCrop) {
        // The crop keeps the source aspect ratio and caps the output at 1440 by 1440.
        return uCrop.useSourceImageAspectRatio().withMaxResultSize(1440,1440);
    }
    @NonNull
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        // The cropped file is written as JPEG.
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        return uCrop.withOptions(options);
    }
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            // If uCrop returns no output Uri, nothing is added.
            Bitmap bitmap = BitmapLoader.load(this,new int[]{1440,1440},new File(resultUri.getPath()).getAbsolutePath());
            // The border width scales with the screen: widthScreen/60 is 18 on a 1080-pixel-wide
            // screen.
            bitmap=Util.addWhiteBorder(bitmap,widthScreen/60);
            addImage(bitmap);
        }
    }
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        Log.i("Photos to Collage", cropError.getMessage());
    }
    private void closeKeyboard(){
        // Hiding the keyboard needs the focused view's window token, so nothing happens when no
        // view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @SuppressLint("PrivateResource")
    private void setupViews(@NonNull Intent intent) {
        mToolBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, getResources().getDisplayMetrics());

        // Toolbar colors come from uCrop's option extras, with the app's primary dark and white as
        // defaults.
        mToolbarColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_COLOR_TOOLBAR,
                ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mToolbarWidgetColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR,
                ContextCompat.getColor(this, R.color.white));
        mToolbarTitle = intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR);
        mToolbarTitle = TextUtils.isEmpty(mToolbarTitle) ? mToolbarTitle : getResources().getString(R.string.editphoto);

        // Builds the app bar once the colors are known.
        setupAppBar();

    }
    private void setupAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(mToolbarColor);
        toolbar.setTitleTextColor(mToolbarWidgetColor);

        // Titles go to this custom TextView, which all the tab handlers update.
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(mToolbarWidgetColor);
        toolbarTitle.setText(getResources().getString(R.string.editphoto));
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), Util.FONT_MAIN));

        // The cross icon is mutated before tinting, so the color filter stays on this copy.
        final Drawable closeIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        closeIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(closeIcon);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar's own title is hidden, leaving the custom toolbarTitle as the only
            // title.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Clearing the flag makes the first onPrepareOptionsMenu show the confirm item instead of
        // the loader.
        mShowLoader=false;
    }
    private void addText(Bitmap bitmap){
        // A new text sticker is placed like the other stickers, tagged "text", and given the
        // preview bitmap; the attributes set after it let dispatchTouchEvent restore the editor
        // later.
        StickerView mCurrentView=new StickerView(this,true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP,R.id.image);

        rlphoto.addView(mCurrentView,params);
        mCurrentView.setWaterMark(bitmap,true);
        mCurrentView.setTag("text");

        mCurrentView.setColor(colorsample);
        mCurrentView.setFont(fontsample);
        mCurrentView.setText(textsample);
        mCurrentView.setAlign((Integer) ivalign.getTag());
        mCurrentView.setCircle((Integer) ivcircle.getTag());
    }
    private void setAlignText(){
        // Each tap cycles the alignment tag 1, 2, 3, 1, setting the preview to centre, left, right
        // and centre again. A tag outside 1 to 3 changes nothing.
        if(ivalign.getTag().equals(1)){
            ivalign.setImageResource(R.drawable.icalignleft);
            ivalign.setTag(2);
            afltext.setGravity(Gravity.LEFT);
        }else if(ivalign.getTag().equals(2)){
            ivalign.setImageResource(R.drawable.icalignright);
            ivalign.setTag(3);
            afltext.setGravity(Gravity.RIGHT);
        }else if(ivalign.getTag().equals(3)){
            ivalign.setImageResource(R.drawable.iccentertextalignment);
            ivalign.setTag(1);
            afltext.setGravity(Gravity.CENTER);
        }
    }
    private void setCircleText(){
        // Toggles the tag between 0 and 1, adding or removing a white shadow of radius 1.6 offset
        // by 4,4 on the preview.
        if(ivcircle.getTag().equals(0)){
            ivcircle.setImageResource(R.drawable.iccirclepressed);
            ivcircle.setTag(1);
            afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
        }else if(ivcircle.getTag().equals(1)){
            ivcircle.setTag(0);
            ivcircle.setImageResource(R.drawable.iccircle);
            afltext.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }
}
