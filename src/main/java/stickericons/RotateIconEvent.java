package stickericons;

import android.view.MotionEvent;

import sticker.StickerIconEvent;
import sticker.StickerView;

/** Turns and scales the selected sticker as its corner is dragged. */
public class RotateIconEvent implements StickerIconEvent {
    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
        view.rotateAndScale(event);
    }
}
