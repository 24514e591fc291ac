/*
 * Saves a recording as an animated GIF in the recordings folder. save runs on a new thread: it
 * samples up to 50 frames, 200 ms apart, with MediaMetadataRetriever, scales each to 320 px wide
 * with the first frame's aspect ratio, and feeds them to GifEncoder. When it is done, a toast on
 * the main thread names the file or reports failure. setSource must be called before save.
 */
package app.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valsalix.screenrecorder.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.recorder.MediaStorage;

/**
 * Turns a recording into an animated GIF beside the recordings: frames are taken from the video
 * every 200 ms (at most 50), scaled to 320 px wide and encoded by GifEncoder.
 */
public class GifSaver {
    static final int FRAME_INTERVAL_MS = 200;
    static final int MAX_FRAMES = 50;
    static final int GIF_WIDTH = 320;
    private final Context context;
    private Uri source;

    public GifSaver(Context context) {
        this.context = context;
    }

    public void setSource(Uri source) {
        this.source = source;
    }

    /** Encodes on a background thread and tells the user where the GIF went. */
    public void save() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The GIF is named after the video's last path segment, so a second save of the same
            // video overwrites it.
            File gif = new File(MediaStorage.getMoviesDirPath(), gifName(source.getLastPathSegment()));
            boolean saved;
            try {
                writeGif(gif);
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed encode leaves no partial file behind; the stream has already been
                // closed by try-with-resources.
                gif.delete();
                saved = false;
            }
            final boolean ok = saved;
            main.post(() -> Toast.makeText(context, ok ? context.getString(R.string.gif_saved, gif.getName())
                    : context.getString(R.string.gif_failed), Toast.LENGTH_SHORT).show());
        }).start();
    }

    /** "clip.mp4" gives "clip.gif". */
    static String gifName(String videoName) {
        int dot = videoName.lastIndexOf('.');
        return (dot > 0 ? videoName.substring(0, dot) : videoName) + ".gif";
    }

    private void writeGif(File gif) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source);
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // The frame count is duration / 200 clamped to 1 to 50: a 3000 ms video gives 15
            // frames, a 20 s video gives 50, and a 100 ms video still gives 1.
            int frames = (int) Math.max(1, Math.min(MAX_FRAMES, duration / FRAME_INTERVAL_MS));
            GifEncoder encoder = null;
            int height = 0;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gif))) {
                for (int i = 0; i < frames; i++) {
                    // getFrameAtTime takes microseconds, so frame i is taken at i * 200 ms.
                    Bitmap frame = retriever.getFrameAtTime(i * FRAME_INTERVAL_MS * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                    // Frames that cannot be decoded are skipped, so the GIF may end up with fewer
                    // frames than planned.
                    if (frame == null) continue;
                    if (encoder == null) {
                        // The height is fixed by the first decoded frame: a 1080 x 1920 frame
                        // gives 1920 * 320 / 1080 = 568.9, rounded to 569.
                        height = Math.max(1, Math.round((float) frame.getHeight() * GIF_WIDTH / frame.getWidth()));
                        encoder = new GifEncoder(out, GIF_WIDTH, height);
                    }
                    int[] pixels = new int[GIF_WIDTH * height];
                    Bitmap.createScaledBitmap(frame, GIF_WIDTH, height, true).getPixels(pixels, 0, GIF_WIDTH, 0, 0, GIF_WIDTH, height);
                    // A delay of 20 centiseconds matches the 200 ms sampling step, so the GIF
                    // plays at the video's speed.
                    encoder.addFrame(pixels, FRAME_INTERVAL_MS / 10);
                }
                // The IOException reaches save's catch, which deletes the empty file.
                if (encoder == null) throw new IOException("No frames in " + source);
                encoder.finish();
            }
        } finally {
            retriever.release();
        }
    }
}
