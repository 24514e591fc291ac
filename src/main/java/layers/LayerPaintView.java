/*
 * Records finger strokes as paths in picture coordinates, each paired with the bitmap it paints,
 * and draws them over the base picture through a shader of that bitmap. Touches are mapped back
 * through the inverted fit-centre matrix, so onDraw on screen and compose at full size paint the
 * same pixels.
 */
package layers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a base picture; finger strokes paint a second picture of the same size over it. The
 * result is composed at the pictures' own size.
 */
public class LayerPaintView extends View {
    private final Bitmap base;
    private Bitmap layer;
    private final List<Path> strokes = new ArrayList<>();
    /**
     * Parallel to strokes: entry i is the layer that was current when stroke i began, so setLayer
     * changes only strokes started afterwards.
     */
    private final List<Bitmap> strokeLayers = new ArrayList<>();
    private float strokeWidth;

    public LayerPaintView(Context context, Bitmap base, Bitmap layer) {
        super(context);
        this.base = base;
        this.layer = layer;
        // A twentieth of the longer side, in picture pixels: a 1000x600 picture gives 50.
        strokeWidth = Math.max(base.getWidth(), base.getHeight()) / 20f;
    }

    /** The picture that later strokes paint. */
    public void setLayer(Bitmap layer) {
        this.layer = layer;
    }

    /** Maps a picture of the given size into a view of the given size, fitted and centred. */
    public static Matrix fitCenter(int pictureWidth, int pictureHeight, int viewWidth, int viewHeight) {
        Matrix m = new Matrix();
        // Example: a 2000x1000 picture in a 1000x1000 view scales by 0.5 to 1000x500 and shifts
        // down by 250.
        m.setRectToRect(new RectF(0, 0, pictureWidth, pictureHeight), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        return m;
    }

    private Matrix pictureToView() {
        return fitCenter(base.getWidth(), base.getHeight(), getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix toPicture = new Matrix();
        pictureToView().invert(toPicture);
        float[] p = {event.getX(), event.getY()};
        toPicture.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(p[0], p[1]);
                // A tiny second point gives a tap a segment to draw, so a single touch still
                // leaves a round dot.
                path.lineTo(p[0] + 0.1f, p[1]);
                strokes.add(path);
                strokeLayers.add(layer);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The release point is added as well; moves that arrive with no stroke started are
                // ignored.
                if (!strokes.isEmpty()) strokes.get(strokes.size() - 1).lineTo(p[0], p[1]);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(base, 0, 0, null);
        for (int i = 0; i < strokes.size(); i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The shader is unscaled in picture space, so the stroke shows the layer pixels
            // directly beneath the path; CLAMP repeats edge pixels beyond the layer's bounds.
            paint.setShader(new BitmapShader(strokeLayers.get(i), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawPath(strokes.get(i), paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(pictureToView());
        drawPicture(canvas);
        canvas.restore();
    }

    public Bitmap compose() {
        // Rendered without the view matrix, so the output has the base picture's own size and
        // resolution.
        Bitmap out = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(out));
        return out;
    }
}
