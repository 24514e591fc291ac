/*
 * Supplies the rows of an image editing tool picker. The constructor fills a fixed list of eleven
 * ToolItem entries, each a label, an icon resource and an EditTool, in display order. Binding
 * copies the label and icon of the item at a row's position. A click on the row's wrapper looks up
 * the item at the holder's current adapter position and passes its EditTool to the listener given
 * at construction. The list is public and mutable, and the adapter sends no change notifications
 * itself.
 */
package imageedit.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;

import java.util.ArrayList;
import java.util.List;

public class EditingToolsAdapter extends RecyclerView.Adapter<EditingToolsAdapter.ToolViewHolder> {

    /**
     * List position equals row position; the order here is the order shown.
     */
    public List<ToolItem> tools = new ArrayList<>();

    public OnToolSelectedListener listener;

    public interface OnToolSelectedListener {
        void onToolSelected(EditTool toolType);
    }

    //region CONSTRUCTOR

    public EditingToolsAdapter(OnToolSelectedListener listener, EditImageActivity mContext) {
        // Called on every row click, so it must be non-null for clicks to work.
        this.listener = listener;

        // Labels are resolved once, from the activity's string resources.
        tools.add(new ToolItem(mContext.getString(R.string.crop), R.drawable.ic_crop, EditTool.CROP));
        tools.add(new ToolItem(mContext.getString(R.string.adjust), R.drawable.ic_adjust, EditTool.ADJUST));
        tools.add(new ToolItem(mContext.getString(R.string.filter), R.drawable.ic_filter, EditTool.FILTER));
        tools.add(new ToolItem(mContext.getString(R.string.overlay), R.drawable.ic_overlay, EditTool.OVERLAY));
        tools.add(new ToolItem(mContext.getString(R.string.sticker), R.drawable.ic_sticker, EditTool.STICKER));
        tools.add(new ToolItem(mContext.getString(R.string.text), R.drawable.ic_text, EditTool.TEXT));
        // The fit label maps to EditTool.INSTA.
        tools.add(new ToolItem(mContext.getString(R.string.fit), R.drawable.ic_fit, EditTool.INSTA));
        tools.add(new ToolItem(mContext.getString(R.string.blur), R.drawable.ic_blur_two, EditTool.BLUR));
        tools.add(new ToolItem(mContext.getString(R.string.splash), R.drawable.ic_splash, EditTool.SPLASH));
        tools.add(new ToolItem(mContext.getString(R.string.brush), R.drawable.ic_paint, EditTool.BRUSH));
        tools.add(new ToolItem(mContext.getString(R.string.mosaic), R.drawable.ic_mosaic, EditTool.MOSAIC));
    }

    //endregion

    //region ADAPTER INHERITANCE METHODS

    @NonNull
    @Override
    public EditingToolsAdapter.ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, as RecyclerView
        // attaches it itself.
        return new ToolViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_editing_tools, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EditingToolsAdapter.ToolViewHolder holder, int position) {
        ToolItem item = tools.get(position);
        holder.toolName.setText(item.label);
        holder.toolIcon.setImageResource(item.iconRes);
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    //endregion

    //region INNER CLASS

    class ToolViewHolder extends RecyclerView.ViewHolder {
        TextView toolName;
        ImageView toolIcon;
        ConstraintLayout toolWrapper;

        ToolViewHolder(View itemView) {
            super(itemView);

            toolIcon = itemView.findViewById(R.id.imgToolIcon);
            toolName = itemView.findViewById(R.id.txtTool);
            toolWrapper = itemView.findViewById(R.id.wrapTool);

            // Only the wrapper view takes clicks, not the whole row.
            toolWrapper.setOnClickListener(this::onToolClicked);
        }

        private void onToolClicked(View v) {
            // Reads the position at click time, so it follows rows that have moved since binding.
            listener.onToolSelected(tools.get(this.getAdapterPosition()).tool);
        }
    }

    //endregion

    //region MODEL CLASS

    static class ToolItem {
        public String label;
        public int iconRes;
        public EditTool tool;

        ToolItem(String label, int iconRes, EditTool tool) {
            this.label = label;
            this.iconRes = iconRes;
            this.tool = tool;
        }
    }

    //endregion


}
