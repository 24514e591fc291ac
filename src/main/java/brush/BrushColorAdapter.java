/*
 * Shows the eight brush colours as swatches and reports the chosen one to a ColorSelectListener as
 * a "#RRGGBB" string. A tap stores the position, notifies the listener, then rebinds every row so
 * that only the chosen swatch has a white frame. The first colour is selected by default but is
 * not reported until a swatch is chosen.
 */
package brush;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;

/** The brush colours as swatches; the chosen one is framed and handed to the listener as hex. */
public class BrushColorAdapter extends RecyclerView.Adapter<BrushColorAdapter.Holder> {
    static final String[] COLORS = {"#FF0000", "#FFFFFF", "#000000", "#FFEB3B", "#4CAF50", "#2196F3", "#9C27B0", "#FF9800"};
    private final Context context;
    private final ColorSelectListener listener;
    private int selectedPosition;

    public BrushColorAdapter(Context context, ColorSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        // Does not redraw the rows; a caller outside the click handler must call
        // notifyDataSetChanged itself for the frame to move.
        selectedPosition = position;
        listener.onColorSelected(COLORS[position]);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_color, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.swatch.setBackgroundColor(Color.parseColor(COLORS[position]));
        // The row's own background shows as a white frame around the selected swatch, and is
        // transparent on every other row.
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            setSelectedPosition(holder.getAdapterPosition());
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View swatch;

        Holder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.v_color);
        }
    }
}
