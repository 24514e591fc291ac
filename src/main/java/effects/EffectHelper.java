/*
 * Holds the photo effects: filter and overlay rule strings run by CGENativeLibrary, and blur,
 * mosaic and grey pictures computed in Java. The thumbnail builders run every rule of one array on
 * a thumbnail, so thumbnail i shows rule i. The pixel effects read the source into an ARGB int
 * array, change the array and return a new ARGB_8888 bitmap, leaving the source as it is.
 */
package effects;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.wysaid.nativePort.CGENativeLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture effects: filter and overlay rules with their thumbnails, and blur, mosaic and the
 * grey picture of the colour splash, computed on the pixels.
 */
public class EffectHelper {
    /** Filter rules for CGENativeLibrary; the first leaves the picture as it is. */
    public static final String[] FILTER_NAMES = {
            "",
            "@adjust saturation 0",
            "@adjust saturation 1.6",
            "@adjust contrast 1.4",
            "@adjust brightness 0.15",
            "@adjust exposure -0.5",
            "@matrix 0.393 0.769 0.189 0 0 0.349 0.686 0.168 0 0 0.272 0.534 0.131 0 0 0 0 0 1 0",
            "@matrix -1 0 0 0 255 0 -1 0 0 255 0 0 -1 0 255 0 0 0 1 0",
    };

    /** Colour washes laid over the picture. */
    public static final String[] OVERLAY_NAMES = {
            "@matrix 1 0 0 0 60 0 1 0 0 20 0 0 1 0 0 0 0 0 1 0",
            "@matrix 1 0 0 0 0 0 1 0 0 20 0 0 1 0 60 0 0 0 1 0",
            "@matrix 1 0 0 0 40 0 1 0 0 0 0 0 1 0 40 0 0 0 1 0",
            "@matrix 0.8 0 0 0 0 0 1 0 0 30 0 0 0.8 0 0 0 0 0 1 0",
    };

    private static List<Bitmap> thumbnails(Bitmap thumbnail, String[] rules) {
        List<Bitmap> result = new ArrayList<>();
        for (String rule : rules) {
            // Intensity 1 applies each rule at full strength.
            result.add(CGENativeLibrary.filterImage_MultipleEffects(thumbnail, rule, 1f));
        }
        return result;
    }

    public static List<Bitmap> createFilterThumbnails(Bitmap thumbnail) {
        return thumbnails(thumbnail, FILTER_NAMES);
    }

    public static List<Bitmap> createOverlayThumbnails(Bitmap thumbnail) {
        return thumbnails(thumbnail, OVERLAY_NAMES);
    }

    /** A box blur of the given radius, run horizontally then vertically. */
    public static Bitmap createBlur(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // The horizontal pass goes from pixels into pass, and the vertical pass writes back into
        // pixels, so two buffers are enough.
        int[] pass = new int[w * h];
        boxBlur(pixels, pass, w, h, radius, true);
        boxBlur(pass, pixels, w, h, radius, false);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut at the edges, and n counts only the pixels inside it: with
                // radius 8, i = 0 averages 9 pixels, while a pixel in the middle averages 17.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    // Horizontally a line is a row, so the index is line * w + k; vertically it is
                    // a column, so the index is k * w + line.
                    int c = in[horizontal ? line * w + k : k * w + line];
                    // The unsigned shift keeps alpha positive. All four channels are averaged on
                    // their own, and the integer division rounds down.
                    a += c >>> 24;
                    r += c >> 16 & 0xFF;
                    g += c >> 8 & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    /** Blocks of a 64th of the longer side, each filled with the colour at its centre. */
    public static Bitmap createMosaic(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        // A 1280x720 picture gives blocks of 20 pixels; a 100x50 one gives 1, which is raised to
        // 2.
        int block = Math.max(2, Math.max(w, h) / 64);
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int top = 0; top < h; top += block) {
            for (int left = 0; left < w; left += block) {
                // The sample point lies inside its own block, clamped for the part blocks at the
                // right and bottom edges, so changing the array in place never reads a pixel that
                // has already been overwritten.
                int color = pixels[Math.min(h - 1, top + block / 2) * w + Math.min(w - 1, left + block / 2)];
                for (int y = top; y < Math.min(h, top + block); y++) {
                    for (int x = left; x < Math.min(w, left + block); x++) {
                        pixels[y * w + x] = color;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The picture in grey, which the colour splash paints colour back into. */
    public static Bitmap createSplash(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Weights of 299, 587 and 114 out of 1000 for red, green and blue, with integer
            // division; white stays 255.
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            // Alpha is kept, so transparent areas stay transparent.
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
