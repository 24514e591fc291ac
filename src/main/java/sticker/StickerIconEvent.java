package sticker;

import android.view.MotionEvent;

/** What a sticker's corner icon does while it is pressed, dragged and let go. */
public interface StickerIconEvent {
    void onActionDown(StickerView view, MotionEvent event);

    void onActionMove(StickerView view, MotionEvent event);

    void onActionUp(StickerView view, MotionEvent event);
}
