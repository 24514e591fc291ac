/*
 * Drives screen recording and screenshots end to end: the floating control gets a record toggle
 * through the app event bus, opens ScreenShotActivity for projection consent, and the consent
 * comes back to the control service, which starts RecorderService. Each started intent is replayed
 * into the next built component, so the order is fixed: toggle, consent screen, result, control
 * startCommand, recorder. Static flags on FloatingControlService and RecorderService serve as the
 * shared state that the tests check. The camera overlay, shake gesture and vibrate switches are
 * stored in preferences before the chain starts, and the tests check what the recording does with
 * them on and off.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.valsalix.screenrecorder.services.FloatingCameraViewService;
import com.valsalix.screenrecorder.services.FloatingControlCameraService;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.services.RecorderService;
import com.valsalix.screenrecorder.ui.DialogResultActivity;
import com.valsalix.screenrecorder.ui.ScreenShotActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import bus.AppEventBus;
import record.RecordToggleEvent;
import utils.PrefsStore;

/** Jobs 8 and 9: screen recording and screenshots. */
public class RecordingTest extends AppTestSupport {

    @Test
    public void theToggleAsksForConsentAndRecordsWithTheSavedSettings() throws Exception {
        // The frame rate is stored as "24" before the recording starts; the test then checks that
        // the finished file lands under Movies/AVRecorder with the Recording_ prefix.
        PrefsStore.putString(app, app.getString(R.string.preference_fps_key), "24");
        ServiceController<RecorderService> recording = startRecording();
        // Destroying the recorder ends the recording and is expected to open DialogResultActivity
        // with the file's path.
        recording.destroy();
        settle(0);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("path").contains("Movies/AVRecorder/Recording_"));
    }

    /** The float button's toggle, a granted consent and the recorder that it hands on to. */
    private ServiceController<RecorderService> startRecording() throws Exception {
        // The timer preference is stored as "0" before every recording this helper starts.
        PrefsStore.putString(app, app.getString(R.string.preference_timer_key), "0");
        ServiceController<FloatingControlService> control = Robolectric.buildService(FloatingControlService.class).create();
        // The control service is created before the post; posting true stands for pressing record
        // and must open the consent screen with TYPE 1.
        AppEventBus.getInstance().post(new RecordToggleEvent(true));
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals(1, consent.getIntExtra("TYPE", 0));

        ScreenShotActivity screen = Robolectric.buildActivity(ScreenShotActivity.class, consent).setup().get();
        // The consent screen's projection request, and later its hand-off to the service, are only
        // looked for after these 300 ms waits.
        settle(300);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // FakeProjection.consent() supplies the result data that comes with RESULT_OK.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, FakeProjection.consent());
        settle(300);
        Intent handedOn = shadowOf(app).getNextStartedService();
        // The consent returns to the control service under "action.screenshort"; fed that intent,
        // the service must start RecorderService and set isRecordingActive.
        assertEquals("action.screenshort", handedOn.getAction());
        control.withIntent(handedOn).startCommand(0, 1);
        Intent recorder = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), recorder.getComponent().getClassName());
        assertTrue(FloatingControlService.isRecordingActive);

        // The recorder gets the exact intent the control service sent; after 1200 ms isRecording
        // must be true, and the controller is returned so each caller chooses when to stop.
        ServiceController<RecorderService> recording = Robolectric.buildService(RecorderService.class, recorder).create().startCommand(0, 1);
        settle(1200);
        assertTrue(RecorderService.isRecording);
        return recording;
    }

    private void setRecordingSwitches(boolean on) {
        // All three switches are set alike, and an accelerometer is added to the shadow sensor
        // manager so a shake listener has a sensor to register on.
        for (int key : new int[]{R.string.preference_camera_overlay_key, R.string.preference_shake_gesture_key, R.string.preference_vibrate_key}) {
            PrefsStore.putBoolean(app, app.getString(key), on);
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void theCameraShakeAndVibrateSwitchesFollowTheRecording() throws Exception {
        setRecordingSwitches(true);
        ServiceController<RecorderService> recording = startRecording();
        // With the camera overlay on, the service started after the recorder must be
        // FloatingControlCameraService.
        assertEquals(FloatingControlCameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // The start's vibration is over by now.
        assertEquals(200, vibrator.getMilliseconds());
        assertTrue(!vibrator.isVibrating());

        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        // A reading of (0, 9.8, 0) is plain gravity and must not stop the recording; (25, 20, 9.8)
        // has a magnitude of about 33.5 (sqrt of 625 + 400 + 96.04) and must make the recorder
        // stop itself.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).build());
        assertTrue(!shadowOf(recording.get()).isStoppedBySelf());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{25, 20, 9.8f}).build());
        assertTrue(shadowOf(recording.get()).isStoppedBySelf());
        recording.destroy();
        settle(0);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("path").contains("Recording_"));
        // After the stop, the shake listener must be gone and a second vibration running; the loop
        // drains every stopped-service intent so both camera services can be found among them.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(vibrator.isVibrating());
        java.util.List<String> stopped = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(FloatingControlCameraService.class.getName()));
        assertTrue(stopped.contains(FloatingCameraViewService.class.getName()));
    }

    @Test
    public void withThoseSwitchesOffTheRecordingStartsNoCameraListensToNoShakeAndDoesNotVibrate() throws Exception {
        setRecordingSwitches(false);
        ServiceController<RecorderService> recording = startRecording();
        // With the switches off, nothing is started after the recorder, no sensor listener is
        // registered and no vibration time is recorded.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        recording.destroy();
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void theCaptureConsentBecomesAScreenshotCapture() throws Exception {
        ServiceController<FloatingControlService> control = Robolectric.buildService(FloatingControlService.class).create();
        // Built with no intent, the consent screen has no TYPE extra, and the intent it hands on
        // carries screenshort_type 0.
        ScreenShotActivity screen = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        settle(300);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, FakeProjection.consent());
        settle(300);
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(0, handedOn.getIntExtra("screenshort_type", -1));
        control.withIntent(handedOn).startCommand(0, 1);
        // The consent became a projection mirrored into a reader that waits for the frame.
        assertTrue(FloatingControlService.isRunning);
        // The private screenshotReader is read by reflection: it must be set while the service
        // waits for the frame and null once the service is destroyed.
        java.lang.reflect.Field reader = FloatingControlService.class.getDeclaredField("screenshotReader");
        reader.setAccessible(true);
        assertTrue(reader.get(control.get()) != null);
        control.destroy();
        assertTrue(reader.get(control.get()) == null);
    }

    @Test
    public void aRefusedConsentLetsTheRecordButtonWorkAgain() throws Exception {
        Robolectric.buildService(FloatingControlService.class).create();
        AppEventBus.getInstance().post(new RecordToggleEvent(true));
        // isBusy is set as soon as the toggle is posted; a RESULT_CANCELED consent with no data
        // must clear it and finish the consent screen.
        assertTrue(FloatingControlService.isBusy);
        Intent consent = shadowOf(app).getNextStartedActivity();
        ScreenShotActivity screen = Robolectric.buildActivity(ScreenShotActivity.class, consent).setup().get();
        settle(300);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        settle(100);
        assertTrue(!FloatingControlService.isBusy);
        assertTrue(screen.isFinishing());
    }
}
