package com.valsalix.screenrecorder.tools.imageedit.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import org.wysaid.nativePort.CGENativeLibrary;

import layers.LayerPaintView;

/**
 * Shows the picture with the current filter rule applied through CGENativeLibrary at the current
 * intensity.
 */
public class FilterImageView extends View {
    private Bitmap source;
    private Bitmap filtered;
    private String filterConfig = "";
    private float intensity = 1f;
    private final Viewport viewport = new Viewport();

    /** The size that the picture renders at. */
    public static class Viewport {
        public int width;
        public int height;
    }

    public FilterImageView(Context context) {
        super(context);
    }

    void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        viewport.width = bitmap.getWidth();
        viewport.height = bitmap.getHeight();
        refilter();
    }

    Bitmap getImageBitmap() {
        return source;
    }

    void setFilterWithConfig(String config) {
        filterConfig = config == null ? "" : config;
        refilter();
    }

    public void setFilterIntensity(float intensity) {
        this.intensity = intensity;
        refilter();
    }

    public Viewport getRenderViewport() {
        return viewport;
    }

    /** The picture as shown: filtered when a filter is set. */
    Bitmap getResultBitmap() {
        return filtered != null ? filtered : source;
    }

    private void refilter() {
        filtered = source == null || filterConfig.isEmpty() ? null
                : CGENativeLibrary.filterImage_MultipleEffects(source, filterConfig, intensity);
        invalidate();
    }

    /** Maps the picture into the view, fitted and centred. */
    Matrix pictureToView() {
        return source == null ? new Matrix() : LayerPaintView.fitCenter(source.getWidth(), source.getHeight(), getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap shown = getResultBitmap();
        if (shown != null) {
            canvas.drawBitmap(shown, pictureToView(), null);
        }
    }
}
