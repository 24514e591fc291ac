/*
 * Robolectric tests that drive HomeActivity through its permission panel, the refusal dialog, the
 * tab pager and drawer, the purchase action while offline, the two-press back exit, the floating
 * record button, and listener teardown on destroy. Each test builds a fresh activity through
 * home() or its own controller. It then clicks views or calls the activity's callbacks directly,
 * and checks visibility, toasts, dialogs, started intents and created folders. AppEventBus and
 * events.EventBus are reached through getInstance(), and FloatingControlService.isBusy is read on
 * the class, so those are the shared state that posts and assertions pass through.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.ui.AboutActivity;
import com.valsalix.screenrecorder.ui.HomeActivity;
import com.valsalix.screenrecorder.ui.ScreenShotActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.recorder.MediaStorage;
import bus.AppEventBus;
import record.RecordTimeEvent;

/** Job 3: the Home screen. */
public class HomeTest extends AppTestSupport {

    /**
     * Runs the full setup lifecycle, then calls settle(500) so that work posted during start-up
     * has run before a test inspects the screen.
     */
    private HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(500);
        return home;
    }

    @Test
    public void allowingThePermissionsStartsTheFloatingControlsAndMakesTheFolders() throws Exception {
        HomeActivity home = home();
        // No permission has been granted yet in a fresh test, so the permission panel starts out
        // visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlPermission).getVisibility());
        home.findViewById(R.id.btAllow).performClick();
        // The click only records a request in the shadow; the test reads it back to answer with
        // the same request code and permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Robolectric does not answer a permission request by itself, so the test grants in the
        // shadow application and then calls onRequestPermissionsResult by hand.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(View.GONE, home.findViewById(R.id.rlPermission).getVisibility());
        // Granting must start FloatingControlService as the next started service and must create
        // both media folders.
        assertEquals(FloatingControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new File(MediaStorage.getMoviesDirPath()).isDirectory());
        assertTrue(new File(MediaStorage.getPicturesDirPath()).isDirectory());
    }

    @Test
    public void aRefusalOffersSettingsOrCloses() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.btAllow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // PERMISSION_DENIED is -1, so filling every slot reports a refusal of every requested
        // permission.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the refusal dialog is the one that finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void tabsDrawerAndRemoveAdsOffline() throws Exception {
        HomeActivity home = home();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // There are three tabs; Videos is index 0, Photos is 1 and Settings is 2, as the last test
        // and ListsTest use them.
        assertEquals(3, pager.getAdapter().getCount());
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        settle(300);
        assertTrue(started(home).contains(AboutActivity.class.getName()));
        // A null active network makes the device look offline, so the purchase action must stop at
        // the no-connection toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        // performIdentifierAction runs the toolbar item the same way a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.action_purchase, 0);
        assertEquals(home.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceAsksForARatingThenExits() throws Exception {
        HomeActivity home = home();
        // The first back press only arms the exit and shows a toast, so the activity must still be
        // running.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second press opens a framework android.app.AlertDialog, not the androidx one, so the
        // cast and button constant come from android.app.
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        rate.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theFloatButtonAsksToRecordAndShowsTheClock() throws Exception {
        HomeActivity home = home();
        // The service is created before the click; after the click the record panel shows, isBusy
        // is set and ScreenShotActivity is the next started activity.
        Robolectric.buildService(FloatingControlService.class).create();
        home.findViewById(R.id.btn_floatbutton).performClick();
        settle(0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.lo_record).getVisibility());
        assertTrue(FloatingControlService.isBusy);
        assertEquals(ScreenShotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The assertion follows the post with no wait, so the clock text is updated during the
        // post itself.
        AppEventBus.getInstance().post(new RecordTimeEvent("00:07"));
        assertEquals("00:07", ((TextView) home.findViewById(R.id.tv_time_record)).getText().toString());
    }

    @Test
    public void homeAndItsTabsStopHearingTheBusesOnceTheirViewsAreGone() throws Exception {
        // The controller is kept so that the test can later drive the same activity through pause,
        // stop and destroy.
        org.robolectric.android.controller.ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // The Videos tab's view is dropped on the Settings tab and made again on the way back.
        pager.setCurrentItem(2);
        settle(300);
        pager.setCurrentItem(0);
        settle(300);
        started(home);
        events.EventBus.getInstance().post(new events.AppEvent(events.AppEventType.VIDEO_FILE_DELETED, null));
        // If the dropped Videos view still listened alongside the remade one, the single post
        // would open the guide twice and the count below would read 2.
        settle(300);
        // Without permissions one reload opens the guide once.
        assertEquals(1, java.util.Collections.frequency(started(home), com.valsalix.screenrecorder.ui.GuideActivity.class.getName()));

        // After destroy, a posted time must leave the clock text alone, which shows that the
        // activity has stopped listening.
        controller.pause().stop().destroy();
        AppEventBus.getInstance().post(new RecordTimeEvent("00:09"));
        assertFalse("00:09".equals(((TextView) home.findViewById(R.id.tv_time_record)).getText().toString()));
    }
}
