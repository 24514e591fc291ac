/*
 * Lets the user pick a rectangle of a picture and returns that part. open puts a CropView into the
 * paint dialog from ImageLayerHelper, and the dialog's apply action passes the original bitmap and
 * the view's current frame to crop. The frame is kept in picture coordinates and starts as the
 * whole picture. Drawing maps picture coordinates to the view through the fit-centre matrix, and
 * touches go through its inverse, so the frame does not depend on the view's size.
 */
package crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import layers.ImageLayerHelper;
import layers.LayerPaintView;

/**
 * The crop tool: a frame over the picture whose corners and body are dragged; Apply hands the
 * framed part to the listener.
 */
public class CropTool {

    public interface OnCropListener {
        void onBitmapApplied(Bitmap bitmap);
    }

    public static void open(Activity activity, OnCropListener listener, Bitmap bitmap) {
        CropView cropView = new CropView(activity, bitmap);
        // The frame is read only when apply runs, so the crop uses the last drag.
        ImageLayerHelper.showPaintDialog(activity, cropView, null, () -> listener.onBitmapApplied(crop(bitmap, cropView.frame)));
    }

    /** The part of the picture inside the frame, given in picture coordinates and kept inside it. */
    static Bitmap crop(Bitmap bitmap, RectF frame) {
        // Edges are rounded and then clamped to the picture: frame (10.4, -2, 300.6, 200) on a
        // 300x150 picture gives left 10, top 0, right 300 and bottom 150, so a 290x150 crop.
        // Math.max(1, ...) keeps both sides at least 1 pixel, because createBitmap rejects a zero
        // size.
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int right = Math.min(bitmap.getWidth(), Math.round(frame.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(frame.bottom));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    static class CropView extends View {
        private final Bitmap bitmap;
        /** The frame in picture coordinates. */
        final RectF frame;
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint();
        /**
         * -1 means nothing is dragged, 0 to 3 are the corners (top left, top right, bottom left,
         * bottom right) and 4 is the whole frame.
         */
        private int dragged = -1;
        /**
         * The previous touch in picture coordinates, used to turn each move into a delta.
         */
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            frame = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4);
            framePaint.setColor(Color.WHITE);
            shade.setColor(0x88000000);
        }

        private Matrix toView() {
            // Rebuilt on every call, so it follows the current view size.
            return LayerPaintView.fitCenter(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(toView());
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Four shade bands cover the picture outside the frame, one above, one below, then
            // left and right between them, so none overlap.
            canvas.drawRect(0, 0, bitmap.getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, bitmap.getWidth(), bitmap.getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, bitmap.getWidth(), frame.bottom, shade);
            canvas.drawRect(frame, framePaint);
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Maps the touch from view to picture coordinates through the inverse of the drawing
            // matrix.
            Matrix toPicture = new Matrix();
            toView().invert(toPicture);
            float[] p = {event.getX(), event.getY()};
            toPicture.mapPoints(p);
            // The grab radius is a twelfth of the longer side, 100 picture pixels on a 1200x800
            // picture; it is also the smallest width and height the frame can be dragged to.
            float grab = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 12f;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
                // A touch inside the frame drags the body, but a corner within the grab radius
                // overrides it, and with several near corners the last one in the list wins. A
                // touch outside both leaves -1, so the moves are ignored.
                dragged = frame.contains(p[0], p[1]) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(p[0] - corners[i][0], p[1] - corners[i][1]) < grab) dragged = i;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragged >= 0) {
                // lastX and lastY are set at the end of every event, including ACTION_DOWN, so the
                // first move measures from the point where the finger went down.
                float dx = p[0] - lastX, dy = p[1] - lastY;
                float min = grab;
                if (dragged == 4) {
                    // The delta is clamped so the frame stays inside the picture: with left at 20
                    // and dx of -50, dx becomes -20.
                    dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
                    dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else {
                    // Each dragged edge is clamped between the picture border and the opposite
                    // edge minus the minimum size; corners 0 and 2 move the left edge, 0 and 1 the
                    // top, and so on.
                    if (dragged == 0 || dragged == 2) frame.left = Math.max(0, Math.min(frame.right - min, frame.left + dx));
                    if (dragged == 1 || dragged == 3) frame.right = Math.min(bitmap.getWidth(), Math.max(frame.left + min, frame.right + dx));
                    if (dragged == 0 || dragged == 1) frame.top = Math.max(0, Math.min(frame.bottom - min, frame.top + dy));
                    if (dragged == 2 || dragged == 3) frame.bottom = Math.min(bitmap.getHeight(), Math.max(frame.top + min, frame.bottom + dy));
                }
                invalidate();
            }
            lastX = p[0];
            lastY = p[1];
            // Every event is consumed, even outside the frame, so the rest of the gesture still
            // arrives here.
            return true;
        }
    }
}
