/*
 * Mirrors the view's current sticker when the touch ends; StickerView does the flipping.
 */
package stickericons;

import android.view.MotionEvent;

import sticker.StickerIconEvent;
import sticker.StickerView;

/** Mirrors the selected sticker. */
public class FlipIconEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        view.flipSticker(view.getCurrentSticker());
    }
}
