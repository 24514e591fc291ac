package texteditor;

import android.graphics.Color;

/** The text of a text sticker with its colour and size in sp. */
public class TextInfo {
    public String text;
    public int textColor = Color.WHITE;
    public float textSize = 28;

    public TextInfo(String text) {
        this.text = text;
    }
}
