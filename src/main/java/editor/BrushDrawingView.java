/*
 * Records and draws the brush strokes for PhotoEditor, which creates this view, sets its fields
 * directly and is told when a stroke starts and ends. A touch is mapped into picture coordinates:
 * ACTION_DOWN starts a new stroke with the current settings and clears the redo list, and later
 * moves add points to it. onDraw draws the strokes under the picture-to-view matrix, and
 * PhotoEditor calls the same static drawStrokes to paint them onto a full-size picture, which
 * works because the points are stored in picture coordinates.
 */
package editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import layers.LayerPaintView;

/**
 * The layer that brush strokes are drawn on, in the coordinates of the picture it lies over:
 * colour strokes, blur strokes (the blurred picture seen through the stroke), magic strokes
 * (a brush picture stamped along it) and eraser strokes that clear the strokes under them.
 */
class BrushDrawingView extends View {
    /**
     * Types 1 to 3 match the values PhotoEditor.setBrushType takes; the eraser is set only by
     * setEraserMode.
     */
    static final int TYPE_COLOR = 1, TYPE_BLUR = 2, TYPE_MAGIC = 3, TYPE_ERASER = 4;

    /**
     * A stroke captures its type, colour, size and brush when it starts, so later setting changes
     * leave it as drawn; size and points are in picture units.
     */
    static class Stroke {
        final int type;
        final int color;
        final float size;
        final Brush brush;
        final List<float[]> points = new ArrayList<>();

        Stroke(int type, int color, float size, Brush brush) {
            this.type = type;
            this.color = color;
            this.size = size;
            this.brush = brush;
        }
    }

    /**
     * strokes holds the drawn strokes in drawing order; undone is the redo stack, with the last
     * undone stroke at its end.
     */
    final List<Stroke> strokes = new ArrayList<>();
    final List<Stroke> undone = new ArrayList<>();
    /**
     * The blurred picture that blur strokes reveal; while it is null, blur strokes are drawn in
     * their colour.
     */
    private Bitmap blurred;
    /**
     * 1 until setPicture gives the real size.
     */
    private int pictureWidth = 1, pictureHeight = 1;
    boolean drawingEnabled;
    int type = TYPE_COLOR;
    int color = 0xFFFF0000;
    float brushSize = 30;
    float eraserSize = 30;
    Brush brush;
    PhotoEditor owner;

    BrushDrawingView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setPicture(Bitmap picture, Bitmap blurredPicture) {
        pictureWidth = picture.getWidth();
        pictureHeight = picture.getHeight();
        blurred = blurredPicture;
        invalidate();
    }

    /** Maps the picture onto the view, fitted and centred. */
    private Matrix pictureToView() {
        return LayerPaintView.fitCenter(pictureWidth, pictureHeight, getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed when drawing is off, so they reach the views underneath. A
        // width of 0 means the view is not laid out yet, and the matrix cannot be inverted.
        if (!drawingEnabled || getWidth() == 0) return false;
        float[] point = {event.getX(), event.getY()};
        Matrix toPicture = new Matrix();
        pictureToView().invert(toPicture);
        toPicture.mapPoints(point);
        // Picture units per view pixel: a 2000 pixel wide picture shown 1000 pixels wide gives 2,
        // so a size of 30 becomes a 60 pixel stroke and looks the same thickness on screen
        // whatever the picture's resolution.
        float scale = toPicture.mapRadius(1f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(type, color, (type == TYPE_ERASER ? eraserSize : brushSize) * scale, brush);
                stroke.points.add(point);
                strokes.add(stroke);
                // A new stroke ends any redo.
                undone.clear();
                if (owner != null) owner.onStrokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                // Checked in case a move arrives with no stroke started.
                if (!strokes.isEmpty()) strokes.get(strokes.size() - 1).points.add(point);
                break;
            case MotionEvent.ACTION_UP:
                if (!strokes.isEmpty()) strokes.get(strokes.size() - 1).points.add(point);
                if (owner != null) owner.onStrokeEnded();
                break;
            default:
                // Other actions are not consumed, and nothing is redrawn.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0) return;
        canvas.save();
        canvas.concat(pictureToView());
        drawStrokes(canvas, strokes, blurred);
        canvas.restore();
    }

    /** Draws the strokes in picture coordinates on their own layer. */
    static void drawStrokes(Canvas canvas, List<Stroke> strokes, Bitmap blurred) {
        // An offscreen layer makes the eraser's CLEAR remove only strokes drawn earlier in this
        // call, not the picture underneath, because restoreToCount then blends the layer over the
        // canvas.
        int layer = canvas.saveLayer(null, null);
        for (Stroke stroke : strokes) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(stroke.size);
            // A magic stroke draws its stamp scaled to a size-by-size square centred on each
            // recorded point, with no line between them, so the spacing follows the touch events.
            if (stroke.type == TYPE_MAGIC && stroke.brush != null) {
                Bitmap stamp = stroke.brush.getStamp();
                float half = stroke.size / 2;
                for (float[] p : stroke.points) {
                    canvas.drawBitmap(stamp, null, new RectF(p[0] - half, p[1] - half, p[0] + half, p[1] + half), null);
                }
                continue;
            }
            if (stroke.type == TYPE_ERASER) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else if (stroke.type == TYPE_BLUR && blurred != null) {
                // The canvas is already in picture coordinates, so the shader lines up the blurred
                // picture with the picture beneath and the stroke shows the same spot blurred.
                paint.setShader(new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            } else {
                paint.setColor(stroke.color);
            }
            Path path = new Path();
            // There is always a first point, because ACTION_DOWN adds one when it creates the
            // stroke.
            float[] first = stroke.points.get(0);
            path.moveTo(first[0], first[1]);
            for (float[] p : stroke.points) path.lineTo(p[0], p[1]);
            // A tap leaves one point; the tiny extra segment lets the round cap draw a dot there.
            if (stroke.points.size() == 1) path.lineTo(first[0] + 0.1f, first[1]);
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(layer);
    }
}
