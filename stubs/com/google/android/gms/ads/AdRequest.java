/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): every load ends in no fill. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Every request ends in the no-fill error; this is what the sub-packages call. */
    public static void failNoFill(LoadAdError.Callback callback) {
        LoadAdError.postNoFill(callback);
    }
}
