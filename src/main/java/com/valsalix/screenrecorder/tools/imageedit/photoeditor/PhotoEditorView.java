package com.valsalix.screenrecorder.tools.imageedit.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import editor.BitmapCallback;
import editor.PhotoEditor;
import sticker.Sticker;
import sticker.StickerView;

/**
 * The picture being edited with its filter view, the brush layer above it and the stickers on top.
 */
public class PhotoEditorView extends StickerView {
    private final FilterImageView filterView;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        filterView = new FilterImageView(context);
        addView(filterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view that PhotoEditor draws brush strokes on, laid over the picture. */
    public void setBrushLayer(View brushLayer) {
        addView(brushLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public FilterImageView getGLSurfaceView() {
        return filterView;
    }

    public void setImageSource(Bitmap bitmap) {
        filterView.setFilterWithConfig("");
        filterView.setImageBitmap(bitmap);
    }

    public Bitmap getCurrentBitmap() {
        return filterView.getImageBitmap();
    }

    public void setFilterEffect(String config) {
        filterView.setFilterWithConfig(config);
    }

    public void setFilterIntensity(float intensity) {
        filterView.setFilterIntensity(intensity);
    }

    /** The picture as shown, with its filter. */
    public void requestBitmap(BitmapCallback callback) {
        callback.onBitmapReady(filterView.getResultBitmap());
    }

    /** The picture with the brush strokes and the stickers, at the picture's own size. */
    public Bitmap composeBitmap(PhotoEditor.BrushProcessor brushes) {
        Bitmap picture = brushes.process(filterView.getResultBitmap());
        Canvas canvas = new Canvas(picture);
        Matrix viewToPicture = new Matrix();
        filterView.pictureToView().invert(viewToPicture);
        canvas.concat(viewToPicture);
        for (Sticker sticker : getStickers()) {
            sticker.draw(canvas);
        }
        return picture;
    }
}
