/*
 * Runs one screen recording as a foreground service. onStartCommand puts the service in the
 * foreground, reads the consent result, and posts start on the main-thread handler after the
 * countdown setting. start turns the consent into a MediaProjection and prepares a MediaRecorder.
 * It mirrors the screen into the recorder's surface through a virtual display, sets the static
 * isRecording flag, starts the clock events and applies the camera, shake and vibration settings.
 * Failed starts, a shake and the system ending the projection all call stopSelf, which leads to
 * onDestroy. onDestroy releases everything, posts RecordStoppedEvent and opens the result popup
 * only when the recorder stopped cleanly.
 */
package com.valsalix.screenrecorder.services;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.DialogResultActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.recorder.MediaStorage;
import bus.AppEventBus;
import record.RecordStoppedEvent;
import record.RecordTimeEvent;
import startup.AppStartup;
import utils.PrefsStore;

/**
 * Records the screen into Movies/AVRecorder with MediaProjection, a virtual display and
 * MediaRecorder, after the saved countdown, at the saved resolution, frame rate, bit rate,
 * orientation and audio source. It ticks the clock once a second and, once stopped, shows the
 * result popup.
 */
public class RecorderService extends Service {
    /**
     * Extras that onStartCommand reads; a missing result code is read as Activity.RESULT_CANCELED.
     */
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_DATA = "data";
    private static final String TAG = "RecorderService";
    private static final int NOTIFICATION_ID = 101;

    /**
     * Shared across the app and set only once recorder.start has returned; onDestroy uses it to
     * decide whether to call stop and undo the settings, then clears it.
     */
    public static boolean isRecording;

