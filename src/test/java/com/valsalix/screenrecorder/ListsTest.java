/*
 * Robolectric tests for the Videos tab (index 0) and the Photos tab (index 1) inside HomeActivity.
 * video() writes a 2 KB placeholder file with a chosen modified time and registers shadow metadata
 * of 125 s at 1920x1080 for its path. homeWithPermissions() grants the media, audio and camera
 * permissions, opens home on a tab and waits, and list() fetches that tab's RecyclerView and lays
 * it out tall enough to bind every row. The tests check that item counts include one header per
 * calendar day, along with the row texts, the overflow popup, selection-mode sharing and deleting,
 * renaming, the guide shown without permissions, day grouping around midnight and a clock change,
 * and that repeated reloads list each file once.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valsalix.screenrecorder.ui.GuideActivity;
import com.valsalix.screenrecorder.ui.HomeActivity;
import com.valsalix.screenrecorder.ui.ImageViewActivity;
import com.valsalix.screenrecorder.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import app.media.PhotoListAdapter;
import app.media.VideoListAdapter;
import app.recorder.MediaStorage;
import utils.PrefsStore;

/** Jobs 4 and 5: the Videos and Photos tabs. */
public class ListsTest extends AppTestSupport {
    /**
     * Milliseconds in 24 hours: 86,400,000; the tests use 3 * DAY to put a file on a clearly
     * different day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The shadow retriever answers only for paths registered through addMetadata, so each file
     * gets a duration of 125000 ms, which the row shows as "02:05", and a 1920x1080 frame, shown
     * as a "1080P" label.
     */
    static File video(String name, long modified) throws Exception {
        MediaStorage.ensureMoviesDir();
        File file = new File(MediaStorage.getMoviesDirPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The modified time is what places the file under a day header.
        file.setLastModified(modified);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        return file;
    }

    private HomeActivity homeWithPermissions(int tab) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(tab);
        settle(1000);
        return home;
    }

    private static RecyclerView list(HomeActivity home, int tab) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Takes the fragment at the tab's index in the fragment manager's list, which the tests
        // rely on matching the pager's order.
        androidx.fragment.app.Fragment fragment = home.getSupportFragmentManager().getFragments().get(tab);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // A height of 4000 px lets every row of these small lists be laid out, so
        // findViewHolderForAdapterPosition returns a holder for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void recordingsAreGroupedByDayAndRowsPlayRenameAndDelete() throws Exception {
        long now = System.currentTimeMillis();
        video("Recording_a.mp4", now);
        video("Recording_b.mp4", now - 1000);
        File old = video("Recording_c.mp4", now - 3 * DAY);
        // A file named without the Recording_ prefix that must not be listed.
        video("skipped_.mp4", now);
        HomeActivity home = homeWithPermissions(0);
        RecyclerView list = list(home, 0);
        // Worked count: a and b share today, c is three days back, and skipped_ is left out,
        // giving header, a, b, header, c = 5 items with headers (type 0) at positions 0 and 3.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(0, list.getAdapter().getItemViewType(3));
        View firstRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("02:05", ((TextView) firstRow.findViewById(R.id.tv_fileDuration)).getText().toString());
        assertTrue(((TextView) firstRow.findViewById(R.id.tv_fileResolution)).getText().toString().startsWith("1080P"));
        assertTrue(((TextView) home.findViewById(R.id.tvStoragePercentage)).getText().toString().contains("available"));

