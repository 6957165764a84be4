/*
 * Reuses StickerAdapter's sizing and clicks; each row is a fixed "Abc" sample drawn in the font at
 * its asset path.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The text fonts: a sample word per font asset path.
 */
public class FontAdapter extends StickerAdapter {

    public interface OnFontClickListener {
        void onFontClick(View view, String item);
    }

    public FontAdapter(String[] fonts, Context context) {
        super(fonts, context);
        itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        itemHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnItemClickListener(OnFontClickListener listener) {
        // The method reference adapts the font listener, so it gets the same view and asset path
        // as a plain item listener.
        super.setOnItemClickListener(listener::onFontClick);
    }

    @Override
    protected View createItemView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(20);
        view.setTextColor(Color.BLACK);
        view.setText("Abc");
        return view;
    }

    /**
     * createFromAsset reads the font file again on every bind of a row.
     */
    @Override
    protected void bind(View view, String item) {
        ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), item));
    }
}
