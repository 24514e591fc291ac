package colorpicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;
import com.valsalix.screenrecorder.tools.watermark.colorpicker.ColorPickerDialog;

/**
 * The colour tool: a colour chosen in the colour picker tints the picture.
 */
public class ColorPickerHelper {

    /** The picture multiplied by the colour, so white takes the colour and black stays black. */
    static Bitmap tint(Bitmap picture, int color) {
        Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        new Canvas(out).drawBitmap(picture, 0, 0, paint);
        return out;
    }

    public static void show(EditImageActivity activity, Bitmap picture) {
        ColorPickerDialog dialog = new ColorPickerDialog(activity, 0xFFFFFFFF, activity.getString(R.string.dialog_color_picker));
        dialog.setOnColorChangedListener(color -> activity.onBitmapApplied(tint(picture, color)));
        dialog.show();
    }
}
