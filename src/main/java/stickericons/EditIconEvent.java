package stickericons;

import android.view.MotionEvent;

import sticker.StickerIconEvent;
import sticker.StickerView;

/** Opens the selected text sticker in the text editor. */
public class EditIconEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        view.editSticker(view.getCurrentSticker());
    }
}
