/*
 * A RecyclerView adapter that lists photos under date section headers and offers a multi-select
 * mode for deleting and sharing them. Rows come from one shared list of PhotoItem objects: header
 * rows use view type 0 and photo rows use view type 1. A tap opens the photo in the image viewer.
 * A long press starts an ActionMode in which taps toggle each item's selected flag and keep a
 * running count in the title. The action callback collects the selected items to delete or share
 * them. When the mode ends, its destroy callback clears every flag and hides the checkboxes again.
 */
package app.media;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.recorder.ActivityLauncher;
import app.recorder.ShareHelper;
import utils.CalendarUtils;

import com.valsalix.screenrecorder.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every instance of this adapter shares one action mode; it is null whenever no
     * selection is active, and finishSelection relies on that.
     */
    private static ActionMode actionMode;
    private final Context context;
    private final ArrayList<PhotoItem> items;
    /**
     * Flipped by the select-all action and reset when the mode is destroyed, so it records the
     * last toggle, not whether every row is in fact selected.
     */
    private boolean allSelected;
    private boolean inSelectionMode = false;
    /**
     * Shown in the action mode title; each toggle keeps it in step with the item flags, it is
     * reset to zero when selection starts, and select-all recounts it.
     */
    private int selectedCount = 0;

    public PhotoListAdapter(Context context, ArrayList<PhotoItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * The plural strings are chosen by the list size, and the message also gets that size as its
     * format argument, so three items give the plural form for 3 with "3" filled in. The dialog
     * cannot be cancelled by tapping outside, so one of the two buttons must be chosen, and any
     * failure to build or show it is swallowed.
     */
    private void confirmDelete(ArrayList<PhotoItem> items) {
        try {
            int count = items.size();
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getQuantityString(R.plurals.delete_photo_alert_title,count))
                    .setMessage(context.getResources().getQuantityString(R.plurals.delete_photo_alert_message, count, count))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(items,dialog,which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog,which))
                    .show();
        }
        catch (Exception e) {

        }
    }

    /**
     * Only non-section items whose file was really deleted leave the list; a file that cannot be
     * deleted keeps its row. The position is looked up with indexOf before the item is removed,
     * because once it is removed it can no longer be found.
     */
    private void deleteFiles(ArrayList<PhotoItem> items) {
        try {
            for (PhotoItem item : items) {
                if (!item.isSection()) {

                    if (item.getFile().delete()) {
                        this.notifyItemRemoved(this.items.indexOf(item));
                        this.items.remove(item);
                    }
                }
            }
            // A full refresh after the loop rebinds every row against the shortened list.
            this.notifyDataSetChanged();
        }
        catch (Exception ignored)
        {

        }


    }

    /**
     * Lets other code end the current selection; finishing the mode runs onDestroyActionMode,
     * which clears it.
     */
    public static void finishSelection()
    {
        if(actionMode!=null)
        {
            actionMode.finish();
        }
    }

    /**
     * Each index becomes a content URI from the FileProvider whose authority is the package name
     * plus ".provider", so the receiving app can read the file; if any file fails, nothing is
     * shared.
     */
    private void sharePhotos(ArrayList<Integer> indices)
    {
        try {
            ArrayList<Uri>uris = new ArrayList<>();
            for(int i:indices){
                Log.e("FILE: ", this.items.get(i).getFile().toString());
                Uri u = FileProvider.getUriForFile(this.context, context.getPackageName()+".provider", this.items.get(i).getFile());
                uris.add(u);
            }
            ShareHelper.shareImages(context, uris);
        }
        catch (Exception ignored){

        }

    }

    private void onDeleteConfirmed(ArrayList<PhotoItem> selected, DialogInterface dialog, int which) {
        deleteFiles(selected);
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    /**
     * In selection mode the count moves before the flag flips, so tapping an already selected item
     * lowers it by one; outside that mode the photo opens in the viewer.
     */
    private void onItemClicked(PhotoItem item, View view)
    {
        if (inSelectionMode)
        {
            if(item.isSelected())
            {
                selectedCount--;
            }
            else {
                selectedCount++;
            }
            item.setSelected(!item.isSelected());
            notifyDataSetChanged();
            actionMode.setTitle(selectedCount + " " + context.getString(R.string.selected));
        }
        else {
            try {
                ActivityLauncher.openImageViewer(context, item.getFile());
            }
            catch (Exception ignored)
            {

            }
        }
    }

    /**
     * Returning true consumes the press, so no ordinary click follows it. setSelectionMode resets
     * the count to zero first, so the pressed item brings it to 1; a long press while already
     * selecting does nothing.
     */
    private boolean onItemLongClicked(PhotoItem item, PhotoHolder holder, View view)
    {
        if (inSelectionMode)
        {

        }
        else {
            setSelectionMode(true);
            item.setSelected(true);
            holder.checkBox.setChecked(true);
            selectedCount++;
            actionMode.setTitle(selectedCount + " " + context.getString(R.string.selected));
            notifyDataSetChanged();
        }
        return true;
    }

    private void onCheckBoxClicked(PhotoItem item, View view)
    {
        if (inSelectionMode)
        {
            if(item.isSelected())
            {
                selectedCount--;
            }
            else {
                selectedCount++;
            }
            item.setSelected(!item.isSelected());
            notifyDataSetChanged();
            actionMode.setTitle(selectedCount + " " + context.getString(R.string.selected));
        }
    }

    /**
     * The context must be an AppCompatActivity, because the mode is started through it; turning
     * the mode off only finishes it and leaves the cleanup to the destroy callback.
     */
    private void setSelectionMode(boolean state) {
        if (state) {
            inSelectionMode = true;
            selectedCount = 0;
            actionMode = ((AppCompatActivity) context).startSupportActionMode(actionCallback);
        } else {
            inSelectionMode = false;
            actionMode.finish();
        }

    }

    private final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            try{
                int itemId = item.getItemId();
                if (itemId == R.id.delete) {

                        // The list is built before the mode is finished below, so the flags
                        // cleared in onDestroyActionMode do not empty it; the dialog keeps this
                        // separate list.
                        ArrayList<PhotoItem> selectedItems = new ArrayList<>();
                        for (PhotoItem photo : items) {
                            if (photo.isSelected())
                                selectedItems.add(photo);
                        }
                        if (!selectedItems.isEmpty()) {
                            confirmDelete(selectedItems);
                        }

                    PhotoListAdapter.actionMode.finish();
                } else if (itemId == R.id.select_all) {
                    // Works as a toggle: a second press clears every item and sets the title to
                    // zero.
                    if (allSelected) {
                        allSelected = false;
                        selectedCount = 0;
                        for (PhotoItem photo : items) {
                            photo.setSelected(false);
                        }
                        PhotoListAdapter.actionMode.setTitle("0 " + context.getString(R.string.selected));
                    }
                    else {
                        allSelected = true;
                        selectedCount = 0;
                        for (PhotoItem photo : items){

                            // Headers are never selected or counted, so two headers and five
                            // photos give a count of 5.
                            if (!photo.isSection()) {
                                photo.setSelected(true);
                                selectedCount++;
                            }

                        }
                        PhotoListAdapter.actionMode.setTitle(selectedCount + " " + context.getString(R.string.selected));
                    }
                    notifyDataSetChanged();
                } else if (itemId == R.id.share) {
                    ArrayList<Integer> selectedItemsIndexes = new ArrayList<>();
                    for (PhotoItem photo : items) {
                        if (photo.isSelected()) {
                            // Positions are found with indexOf, and sharePhotos then reads the
                            // files back by those positions.
                            selectedItemsIndexes.add(items.indexOf(photo));

                        }
                    }
                    if(!selectedItemsIndexes.isEmpty())
                    {
                        sharePhotos(selectedItemsIndexes);
                    }
                    PhotoListAdapter.actionMode.finish();
                }

            } catch (Exception ignored) {
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            // The menu is shared with the video list; the delete, select_all and share ids handled
            // above come from it.
            menuInflater.inflate(R.menu.video_list_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
           // Clears every flag and the select-all toggle, then rebinds so the checkboxes hide.
           // Setting the static field to null makes a later finishSelection do nothing;
           // selectedCount is left as it is until selection next starts.
           try{ for (PhotoItem photo: items){

                photo.setSelected(false);
            }
                allSelected = false;
            inSelectionMode = false;

            notifyDataSetChanged();
            PhotoListAdapter.actionMode = null;}
            catch (Exception e){}
        }
    };

    public boolean isSectionAt(int position) {
        return items.get(position).isSection();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionAt(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoItem item = items.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.title.setText(CalendarUtils.formatSection(context, item.getDateTaken()));
                break;
            case 1:
                PhotoHolder photoHolder = (PhotoHolder) holder;
                Glide.with(context)
                        .load(item.getFile())
                        .into(photoHolder.thumbnail);
                // Every bind restores both visibility and checked state from the adapter and the
                // item, since a recycled view may still show another item's state.
                if(inSelectionMode)
                {
                    photoHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else{
                    photoHolder.checkBox.setVisibility(View.GONE);
                }


                photoHolder.checkBox.setChecked(item.isSelected());
                // Listeners are set again on each bind so that they capture the item now shown in
                // this holder.
                photoHolder.cardView.setOnClickListener(view -> onItemClicked(item, view));
                photoHolder.cardView.setOnLongClickListener(view -> onItemLongClicked(item, photoHolder, view));
                photoHolder.checkBox.setOnClickListener(view -> onCheckBoxClicked(item, view));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_video_section, parent, false);
                return new SectionHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_photo, parent, false);
                return new PhotoHolder(view);
        }
        // Any view type other than 0 also gets a photo row.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_photo, parent, false);
        return new PhotoHolder(view);
    }

    private static final class PhotoHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final CardView cardView;

        private final CheckBox checkBox;

        PhotoHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.checkBox = itemView.findViewById(R.id.cbCheckBox);
        }
    }

    private static final class SectionHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        SectionHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.sectionID);
        }
    }
}
