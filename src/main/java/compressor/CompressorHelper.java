package compressor;

import android.content.Context;

import com.linkedin.android.litr.MediaTransformer;

/**
 * Holds the one MediaTransformer that compressions run on, made on first use and freed by release.
 */
public class CompressorHelper {
    private static MediaTransformer transformer;

    static synchronized MediaTransformer getTransformer(Context context) {
        if (transformer == null) {
            transformer = new MediaTransformer(context.getApplicationContext());
        }
        return transformer;
    }

    public static synchronized void release() {
        if (transformer != null) {
            transformer.release();
            transformer = null;
        }
    }
}
