package com.valsalix.screenrecorder.ui;

import android.app.Application;
import android.os.Handler;

import com.valsalix.screenrecorder.App;

import app.recorder.AppUtils;

import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * Continues the splash once initialisation completes. It may show an app-open ad, then always ends
 * in checkOverlayPermission().
 */
class SplashObserver extends DisposableObserver<Boolean> {

    final SplashScreenActivity activity;

    SplashObserver(SplashScreenActivity activity) {
        this.activity = activity;
    }

    // A splash that was left has disposed this observer (onDestroy releases RecorderManager), so
    // a delay, ad or countdown (SplashCountdown calls openHomeDelayed) that ends after it opens
    // nothing.
    private void openHomeAfterAd() {
        openHomeDelayed();
    }

    void openHomeDelayed() {
        if (!isDisposed()) activity.checkOverlayPermission();
    }

    // A failed initialisation still goes on to the permission check.
    @Override
    public void onError(Throwable throwable) {
        activity.checkOverlayPermission();
    }

    @Override
    public void onComplete() {
        try {
            if (App.isPremium || !AppUtils.canShowAds(activity)) {
                // With no ads, the splash still holds for 2 seconds before the permission check.
                new Handler().postDelayed(this::openHomeDelayed, 2000);
                return;
            }

            Application application = activity.getApplication();
            // Without the App class there is no ad manager, so go straight to the permission
            // check.
            if (!(application instanceof App)) {
                activity.checkOverlayPermission();
                return;
            }

            if (((App) application).appOpenManager.isAdAvailable()) {
                ((App) application).appOpenManager.showAdIfAvailable(activity, this::openHomeAfterAd);
                return;
            }

            ((App) application).appOpenManager.loadAd();
            // No ad is ready. A load is started, and the countdown continues after 3 seconds
            // whether or not it loads.
            new SplashCountdown(this, 3000, 1000).start();
        } catch (Exception e) {
            e.printStackTrace();
            activity.checkOverlayPermission();
        }
    }

    @Override
    public void onNext(Boolean value) {
    }
}
