/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): every load ends in no fill. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
