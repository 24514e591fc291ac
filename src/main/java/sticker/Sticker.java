package sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Something placed over the picture: its content is drawn through a matrix that moves, scales,
 * rotates and flips it. Alpha runs from 0 to 255.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private int alpha = 255;
    private boolean flipped;
    private boolean editable = true;

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract void drawContent(Canvas canvas, int alpha);

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flipped) {
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        drawContent(canvas, alpha);
        canvas.restore();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** A sticker whose text is being edited cannot be picked up. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The four corners on the view: left-top, right-top, left-bottom, right-bottom, as x,y pairs. */
    public float[] getMappedCorners() {
        float[] corners = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(corners);
        return corners;
    }

    public float[] getMappedCenter() {
        float[] center = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(center);
        return center;
    }

    /** True when the view point lies on the sticker. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new RectF(0, 0, getWidth(), getHeight()).contains(point[0], point[1]);
    }
}
