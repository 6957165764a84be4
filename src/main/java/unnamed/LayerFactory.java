package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Makes the editor's layers by type; type 0 is the photo under the frame.
 */
public class LayerFactory {
    public static final int BACKGROUND = 0;

    public static View create(int type, Context context) {
        return type == BACKGROUND ? new BackgroundImageView(context) : null;
    }
}
