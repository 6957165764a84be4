/*
 * Binds each AppItem to an item_app row, loading its icon from the URL with Glide. Rows are
 * created and bound on demand by RecyclerView. The adapter shares the caller's list, so
 * refreshItems only redraws what the caller has already changed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalralix.photoonbirthdaycake.R;

import java.util.List;

/**
 * The home screen's more-apps grid: each app's icon and name; a tap opens its link.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    public Context context;
    /**
     * Held by reference; callers change this list in place and then call refreshItems.
     */
    public List<AppItem> items;

    public AppListAdapter(Context context, List<AppItem> items) {
        this.context = context;
        this.items = items;
    }

    public void refreshItems() {
        // Rebinds every row, as the adapter has no record of which items changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // position indexes items directly, so items must not shrink without a refresh.
        AppItem item = items.get(position);
        holder.name.setText(item.name);
        // Glide fetches the icon and cancels any earlier load into the same recycled view.
        Glide.with(context).load(item.iconUrl).into(holder.icon);
        // The listener captures this item, so it is set anew on each bind of a recycled row.
        holder.itemView.setOnClickListener(v -> {
            // The context is the application's, so the link opens in a new task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivAppIcon);
            name = view.findViewById(R.id.tvAppName);
        }
    }
}
