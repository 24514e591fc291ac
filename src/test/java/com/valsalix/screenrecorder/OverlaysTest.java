/*
 * Exercises the floating overlays under Robolectric: the tools panel and its switches, the brush
 * overlay, the camera bubble behind its permission check, and the floating capture button's drag,
 * edge snapping and tap. Each test builds a service or activity, then finds the view it attached
 * in the shadow window manager's list of added views. It drives touches or clicks on that view and
 * checks the intents started, the overlay count or the window layout params. The overlays helper
 * is the shared way to see what each service has attached, taking either the last-added view or
 * the one holding a known child id.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;

import com.valsalix.screenrecorder.services.BrushService;
import com.valsalix.screenrecorder.services.FloatingCameraViewService;
import com.valsalix.screenrecorder.services.FloatingControlBrushService;
import com.valsalix.screenrecorder.services.FloatingControlCameraService;
import com.valsalix.screenrecorder.services.FloatingControlCaptureService;
import com.valsalix.screenrecorder.services.ToolsService;
import com.valsalix.screenrecorder.ui.CheckPermissionActivity;
import com.valsalix.screenrecorder.ui.OpenToosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Jobs 10 to 12: the tools panel, the brush and the camera bubble. */
public class OverlaysTest extends AppTestSupport {

    /**
     * Returns every view added through the context's WindowManager, as recorded by Robolectric's
     * shadow; each call reads the list afresh, so sizes taken before and after an action show how
     * many overlays it added or removed.
     */
    private static List<View> overlays(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    @Test
    public void theToolsShortcutOpensThePanelWhoseSwitchesStartTheTools() {
        // The shortcut activity is expected to start ToolsService, and that very intent is then
        // fed to the built service so the panel gets the same extras.
        Robolectric.buildActivity(OpenToosActivity.class).setup();
        Intent panel = shadowOf(app).getNextStartedService();
        assertEquals(ToolsService.class.getName(), panel.getComponent().getClassName());
        // startCommand(0, 1) delivers flags 0 and start id 1; the later startCommand(0, 2) stands
        // for the shortcut being used again while the service runs.
        ServiceController<ToolsService> tools = Robolectric.buildService(ToolsService.class, panel).create().startCommand(0, 1);
        // The panel is taken to be the most recently added overlay.
        View layout = overlays(app).get(overlays(app).size() - 1);
        // The shortcut opened again while the panel shows adds no second panel.
        int shown = overlays(app).size();
        tools.startCommand(0, 2);
        assertEquals(shown, overlays(app).size());
        ((Switch) layout.findViewById(R.id.sw_capture)).setChecked(true);
        assertEquals(FloatingControlCaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((Switch) layout.findViewById(R.id.sw_brush)).setChecked(true);
        assertEquals(FloatingControlBrushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((Switch) layout.findViewById(R.id.sw_camera)).setChecked(true);
        // The camera switch opens CheckPermissionActivity rather than a service, with the same
        // true "boolean" extra the later tests pass as turnOn.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckPermissionActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("boolean", false));
    }

    @Test
    public void theBrushDrawsOnTheScreenAndClears() {
        ServiceController<BrushService> brush = Robolectric.buildService(BrushService.class).create().startCommand(0, 1);
        View overlay = overlays(app).get(overlays(app).size() - 1);
        ViewGroup canvas = overlay.findViewById(R.id.brush_canvas);
        // The first child of the brush canvas is taken to be the drawing surface.
        View drawing = canvas.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // DOWN at (10, 10) then MOVE to (60, 60) form one stroke; both dispatches must return
        // true, so the drawing view has to consume the touches.
        assertTrue(drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 60, 0)));
        // Clear runs first, then close, which is expected to make the service stop itself as
        // recorded by isStoppedBySelf.
        overlay.findViewById(R.id.brush_clear).performClick();
        overlay.findViewById(R.id.brush_close).performClick();
        assertTrue(shadowOf(brush.get()).isStoppedBySelf());
    }

    @Test
    public void theCameraBubbleShowsOnceThePermissionIsGranted() {
        // With CAMERA granted beforehand, the check activity is expected to finish at once and
        // start the camera control service without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent turnOn = new Intent(app, CheckPermissionActivity.class).putExtra("boolean", true);
        CheckPermissionActivity check = Robolectric.buildActivity(CheckPermissionActivity.class, turnOn).setup().get();
        assertTrue(check.isFinishing());
        assertEquals(FloatingControlCameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The bubble service is only created, not started; its overlay is expected when the
        // binder's onBound is called, so the count taken in between isolates that one view.
        ServiceController<FloatingCameraViewService> bubble = Robolectric.buildService(FloatingCameraViewService.class).create();
        int before = overlays(app).size();
        ((FloatingCameraViewService.FloatingCameraViewBinder) bubble.get().onBind(new Intent())).onBound();
        assertEquals(before + 1, overlays(app).size());
        // Destroying the service must remove that same overlay, bringing the count back to its
        // earlier value.
        bubble.destroy();
        assertEquals(before, overlays(app).size());
    }

    @Test
    public void aRefusedCameraTurnsTheToolOff() {
        Intent turnOn = new Intent(app, CheckPermissionActivity.class).putExtra("boolean", true);
        // No permission is granted here, so the activity requests it; the result is then fed back
        // by hand with -1, PackageManager.PERMISSION_DENIED.
        CheckPermissionActivity check = Robolectric.buildActivity(CheckPermissionActivity.class, turnOn).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertTrue(check.isFinishing());
        // Reading with a default of true means the assertion passes only if false was actually
        // stored under "tools_camera".
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tools_camera", true));
    }

    @Test
    public void theCaptureButtonSnapsToTheNearerEdgeAndATapAsksForAScreenshot() {
        Robolectric.buildService(FloatingControlCaptureService.class).create().startCommand(0, 1);
        View control = null;
        // The loop keeps the last overlay that contains imgIcon, so any other overlays in the list
        // are skipped.
        for (View v : overlays(app)) if (v.findViewById(R.id.imgIcon) != null) control = v;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) control.getLayoutParams();
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        // A drag from (10, 10) to 20 px short of the right edge, then release; ending on the right
        // side must set x to screenWidth minus the control's width, e.g. 1080 - 100 = 980 on a
        // 1080 px screen with a 100 px control.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, screenWidth - 20, 40, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, screenWidth - 20, 40, 0));
        assertEquals(screenWidth - control.getWidth(), params.x);
        t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 20 ms apart count as a tap, which must launch
        // ScreenShotActivity.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 30, 0));
        assertEquals(com.valsalix.screenrecorder.ui.ScreenShotActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCaptureButtonDocksOnThePortraitEdgeAfterARotationAndDragsFromWhereItShows() throws Exception {
        // The service is created in landscape and then told of a portrait configuration, so the
        // control's position starts out computed for the other orientation.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        ServiceController<FloatingControlCaptureService> capture = Robolectric.buildService(FloatingControlCaptureService.class).create();
        org.robolectric.RuntimeEnvironment.setQualifiers("+port");
        capture.get().onConfigurationChanged(app.getResources().getConfiguration());
        int portraitWidth = app.getResources().getDisplayMetrics().widthPixels;
        View control = null;
        for (View v : overlays(app)) if (v.findViewById(R.id.imgIcon) != null) control = v;
        // Laying the control out at 100x100 gives it a known width for the expected positions.
        control.layout(0, 0, 100, 100);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) control.getLayoutParams();
        // A tap, then the idle control docks on the right edge.
        long t = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 30, 0));
        settle(2100);
        // After the tap and 2100 ms, the idle control is expected at x equal to the portrait width
        // itself, not width minus its size.
        assertEquals(portraitWidth, params.x);
        // A drag 10 px to the left moves the control 10 px from where it shows.
        control.layout(0, 0, 100, 100);
        t = SystemClock.uptimeMillis();
        // With x at portraitWidth, a 10 px move left must start from where the control shows,
        // portraitWidth - 100: on a 1080 px screen that gives 1080 - 100 - 10 = 970.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 290, 300, 0));
        assertEquals(portraitWidth - 100 - 10, params.x);
    }
}
