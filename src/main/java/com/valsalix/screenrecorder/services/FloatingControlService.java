/*
 * Keeps a draggable record button and an optional text watermark on screen as a sticky service,
 * and drives both recording and screenshots from them. A tap posts a RecordToggleEvent on
 * AppEventBus, which this service also hears: starting sets isBusy and opens ScreenShotActivity,
 * whose consent comes back through onStartCommand as ACTION_SCREENSHOT. A recording consent is
 * passed to RecorderService and switches the static flags and icon to recording, while a
 * screenshot consent is used here to grab one frame. A RecordStoppedEvent resets the flags and
 * restores the record icon.
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.DialogResultActivity;
import com.valsalix.screenrecorder.ui.ScreenShotActivity;

import java.nio.ByteBuffer;

import app.recorder.MediaStorage;
import bus.AppEventBus;
import bus.AppEventListener;
import events.FloatControlStartEvent;
import events.FloatControlStopEvent;
import record.RecordStoppedEvent;
import record.RecordToggleEvent;
import settings.Initializer;
import startup.AppStartup;
import utils.PrefsStore;

/**
 * The floating record control. It shows the floating record button, asks for capture consent
 * through ScreenShotActivity ("TYPE" 1 records, 0 takes a screenshot), hands a recording's consent
 * to RecorderService, takes screenshots itself and shows the watermark overlay.
 */
