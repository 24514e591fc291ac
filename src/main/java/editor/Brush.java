package editor;

import android.graphics.Bitmap;

/** A magic brush: its picture is stamped along the stroke. */
public class Brush {
    private final Bitmap stamp;

    public Brush(Bitmap stamp) {
        this.stamp = stamp;
    }

    public Bitmap getStamp() {
        return stamp;
    }
}
