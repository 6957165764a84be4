/*
 * Feeds RecyclerView one full-width ImageView per saved file path, loaded with Glide and sized to
 * the picture's aspect. Taps and long presses pass the row's current index to the ItemListener. It
 * reuses StickerAdapter's plain Holder.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * The saved photos of My Creation, a thumbnail per path; taps go to the listener by position.
 */
public class CreationAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(int pictureIndex);

        void onItemLongClick(int pictureIndex);

        void onItemSelected(int pictureIndex);
    }

    public Context context;
    public ItemListener listener;
    public List<String> paths;

    public CreationAdapter(Context context, ItemListener listener, List<String> paths) {
        this.context = context;
        this.listener = listener;
        this.paths = paths;
    }

    @NonNull
    @Override
    public StickerAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built in code, with no layout file; adjustViewBounds lets the height follow the picture.
        ImageView view = new ImageView(context);
        view.setAdjustViewBounds(true);
        // Raw pixels, not dp.
        view.setPadding(4, 4, 4, 4);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new StickerAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerAdapter.Holder holder, int position) {
        // Loads from a File, so paths must be absolute file paths.
        Glide.with(context).load(new File(paths.get(position))).into((ImageView) holder.itemView);
        // getBindingAdapterPosition gives the current index even after items move without a
        // rebind.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(holder.getBindingAdapterPosition()));
        holder.itemView.setOnLongClickListener(view -> {
            listener.onItemLongClick(holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
