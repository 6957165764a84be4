/*
 * Reuses StickerAdapter's sizing and click handling; each item is a plain coloured View rather
 * than a loaded picture.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * The text colours: a swatch per "#rrggbb" item, filling its grid cell.
 */
public class ColorAdapter extends StickerAdapter {
    public ColorAdapter(String[] colors, Context context) {
        super(colors, context);
        itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // 40 dp in pixels, e.g. 80 at density 2.
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected View createItemView() {
        return new View(context);
    }

    @Override
    protected void bind(View view, String item) {
        // parseColor throws IllegalArgumentException for a string it can't read.
        view.setBackgroundColor(Color.parseColor(item));
    }
}
