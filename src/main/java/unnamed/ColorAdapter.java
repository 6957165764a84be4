package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The text colours: a swatch per "#rrggbb" item, filling its grid cell.
 */
public class ColorAdapter extends StickerAdapter {
    public ColorAdapter(String[] colors, Context context) {
        super(colors, context);
        itemWidth = -1;
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected View createItemView() {
        return new View(context);
    }

    @Override
    protected void bind(View view, String item) {
        view.setBackgroundColor(Color.parseColor(item));
    }
}
