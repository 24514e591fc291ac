/*
 * Remembers where its corner was last drawn and tests touches against that spot.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn at one corner of the selected sticker (0 left-top, 1 right-top, 2 left-bottom,
 * 3 right-bottom) that runs its event when touched.
 */
public class StickerIcon {
    /**
     * Half the side of the drawn square, in view pixels.
     */
    public static final float RADIUS = 30f;
    private final Drawable drawable;
    private final int gravity;
    private StickerIconEvent iconEvent;
    private float x, y;

    public StickerIcon(Drawable drawable, int gravity, String tag) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    StickerIconEvent getIconEvent() {
        return iconEvent;
    }

    int getGravity() {
        return gravity;
    }

    /**
     * StickerView calls this while drawing, so hit tests use the position from the last frame.
     */
    void moveTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    boolean isHit(float touchX, float touchY) {
        float dx = touchX - x, dy = touchY - y;
        // The hit area is a circle with a radius of 30 times the square root of 1.5, about 36.7
        // pixels, slightly wider than the drawn icon.
        return dx * dx + dy * dy <= RADIUS * RADIUS * 1.5f;
    }

    void draw(Canvas canvas) {
        drawable.setBounds((int) (x - RADIUS), (int) (y - RADIUS), (int) (x + RADIUS), (int) (y + RADIUS));
        drawable.draw(canvas);
    }
}
