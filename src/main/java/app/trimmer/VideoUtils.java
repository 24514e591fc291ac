/*
 * Maps trim types to integers and reads a video's pixel size from its metadata.
 */
package app.trimmer;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class VideoUtils {

    public static int trimTypeValue(TrimType trimType) {
        // Results equal the enum ordinals 0 to 3; a null type throws NullPointerException at the
        // switch.
        switch (trimType) {
            default:
            case DEFAULT:
                return 0;
            case FIXED_DURATION:
                return 1;
            case MIN_DURATION:
                return 2;
            case MIN_MAX_DURATION:
                return 3;
        }
    }

    /**
     * Returns {width, height} from the media metadata, or null on any failure, such as an
     * unreadable source or a missing dimension tag making parseInt throw; the retriever is
     * released on both paths.
     */
    public static int[] getVideoDimensions(Activity activity, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, uri);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retriever.release();
            return new int[]{width, height};
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

}
