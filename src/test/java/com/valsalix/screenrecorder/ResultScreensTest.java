/*
 * Checks the screens shown after a capture: the DialogResultActivity popup for a recording or a
 * screenshot, PlayerActivity and ImageViewActivity. Each test first writes a real file into the
 * app's media folders (screenshot here, ListsTest.video for recordings) and passes its path as the
 * "path" or "file_path_data" extra. Play finishes the popup, so a fresh popup is built from the
 * same intent for each action tried, and the tests check the activity each button starts or the
 * file's removal.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;
import com.valsalix.screenrecorder.ui.DialogResultActivity;
import com.valsalix.screenrecorder.ui.EditVideoActivity;
import com.valsalix.screenrecorder.ui.ImageViewActivity;
import com.valsalix.screenrecorder.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.recorder.MediaStorage;

/** Jobs 13 to 15: the result popup, the video player and the image viewer. */
public class ResultScreensTest extends AppTestSupport {

    /**
     * Writes a 40x20 PNG named IMG_1.png into the pictures folder, creating the folder first; the
     * same name is reused on every call, and the 40x20 size is what the viewer's info dialog must
     * report.
     */
    static File screenshot() throws Exception {
        MediaStorage.ensurePicturesDir();
        File file = new File(MediaStorage.getPicturesDirPath(), "IMG_1.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void thePopupPlaysEditsOrDeletesARecording() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        Intent intent = new Intent(app, DialogResultActivity.class).putExtra("path", video.getPath());
        DialogResultActivity popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        popup.findViewById(R.id.play).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        // Play opens the player and finishes the popup, which is why edit and delete each get a
        // newly built popup from the same intent.
        assertTrue(popup.isFinishing());

        popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        popup.findViewById(R.id.edit).performClick();
        assertEquals(EditVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        popup.findViewById(R.id.delete).performClick();
        // Delete is checked only by the file no longer existing on disk.
        assertFalse(video.exists());
    }

    @Test
    public void thePopupOfAScreenshotViewsAndEditsIt() throws Exception {
        File image = screenshot();
        Intent intent = new Intent(app, DialogResultActivity.class).putExtra("path", image.getPath());
        DialogResultActivity popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        // For an image path the title must be screenshot_saved and Play hidden; the thumbnail
        // opens the image viewer and edit opens EditImageActivity.
        assertEquals(popup.getString(R.string.screenshot_saved), ((TextView) popup.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.play).getVisibility());
        popup.findViewById(R.id.thumbnail).performClick();
        assertEquals(ImageViewActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        popup.findViewById(R.id.edit).performClick();
        assertEquals(EditImageActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePlayerPlaysTheRecording() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("file_path_data", video.getPath());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        com.google.android.exoplayer2.ui.PlayerView view = player.findViewById(R.id.playerView);
        // The player must be set to play when ready and show the file's name without its folder.
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertEquals("Recording_a.mp4", ((TextView) player.findViewById(R.id.tvFileName)).getText().toString());
    }

    @Test
    public void theViewerTogglesItsBarsShowsInfoAndDeletesAfterConfirming() throws Exception {
        File image = screenshot();
        // The FileProvider of the manifest, as the system installs it.
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(app.getPackageName() + ".provider", android.content.pm.PackageManager.GET_META_DATA));
        Intent intent = new Intent(app, ImageViewActivity.class).putExtra("file_path_data", image.getPath());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // Each tap on the image toggles the bottom bar, GONE on the first tap and VISIBLE again on
        // the second.
        viewer.findViewById(R.id.pinchImageView).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.llBottomBar).getVisibility());
        viewer.findViewById(R.id.pinchImageView).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llBottomBar).getVisibility());
        viewer.findViewById(R.id.ivInfo).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The info dialog's resolution must contain 40x20, the size screenshot() wrote.
        assertTrue(((TextView) info.findViewById(R.id.txtResolution)).getText().toString().contains("40x20"));
        viewer.findViewById(R.id.llDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete needs the confirm dialog's positive button; only then must the file be gone
        // and the viewer finishing.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(image.exists());
        assertTrue(viewer.isFinishing());
    }
}
