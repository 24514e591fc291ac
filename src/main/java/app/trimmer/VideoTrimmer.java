package app.trimmer;

import android.app.Activity;
import android.content.Intent;

import com.valsalix.screenrecorder.ui.VideoProcessResultActivity;

import java.io.File;

/**
 * Collects a trim request into TrimParams and opens VideoProcessResultActivity (action "0") to
 * carry it out. The range travels in whole seconds, which the processing screen reads back.
 */
public class VideoTrimmer {
    private final String videoUri;
    private final TrimParams params = new TrimParams();

    private VideoTrimmer(String videoUri) {
        this.videoUri = videoUri;
    }

    public static VideoTrimmer from(String videoUri) {
        return new VideoTrimmer(videoUri);
    }

    public VideoTrimmer setTrimType(TrimType trimType) {
        params.trimType = trimType;
        return this;
    }

    /** The range in milliseconds; its markers are kept in seconds. */
    public VideoTrimmer setRange(long startMillis, long endMillis) {
        params.startMs = startMillis;
        params.endMs = endMillis;
        params.segmentMarkers = new long[]{startMillis / 1000, endMillis / 1000};
        return this;
    }

    public VideoTrimmer setConfig(TrimConfig config) {
        params.config = config;
        return this;
    }

    /** The folder that the trimmed video goes to, ending in a separator. */
    public VideoTrimmer setDestination(String directory) {
        params.filePath = directory;
        return this;
    }

    public void start(Activity activity, File sourceFile) {
        params.outputPath = sourceFile.getName();
        Intent intent = new Intent(activity, VideoProcessResultActivity.class);
        intent.putExtra("trim_video_uri", videoUri);
        intent.putExtra("trim_video_option", params);
        intent.putExtra("file_path_data", sourceFile.getPath());
        intent.putExtra("edit_action_type", "0");
        activity.startActivity(intent);
    }
}
