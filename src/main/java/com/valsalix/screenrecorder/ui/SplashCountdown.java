/*
 * A countdown that ignores its ticks and, when it ends, asks the given SplashObserver to move on
 * past the splash.
 */
package com.valsalix.screenrecorder.ui;

import android.os.CountDownTimer;

class SplashCountdown extends CountDownTimer {

    final SplashObserver observer;

    SplashCountdown(SplashObserver observer, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.observer = observer;
    }

    @Override
    public void onFinish() {
        observer.openHomeDelayed();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
