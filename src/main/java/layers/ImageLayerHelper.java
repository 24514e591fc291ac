package layers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valsalix.screenrecorder.R;

/**
 * The blur and colour-splash tools: the user paints the blurred picture over the original, or the
 * original colours over the grey picture, and Apply hands the result to the listener.
 */
public class ImageLayerHelper {

    public interface LayerListener {
        void onImageChanged(Bitmap bitmap);
    }

    public static void applyEffect(Activity activity, Bitmap background, Bitmap blur, Bitmap splash,
                                   LayerListener listener, boolean isSplash) {
        LayerPaintView paintView = isSplash
                ? new LayerPaintView(activity, splash, background)
                : new LayerPaintView(activity, background, blur);
        showPaintDialog(activity, paintView, null, () -> listener.onImageChanged(paintView.compose()));
    }

    /** A full-screen dialog with the tool's view, optional extra controls, and Cancel/Apply. */
    public static Dialog showPaintDialog(Activity activity, View paintView, View controls, Runnable onApply) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_layer_paint);
        ((FrameLayout) dialog.findViewById(R.id.layer_canvas)).addView(paintView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (controls != null) {
            ((FrameLayout) dialog.findViewById(R.id.layer_controls)).addView(controls);
        }
        dialog.findViewById(R.id.layer_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.layer_apply).setOnClickListener(v -> {
            onApply.run();
            dialog.dismiss();
        });
        dialog.show();
        return dialog;
    }
}
