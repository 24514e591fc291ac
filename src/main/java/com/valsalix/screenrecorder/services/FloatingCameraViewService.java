/*
 * Shows a small overlay window in the top end corner with a live preview from the front-facing
 * camera. Starting the service shows nothing; the window is added only when a bound client calls
 * onBound on the returned binder, and repeat calls are ignored. The camera opens when the preview
 * surface is created and is released when that surface is destroyed or the service ends. The close
 * button stops FloatingControlCameraService and then this service, whose onDestroy removes the
 * window.
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.valsalix.screenrecorder.R;

/**
 * The camera bubble: a small overlay window with the front camera's preview, shown once
 * FloatingControlCameraService has bound it. Its close button ends both services.
 */
public class FloatingCameraViewService extends Service implements SurfaceHolder.Callback {
    private static final String TAG = "FloatingCameraView";
    /**
     * Handed to every binding client; calling onBound on it is the only path to showBubble.
     */
    private final IBinder binder = new FloatingCameraViewBinder();
    private WindowManager windowManager;
    private View bubble;
    private Camera camera;

    public class FloatingCameraViewBinder extends Binder {
        public void onBound() {
            showBubble();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @SuppressLint("InflateParams")
    private void showBubble() {
        // Keeps a second onBound from adding another window.
        if (bubble != null) return;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bubble = LayoutInflater.from(this).inflate(R.layout.layout_camera_bubble, null);
        ((SurfaceView) bubble.findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        bubble.findViewById(R.id.camera_close).setOnClickListener(v -> {
            stopService(new Intent(this, FloatingControlCameraService.class));
            stopSelf();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(bubble, params);
    }

    /**
     * Returns the index of the first front-facing camera, or 0 when none is found, e.g. on a
     * device that has only a back camera.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If open fails, camera stays null; if a later step fails, the opened camera is kept
            // and later freed by releaseCamera. Either way the failure is only logged and the
            // bubble shows no picture.
            camera = Camera.open(frontCameraId());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Camera preview could not start", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Setting camera to null makes the second call, from surfaceDestroyed and then onDestroy, do
     * nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
        super.onDestroy();
    }
}
