/*
 * Shows the splash layout and, after 500 ms, runs app initialisation on an io thread. Its result
 * reaches a SplashObserver on the main thread. The observer ends by calling
 * checkOverlayPermission. That call either opens HomeActivity or sends the user to the overlay
 * permission settings along with a guide screen. On return from settings, request code 12 is
 * checked again: the app goes home, or the task closes with a toast. onDestroy releases
 * RecorderManager and removes a start that has not run yet.
 */
package com.valsalix.screenrecorder.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.valsalix.screenrecorder.R;

import app.attrs.BaseActivity;
import app.prefs.AppAdPrefs;
import app.prefs.PurchasePrefs;
import app.recorder.RecorderManager;

import startup.Initializer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SplashScreenActivity extends BaseActivity {

    private Handler delayHandler;
    private Runnable startRunnable;
    private Context getContext() {
        return this;
    }

    @SuppressLint("NewApi")
    public static boolean canDrawOverlays(Context context) {
        // Below API 23 there is no runtime overlay grant, so drawing is treated as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Initialisation, onNext(true) and onComplete() each run only while emitter.isDisposed() is false. It is
     * checked again before each step.
     */
    private void initServices(ObservableEmitter<Boolean> emitter) {
        if (!emitter.isDisposed()) {
            AppAdPrefs.getInstance(getContext());
            PurchasePrefs.getInstance(getContext());
            Initializer.initialize(getContext());
        }

        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void runSplashFlow() {
        SplashObserver observer = Observable.<Boolean>create(emitter -> initServices(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new SplashObserver(this));
        // Registering the observer lets RecorderManager.release in onDestroy dispose it, so a
        // splash that was left opens nothing later.
        RecorderManager.enqueue(observer);
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing keeps the splash out of the back stack once home is shown.
        finish();
    }

    private void openHomeSafely() {
        try {
            // If opening home throws, the error is swallowed and the splash stays on screen.
            openHome();
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("NewApi")
    public void checkOverlayPermission() {
        if (canDrawOverlays(this)) {
            openHomeSafely();
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // Request code 12 is the one onActivityResult checks.
            startActivityForResult(intent, 12);

            try {
                // The guide screen is started right after the settings screen; if it fails to
                // start, only a stack trace is printed.
                Intent guideIntent = new Intent(this, DrawOverActivity.class);
                startActivity(guideIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (canDrawOverlays(this)) {
                openHomeSafely();
            } else {
                Toast.makeText(this, R.string.str_permission_remind, Toast.LENGTH_LONG).show();
                // Without the grant, finishAffinity closes this activity and the ones below it in
                // the task.
                finishAffinity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        delayHandler = new Handler();
        startRunnable = () -> runSplashFlow();
        final int splashDelayMs = 500;
        delayHandler.postDelayed(startRunnable, splashDelayMs);
    }

    @Override
    protected void onDestroy() {
        RecorderManager.release();
        if (delayHandler != null && startRunnable != null) {
            // Leaving within the first 500 ms removes the pending runSplashFlow, so initialisation
            // never starts.
            delayHandler.removeCallbacks(startRunnable);
        }
        super.onDestroy();
    }
}
