/*
 * Robolectric tests of editing. EditVideoActivity turns a trim or compress choice into an intent
 * for VideoProcessResultActivity, which runs the job and reports a failure by toast. TrimParams
 * carries the trim through a Parcel. GifSaver writes a GIF into the movies directory, and a
 * separate decoder must be able to read it. Video facts are registered in
 * ShadowMediaMetadataRetriever, keyed by the file's data source, before each screen is built, so
 * the screens see a 10-second 1280×720 clip or a chosen set of frames.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.screenrecorder.ui.EditVideoActivity;
import com.valsalix.screenrecorder.ui.VideoProcessResultActivity;

import com.linkedin.android.litr.TransformationListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.gif.GifSaver;
import app.recorder.MediaStorage;
import app.trimmer.TrimParams;
import app.trimmer.TrimType;

/** Jobs 16, 17 and 20: the video editor, the processing screen and GIFs. */
public class VideoEditTest extends AppTestSupport {

    /**
     * Builds an editor over the given file after registering a duration and a size for it; the
     * tests pass action "0" for trim and "1" for compress.
     */
    private EditVideoActivity editor(File video, String action) {
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(video));
        // The metadata is keyed by this exact data source, so it must use the same file URI the
        // editor is given.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The same file goes in twice, once as a plain path and once as a file URI string.
        Intent intent = new Intent(app, EditVideoActivity.class)
                .putExtra("file_path_data", video.getPath())
                .putExtra("edit_video", Uri.fromFile(video).toString())
                .putExtra("edit_action_type", action);
        return Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
    }

    @Test
    public void trimmingHandsTheRangeToTheProcessingScreen() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        EditVideoActivity editor = editor(video, "0");
        // A player is made for the clip when the editor opens.
        assertTrue(editor.player != null);
        editor.findViewById(R.id.btn_trim).performClick();
        Intent process = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoProcessResultActivity.class.getName(), process.getComponent().getClassName());
        assertEquals("0", process.getStringExtra("edit_action_type"));
        TrimParams params = process.getParcelableExtra("trim_video_option");
        assertEquals(TrimType.MIN_MAX_DURATION, params.trimType);
        // With the full range kept, the 10000 ms duration becomes markers 0 and 10, so the range
        // is handed over in whole seconds.
        assertArrayEquals(new long[]{0, 10}, params.segmentMarkers);

        // When the trimmer reports the trim complete, the finished editor behind the result closes.
        VideoProcessResultActivity result = Robolectric.buildActivity(VideoProcessResultActivity.class, process).setup().get();
        // trimListener is private, so reflection reaches it in order to play the trimmer's
        // completion callback without running a real trim.
        java.lang.reflect.Field listener = VideoProcessResultActivity.class.getDeclaredField("trimListener");
        listener.setAccessible(true);
        ((TransformationListener) listener.get(result)).onCompleted("trim", null);
        // settle(0) lets work queued by the callback run before the editor is checked.
        settle(0);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void compressingHandsTheChosenSizeAndQuality() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        EditVideoActivity editor = editor(video, "1");
        // The low-quality choice is expected to travel as quality 2.
        editor.findViewById(R.id.rb_low).performClick();
        editor.findViewById(R.id.btn_compress).performClick();
        Intent process = shadowOf(editor).getNextStartedActivity();
        assertEquals("1", process.getStringExtra("edit_action_type"));
        assertEquals(2, process.getIntExtra("quality", -1));
        // Width and height are the source's 1280×720 from the metadata, passed on unchanged.
        assertEquals(1280, process.getIntExtra("width", 0));
        assertEquals(720, process.getIntExtra("height", 0));
    }

    @Test
    public void trimParamsSurviveAParcel() {
        TrimParams params = new TrimParams();
        params.trimType = TrimType.MIN_MAX_DURATION;
        params.segmentMarkers = new long[]{2, 7};
        params.outputPath = "clip.mp4";
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before CREATOR reads the fields
        // back in the order they were written.
        parcel.setDataPosition(0);
        TrimParams back = TrimParams.CREATOR.createFromParcel(parcel);
        assertEquals(TrimType.MIN_MAX_DURATION, back.trimType);
        assertArrayEquals(new long[]{2, 7}, back.segmentMarkers);
        assertEquals("clip.mp4", back.outputPath);
    }

    @Test
    public void aVideoThatCannotBeReadEndsInTheFailureMessage() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        // Opens the processing screen directly for a compress (action "1") to 640×360 at quality
        // 0, with no metadata registered for this file.
        Intent intent = new Intent(app, VideoProcessResultActivity.class)
                .putExtra("edit_video", video.getPath())
                .putExtra("file_path_data", video.getPath())
                .putExtra("quality", 0).putExtra("width", 640).putExtra("height", 360)
                .putExtra("edit_action_type", "1");
        VideoProcessResultActivity screen = Robolectric.buildActivity(VideoProcessResultActivity.class, intent).setup().get();
        // Gives the compression attempt time to fail and post its toast.
        settle(3000);
        assertEquals(screen.getString(R.string.failed_to_compress), ShadowToast.getTextOfLatestToast());
        // llCircleLayout must still be shown after the failure.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llCircleLayout).getVisibility());
    }

    @Test
    public void aRecordingIsSavedAsAGifThatADecoderReads() throws Exception {
        File video = ListsTest.video("Recording_a.mp4", System.currentTimeMillis());
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(video));
        // A 600 ms clip with frames at 0, 200 000 and 400 000 µs gives three frames 200 ms apart,
        // of which only the middle one is red.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(i == 1 ? Color.RED : Color.BLUE);
            ShadowMediaMetadataRetriever.addFrame(source, i * 200_000L, frame);
        }
        // The loop below polls up to 50 times, settle(100) each, until the GIF exists and a toast
        // has appeared, because the save completes later.
        GifSaver saver = new GifSaver(app);
        saver.setSource(Uri.fromFile(video));
        saver.save();
        // The GIF takes the recording's base name with a .gif ending, in the movies directory.
        File gif = new File(MediaStorage.getMoviesDirPath(), "Recording_a.gif");
        for (int i = 0; i < 50 && !(gif.exists() && ShadowToast.getTextOfLatestToast() != null); i++) settle(100);
        // Decoding with javax.imageio, apart from the app's own code, checks that other software
        // can read the output as a GIF.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) scans the whole file, so 3 proves that each source frame was
            // written once.
            assertEquals(3, reader.getNumImages(true));
            // The 64-pixel-wide frames come out 320 wide, five times larger.
            assertEquals(320, reader.getWidth(0));
            // At the source's 64:36 shape, a 320-wide frame is 180 tall, so (160, 90) is its
            // centre; in the second frame that pixel must be pure red once alpha is masked off.
            int middle = reader.read(1).getRGB(160, 90);
            assertEquals(0xFF0000, middle & 0xFFFFFF);
        }
    }

    @Test
    public void aTrimTheTrimmerRefusesEndsInTheFailureMessage() throws Exception {
        // The recording's size cannot be read, so the trim's output format cannot be made.
        File video = new File(MediaStorage.getMoviesDirPath(), "Recording_a.mp4");
        // The directory must exist before the empty file is created in it.
        MediaStorage.ensureMoviesDir();
        // Opening and closing the stream leaves a zero-byte file.
        new java.io.FileOutputStream(video).close();
        // Unlike editor(), this registers no width or height, which is why the editor is built by
        // hand here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        Intent intent = new Intent(app, EditVideoActivity.class)
                .putExtra("file_path_data", video.getPath())
                .putExtra("edit_video", Uri.fromFile(video).toString())
                .putExtra("edit_action_type", "0");
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        editor.findViewById(R.id.btn_trim).performClick();
        // The processing screen is built from the intent that the trim button sent.
        VideoProcessResultActivity screen = Robolectric.buildActivity(VideoProcessResultActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        settle(0);
        // The trimmer's refusal must surface as the failed_to_trim toast.
        assertEquals(screen.getString(R.string.failed_to_trim), ShadowToast.getTextOfLatestToast());
    }
}
