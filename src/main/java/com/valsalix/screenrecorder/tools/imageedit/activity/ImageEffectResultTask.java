/*
 * Runs on the main looper after ImageEffectTask. It passes the original bitmap and the effect
 * bitmap to ImageLayerHelper, as the third argument for splash and the second for blur, then
 * clears the activity's loading overlay.
 */
package com.valsalix.screenrecorder.tools.imageedit.activity;

import android.graphics.Bitmap;

import java.util.ArrayList;

import layers.ImageLayerHelper;

class ImageEffectResultTask implements Runnable {
    final ImageEffectTask task;
    final ArrayList<Bitmap> results;
    ImageEffectResultTask(ImageEffectTask task, ArrayList<Bitmap> results) {
        this.task = task;
        this.results = results;
    }
    @Override
    public void run() {
        if(task.isSplash) {
            ImageLayerHelper.applyEffect(task.activity, results.get(0), null,
                    results.get(1), task.activity, true);
        } else {
            ImageLayerHelper.applyEffect(task.activity, results.get(0),
                    results.get(1), null, task.activity, false);
        }
        task.activity.setLoading(false);
    }
}
