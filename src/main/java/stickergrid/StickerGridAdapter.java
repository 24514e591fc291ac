/*
 * Shows a list of drawable resource ids as RecyclerView items, one row_sticker image each. Binding
 * sets the image and a click handler. The full Bitmap is decoded from the resource only when an
 * item is tapped, and is then passed to the listener.
 */
package stickergrid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;

import java.util.List;

/** One sticker set as a grid; tapping a sticker hands its picture to the listener. */
public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.Holder> {
    private final Context context;
    /**
     * Drawable resource ids in display order, held as the caller's own list rather than a copy.
     */
    private final List<Integer> stickers;
    private final OnStickerSelectedListener listener;

    public interface OnStickerSelectedListener {
        void onStickerAdded(android.graphics.Bitmap bitmap);
    }

    public StickerGridAdapter(Context context, List<Integer> stickers, int setIndex, OnStickerSelectedListener listener) {
        this.context = context;
        this.stickers = stickers;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setImageResource(stickers.get(position));
        // The position is read from the holder at click time rather than captured at bind, so the
        // decoded picture matches the item's current place in the list.
        holder.itemView.setOnClickListener(v -> listener.onStickerAdded(
                BitmapFactory.decodeResource(context.getResources(), stickers.get(holder.getAdapterPosition()))));
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_sticker);
        }
    }
}