public class FloatingControlService extends Service implements AppEventListener {
    public static final String ACTION_SCREENSHOT = "action.screenshort";
    public static final String ACTION_START_WATERMARK = "action.start.watermark";
    public static final String ACTION_STOP_WATERMARK = "action.stop.watermark";
    public static final int TYPE_SCREENSHOT = 0;
    public static final int TYPE_RECORD = 1;
    private static final int NOTIFICATION_ID = 102;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
     * alive.
     */
    private static FloatingControlService instance;
    /** A screenshot capture is in progress. */
    public static boolean isRunning;
    /** Consent is being asked for or a recording is starting. */
    public static boolean isBusy;
    /**
     * True from the moment a recording consent is forwarded until a RecordStoppedEvent arrives; a
     * tap on the button posts the opposite of this value.
     */
    public static boolean isRecordingActive;
    /** Screenshots wait while a recording runs. */
    public static boolean screenshotBlocked;

    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams floatingParams;
    private TextView watermarkView;
    private ImageReader screenshotReader;
    private VirtualDisplay screenshotDisplay;
    private MediaProjection screenshotProjection;
    /**
     * Main-looper handler; the image and projection callbacks run on it, so screenshot work stays
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static FloatingControlService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static int overlayType() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        AppEventBus.getInstance().register(this);
        // finishScreenshot sends this same action with capture=1, but it clears isBusy first, so
        // the receiver posts nothing for it.
        registerReceiver(consentReceiver, new IntentFilter("acction screen shot"));
        // The button is shown when the preference has never been set.
        if (PrefsStore.getBoolean(this, getString(R.string.preference_floating_control_key), true)) {
            showFloatingButton();
        }
        if (Initializer.getInstance(this).isEnabled()) {
            showWatermark();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which matches no action and just keeps the
        // service running.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SCREENSHOT.equals(action)) {
            // A missing result code counts as cancelled, and a missing type counts as a
            // screenshot.
            onCaptureConsent(intent.getIntExtra("screenshort_resultcode", Activity.RESULT_CANCELED),
                    intent.getParcelableExtra("screenshort_intent"),
                    intent.getIntExtra("screenshort_type", TYPE_SCREENSHOT));
        } else if (ACTION_START_WATERMARK.equals(action)) {
            showWatermark();
        } else if (ACTION_STOP_WATERMARK.equals(action)) {
            hideWatermark();
        }
        return START_STICKY;
    }

    /**
     * ScreenShotActivity broadcasts capture=1 when the consent is refused: a recording that was
     * waiting for it is given up, and the screens show the record button again.
     */
    private final BroadcastReceiver consentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a recording consent is pending, i.e. isBusy set by startRecording
            // with no recording running yet.
            if (intent.getIntExtra("capture", 0) == 1 && isBusy && !isRecordingActive) {
                AppEventBus.getInstance().post(new RecordStoppedEvent());
            }
        }
    };

    @Override
    public void onAppEvent(Object event) {
        // The service hears its own button's toggle through the bus, just as any other registered
        // listener does.
        if (event instanceof RecordToggleEvent) {
            if (((RecordToggleEvent) event).enabled) {
                startRecording();
            } else {
                stopRecording();
            }
        } else if (event instanceof FloatControlStartEvent) {
            showFloatingButton();
        } else if (event instanceof FloatControlStopEvent) {
            hideFloatingButton();
        } else if (event instanceof RecordStoppedEvent) {
            // Clears every flag so the next tap asks for consent again, and shows the button again
            // if the hide preference had hidden it.
            isRecordingActive = false;
            screenshotBlocked = false;
            isBusy = false;
            setFloatingIcon(R.drawable.ic_record);
            if (floatingView != null) floatingView.setVisibility(View.VISIBLE);
        }
    }

    /** Asks for capture consent; the answer comes back as ACTION_SCREENSHOT. */
    private void requestConsent(int type) {
        Intent intent = new Intent(this, ScreenShotActivity.class);
        // Required because the activity is started from a service, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TYPE", type);
        startActivity(intent);
    }

    private void startRecording() {
        // Ignores taps while a recording runs or a consent is pending, so two consent screens
        // cannot stack up.
        if (isRecordingActive || isBusy) return;
        isBusy = true;
        requestConsent(TYPE_RECORD);
    }

    private void stopRecording() {
        // Only stops RecorderService; the flags are reset later by a RecordStoppedEvent, not here.
        if (!isRecordingActive) return;
        stopService(new Intent(this, RecorderService.class));
    }

    private void onCaptureConsent(int resultCode, Intent data, int type) {
        // A refusal or missing data clears isBusy and leaves the icon as it was.
        if (resultCode != Activity.RESULT_OK || data == null) {
            isBusy = false;
            return;
        }
        if (type == TYPE_RECORD) {
            Intent recorder = new Intent(this, RecorderService.class);
            recorder.putExtra(RecorderService.EXTRA_RESULT_CODE, resultCode);
            recorder.putExtra(RecorderService.EXTRA_DATA, data);
            startService(recorder);
            // Flags switch to recording as soon as startService is called, without waiting for the
            // recorder to report back.
            isRecordingActive = true;
            screenshotBlocked = true;
            isBusy = false;
            setFloatingIcon(R.drawable.ic_stop);
            // Hides the button while recording only when the hide preference is on; that
            // preference defaults to off.
            if (floatingView != null && PrefsStore.getBoolean(this, getString(R.string.preference_floating_control_hide_key), false)) {
                floatingView.setVisibility(View.GONE);
            }
        } else {
            takeScreenshot(resultCode, data);
        }
    }

    /** Grabs one frame of the screen through the consent, saves it and shows the result popup. */
    @SuppressLint("WrongConstant")
    private void takeScreenshot(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        MediaProjection projection;
        try {
            // Android 14 hands out a projection only to a foreground service of that type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AppStartup.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_camera_service).setContentTitle(getString(R.string.capture)).build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            // A failure while going foreground or obtaining the projection leaves projection null
            // and ends in a failed screenshot.
            projection = manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            projection = null;
        }
        if (projection == null) {
            finishScreenshot(null);
            return;
        }
        isRunning = true;
        // Registered before createVirtualDisplay, which newer Android versions require; the
        // callback overrides nothing.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Full-screen RGBA reader that holds up to two images, so acquireLatestImage can drop an
        // older frame.
        screenshotReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        screenshotProjection = projection;
        screenshotReader.setOnImageAvailableListener(r -> {
            Image image = r.acquireLatestImage();
            if (image == null) return;
            // Removing the listener before saving means later frames are not saved again.
            r.setOnImageAvailableListener(null, null);
            String path = MediaStorage.saveBitmap(this, toBitmap(image, width, height));
            image.close();
            // The capture is torn down right after the first frame is saved, before the result is
            // shown.
            releaseScreenshot();
            finishScreenshot(path);
        }, handler);
        screenshotDisplay = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, screenshotReader.getSurface(), null, handler);
    }

    /** Frees the display, the reader and the projection of a screenshot. */
    private void releaseScreenshot() {
        if (screenshotDisplay != null) screenshotDisplay.release();
        if (screenshotReader != null) screenshotReader.close();
        if (screenshotProjection != null) screenshotProjection.stop();
        screenshotDisplay = null;
        screenshotReader = null;
        screenshotProjection = null;
    }

    private static Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The row stride can exceed the visible width; e.g. width 1080, pixel stride 4 and row
        // stride 4352 give 32 bytes of padding, so the bitmap is made 1088 wide to take the buffer
        // as it is and is then cropped to 1080.
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        return Bitmap.createBitmap(padded, 0, 0, width, height);
    }

    private void finishScreenshot(String path) {
        isRunning = false;
        // Drops the foreground state and its notification set up in takeScreenshot; this runs on
        // both success and failure.
        stopForeground(true);
        isBusy = false;
        // Shows the capture button again, hidden while the consent was asked for.
        sendBroadcast(new Intent("acction screen shot").putExtra("capture", 1));
        // A null path, from a missing projection or from saveBitmap, shows a toast instead of the
        // result popup.
        if (path == null) {
            Toast.makeText(this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent(this, DialogResultActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.putExtra("path", path);
        startActivity(result);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingButton() {
        // A button that exists but was hidden during recording is just made visible, not added a
        // second time.
        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
            return;
        }
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_control, null);
        floatingParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        floatingParams.gravity = Gravity.TOP | Gravity.START;
        // Starts a third of the way down the screen, e.g. y 800 on a display 2400 px tall.
        floatingParams.y = getResources().getDisplayMetrics().heightPixels / 3;
        floatingView.setOnTouchListener(new DragListener());
        // Posts the opposite of the current state, so the one button both starts and stops a
        // recording.
        floatingView.setOnClickListener(v -> AppEventBus.getInstance().post(new RecordToggleEvent(!isRecordingActive)));
        setFloatingIcon(isRecordingActive ? R.drawable.ic_stop : R.drawable.ic_record);
        windowManager.addView(floatingView, floatingParams);
    }

    private void hideFloatingButton() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    private void setFloatingIcon(int drawable) {
        if (floatingView != null) {
            ((android.widget.ImageView) floatingView.findViewById(R.id.iv_float)).setImageResource(drawable);
        }
    }

    /** Moves the floating button with the finger; a touch that barely moves is a click. */
    private class DragListener implements View.OnTouchListener {
        private int startX, startY;
        private float downX, downY;
        private boolean moved;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = floatingParams.x;
                    startY = floatingParams.y;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downX);
                    int dy = (int) (event.getRawY() - downY);
                    // More than 10 px on either axis marks a drag, so lifting the finger
                    // afterwards does not count as a click.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) moved = true;
                    // The window moves by the raw screen offset from where the finger went down,
                    // added to its position at that moment.
                    floatingParams.x = startX + dx;
                    floatingParams.y = startY + dy;
                    windowManager.updateViewLayout(view, floatingParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) view.performClick();
                    return true;
                default:
                    return false;
            }
        }
    }

    private void showWatermark() {
        Initializer settings = Initializer.getInstance(this);
        // The overlay window is created once; later calls only restyle the existing view with the
        // current settings.
        if (watermarkView == null) {
            watermarkView = new TextView(this);
            // Not touchable, so taps pass through the watermark to whatever lies below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            // Offset 24 px from the bottom end corner.
            params.x = 24;
            params.y = 24;
            windowManager.addView(watermarkView, params);
        }
        watermarkView.setText(settings.getWatermarkText());
        watermarkView.setTextColor(settings.getColor());
        float size;
        try {
            // A size text that does not parse as a float falls back to 16 sp.
            size = Float.parseFloat(settings.getWatermarkSize());
        } catch (NumberFormatException e) {
            size = 16;
        }
        watermarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    private void hideWatermark() {
        if (watermarkView != null) {
            windowManager.removeView(watermarkView);
            watermarkView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate and the handlers set up: the receiver, any running capture, the bus
        // listener and both overlays.
        unregisterReceiver(consentReceiver);
        releaseScreenshot();
        AppEventBus.getInstance().unregister(this);
        hideFloatingButton();
        hideWatermark();
        instance = null;
        super.onDestroy();
    }
}
