package sticker;

import android.view.MotionEvent;

/** What a sticker's corner icon does while it is pressed, dragged and let go. */
public interface StickerIconEvent {
    default void onActionDown(StickerView view, MotionEvent event) {
    }

    default void onActionMove(StickerView view, MotionEvent event) {
    }

    default void onActionUp(StickerView view, MotionEvent event) {
    }
}
