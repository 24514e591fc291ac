package com.valsalix.screenrecorder.tools.imageedit.features.mosaic;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;

import layers.ImageLayerHelper;
import layers.LayerPaintView;

/**
 * The mosaic tool: the user paints pixel blocks, or blur, over the picture, switching between the
 * two, and Apply hands the result to the listener.
 */
public class MosaicHelper {

    public interface OnMosaicSelectedListener {
        void onFilteredBitmap(Bitmap bitmap);
    }

    public static void show(EditImageActivity activity, Bitmap mosaic, Bitmap blur, OnMosaicSelectedListener listener) {
        LayerPaintView paintView = new LayerPaintView(activity, activity.photoEditorView.getCurrentBitmap(), mosaic);
        View controls = LayoutInflater.from(activity).inflate(R.layout.layout_mosaic_controls, null);
        controls.findViewById(R.id.mosaic_blocks).setOnClickListener(v -> paintView.setLayer(mosaic));
        controls.findViewById(R.id.mosaic_blur).setOnClickListener(v -> paintView.setLayer(blur));
        ImageLayerHelper.showPaintDialog(activity, paintView, controls, () -> listener.onFilteredBitmap(paintView.compose()));
    }
}
