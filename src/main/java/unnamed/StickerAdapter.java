package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * A list of asset pictures (frames, stickers, text stickers), each a square a quarter of the
 * screen wide; a tap hands the item's asset path to the listener. The other lists of the editor
 * extend it with their own item size and look.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, String item);
    }

    public String[] items;
    public Context context;
    public OnItemClickListener listener;
    /** The item's size in pixels, or a LayoutParams constant. */
    public int itemWidth, itemHeight;

    public StickerAdapter(String[] items, Context context) {
        this.items = items;
        this.context = context;
        itemWidth = itemHeight = ScreenUtils.getScreenWidth(context) / 4;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    protected View createItemView() {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(4, 4, 4, 4);
        return view;
    }

    protected void bind(View view, String item) {
        Glide.with(context).load(Uri.parse("file:///android_asset/" + item)).into((ImageView) view);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createItemView();
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        String item = items[position];
        bind(holder.itemView, item);
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
