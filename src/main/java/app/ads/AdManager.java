/*
 * Loads and displays banner, native and interstitial ads through the Google Mobile Ads SDK from
 * one shared instance. Banner and native loads show a shimmer placeholder from the activity's
 * layout until the SDK reports success or failure, then swap in the ad or hide the placeholder.
 * Interstitials are loaded ahead of time into a field and shown later by showInterstitialAd, whose
 * listener runs when the ad closes, fails to show, or at once when nothing is loaded. initialize
 * starts the SDK with the application context and does not wait for it to finish.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdManager {
    private static final String logTag = "AdManager";
    private static AdManager instance;
    /**
     * Kept as a field so the load callback can ask this same loader whether it is still loading;
     * replaced on each loadNativeAd call.
     */
    private AdLoader nativeAdLoader;
    /**
     * Set by showInterstitialAd and called by the full-screen callback when the shown ad closes or
     * fails to show.
     */
    private OnAdClosedListener adClosedListener = null;
    /**
     * Null before any load succeeds, while a new load runs, and after the ad is dismissed or fails
     * to show, so each loaded ad is shown at most once.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Anchored adaptive banner for the full screen width in dp, e.g. 1080 px at density 2.75 gives
     * 392.7, which the int cast truncates to 392.
     */
    private AdSize createBannerSize(Activity adContainer) {
        Display display = adContainer.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(adContainer, (int) (((float) outMetrics.widthPixels) / outMetrics.density));
    }

    /**
     * Creates the shared instance on first call and returns it afterwards, so interstitial state
     * and the closed listener live on one object.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Binds each child view to its asset slot by id and fills it from the ad; setNativeAd comes
     * last so the ad is attached to views already registered and filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(AdViewIds.AD_MEDIA));
        adView.setHeadlineView(adView.findViewById(AdViewIds.AD_HEADLINE));
        adView.setBodyView(adView.findViewById(AdViewIds.AD_BODY));
        adView.setCallToActionView(adView.findViewById(AdViewIds.AD_CALL_TO_ACTION));
        adView.setIconView(adView.findViewById(AdViewIds.AD_ICON));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            // A missing body keeps its space, so the layout does not shift.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            // Unlike body and call to action, a missing icon frees its space.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Using the application context keeps no activity alive; the empty completion callback means
     * no caller waits for initialization.
     */
    public void initialize(Context context) {
        MobileAds.initialize(context.getApplicationContext(), new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * True from a successful interstitial load until that ad is dismissed, fails to show, or
     * another load starts.
     */
    public boolean isInterstitialLoaded() {
        return this.interstitialAd != null;
    }

    /**
     * Each call appends a new AdView to the banner container; AdViews added by earlier calls stay
     * in it.
     */
    public void loadBannerAd(Activity activity, String adId) {
        final ShimmerFrameLayout shimmerFrameLayout = activity.findViewById(AdViewIds.BANNER_SHIMMER);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();

        final LinearLayout adContainer = activity.findViewById(AdViewIds.BANNER_CONTAINER);
        try {
            final AdView adView = new AdView(activity);
            adView.setAdUnitId(adId);
            adContainer.addView(adView);
            // Set after the view joins the container and before loadAd, since the SDK needs a size
            // before loading.
            adView.setAdSize(createBannerSize(activity));
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                // Failure hides the whole container along with the shimmer, so no empty space
                // remains.
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    adContainer.setVisibility(View.GONE);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }

                public void onAdLoaded() {
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Clearing first makes isInterstitialLoaded report false while this request is in flight.
     */
    public void loadInterstitialAd(Context context, String adId) {
        this.interstitialAd = null;
        InterstitialAd.load(context.getApplicationContext(), adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            public void onAdLoaded(InterstitialAd ad) {
                AdManager.this.interstitialAd = ad;
                Log.i(AdManager.logTag, "onAdLoaded");
                // Attached per loaded ad, so each ad clears the field and notifies the listener
                // when its showing ends.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    // Clearing before notifying means a listener that reloads or checks
                    // isInterstitialLoaded sees no stale ad.
                    public void onAdDismissedFullScreenContent() {
                        AdManager.this.interstitialAd = null;
                        if (AdManager.this.adClosedListener != null) {
                            AdManager.this.adClosedListener.onAdClosed();
                        }
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    // A show failure clears the ad and, like a dismissal, lets the caller go on.
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        AdManager.this.interstitialAd = null;
                        if (AdManager.this.adClosedListener != null) {
                            AdManager.this.adClosedListener.onAdClosed();
                        }
                        Log.d("TAG", "The ad failed to show.");
                    }

                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            // The field stays null, so showInterstitialAd falls through to calling its listener
            // immediately.
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(AdManager.logTag, loadAdError.getMessage());
                AdManager.this.interstitialAd = null;
            }
        });
    }

    /**
     * Requests one native ad with video starting unmuted; the shimmer runs until the ad arrives or
     * the load fails.
     */
    public void loadNativeAd(final Activity activity, String adId) {
        final ShimmerFrameLayout shimmerFrameLayout = activity.findViewById(AdViewIds.NATIVE_SHIMMER);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        this.nativeAdLoader = new AdLoader.Builder(activity, adId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // A destroyed activity cannot show the ad, so it is destroyed to release it and
                // the shimmer is left as is.
                if (activity.isDestroyed()) {
                    nativeAd.destroy();
                    return;
                }

                // only show once the loader has finished loading all requested ads
                if (!AdManager.this.nativeAdLoader.isLoading()) {
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);

                    // Without this container the shimmer is still hidden but the ad is not shown.
                    FrameLayout adLayout = activity.findViewById(AdViewIds.NATIVE_AD_CONTAINER);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.VISIBLE);
                        // Inflated without a parent and then added, so removeAllViews replaces any
                        // ad placed by an earlier call.
                        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(NativeAdLayoutIds.LAYOUT_NATIVE_AD, null);
                        AdManager.this.populateNativeAdView(nativeAd, adView);
                        adLayout.removeAllViews();
                        adLayout.addView(adView);
                    }
                }
            }
        }).withAdListener(new AdListener() {
            // Failure only hides the shimmer; the native container keeps whatever visibility it
            // had.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
        }).withNativeAdOptions(nativeAdOptions).build();

        this.nativeAdLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * With a loaded ad, the listener is stored for the full-screen callback and runs later;
     * otherwise it runs at once, so the caller continues either way. A null listener throws
     * NullPointerException when no ad is loaded.
     */
    public void showInterstitialAd(Activity activity, OnAdClosedListener onAdClosedListener) {
        if (this.interstitialAd != null) {
            this.adClosedListener = onAdClosedListener;
            this.interstitialAd.show(activity);
            return;
        }
        onAdClosedListener.onAdClosed();
    }

    /**
     * Signals that the caller may continue after an interstitial: on dismissal, on a show failure,
     * or when no ad was loaded.
     */
    public interface OnAdClosedListener {
        void onAdClosed();
    }
}
