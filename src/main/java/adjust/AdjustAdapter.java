/*
 * Lists four image adjustments as tappable labels and turns their slider positions into one filter
 * rule string for PhotoEditor. Each AdjustItem maps its 0 to 1 position linearly onto its own min
 * to max range. Every item holds the shared item list, so moving one slider rebuilds the rule from
 * all four. Tapping a row records the selection, redraws the labels and hands that item to the
 * listener; getAdjustHandler returns the same item afterwards.
 */
package adjust;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import editor.PhotoEditor;

/**
 * The adjustments (brightness, contrast, saturation, exposure). Each keeps its slider position
 * from 0 to 1; together they make one filter rule.
 */
public class AdjustAdapter extends RecyclerView.Adapter<AdjustAdapter.Holder> {
    private final Context context;
    private final OnAdjustSelectedListener listener;
    private final List<AdjustItem> items;
    private int selected;

    public static class AdjustItem {
        final String label;
        final String rule;
        final float min, max;
        /** The slider position, 0 to 1. */
        public float value;
        /**
         * The adapter's own item list, set in the adapter's constructor; apply needs it to rebuild
         * the rule from every item, not just this one.
         */
        private List<AdjustItem> owner;

        AdjustItem(String label, String rule, float min, float max, float value) {
            this.label = label;
            this.rule = rule;
            this.min = min;
            this.max = max;
            this.value = value;
        }

        String toRule() {
            // Maps the position linearly: at the default 0.5, brightness gives -0.5 + 1.0 * 0.5 =
            // 0.000 and contrast gives 0.5 + 1.0 * 0.5 = 1.000, so each default is that
            // adjustment's neutral value.
            return String.format(Locale.US, "@adjust %s %.3f", rule, min + (max - min) * value);
        }

        /** Moves this adjustment's slider and shows the result. */
        public void apply(PhotoEditor editor, float value, boolean show) {
            // With show false only the position is stored; it still counts the next time any item
            // builds the rule.
            this.value = value;
            if (show) editor.setAdjustFilter(adjustFilterOf(owner));
        }
    }

    public AdjustAdapter(Context context, OnAdjustSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // A fixed-size list; this order is both the row order and the order of the parts in the
        // rule.
        items = Arrays.asList(
                new AdjustItem(context.getString(R.string.brightness), "brightness", -0.5f, 0.5f, 0.5f),
                new AdjustItem(context.getString(R.string.contrast), "contrast", 0.5f, 1.5f, 0.5f),
                new AdjustItem(context.getString(R.string.saturation), "saturation", 0f, 2f, 0.5f),
                new AdjustItem(context.getString(R.string.exposure), "exposure", -1f, 1f, 0.5f));
        for (AdjustItem item : items) item.owner = items;
    }

    static String adjustFilterOf(List<AdjustItem> items) {
        StringBuilder rule = new StringBuilder();
        for (AdjustItem item : items) rule.append(item.toRule()).append(' ');
        // Each part is followed by a space, and trim drops the last one.
        return rule.toString().trim();
    }

    public String getAdjustFilter() {
        return adjustFilterOf(items);
    }

    public AdjustItem getAdjustHandler() {
        return items.get(selected);
    }

    public void selectPosition(int position) {
        selected = position;
        // Rebinds every row so the old label turns grey and the new one white before the listener
        // runs.
        notifyDataSetChanged();
        listener.onAdjustSelected(items.get(position));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_adjust, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.label.setText(items.get(position).label);
        holder.label.setTextColor(position == selected ? Color.WHITE : Color.GRAY);
        holder.itemView.setOnClickListener(v -> selectPosition(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_adjust);
        }
    }
}
