/*
 * Builds the blur or splash layer off the main thread. It reads the editor's current bitmap, pairs
 * it with a splash version or a createBlur(…, 3) version, and posts both to the handler inside an
 * ImageEffectResultTask.
 */
package com.valsalix.screenrecorder.tools.imageedit.activity;

import effects.EffectHelper;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

class ImageEffectTask implements Runnable {
    final EditImageActivity activity;
    final Handler handler;
    final boolean isSplash;
    ImageEffectTask(EditImageActivity activity, boolean isSplash, Handler handler) {
        this.activity = activity;
        this.isSplash = isSplash;
        this.handler = handler;

    }
    @Override
    public void run() {
        Bitmap background = activity.photoEditorView.getCurrentBitmap();
        final ArrayList<Bitmap> effects = new ArrayList<Bitmap>();
        effects.add(background);
        if(isSplash) {
            effects.add(EffectHelper.createSplash(background));
        } else {
            effects.add(EffectHelper.createBlur(background, 3));
        }
        // The handler comes from applyBlurOrSplash on the main looper, so the result task runs on
        // the UI thread.
        handler.post(new ImageEffectResultTask(this, effects));
    }
}
