/*
 * Lists one brush per sticker set in a RecyclerView, backed by a static list that every adapter
 * instance shares. getBrushes builds that list on its first call by decoding the first picture of
 * each set, and every later call returns the same list, whether it comes from binding or from
 * getItemCount. A tap marks the tapped row as selected, hands its brush to the
 * FilterSelectListener and rebinds all rows, so only the selected row keeps a white background.
 */
package brush;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

import editor.Brush;
import helpers.StickerRepository;

/** The magic brushes, one for each sticker set's first picture; the chosen one goes to the listener. */
public class MagicBrushAdapter extends RecyclerView.Adapter<MagicBrushAdapter.Holder> {
    /**
     * Static, so the decoded bitmaps outlive any one adapter; it stays null until getBrushes first
     * runs.
     */
    private static List<Brush> brushes;
    private final Context context;
    private final FilterSelectListener listener;
    /**
     * Starts at 0, so the first brush is highlighted until another row is tapped or
     * setSelectedPosition is called.
     */
    private int selectedPosition;

    public MagicBrushAdapter(Context context, FilterSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Synchronized so two first calls cannot both build the list; with a SET_COUNT of zero the
     * list stays empty and the adapter shows no rows.
     */
    public static synchronized List<Brush> getBrushes(Context context) {
        if (brushes == null) {
            brushes = new ArrayList<>();
            for (int set = 0; set < StickerRepository.SET_COUNT; set++) {
                brushes.add(new Brush(BitmapFactory.decodeResource(context.getResources(), StickerRepository.getStickerSet(set).get(0))));
            }
        }
        return brushes;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setImageBitmap(getBrushes(context).get(position).getStamp());
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            // Reads the holder's current position instead of the captured bind position, since
            // rows may have shifted since binding.
            selectedPosition = holder.getAdapterPosition();
            listener.onStickerSelected(getBrushes(context).get(selectedPosition));
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return getBrushes(context).size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_sticker);
        }
    }
}
