/*
 * Shows a full-screen panel of three switches in an overlay window while this service runs, and
 * saves each switch's state in the default shared preferences. The overlay is built on the first
 * start command and removed in onDestroy, so stopping the service also dismisses the panel.
 * Turning the capture or brush switch on or off starts or stops a matching floating service. The
 * camera switch instead opens a permission activity and closes the panel.
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.CheckPermissionActivity;

public class ToolsService extends Service implements View.OnTouchListener, View.OnClickListener {
    /**
     * Stays null until the first onStartCommand, so it also marks whether the overlay has been
     * added.
     */
    private ConstraintLayout layout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;

    public ToolsService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs once started.
        return null;
    }

    @SuppressLint("WrongConstant")
    private void createOverlay() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = (ConstraintLayout) inflater.inflate(R.layout.layout_tools, null);
        AppCompatImageView imageView = layout.findViewById(R.id.imv_close);
        Switch sw_capture = layout.findViewById(R.id.sw_capture);
        Switch sw_camera = layout.findViewById(R.id.sw_camera);
        Switch sw_brush = layout.findViewById(R.id.sw_brush);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stopping the service is all the close icon needs, because onDestroy removes the overlay.
        imageView.setOnClickListener(this::onCloseClicked);

        // The saved states are applied before the listeners are attached, so restoring them does
        // not fire the toggles and restart or stop services.
        sw_capture.setChecked(preferences.getBoolean("tools_capture", false));
        sw_camera.setChecked(preferences.getBoolean("tools_camera", false));
        sw_brush.setChecked(preferences.getBoolean("tools_brush", false));

        sw_capture.setOnCheckedChangeListener(this::toggleCapture);
        sw_camera.setOnCheckedChangeListener(this::toggleCamera);
        sw_brush.setOnCheckedChangeListener(this::toggleBrush);

        // API levels below 26 (O) use TYPE_PHONE and later ones use TYPE_APPLICATION_OVERLAY;
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind the panel.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_PHONE :
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(layout, layoutParams);
    }

    private void onCloseClicked(View view) {
        stopSelf();
    }

    private void toggleCapture(CompoundButton compoundButton, boolean isChecked) {
        // The new state is saved first, so the next overlay shows this switch as it was left.
        preferences.edit().putBoolean("tools_capture", isChecked).apply();
        Intent intent = new Intent(this, FloatingControlCaptureService.class);
        if (!isChecked) stopService(intent);
        else startService(intent);
    }

    private void toggleCamera(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("tools_camera", isChecked).apply();
        // The permission activity receives the requested state in the "boolean" extra. It needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a service rather than an activity.
        Intent intent = new Intent(this, CheckPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("boolean", isChecked);
        startActivity(intent);
        // Stopping here removes the overlay so it does not cover the activity just opened.
        stopSelf();
    }

    private void toggleBrush(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("tools_brush", isChecked).apply();
        Intent intent = new Intent(this, FloatingControlBrushService.class);
        if (!isChecked) stopService(intent);
        else startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check stops repeated start commands from adding a second overlay;
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (layout == null) createOverlay();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imv_close:
                stopSelf();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Both fields stay null if the service is destroyed before any start command, so
        // removeView is skipped in that case.
        if (windowManager != null && layout != null) windowManager.removeView(layout);
        super.onDestroy();
    }
}
