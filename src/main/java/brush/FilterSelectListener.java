package brush;

import editor.Brush;

/** Told of the magic brush chosen. */
public interface FilterSelectListener {
    void onStickerSelected(Brush brush);
}
