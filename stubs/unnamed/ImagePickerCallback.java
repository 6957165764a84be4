// Part of the stand-in image picker (stubs/, see README): what it hands a picked photo to.
package unnamed;

import java.io.File;
import java.util.List;

public interface ImagePickerCallback {
    void onImagesPicked(List<File> imageFiles, ImagePicker.ImageSource source, int type);

    void onCanceled(ImagePicker.ImageSource source, int type);

    void onImagePickerError(Exception e, ImagePicker.ImageSource source, int type);
}
