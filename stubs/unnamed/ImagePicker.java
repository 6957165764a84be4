// Stand-in for an image picker library that no registry serves (stubs/, see README): it starts
// the system's gallery, document or camera intent and hands back the picked photo as a file.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class ImagePicker {

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    /** Request codes: the source's base plus the caller's type (0-99), clear of uCrop's 69. */
    private static final int GALLERY = 7100, DOCUMENTS = 7200, CAMERA = 7300;
    private static final String PREFS = "image_picker", PENDING_CAMERA_PHOTO = "pending_camera_photo";

    public static boolean canHandleGallery(Context context) {
        return !context.getPackageManager().queryIntentActivities(galleryIntent(), 0).isEmpty();
    }

    public static void openGallery(Activity activity, int type) {
        activity.startActivityForResult(galleryIntent(), GALLERY + type);
    }

    public static void openDocuments(Activity activity, int type) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        activity.startActivityForResult(intent, DOCUMENTS + type);
    }

    /**
     * The camera writes into a file of the app's cache, kept as the pending camera photo.
     */
    public static void openCamera(Activity activity, int type) {
        File photo = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PENDING_CAMERA_PHOTO, photo.getAbsolutePath()).apply();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CAMERA + type);
    }

    public static File getPendingCameraPhoto(Context context) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING_CAMERA_PHOTO, null);
        return path == null ? null : new File(path);
    }

    /**
     * Results of other requests are left alone. A picked picture is copied into the cache.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            ImagePickerCallback callback) {
        int base = requestCode / 100 * 100, type = requestCode % 100;
        ImageSource source = base == GALLERY ? ImageSource.GALLERY : base == DOCUMENTS ? ImageSource.DOCUMENTS
                : base == CAMERA ? ImageSource.CAMERA : null;
        if (source == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source, type);
            return;
        }
        try {
            File picked = source == ImageSource.CAMERA ? getPendingCameraPhoto(activity) : copyToCache(activity, data.getData());
            callback.onImagesPicked(Collections.singletonList(picked), source, type);
        } catch (Exception e) {
            callback.onImagePickerError(e, source, type);
        }
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK).setType("image/*");
    }

    private static File copyToCache(Context context, Uri uri) throws Exception {
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }
}
