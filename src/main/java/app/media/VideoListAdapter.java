/*
 * A RecyclerView adapter that lists recorded videos under date section headers. Each video row
 * shows a thumbnail, its name without the extension, its size, duration and resolution with
 * orientation. Each row also has edit, share and overflow controls. The overflow menu renames,
 * deletes, shares, opens the trim or compress editor, or saves a GIF, each acting on one item
 * through a dialog or a launcher. A long press starts a static ActionMode whose callback deletes,
 * selects all or shares the flagged items. That mode hides the HomeActivity floating button while
 * it is active, and its destroy callback clears the flags and shows the button again. The context
 * must be a HomeActivity, since both the action mode and the floating button go through it.
 */
package app.media;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.gif.GifSaver;
import app.model.VideoItem;
import app.recorder.ActivityLauncher;
import app.recorder.FormattedSize;
import app.recorder.MediaStorage;
import app.recorder.ShareHelper;
import app.recorder.StorageUtils;
import utils.CalendarUtils;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.HomeActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Public and static, so every instance shares one action mode; it stays null while no
     * selection is active.
     */
    public static ActionMode actionMode;
    /**
     * The adapter reads this list on every count and bind; code that changes it from outside has
     * to notify the adapter itself.
     */
    public ArrayList<VideoItem> items;
    private boolean inSelectionMode = false;
    private boolean allSelected;
    /**
     * Kept in step with the item flags by each toggle, reset to zero when selection starts, and
     * recounted by select-all.
     */
    private int selectedCount = 0;

    public VideoListAdapter(Context context, ArrayList<VideoItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * The position was captured when the confirmation dialog was built, and the file is read from
     * the list at that position when the user confirms. The item is removed from the list first
     * and then reported at the same position.
     */
    private void deleteVideo(int position) {
        try {
            Log.d("Videos List","delete position clicked: "+position);

            File file = new File(this.items.get(position).getFile().getPath());
            // A file that cannot be deleted keeps its row, and no success is shown.
            if (file.delete()) {
                Toast.makeText(this.context, this.context.getString(R.string.file_delete_successfuly), Toast.LENGTH_SHORT).show();
                this.items.remove(position);
                this.notifyItemRemoved(position);
            }
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Only non-section items whose file was really deleted are dropped, each located with indexOf
     * before its removal. One toast appears if at least one file went: with three selected and two
     * deleted, two rows go and one toast shows.
     */
    private void deleteVideos(ArrayList<VideoItem> items) {
        try {
            boolean deleted = false;
            for (VideoItem item : items) {
                if (!item.isSection()) {

                    if (item.getFile().delete()) {
                        this.notifyItemRemoved(this.items.indexOf(item));
                        this.items.remove(item);
                        deleted = true;
                    }
                }
            }
            if (deleted) Toast.makeText(this.context, this.context.getString(R.string.file_delete_successfuly), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored)
        {

        }

    }

    /**
     * Returns the text after the last dot: "clip.final.mp4" gives "mp4", "clip" gives "", and
     * ".nomedia" gives "nomedia".
     */
    public static String getFileExtension(File file) {
        return getExtensionFromName(file.getName());
    }

    public static String getExtensionFromName(String filename) {
        return ((filename.lastIndexOf(".") == -1)?"" :filename.substring(filename.lastIndexOf(".")+1));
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

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    private void onConfirmDeleteAll(ArrayList<VideoItem> selected, DialogInterface dialog, int which) {
        deleteVideos(selected);
    }

    private static void onDeleteCancelledAll(DialogInterface dialog, int which) {
    }

    private void onConfirmDelete(int position, DialogInterface dialog, int which) {
        deleteVideo(position);
    }

    /**
     * Each action catches and prints its own exception, so a failed action never escapes the popup
     * listener. Every id, known or not, returns true, marking the click as handled.
     */
    private boolean onMenuItemClicked(VideoItem item, VideoHolder holder, RecyclerView.ViewHolder viewHolder, MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.rename:
                try{
                    showRenameDialog(item.getFile(), item);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            case R.id.delete:
                try{
                    // The holder's current adapter position is used, not the one from bind time,
                    // so earlier removals do not shift it onto another item.
                    confirmDelete(viewHolder.getAdapterPosition());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            case R.id.share:
                try{
                    shareVideo(holder.getAdapterPosition());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;

            case R.id.edit:
                try{
                    ActivityLauncher.openVideoTrimEditor(context,item.getFile());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            case R.id.compress:
                try{
                    ActivityLauncher.openVideoCompressEditor(context,item.getFile());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            case R.id.savegif:
                try{
                    GifSaver gifSaver = new GifSaver(context);
                    // The GIF source is a file URI built from the video's path.
                    gifSaver.setSource(Uri.fromFile(item.getFile()));
                    gifSaver.save();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * The fourth menu item is enabled according to the save-gif preference, which counts as true
     * when it has never been set.
     */
    private void showPopupMenu(VideoItem item, VideoHolder holder, RecyclerView.ViewHolder viewHolder, View view)
    {
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.popupmenu);
        popup.show();
        popup.getMenu()
                .getItem(3)
                .setEnabled(PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(context.getString(R.string.preference_save_gif_key),true));

        popup.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(item, holder, viewHolder, menuItem));

    }

    /**
     * In selection mode the count moves before the flag flips, so tapping a selected item lowers
     * it by one; otherwise the video opens in the player.
     */
    private void onItemClicked(VideoItem item, View view)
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
                ActivityLauncher.openPlayer(context, item.getFile());
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Returning true consumes the press, so no ordinary click follows it. setSelectionMode resets
     * the count first, so the pressed item brings it to 1; while already selecting a long press
     * does nothing.
     */
    private boolean onItemLongClicked(VideoItem item, VideoHolder holder, View view)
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

    private void onCheckBoxClicked(VideoItem item, View view)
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
     * The row's edit button opens the same trim editor as the edit entry in the popup menu.
     */
    private void onEditClicked(VideoItem item, View view)
    {
        try{
            ActivityLauncher.openVideoTrimEditor(context,item.getFile());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onShareClicked(VideoHolder holder, View view)
    {
        try{
            // The holder's layout position is taken at the moment of the tap.
            shareVideo(holder.getLayoutPosition());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The typed name is trimmed and the old extension is added back: for "clip.mp4" and the input
     * " holiday ", the target is "holiday.mp4". The target always sits in the directory from
     * MediaStorage.getMoviesDirPath(), whatever folder the old file was in. The rename is tried
     * only if the old file still exists.
     */
    private void onRenameConfirmed(EditText filename, File file, VideoItem item, DialogInterface dialog, int which)
    {
        String filenameString = filename.getText().toString().trim();
        String extension = "." + getFileExtension(file);

        if (!TextUtils.isEmpty(filenameString)) {
            String moviesDir = MediaStorage.getMoviesDirPath();
            File newFilenameFile = new File(moviesDir + File.separator + filenameString + extension);

            File oldFilenameFile = file.getAbsoluteFile();
            if (oldFilenameFile.exists() && oldFilenameFile.renameTo(newFilenameFile)) {
                // Size, name and file are read from the new path, so the row shows the new values
                // after the rebind. A failed rename leaves the row on the old file.
                item.setSize(newFilenameFile.length());
                item.setName(stripExtension(newFilenameFile.getName(), true));
                item.setFile(newFilenameFile);
                notifyDataSetChanged();
            }
            dialog.dismiss();
        }
        else {
            // A blank name only puts an error on the field; nothing is renamed.
            filename.setError(context.getString(R.string.please_enter_valid_name));
        }
    }

    private static void onRenameCancelled(DialogInterface dialog, int which)
    {

    }

    /**
     * The look-behind keeps a dot at index 0, so hidden names survive. With firstExtension true
     * everything from the first other dot is removed: "clip.final.mp4" becomes "clip". With false
     * only the last extension goes, giving "clip.final", and ".nomedia" stays unchanged either
     * way.
     */
    public static String stripExtension(String str, boolean firstExtension) {
        // Make sure the file name is not null or empty
        if (str == null || str.isEmpty()) return str;

        return str.replaceAll("(?<!^)[.]" + (firstExtension ? ".*" : "[^.]*$"), "");
    }

    private void showRenameDialog(File file, VideoItem item) {
        // Create a new rename dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_rename_file, null);

        // Obtain the filename text view & set its text.
        final EditText filename = view.findViewById(R.id.rename_et);
        filename.requestFocus();
        // Pre-filled with the name up to its first dot, with the cursor placed at the end of the
        // text.
        filename.setText(VideoListAdapter.stripExtension(file.getName(), true));
        filename.setSelection(filename.getText().length());

        // Set-up the dialog to show the rename EditText.
        builder.setCancelable(true);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onRenameConfirmed(filename,file, item, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onRenameCancelled(dialog,which));

        // Create the dialog.
        Dialog dialog = builder.create();

        // Show the soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Show the dialog (if not already showing).
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Both strings use quantity 1, and the message gets no format argument. The position is
     * captured now and used by onConfirmDelete only after the user agrees.
     */
    public void confirmDelete(int position)
    {
        try{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getQuantityString(R.plurals.delete_alert_title, 1));
                builder.setMessage(context.getResources().getQuantityString(R.plurals.delete_alert_message,1));
                builder.setCancelable(false);

                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onConfirmDelete(position,dialog,which));
                builder.setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog,which));

                builder.show();
            }
        catch (Exception ignored)
        {

        }

    }

    /**
     * The list size chooses the plural forms and is also passed to the message as its format
     * argument. The dialog cannot be cancelled from outside, so one of the two buttons must be
     * chosen.
     */
    public void confirmDeleteAll(ArrayList<VideoItem> items)
    {
        try{
            int count = items.size();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getQuantityString(R.plurals.delete_alert_title,count));
            builder.setMessage(context.getResources().getQuantityString(R.plurals.delete_alert_message,count,count));
            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onConfirmDeleteAll(items,dialog,which));
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelledAll(dialog,which));

            builder.show();
            }
        catch (Exception ignored)
        {

        }
    }

    public boolean isSectionAt(int position) {
        return items.get(position).isSection();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use view type 0 and videos type 1; onBindViewHolder and onCreateViewHolder
        // switch on the same values.
        if (isSectionAt(position)) {
            return 0;
        } else {
            return 1;
        }
    }



    /**
     * The context must be an AppCompatActivity for the cast below; turning the mode off only
     * finishes it and leaves the cleanup to the destroy callback.
     */
    public void setSelectionMode(boolean state){
        if (state) {
            inSelectionMode = true;
            selectedCount = 0;
            actionMode = ((AppCompatActivity) context).startSupportActionMode(actionCallback);
        } else {
            inSelectionMode = false;
            actionMode.finish();
        }

    }

    public void shareVideo(int position)
    {
       try{
           Log.e("FILE: ", this.items.get(position).getFile().toString());
           // The URI comes from the FileProvider whose authority is the package name plus
           // ".provider", so the receiving app can read the file; any failure is swallowed and
           // nothing is shared.
           Uri u = FileProvider.getUriForFile(this.context, context.getPackageName()+".provider", this.items.get(position).getFile());
           ShareHelper.shareVideo(context,u);
       }
       catch (Exception ignored)
       {

       }
    }

    private final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            try{
                int itemId = item.getItemId();
                if (itemId == R.id.delete) {

                    // The list is built before the mode is finished below, so the flags cleared in
                    // onDestroyActionMode do not empty it; the dialog keeps this separate list.
                    ArrayList<VideoItem> selectedItems = new ArrayList<>();
                    for (VideoItem video : items) {
                        if (video.isSelected())
                            selectedItems.add(video);
                    }
                    if (!selectedItems.isEmpty()) {
                        confirmDeleteAll(selectedItems);
                    }


                    // The mode ends at once, while the confirmation dialog is still open.
                    VideoListAdapter.actionMode.finish();
                } else if (itemId == R.id.select_all) {
                    // Works as a toggle: a second press clears every item and sets the title to
                    // zero.
                    if (allSelected) {
                        allSelected = false;
                        selectedCount = 0;
                        for (VideoItem video : items) {
                            video.setSelected(false);
                        }
                        VideoListAdapter.actionMode.setTitle("0 " + context.getString(R.string.selected));
                    }
                    else {
                        allSelected = true;
                        selectedCount = 0;
                        for (VideoItem video : items){

                            // Headers are never selected or counted, so two headers and four
                            // videos give a count of 4.
                            if (!video.isSection()) {
                                video.setSelected(true);
                                selectedCount++;
                            }

                        }
                        VideoListAdapter.actionMode.setTitle(selectedCount + " " + context.getString(R.string.selected));
                    }
                    notifyDataSetChanged();
                } else if (itemId == R.id.share) {
                    ArrayList<Integer> selectedItemsIndexes = new ArrayList<>();
                    for (VideoItem video : items) {
                        if (video.isSelected()) {
                            // Positions are found with indexOf, and shareVideos then reads the
                            // files back by those positions.
                            selectedItemsIndexes.add(items.indexOf(video));

                        }
                    }
                    if(!selectedItemsIndexes.isEmpty())
                    {
                        shareVideos(selectedItemsIndexes);
                    }
                    VideoListAdapter.actionMode.finish();
                }

            } catch (Exception ignored) {
            }
            return true;
        }

        // Hides the floating button for as long as the mode is active; the destroy callback shows
        // it again.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ((HomeActivity) context).setFloatButtonVisible(false);
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.video_list_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        // Also resets the select-all toggle, and setting the static field to null makes a later
        // finishSelection do nothing. selectedCount is left as it is until selection starts again.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Turn-off selection mode when action mode is destroyed.
            for (VideoItem item : items) {
                item.setSelected(false);
            }
            inSelectionMode = false;
            allSelected=false;
            ((HomeActivity) context).setFloatButtonVisible(true);

            notifyDataSetChanged();
            VideoListAdapter.actionMode = null;
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoItem item = items.get(position);
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0:
                VideoSectionHolder sectionHolder = (VideoSectionHolder) holder;
                sectionHolder.title.setText(CalendarUtils.formatSection(context, item.getDateTaken()));
                break;
            case 1:
                VideoHolder videoHolder = (VideoHolder) holder;
                Glide.with(context)
                        .load(item.getFile())
                        .into(videoHolder.thumbnail);
                // The stored name is shown up to its first dot.
                videoHolder.fileName.setText(stripExtension(item.getName(),true));

                FormattedSize f = StorageUtils.toFormattedSize(item.getSize());
                // The value and the unit are joined with no separator between them.
                videoHolder.sizeText.setText(f.value + f.unit);
                videoHolder.duration.setText(item.getDuration());

                // Orientation 0 is labelled portrait; any other value is labelled landscape.
                if(item.getOrientation() == 0)
                {
                    videoHolder.resolutionText.setText(item.getResolution() + " (" +context.getString(R.string.portrait)+")");
                }
                else{
                    videoHolder.resolutionText.setText(item.getResolution() + " ("+context.getString(R.string.landscape)+")");
                }


                // In selection mode the checkbox row replaces the edit and share row, and the swap
                // is undone on the next bind after the mode ends.
                if(inSelectionMode)
                {
                    videoHolder.selectorLayout.setVisibility(View.VISIBLE);
                    videoHolder.optionsLayout.setVisibility(View.GONE);
                }
                else{
                    videoHolder.selectorLayout.setVisibility(View.GONE);
                    videoHolder.optionsLayout.setVisibility(View.VISIBLE);
                }


                // Every bind restores the checked state from the item, since a recycled view may
                // still show another item's state.
                videoHolder.checkBox.setChecked(item.isSelected());
                // Listeners are set again on each bind so that they capture the item and holder
                // now shown.
                videoHolder.overflowButton.setOnClickListener(view -> showPopupMenu(item,videoHolder,holder,view));
                videoHolder.cardView.setOnClickListener(view -> onItemClicked(item, view));
                videoHolder.cardView.setOnLongClickListener(view -> onItemLongClicked(item, videoHolder, view));
                videoHolder.checkBox.setOnClickListener(view -> onCheckBoxClicked(item, view));
                videoHolder.editButton.setOnClickListener(view -> onEditClicked(item, view));
                videoHolder.shareButton.setOnClickListener(view -> onShareClicked(videoHolder,view));

                break;
        }
    }

    public void shareVideos(ArrayList<Integer> indices)
    {
       try {
           ArrayList<Uri>uris = new ArrayList<>();
           for(int i:indices)
           {
               // Each URI comes from the same FileProvider authority as in shareVideo; if any file
               // fails, nothing is shared.
               Uri u = FileProvider.getUriForFile(this.context, context.getPackageName()+".provider", this.items.get(i).getFile());
               uris.add(u);
           }
           ShareHelper.shareVideos(context, uris);
       }
       catch (Exception ignored)
       {

       }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_video_section, parent, false);
                return new VideoSectionHolder(view);
            // Type 1, and any type other than 0, gets a video row.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_video, parent, false);
                return new VideoHolder(view);
        }
    }

    private static final class VideoHolder extends RecyclerView.ViewHolder {
        private final TextView duration;
        private final TextView fileName;
        private final TextView sizeText;
        private final TextView resolutionText;
        private final ImageView thumbnail;
        private final CardView cardView;
        private final ImageButton overflowButton;
        private final ImageButton editButton;
        private final ImageButton shareButton;
        /**
         * Holds the checkbox, and is shown only in selection mode.
         */
        private final LinearLayout selectorLayout;
        /**
         * Holds the edit and share buttons, and is hidden in selection mode.
         */
        private final LinearLayout optionsLayout;
        private final CheckBox checkBox;

        VideoHolder(View itemView) {
            super(itemView);
            this.duration = itemView.findViewById(R.id.tv_fileDuration);
            this.fileName = itemView.findViewById(R.id.fileName);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.overflowButton = itemView.findViewById(R.id.ic_overflow);
            this.sizeText = itemView.findViewById(R.id.tv_fileSize);
            this.resolutionText = itemView.findViewById(R.id.tv_fileResolution);
            this.editButton = itemView.findViewById(R.id.ibEdit);
            this.shareButton = itemView.findViewById(R.id.ibShare);
            this.checkBox =  itemView.findViewById(R.id.cbCheckBox);
            this.selectorLayout = itemView.findViewById(R.id.llSeletor);
            this.optionsLayout = itemView.findViewById(R.id.llOptions);
        }
    }

    private static final class VideoSectionHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        VideoSectionHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.sectionID);
        }
    }
}
