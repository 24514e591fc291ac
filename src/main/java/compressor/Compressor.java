/*
 * Re-encodes one video file through the MediaTransformer that CompressorHelper shares. start
 * builds the target H.264 format with videoFormat, gives LiTr the source as a file Uri, the output
 * path and a fresh random request id, and relays LiTr's callbacks to the CompressListener. The
 * listener gets onStart, then progress updates, then exactly one onFinished: true when the
 * transform completes, false when it is cancelled or fails.
 */
package compressor;

import android.media.MediaFormat;
import android.net.Uri;

import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.TransformationOptions;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;
import com.valsalix.screenrecorder.App;

import java.io.File;
import java.util.List;
import java.util.UUID;

import callback.CompressListener;

/**
 * Re-encodes a video to H.264 at the chosen size, with a bit rate set by the quality level
 * (0 high, 1 medium, 2 low); the audio track is kept as it is.
 */
public class Compressor {
    /**
     * Bits per pixel per frame, indexed by the quality level.
     */
    private static final float[] BITS_PER_PIXEL = {0.2f, 0.1f, 0.05f};
    private static final int FRAME_RATE = 30;
    private final String videoPath;
    private final String outputPath;
    private final int width;
    private final int height;
    private final int quality;
    private final CompressListener listener;

    public Compressor(String videoPath, String outputPath, int width, int height, int quality, CompressListener listener) {
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.listener = listener;
    }

    /** The target format: 1280x720 at high quality gives 1280 * 720 * 30 * 0.2 = 5,529,600 bps. */
    static MediaFormat videoFormat(int width, int height, int quality) {
        // The quality is clamped to 0..2, so -1 uses the high rate and 5 uses the low one.
        float bitsPerPixel = BITS_PER_PIXEL[Math.max(0, Math.min(BITS_PER_PIXEL.length - 1, quality))];
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // At 1920x1080 and medium quality this is 1920 * 1080 * 30 * 0.1 = 6,220,800 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.round(width * height * FRAME_RATE * bitsPerPixel));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        return format;
    }

    public void start() {
        // Granularity 100 sets how finely LiTr reports progress to onProgress.
        TransformationOptions options = new TransformationOptions.Builder().setGranularity(100).build();
        // A random id makes each call its own request on the shared transformer; the callbacks
        // below ignore the id. The null audio format is what keeps the audio track as it is.
        CompressorHelper.getTransformer(App.getInstance()).transform(UUID.randomUUID().toString(),
                Uri.fromFile(new File(videoPath)), outputPath, videoFormat(width, height, quality), null,
                new TransformationListener() {
                    @Override
                    public void onStarted(String id) {
                        listener.onStart();
                    }

                    @Override
                    public void onProgress(String id, float progress) {
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onCompleted(String id, List<TrackTransformationInfo> info) {
                        listener.onFinished(true);
                    }

                    @Override
                    public void onCancelled(String id, List<TrackTransformationInfo> info) {
                        listener.onFinished(false);
                    }

                    @Override
                    public void onError(String id, Throwable error, List<TrackTransformationInfo> info) {
                        // Errors are reported the same way as cancellation, and the Throwable is
                        // not passed on.
                        listener.onFinished(false);
                    }
                }, options);
    }
}
