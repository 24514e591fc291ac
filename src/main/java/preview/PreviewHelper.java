package preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

import layers.ImageLayerHelper;

/**
 * The fit tool: the whole picture in a square, on a blurred copy of itself that fills the square.
 * Apply hands the square picture to the listener.
 */
public class PreviewHelper {

    public interface OnPreviewListener {
        void onOverlayBitmap(Bitmap bitmap);
    }

    /** The square of the longer side: the blurred picture fills it, the sharp one fits inside. */
    static Bitmap fit(Bitmap picture, Bitmap blurred) {
        int side = Math.max(picture.getWidth(), picture.getHeight());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        RectF square = new RectF(0, 0, side, side);
        Matrix fill = new Matrix();
        fill.setRectToRect(new RectF(0, 0, blurred.getWidth(), blurred.getHeight()), square, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(blurred, fill, null);
        canvas.drawBitmap(picture, (side - picture.getWidth()) / 2f, (side - picture.getHeight()) / 2f, null);
        return out;
    }

    public static void show(Activity activity, OnPreviewListener listener, Bitmap picture, Bitmap blurred) {
        Bitmap result = fit(picture, blurred);
        ImageView preview = new ImageView(activity);
        preview.setImageBitmap(result);
        ImageLayerHelper.showPaintDialog(activity, preview, null, () -> listener.onOverlayBitmap(result));
    }
}
