package app.recorder;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen size figures for the recording resolutions; a resolution's height is the screen's shorter
 * side.
 */
public class DisplayInfo {

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The shorter side. */
    public static int getHeight(Point size) {
        return Math.min(size.x, size.y);
    }

    /** Longer side over shorter side: 1080 x 2340 gives 2.1667. */
    public static float getAspectRatio(Point size) {
        return (float) Math.max(size.x, size.y) / Math.min(size.x, size.y);
    }

    /** The longer side for a shorter side of height, rounded to an even number for the encoder. */
    public static int getWidthForHeight(int height, float aspectRatio) {
        int width = Math.round(height * aspectRatio);
        return width - width % 2;
    }
}
