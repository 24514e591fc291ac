/*
 * Robolectric tests of the launch path. SplashScreenActivity either opens HomeActivity or, when
 * overlays are refused, asks for the overlay permission and starts DrawOverActivity.
 * DrawOverActivity asks for the notification permission and, after a denial, offers the
 * notification settings. Each test sets the overlay state in ShadowSettings before building the
 * activity. The results are read through the settle and started helpers it inherits.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.valsalix.screenrecorder.ui.DrawOverActivity;
import com.valsalix.screenrecorder.ui.HomeActivity;
import com.valsalix.screenrecorder.ui.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the start through the splash, and the overlay guide. */
public class StartTest extends AppTestSupport {

    @Test
    public void splashOpensHomeWhenOverlaysAreAllowed() throws Exception {
        // Overlay drawing is granted before the splash is built, so the path under test is the
        // direct jump to home.
        ShadowSettings.setCanDrawOverlays(true);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle(6000);
        // Comparing with a one-element list proves HomeActivity is the only activity the splash
        // started, not merely one of them.
        assertEquals(java.util.Arrays.asList(HomeActivity.class.getName()), started(splash));
        // The splash closes itself once home has been opened.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutOverlayPermissionSettingsAndGuideOpenAndARefusalCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();
        settle(6000);
        Intent settings = null;
        // Drains every intent the splash started for a result and keeps the overlay-permission
        // one; if several match, the last wins.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(splash).getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.intent.getAction())) settings = i.intent;
        }
        // The guide screen is expected to be started alongside the settings request.
        assertTrue(started(splash).contains(DrawOverActivity.class.getName()));
        // Returning RESULT_CANCELED for that exact settings intent plays a user backing out
        // without granting; the splash must then toast the reminder and close.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(splash.getString(R.string.str_permission_remind), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void overlayGuideClosesOnOkAndOffersNotificationSettingsAfterADenial() {
        DrawOverActivity guide = Robolectric.buildActivity(DrawOverActivity.class).setup().get();
        // SDK 35: the notification permission is asked for once.
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // Feeding PERMISSION_DENIED back with the same request code and names is what a refusal in
        // the system dialog delivers.
        guide.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The dialog's positive button must open the app's notification settings, checked by that
        // screen's action string.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(guide).contains("android.settings.APP_NOTIFICATION_SETTINGS"));
        // OK closes the guide even though the permission stayed denied.
        guide.findViewById(R.id.na_guide_ok).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aSplashLeftWhileItWaitsOpensNothing() throws Exception {
        // Overlays are allowed, so any start seen later would be the home screen.
        ShadowSettings.setCanDrawOverlays(true);
        // Unpaid, the splash counts down while an app-open ad loads; paid, it waits two seconds.
        for (boolean premium : new boolean[]{false, true}) {
            // App.isPremium is a static flag, so it is set on each pass and is still true after
            // the loop ends.
            App.isPremium = premium;
            ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // The splash is caught partway through its wait: settle(600), then a real one-second
            // sleep for any timing that follows the wall clock, then settle(0) to run what has
            // come due.
            settle(600);
            Thread.sleep(1000);
            settle(0);
            // Pausing, stopping and destroying, in that order, walks the lifecycle of a user
            // leaving the splash.
            controller.pause().stop().destroy();
            // Another 4000 ms covers the rest of either wait, and a splash that is already
            // destroyed must not start anything.
            settle(4000);
            assertTrue(started(controller.get()).isEmpty());
        }
    }
}
