/*
 * Drives brush editing on a PhotoEditorView and hands back the edited picture. Building it creates
 * a BrushDrawingView, makes this object its owner and installs the view as the editor's brush
 * layer. The setters write straight into the drawing view's fields, and the strokes stay there in
 * picture coordinates. getBrushProcessor paints them onto a picture, commitBrush then forgets
 * them, and the listener is given the stroke count after each stroke, undo and redo.
 */
package editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.valsalix.screenrecorder.tools.imageedit.photoeditor.PhotoEditorView;

import java.util.List;

import effects.EffectHelper;

/**
 * Edits the picture of a PhotoEditorView: brush drawing (colour, blur and magic brushes and the
 * eraser) with undo and redo, filters, and the composed picture with its stickers.
 */
public class PhotoEditor {
    private final PhotoEditorView editorView;
    private final BrushDrawingView drawingView;
    private BitmapResultListener listener;
    /**
     * Remembered apart from the view's type so that setting a size or colour after setEraserMode
     * switches back to this brush.
     */
    private int brushType = BrushDrawingView.TYPE_COLOR;

    private PhotoEditor(Builder builder) {
        editorView = builder.editorView;
        drawingView = new BrushDrawingView(builder.context);
        drawingView.owner = this;
        editorView.setBrushLayer(drawingView);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView editorView;

        public Builder(Context context, PhotoEditorView editorView) {
            this.context = context;
            this.editorView = editorView;
        }

        /** Child views stay enabled; the brush layer takes touches only in drawing mode. */
        public Builder setChildrenEnabled(boolean enabled) {
            editorView.setEnabled(enabled);
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    public void setOnPhotoEditorListener(BitmapResultListener listener) {
        this.listener = listener;
    }

    /**
     * The blurred copy is made only here, so blur has to be selected before drawing mode is
     * switched on for blur strokes to show blur; the picture's size also fixes how touches map
     * onto it.
     */
    public void setBrushDrawingMode(boolean enabled) {
        if (enabled) {
            Bitmap picture = editorView.getCurrentBitmap();
            if (picture != null) {
                // The blur uses a box radius of 8.
                drawingView.setPicture(picture, brushType == BrushDrawingView.TYPE_BLUR ? EffectHelper.createBlur(picture, 8) : null);
            }
        }
        // Turning drawing off keeps the strokes; it only stops touches.
        drawingView.drawingEnabled = enabled;
    }

    /** 1 colour, 2 blur, 3 magic brush. */
    public void setBrushType(int type) {
        brushType = type;
        drawingView.type = type;
    }

    public void setBrushSize(float size) {
        drawingView.brushSize = size;
        // Choosing a size or colour also leaves eraser mode; setBrushColor does the same.
        drawingView.type = brushType;
    }

    public void setBrushColor(int color) {
        drawingView.color = color;
        drawingView.type = brushType;
    }

    public void setBrush(Brush brush) {
        drawingView.brush = brush;
    }

    public void setEraserSize(float size) {
        drawingView.eraserSize = size;
    }

    public void setEraserMode() {
        // brushType is left as it is, so the next size or colour call switches back to it.
        drawingView.type = BrushDrawingView.TYPE_ERASER;
    }

    public boolean undo() {
        List<BrushDrawingView.Stroke> strokes = drawingView.strokes;
        if (strokes.isEmpty()) return false;
        // Moves the newest stroke onto the redo stack; with 3 strokes the listener then hears
        // onRemoveView with 2.
        drawingView.undone.add(strokes.remove(strokes.size() - 1));
        drawingView.invalidate();
        if (listener != null) listener.onRemoveView(ViewType.BRUSH_DRAWING, strokes.size());
        return true;
    }

    public boolean redo() {
        List<BrushDrawingView.Stroke> undone = drawingView.undone;
        if (undone.isEmpty()) return false;
        // The most recently undone stroke goes back on top; a new stroke clears this stack in the
        // drawing view.
        drawingView.strokes.add(undone.remove(undone.size() - 1));
        drawingView.invalidate();
        if (listener != null) listener.onAddView(ViewType.BRUSH_DRAWING, drawingView.strokes.size());
        return true;
    }

    void onStrokeStarted() {
        if (listener != null) listener.onStartViewChange(ViewType.BRUSH_DRAWING);
    }

    void onStrokeEnded() {
        if (listener != null) {
            listener.onStopViewChange(ViewType.BRUSH_DRAWING);
            // The count includes the stroke that has just ended.
            listener.onAddView(ViewType.BRUSH_DRAWING, drawingView.strokes.size());
        }
    }

    /** Paints the strokes onto a picture of the size they were drawn over. */
    public interface BrushProcessor {
        Bitmap process(Bitmap picture);
    }

    public BrushProcessor getBrushProcessor() {
        return picture -> {
            // The strokes go onto a mutable ARGB_8888 copy, so the given picture is left as it is.
            Bitmap out = picture.copy(Bitmap.Config.ARGB_8888, true);
            // The blur is made from the picture passed in, and only when the current type or some
            // stroke needs it.
            Bitmap blurred = brushType == BrushDrawingView.TYPE_BLUR || hasBlurStroke() ? EffectHelper.createBlur(picture, 8) : null;
            // The stroke coordinates line up only if this picture has the size that setPicture was
            // given.
            BrushDrawingView.drawStrokes(new Canvas(out), drawingView.strokes, blurred);
            return out;
        };
    }

    private boolean hasBlurStroke() {
        for (BrushDrawingView.Stroke stroke : drawingView.strokes) {
            if (stroke.type == BrushDrawingView.TYPE_BLUR) return true;
        }
        return false;
    }

    /** Forgets the strokes once they are painted into the picture. */
    public void commitBrush() {
        // Clears the redo stack too, and the listener is told that no strokes remain.
        drawingView.strokes.clear();
        drawingView.undone.clear();
        drawingView.invalidate();
        if (listener != null) listener.onRemoveViewCount(0);
    }

    public void setFilterEffect(String config) {
        editorView.setFilterEffect(config);
    }

    public void setAdjustFilter(String config) {
        editorView.setFilterEffect(config);
    }

    /** The picture with its brush strokes and stickers, handed over on the main thread. */
    public void getBitmapAsync(BitmapCallback callback) {
        // Posted to the main looper even when called from it, so the callback runs later and never
        // inside this call; composing runs on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(editorView.composeBitmap(getBrushProcessor())));
    }
}
