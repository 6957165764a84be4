package unnamed;

import android.content.Context;

/**
 * The effect thumbnails, squares as high as their strip once it has been laid out.
 */
public class EffectAdapter extends StickerAdapter {
    public EffectAdapter(String[] items, Context context, int height) {
        super(items, context);
        if (height > 0) {
            itemWidth = itemHeight = height;
        }
    }
}
