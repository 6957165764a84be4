package unnamed;

import android.content.Context;

/**
 * The tint palette for an image layer, square swatches in the editor's strip.
 */
public class LayerColorAdapter extends ColorAdapter {
    public LayerColorAdapter(String[] colors, Context context, int height) {
        super(colors, context);
        itemWidth = itemHeight = height > 0 ? height : ScreenUtils.getScreenWidth(context) / 8;
    }
}
