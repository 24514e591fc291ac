package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.services.RecorderService;
import com.valsalix.screenrecorder.ui.DialogResultActivity;
import com.valsalix.screenrecorder.ui.ScreenShotActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import bus.AppEventBus;
import record.RecordToggleEvent;
import utils.PrefsStore;

/** Jobs 8 and 9: screen recording and screenshots. */
public class RecordingTest extends AppTestSupport {

    @Test
    public void theToggleAsksForConsentAndRecordsWithTheSavedSettings() throws Exception {
        PrefsStore.putString(app, app.getString(R.string.preference_timer_key), "0");
        PrefsStore.putString(app, app.getString(R.string.preference_fps_key), "24");
        ServiceController<FloatingControlService> control = Robolectric.buildService(FloatingControlService.class).create();
        AppEventBus.getInstance().post(new RecordToggleEvent(true));
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals(1, consent.getIntExtra("TYPE", 0));

        ScreenShotActivity screen = Robolectric.buildActivity(ScreenShotActivity.class, consent).setup().get();
        settle(300);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, FakeProjection.consent());
        settle(300);
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals("action.screenshort", handedOn.getAction());
        control.withIntent(handedOn).startCommand(0, 1);
        Intent recorder = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), recorder.getComponent().getClassName());
        assertTrue(FloatingControlService.isRecordingActive);

        ServiceController<RecorderService> recording = Robolectric.buildService(RecorderService.class, recorder).create().startCommand(0, 1);
        settle(1200);
        assertTrue(RecorderService.isRecording);
        recording.destroy();
        settle(0);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("path").contains("Movies/AVRecorder/Recording_"));
    }

    @Test
    public void theCaptureConsentBecomesAScreenshotCapture() throws Exception {
        ServiceController<FloatingControlService> control = Robolectric.buildService(FloatingControlService.class).create();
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
