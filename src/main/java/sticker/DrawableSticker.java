/*
 * Draws a drawable at its intrinsic size inside the transform that Sticker applies.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A picture sticker. */
public class DrawableSticker extends Sticker {
    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        // Bounds are set once here, matching getWidth and getHeight.
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public int getWidth() {
        // Drawables without an intrinsic size report -1, so the size is held at 1 or more.
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    @Override
    public int getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    protected void drawContent(Canvas canvas, int alpha) {
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }
}
