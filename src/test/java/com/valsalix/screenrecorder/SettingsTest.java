/*
 * Checks the Settings tab of HomeActivity and the watermark settings screen. The helper moves the
 * home ViewPager to page 2, takes that fragment's view, and the tests click its rows, then read
 * back what PrefsStore holds and what the rows show. Dialog-driven rows are answered by clicking
 * list items or buttons on the latest dialog. Watermark values are read through Initializer, and
 * the target-app and show-touches rows are followed into the chooser dialog and ShowTouchActivity.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.tools.watermark.WatermarkSettingActivity;
import com.valsalix.screenrecorder.tools.watermark.colorpicker.ColorPickerDialog;
import com.valsalix.screenrecorder.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import settings.Initializer;
import touches.ShowTouchActivity;
import utils.PrefsStore;

/** Jobs 6 and 7: the Settings tab and the watermark settings. */
public class SettingsTest extends AppTestSupport {

    /**
     * The pager is moved to item 2, and after 300 ms the third fragment the manager lists is taken
     * as the Settings page.
     */
    private View settingsTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2);
        settle(300);
        Fragment settings = home.getSupportFragmentManager().getFragments().get(2);
        return settings.getView();
    }

    @Test
    public void switchesAreSavedAndValuesShown() throws Exception {
        View tab = settingsTab();
        // Before any change the rows show the defaults "30" and "3 seconds".
        assertEquals("30", ((TextView) tab.findViewById(R.id.value_frams)).getText().toString());
        assertEquals("3 seconds", ((TextView) tab.findViewById(R.id.value_timer)).getText().toString());
        tab.findViewById(R.id.layout_vibrate).performClick();
        // Reading with the default opposite to the expected value (true for vibrate, false for
        // target app) means only a stored value passes.
        assertFalse(PrefsStore.getBoolean(app, app.getString(R.string.preference_vibrate_key), true));
        tab.findViewById(R.id.layout_enable_target_app).performClick();
        assertTrue(PrefsStore.getBoolean(app, app.getString(R.string.preference_enable_target_app_key), false));
        tab.findViewById(R.id.layout_watermark).performClick();
        Intent watermark = shadowOf(app).getNextStartedActivity();
        assertEquals(WatermarkSettingActivity.class.getName(), watermark.getComponent().getClassName());
    }

    @Test
    public void dialogsStoreTheChosenValues() throws Exception {
        View tab = settingsTab();
        tab.findViewById(R.id.layout_frams).performClick();
        AlertDialog fps = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = fps.getListView();
        // Item 4 of the frame-rate list must store "60" and update the row's label to match.
        items.performItemClick(items.getChildAt(4), 4, 4);
        settle(0);
        assertEquals("60", PrefsStore.getString(app, app.getString(R.string.preference_fps_key), null));
        assertEquals("60", ((TextView) tab.findViewById(R.id.value_frams)).getText().toString());

        tab.findViewById(R.id.layout_audio).performClick();
        AlertDialog audio = (AlertDialog) ShadowDialog.getLatestDialog();
        // Audio choice 3 must raise a further warning dialog whose message starts with "Internal
        // audio".
        audio.getListView().performItemClick(audio.getListView().getChildAt(3), 3, 3);
        settle(0);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Internal audio"));

        tab.findViewById(R.id.layout_resolution).performClick();
        AlertDialog resolution = (AlertDialog) ShadowDialog.getLatestDialog();
        resolution.getListView().performItemClick(resolution.getListView().getChildAt(0), 0, 0);
        settle(0);
        // Only heights up to the screen's own are offered; the choice is stored as height x width.
        String[] stored = PrefsStore.getString(app, app.getString(R.string.preference_resolution_key), "").split("x");
        // Example: on a 1080 px wide screen any stored height must be at most 1080, and the stored
        // width must exceed it.
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertTrue(Integer.parseInt(stored[0]) <= Math.min(metrics.widthPixels, metrics.heightPixels));
        assertTrue(Integer.parseInt(stored[1]) > Integer.parseInt(stored[0]));
    }

    @Test
    @Config(qualifiers = "w720dp-h1600dp-xhdpi")
    public void aScreenAsHighAsTheHighestResolutionIsOfferedEveryResolution() throws Exception {
        settingsTab().findViewById(R.id.layout_resolution).performClick();
        AlertDialog resolution = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, resolution.getListView().getAdapter().getCount());
        assertEquals("1440P", resolution.getListView().getAdapter().getItem(3).toString());
    }

    @Test
    public void watermarkSettingsAreSavedAndDriveTheOverlay() throws Exception {
        Robolectric.buildService(FloatingControlService.class).create();
        WatermarkSettingActivity screen = Robolectric.buildActivity(WatermarkSettingActivity.class).setup().get();
        // Enabling the watermark must set it in Initializer and start a service with
        // "action.start.watermark".
        screen.findViewById(R.id.rlEnable).performClick();
        assertTrue(Initializer.getInstance(app).isEnabled());
        assertEquals("action.start.watermark", shadowOf(app).getNextStartedService().getAction());

        screen.findViewById(R.id.llTextSize).performClick();
        androidx.appcompat.app.AlertDialog size = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.etView)).setText("70");
        // A size of "70" is refused with the watermark_size_limit toast and the size stays "16",
        // while "8" is then accepted.
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals(screen.getString(R.string.watermark_size_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("16", Initializer.getInstance(app).getWatermarkSize());

        screen.findViewById(R.id.llTextSize).performClick();
        size = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.etView)).setText("8");
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("8", Initializer.getInstance(app).getWatermarkSize());

        screen.findViewById(R.id.rlTextColor).performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) picker.findViewById(R.id.sb_value)).setProgress(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals(0xFF000000, Initializer.getInstance(app).getColor());
    }

    @Test
    public void theTargetAppIsChosenFromTheLaunchableAppsAndShowTouchesOpensTheSystemOption() throws Exception {
        View tab = settingsTab();
        tab.findViewById(R.id.layout_choose_app).performClick();
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = chooser.getListView();
        // The first app in the chooser's list must be this app's own package, stored under the app
        // chooser key.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        settle(0);
        assertEquals(app.getPackageName(), PrefsStore.getString(app, app.getString(R.string.preference_app_chooser_key), null));

        tab.findViewById(R.id.layout_show_touches).performClick();
        Intent showTouches = shadowOf(app).getNextStartedActivity();
        // The guide is built from the intent the show-touches row started, and its button must
        // open the system's developer settings.
        android.app.Activity guide = Robolectric.buildActivity(ShowTouchActivity.class, showTouches).setup().get();
        guide.findViewById(R.id.btn_open_settings).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }
}