        firstRow.findViewById(R.id.cardView).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Save GIF off gates the popup's Save as GIF entry, not Rename.
        PrefsStore.putBoolean(app, app.getString(R.string.preference_save_gif_key), false);
        firstRow.findViewById(R.id.ic_overflow).performClick();
        settle(0);
        java.util.List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) home.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The popup is the last view added to the window manager, and its menu entries sit in a
        // ListView found by listIn.
        ListView popup = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            MenuItem entry = (MenuItem) popup.getAdapter().getItem(i);
            assertEquals(entry.getItemId() != R.id.savegif, entry.isEnabled());
        }

        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // Position 4 is the three-day-old recording; confirming the dialog deletes its file and
        // the count drops from 5 to 4.
        adapter.confirmDelete(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(old.exists());
        assertEquals(4, adapter.getItemCount());
    }

    /**
     * A depth-first search that returns the first ListView found at or below the view, or null
     * when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** The share sheet's list of files, as the last share started it. */
    private int sharedCount() {
        // Reads the next started activity as the chooser, unwraps the SEND intent it carries and
        // counts the URIs in its stream list.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size();
    }

    @Test
    public void selectAllCountsAndSharesTheRecordingsButNotTheDayHeadersAndDeletesThemAll() throws Exception {
        File a = video("Recording_a.mp4", System.currentTimeMillis());
        File b = video("Recording_b.mp4", System.currentTimeMillis() - 3 * DAY);
        HomeActivity home = homeWithPermissions(0);
        RecyclerView list = list(home, 0);
        // Two files on different days give 2 headers + 2 rows = 4; "2 selected" after select-all
        // shows that headers are not counted.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performLongClick();
        // actionMode is read straight off the VideoListAdapter class, so the long press must have
        // set it before the menu is used.
        VideoListAdapter.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("2 " + home.getString(R.string.selected), VideoListAdapter.actionMode.getTitle().toString());
        VideoListAdapter.actionMode.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals(2, sharedCount());

        list = list(home, 0);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performLongClick();
        VideoListAdapter.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        VideoListAdapter.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void withoutPermissionsTheVideosTabOpensTheGuide() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(300);
        assertTrue(started(home).contains(GuideActivity.class.getName()));
    }

    @Test
    public void screenshotsShowInAGridUnderDayHeadersAndOpenTheViewer() throws Exception {
        MediaStorage.ensurePicturesDir();
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.png"}) {
            // Empty files are enough for the grid, which only needs IMG_ names and modified times;
            // the 3-day-old one adds a second header, giving 4 items.
            new FileOutputStream(new File(MediaStorage.getPicturesDirPath(), name)).close();
        }
        new File(MediaStorage.getPicturesDirPath(), "IMG_2.png").setLastModified(System.currentTimeMillis() - 3 * DAY);
        HomeActivity home = homeWithPermissions(1);
        RecyclerView grid = list(home, 1);
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performLongClick();
        // PhotoListAdapter's actionMode is reached by reflection; get(null) works because the
        // field is static.
        java.lang.reflect.Field field = PhotoListAdapter.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        androidx.appcompat.view.ActionMode mode = (androidx.appcompat.view.ActionMode) field.get(null);
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("2 " + home.getString(R.string.selected), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals(2, sharedCount());
        grid = list(home, 1);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void renameMovesTheRecordingAndAFailedRenameKeepsTheRowOnItsFile() throws Exception {
        video("Recording_a.mp4", System.currentTimeMillis());
        HomeActivity home = homeWithPermissions(0);
        VideoListAdapter adapter = (VideoListAdapter) list(home, 0).getAdapter();
        File clip = new File(MediaStorage.getMoviesDirPath(), "clip.mp4");
        // First renames to "clip", which becomes clip.mp4; the second name points into a folder
        // that does not exist, so that rename fails and the row must still point at clip.mp4.
        for (String name : new String[]{"clip", "no_such_folder/clip"}) {
            View row = list(home, 0).findViewHolderForAdapterPosition(1).itemView;
            row.findViewById(R.id.ic_overflow).performClick();
            settle(0);
            java.util.List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) home.getSystemService(Context.WINDOW_SERVICE))).getViews();
            ListView popup = listIn(windows.get(windows.size() - 1));
            // Clicks the fifth popup entry, passing the rename item id.
            popup.performItemClick(null, 4, R.id.rename);
            settle(0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.rename_et)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(0);
            // Position 1 is the only recording's row, directly under its day header at 0.
            assertEquals(clip, adapter.items.get(1).getFile());
            assertTrue(clip.exists());
        }
    }

    @Test
    public void daysAreToldApartByTheCalendarAcrossMidnightAndADaylightSavingChange() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            // 23:00 and 07:00 the next morning; then 22 hours on, over the night the clocks go forward.
            long[] times = new long[3];
            int[][] dates = {{7, 23}, {8, 7}, {9, 6}};
            for (int i = 0; i < 3; i++) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                // clear() zeroes seconds and milliseconds, so each time is exactly on the hour
                // given.
                c.clear();
                c.set(2026, java.util.Calendar.MARCH, dates[i][0], dates[i][1], 0);
                times[i] = c.getTimeInMillis();
                video("Recording_" + i + ".mp4", times[i]);
            }
            MediaStorage.ensurePicturesDir();
            for (int i = 0; i < 3; i++) {
                File photo = new File(MediaStorage.getPicturesDirPath(), "IMG_" + i + ".jpg");
                new FileOutputStream(photo).close();
                photo.setLastModified(times[i]);
            }
            HomeActivity home = homeWithPermissions(0);
            // Each of the three times falls on a different calendar day even where fewer than 24
            // hours separate them, so each list has 3 headers + 3 files = 6 items.
            assertEquals(6, list(home, 0).getAdapter().getItemCount());
            assertEquals(6, list(home, 1).getAdapter().getItemCount());
        } finally {
            // Restores the default zone so that later tests in the same JVM see the original one.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void reloadsInQuickSuccessionListEachFileOnce() throws Exception {
        video("Recording_a.mp4", System.currentTimeMillis());
        video("Recording_b.mp4", System.currentTimeMillis() - 1000);
        MediaStorage.ensurePicturesDir();
        new FileOutputStream(new File(MediaStorage.getPicturesDirPath(), "IMG_1.jpg")).close();
        HomeActivity home = homeWithPermissions(0);
        // Two videos on one day give 1 header + 2 rows = 3; one picture gives 1 + 1 = 2.
        assertEquals(3, list(home, 0).getAdapter().getItemCount());
        assertEquals(2, list(home, 1).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Six reload events are posted before any wait, so the reloads overlap; the counts
            // afterwards must match the ones before, with no row listed twice.
            events.EventBus.getInstance().post(new events.AppEvent(events.AppEventType.VIDEO_RECORDING_SAVED, null));
            events.EventBus.getInstance().post(new events.AppEvent(events.AppEventType.SCREENSHOT_CAPTURED, null));
        }
        settle(1000);
        assertEquals(3, list(home, 0).getAdapter().getItemCount());
        assertEquals(2, list(home, 1).getAdapter().getItemCount());
    }
}