    /**
     * The delayed start, the clock ticks and the projection callback all run through this
     * main-looper handler, so they share one thread, and onDestroy can drop every pending post in
     * one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private File outputFile;
    private long startTime;
    /**
     * Reposts itself every 1000 ms until onDestroy removes it; each run sends the time elapsed
     * since startTime, so 65,400 ms is posted as "01:05".
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            AppEventBus.getInstance().post(new RecordTimeEvent(formatClock(System.currentTimeMillis() - startTime)));
            handler.postDelayed(this, 1000);
        }
    };

    /** A jolt of more than 2.7 g stops the recording. */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The magnitude includes gravity, so a phone at rest gives a ratio near 1; stopSelf
            // leads on to onDestroy, which saves the file.
            float x = event.values[0], y = event.values[1], z = event.values[2];
            if (Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > 2.7) stopSelf();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 65,000 ms gives "01:05"; an hour or more gives "1:01:05". */
    static String formatClock(long millis) {
        // Integer division drops the milliseconds; 3,725,000 ms is 3725 s, which gives 3725/3600 =
        // 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so "1:02:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A command with no intent, or one arriving once a recorder exists, is dropped without
        // starting anything.
        if (intent == null || recorder != null) return START_NOT_STICKY;
        // From Android 10 the service must be in the foreground with the media-projection type
        // before the projection is requested in start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        // The timer setting defaults to "3" seconds; a non-numeric value gives 0, so recording
        // starts at once, and "5" waits 5000 ms.
        int delaySeconds = parseInt(PrefsStore.getString(this, getString(R.string.preference_timer_key), "3"), 0);
        handler.postDelayed(() -> start(resultCode, data), delaySeconds * 1000L);
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Tapping the ongoing notification opens HomeActivity; Android 12 and later require a
        // mutability flag on a PendingIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0,
                new Intent(this, com.valsalix.screenrecorder.ui.HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, AppStartup.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_record)
                .setContentTitle(getString(R.string.recording))
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    /**
     * Catches any exception, so null or non-numeric text returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Width and height of the video from the saved "height x width" and orientation. */
    private int[] videoSize() {
        // With "720x1280", the short side is 720 and the long side 1280. A value with no "x", such
        // as "1080", derives the long side as 1080*16/9 = 1920. The array is {width, height}:
        // {720, 1280} in portrait and {1280, 720} in landscape.
        String resolution = PrefsStore.getString(this, getString(R.string.preference_resolution_key), "720x1280");
        String[] parts = resolution.split("x");
        int shortSide = parseInt(parts[0], 720);
        int longSide = parts.length > 1 ? parseInt(parts[1], 1280) : shortSide * 16 / 9;
        // "auto" follows the device orientation at the moment start runs, not later rotations.
        String orientation = PrefsStore.getString(this, getString(R.string.preference_orientation_key), "auto");
        boolean landscape = "landscape".equals(orientation) || ("auto".equals(orientation)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        return landscape ? new int[]{longSide, shortSide} : new int[]{shortSide, longSide};
    }

    private void start(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Invalid consent data can throw; a throw and a null result are both treated as refused
        // consent.
        try {
            projection = manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            projection = null;
        }
        if (projection == null) {
            Log.w(TAG, "No capture consent");
            stopSelf();
            return;
        }
        MediaStorage.ensureMoviesDir();
        // Named from the local date and time down to the second, in US locale digits.
        String name = "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        outputFile = new File(MediaStorage.getMoviesDirPath(), name);
        int[] size = videoSize();
        // "0" records no audio, "2" voice communication, "3" remote submix, and any other value,
        // including the default "1", the microphone.
        String audio = PrefsStore.getString(this, getString(R.string.preference_audiorec_key), "1");
        try {
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder needs its sources set before the output format and the encoders after
            // it. The audio encoder is set only when an audio source was set.
            if (!"0".equals(audio)) {
                recorder.setAudioSource("2".equals(audio) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        : "3".equals(audio) ? MediaRecorder.AudioSource.REMOTE_SUBMIX : MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setVideoSize(size[0], size[1]);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (!"0".equals(audio)) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // The same defaults serve both for a missing setting and for an unparsable one.
            recorder.setVideoEncodingBitRate(parseInt(PrefsStore.getString(this, getString(R.string.preference_bitrate_key), "7130317"), 7130317));
            recorder.setVideoFrameRate(parseInt(PrefsStore.getString(this, getString(R.string.preference_fps_key), "30"), 30));
            // prepare must come before getSurface, because a surface video source has no surface
            // until then.
            recorder.prepare();
            // From Android 14 a projection must have a callback before it makes a display; the
            // system stopping the projection stops the recording.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, handler);
            // The display has the video's size and the screen's density and draws straight into
            // the recorder's input surface.
            virtualDisplay = projection.createVirtualDisplay(TAG, size[0], size[1], getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recording could not start", e);
            stopSelf();
            return;
        }
        isRecording = true;
        startTime = System.currentTimeMillis();
        handler.post(tick);
        // Vibration, shake listening and the camera bubble begin only after the recorder is
        // running.
        followSettings(true);
        openTargetApp();
    }

    /** The camera bubble, the shake listener and a vibration follow the recording as set. */
    private void followSettings(boolean recording) {
        // The camera services are touched only when the camera-bubble setting is on; stopping also
        // closes the camera view service.
        if (PrefsStore.getBoolean(this, getString(R.string.preference_camera_overlay_key), false)) {
            if (recording) {
                startService(new Intent(this, FloatingControlCameraService.class));
            } else {
                stopService(new Intent(this, FloatingControlCameraService.class));
                stopService(new Intent(this, FloatingCameraViewService.class));
            }
        }
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The shake listener is registered only when recording with the setting on; every other
        // call unregisters it.
        if (recording && PrefsStore.getBoolean(this, getString(R.string.preference_shake_gesture_key), false)) {
            sensors.registerListener(shakeListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else {
            sensors.unregisterListener(shakeListener);
        }
        // Called on both start and stop, so with the default true setting the phone buzzes for 200
        // ms at each end.
        if (PrefsStore.getBoolean(this, getString(R.string.preference_vibrate_key), true)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    /** With the target app enabled, the chosen app opens once the recording runs. */
    private void openTargetApp() {
        if (!PrefsStore.getBoolean(this, getString(R.string.preference_enable_target_app_key), false)) return;
        String target = PrefsStore.getString(this, getString(R.string.preference_app_chooser_key), null);
        // A missing setting or a package with no launch intent opens nothing; NEW_TASK is needed
        // to start an activity from a service.
        Intent launch = target == null ? null : getPackageManager().getLaunchIntentForPackage(target);
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onDestroy() {
        // Also removes a start still waiting out the countdown, so stopping during it cancels the
        // recording.
        handler.removeCallbacksAndMessages(null);
        boolean saved = false;
        if (recorder != null) {
            try {
                // stop runs only after a successful start. It can throw a RuntimeException, for
                // instance when no usable data was recorded; then saved stays false and no popup
                // opens, but release still runs.
                if (isRecording) {
                    recorder.stop();
                    saved = true;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Recording could not stop", e);
            }
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) virtualDisplay.release();
        if (projection != null) projection.stop();
        // Settings are undone only for a recording that actually started.
        if (isRecording) followSettings(false);
        isRecording = false;
        // Posted on every destroy, including when nothing was recorded, so listeners can reset
        // their state.
        AppEventBus.getInstance().post(new RecordStoppedEvent());
        if (saved) {
            Intent result = new Intent(this, DialogResultActivity.class);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.putExtra("path", outputFile.getAbsolutePath());
            startActivity(result);
        }
        super.onDestroy();
    }
}
