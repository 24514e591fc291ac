/*
 * Draws one line of text as a sticker sized to the text's measured ink bounds. The constructor
 * sets up the paint from the TextInfo and measures once, and width, height and drawing all use
 * that stored rectangle.
 */
package sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import texteditor.TextInfo;

/** A line of text in the colour and size that the text editor gave. */
public class TextSticker extends Sticker {
    private final TextInfo info;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    public TextSticker(Context context, TextInfo info) {
        this.info = info;
        // textSize is in sp, so it is scaled to pixels: 28 sp at scaledDensity 3 gives 84 px.
        paint.setTextSize(info.textSize * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(info.textColor);
        measure();
    }

    private void measure() {
        String text = info.text.isEmpty() ? " " : info.text;
        paint.getTextBounds(text, 0, text.length(), bounds);
    }

    public String getText() {
        return info.text;
    }

    public void setTextColor(int color) {
        info.textColor = color;
        paint.setColor(color);
    }

    @Override
    public int getWidth() {
        return Math.max(1, bounds.width());
    }

    @Override
    public int getHeight() {
        return Math.max(1, bounds.height());
    }

    @Override
    protected void drawContent(Canvas canvas, int alpha) {
        paint.setAlpha(alpha);
        // bounds.top is negative because the ink rises above the baseline. Shifting by -left and
        // -top moves the ink's top-left corner to the sticker's origin.
        canvas.drawText(info.text, -bounds.left, -bounds.top, paint);
    }
}
