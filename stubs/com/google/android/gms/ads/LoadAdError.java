/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): every load ends in no fill. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Hands a no-fill error to the callback on the main thread, after the caller's code has run. */
    static void postNoFill(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.")));
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
