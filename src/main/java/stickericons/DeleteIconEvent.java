/*
 * Removes the view's current sticker when the touch ends.
 */
package stickericons;

import android.view.MotionEvent;

import sticker.StickerIconEvent;
import sticker.StickerView;

/** Removes the selected sticker. */
public class DeleteIconEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        view.removeSticker(view.getCurrentSticker());
    }
}
