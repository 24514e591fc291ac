/*
 * Loads and shows a single app-open ad and follows the activity lifecycle. The constructor
 * registers for activity callbacks and for process lifecycle events. Activity starts and resumes
 * record currentActivity, and any destroy clears it. loadAd fills appOpenAd asynchronously and
 * stamps the load time, and isAdAvailable accepts the ad for four hours after that stamp.
 */
package com.valsalix.screenrecorder.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Holds one app-open ad, shown in the activity that asks for it, and tracks the last started or
 * resumed activity. It requests a new ad after each dismissal.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every manager instance shares this flag; it is set when the ad reports it is on
     * screen and cleared on dismissal.
     */
    private static boolean isShowingAd = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App app;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    /**
     * Wall-clock time of the last successful load; it stays 0 until one finishes.
     */
    private long loadTimeMillis = 0L;


    public AppOpenManager(App app) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Example: with hours = 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago passes and
     * one loaded 5 hours ago fails; while loadTimeMillis is still 0 the difference is the full
     * current time, so the check fails.
     */
    private boolean wasLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTimeMillis;
        long hoursMillis = DateUtils.HOUR_IN_MILLIS * hours;
        return dateDifference < hoursMillis;
    }

    public void loadAd() {
        // No request is sent while a fresh ad is held; an ad older than four hours counts as
        // absent and is replaced by the new load.
        if (isAdAvailable()) return;

        // A failed load leaves appOpenAd and the load time unchanged.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTimeMillis = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        };

        AdRequest adRequest = createAdRequest();
        AppOpenAd.load(
                app, app.getString(R.string.admob_splash_app_open_ad_unit_id), adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    /**
     * callback.onFinished runs only after dismissal or a failure to show, never on the early
     * return, so callers must handle the not-shown case themselves. On that early return loadAd is
     * called, but it does nothing while a fresh ad is held.
     */
    public void showAdIfAvailable(final Activity activity, final OnAdFinishedCallback callback) {
        if (isShowingAd || !isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }

        Log.d("AppOpenManager", "Will show ad.");
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The reference must be cleared before loadAd, because loadAd returns early while
                // isAdAvailable is still true.
                AppOpenManager.this.appOpenAd = null;
                isShowingAd = false;
                callback.onFinished();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // The ad is kept here, so a later call can try to show it again while it is still
                // within four hours.
                callback.onFinished();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
            }
        };
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        // The ad is shown in the activity that asked for it.
        appOpenAd.show(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the field, even one that is not the current activity.
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Runs when the whole process moves to the started state; it only logs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("AppOpenManager", "onStart");
    }


    public interface OnAdFinishedCallback {
        void onFinished();
    }
}
