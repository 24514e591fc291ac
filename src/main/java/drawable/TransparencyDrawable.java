/*
 * Draws an opaque checkerboard over its bounds, alternating a white tile and a light grey tile of
 * squareSize pixels, with the last row and column cut at the bounds.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard of square tiles, shown behind translucent colours.
 */
public class TransparencyDrawable extends Drawable {
    private final int squareSize;
    private final Paint light = new Paint();
    private final Paint dark = new Paint();

    public TransparencyDrawable(int squareSize) {
        // At least 1, so the draw loops always move forward.
        this.squareSize = Math.max(1, squareSize);
        light.setColor(0xffffffff);
        dark.setColor(0xffcbcbcb);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The parity of row plus column picks the paint, so the top-left tile is white. With a
        // width of 50 and tiles of 16, tiles start at 0, 16, 32 and 48, and the last is 2 pixels
        // wide.
        for (int top = bounds.top, row = 0; top < bounds.bottom; top += squareSize, row++) {
            for (int left = bounds.left, col = 0; left < bounds.right; left += squareSize, col++) {
                canvas.drawRect(left, top, Math.min(left + squareSize, bounds.right),
                        Math.min(top + squareSize, bounds.bottom), (row + col) % 2 == 0 ? light : dark);
            }
        }
    }

    /**
     * Alpha and colour filters are ignored; the tiles are always drawn fully opaque, as getOpacity
     * reports.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
