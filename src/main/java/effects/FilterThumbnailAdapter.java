/*
 * Fills a RecyclerView with one row per thumbnail bitmap, each showing the picture and its 1-based
 * number, and on a tap passes the rule string at the same index to the listener. The thumbnails
 * and rules lists are read in parallel, but the row count comes from thumbnails alone.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;

import java.util.List;

/** The thumbnails of the filters or overlays; tapping one hands its rule to the listener. */
public class FilterThumbnailAdapter extends RecyclerView.Adapter<FilterThumbnailAdapter.Holder> {
    private final List<Bitmap> thumbnails;
    private final EffectResultListener listener;
    private final Context context;
    /**
     * Read by the same index as thumbnails, so it needs at least as many entries.
     */
    private final List<String> rules;

    public FilterThumbnailAdapter(List<Bitmap> thumbnails, EffectResultListener listener, Context context, List<String> rules) {
        this.thumbnails = thumbnails;
        this.listener = listener;
        this.context = context;
        this.rules = rules;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_thumbnail, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setImageBitmap(thumbnails.get(position));
        // Position 0 shows "1", position 1 shows "2", and so on.
        holder.label.setText(String.valueOf(position + 1));
        // The index is looked up when the row is tapped, not when it is bound, so a recycled or
        // moved holder hands over the rule of the row it shows at that moment.
        holder.itemView.setOnClickListener(v -> listener.onFilterSelected(rules.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_thumbnail);
            label = itemView.findViewById(R.id.tv_thumbnail);
        }
    }
}
