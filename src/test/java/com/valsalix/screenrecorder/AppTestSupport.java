package com.valsalix.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests: the app as the manifest joins it, with the process-wide singletons of the
 * previous test cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {
    protected Application app;

    @Before
    public void resetProcessState() throws Exception {
        String[][] singletons = {
                {"com.valsalix.screenrecorder.App", "instance"},
                {"app.prefs.PurchasePrefs", "instance"},
                {"app.prefs.AppAdPrefs", "instance"},
                {"settings.Initializer", "instance"},
                {"events.EventBus", "instance"},
                {"bus.AppEventBus", "instance"},
                {"app.ads.AdManager", "instance"},
        };
        for (String[] singleton : singletons) {
            setStatic(singleton[0], singleton[1], null);
        }
        for (String flag : new String[]{"isRunning", "isBusy", "isRecordingActive", "screenshotBlocked"}) {
            setStatic("com.valsalix.screenrecorder.services.FloatingControlService", flag, false);
        }
        setStatic("com.valsalix.screenrecorder.services.FloatingControlService", "instance", null);
        setStatic("com.valsalix.screenrecorder.services.RecorderService", "isRecording", false);
        // FileProvider keeps the roots of the first test's storage folder.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        setStatic("com.valsalix.screenrecorder.App", "instance", app);
        App.isPremium = false;
        // A device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders (Movies, Pictures) lie in the shared storage's root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Lets background work finish and the main looper's clock move on by the given time. */
    protected static void settle(long millis) throws InterruptedException {
        for (long done = 0; done <= millis; done += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every screen that the activity started, as its class name or else its action. */
    protected static java.util.List<String> started(Activity activity) {
        ShadowLooper.idleMainLooper();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    protected static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
