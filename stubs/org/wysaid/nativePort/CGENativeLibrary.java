/*
 * Stand-in for org.wysaid.nativePort.CGENativeLibrary, a native GPU filter renderer that is not
 * served here. It applies a rule string's effects on the CPU with colour matrices:
 * "@adjust <brightness|contrast|saturation|exposure> <value>" and "@matrix <20 values>", blended
 * over the original by the intensity.
 */
package org.wysaid.nativePort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class CGENativeLibrary {
    private static LoadImageCallback loadImageCallback;

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bitmap, Object arg);
    }

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
    }

    /** The colour matrix of one "@adjust name value" rule, or null for a rule it does not know. */
    static ColorMatrix ruleMatrix(String name, float value) {
        ColorMatrix m = new ColorMatrix();
        switch (name) {
            case "brightness":
                float b = value * 255;
                m.set(new float[]{1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0});
                return m;
            case "contrast":
                float t = (1 - value) * 128;
                m.set(new float[]{value, 0, 0, 0, t, 0, value, 0, 0, t, 0, 0, value, 0, t, 0, 0, 0, 1, 0});
                return m;
            case "saturation":
                m.setSaturation(value);
                return m;
            case "exposure":
                float e = (float) Math.pow(2, value);
                m.setScale(e, e, e, 1);
                return m;
            default:
                return null;
        }
    }

    /** Applies every rule of the config in order, then mixes the result with the source by intensity. */
    public static Bitmap filterImage_MultipleEffects(Bitmap source, String config, float intensity) {
        ColorMatrix total = new ColorMatrix();
        String[] rules = config == null ? new String[0] : config.split("@");
        for (String rule : rules) {
            String[] parts = rule.trim().split("\\s+");
            if (parts.length >= 3 && parts[0].equals("adjust")) {
                ColorMatrix m = ruleMatrix(parts[1], Float.parseFloat(parts[2]));
                if (m != null) total.postConcat(m);
            } else if (parts.length >= 2 && parts[0].equals("matrix")) {
                float[] values = new float[20];
                for (int i = 0; i < 20 && i + 1 < parts.length; i++) values[i] = Float.parseFloat(parts[i + 1]);
                total.postConcat(new ColorMatrix(values));
            }
        }
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(total));
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, intensity)) * 255));
        canvas.drawBitmap(source, 0, 0, paint);
        return out;
    }
}
