/*
 * Shows the recording settings screen. It reads each stored preference from PrefsStore into a
 * switch or a value label, and writes a value back whenever a switch flips or a dialog choice is
 * picked. onCreateView inflates the layout, then loadPreferences finds the switches, restores
 * their states, asks HomeActivity for permissions where the matching switch is on, seeds a default
 * resolution on first run and fills each value label, and only then does bindClickListeners attach
 * the listeners. A row click either toggles a switch, whose listener saves the new state, or opens
 * a single-choice dialog; a choice saves a value, and the dialog's dismiss listener redraws the
 * label.
 */
package app.photos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import utils.CalendarUtils;
import utils.PrefsStore;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.tools.watermark.WatermarkSettingActivity;
import com.valsalix.screenrecorder.ui.HomeActivity;

import dialogs.AppChooserDialog;

import bus.AppEventBus;

import events.FloatControlStartEvent;
import events.FloatControlStopEvent;

import java.util.ArrayList;
import java.util.Arrays;

import touches.ShowTouchActivity;

import app.recorder.DisplayInfo;
import app.recorder.MediaStorage;

/**
 * Every setting lives in PrefsStore under a key taken from a string resource. The fragment reads a
 * setting again each time a label is redrawn or a dialog opens instead of keeping it in a field.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes passed to HomeActivity.requestOverlayPermission, so the float-controls path
     * and the camera-overlay path each pass their own code.
     */
    private static final int FLOATING_CONTROL_REQUEST_CODE = 1112;
    private static final int CAMERA_REQUEST_CODE = 1117;

    /**
     * Inflated layout. Every findViewById here goes through it, so it must be set before
     * loadPreferences or bindClickListeners runs.
     */
    private View rootView;

    /**
     * Set only when the host activity is a HomeActivity and null for any other host; while it is
     * null, both permission helpers do nothing.
     */
    private HomeActivity homeActivity;

    /**
     * Assigned in loadPreferences and dereferenced in bindClickListeners, so loadPreferences has
     * to run first.
     */
    private SwitchCompat hideFloatingIconSwitch;
    private SwitchCompat floatControlsSwitch;
    private SwitchCompat showTouchesSwitch;
    private SwitchCompat cameraOverlaySwitch;
    private SwitchCompat targetAppSwitch;
    private SwitchCompat saveGifSwitch;
    private SwitchCompat shakeGestureSwitch;
    private SwitchCompat vibrateSwitch;

    /**
     * Parallel arrays built by buildResolutionLists: entry i is the label for height value i, e.g.
     * "720P" for "720". The resolution dialog shows the entries and maps the tapped index back
     * through the values.
     */
    private String[] resolutionEntries;
    private String[] resolutionValues;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.globalWhite));
        // loadPreferences must come first. It assigns the switch fields that bindClickListeners
        // dereferences, and restoring the checked states before any listener exists keeps those
        // setChecked calls from writing prefs or starting the service again.
        loadPreferences();
        bindClickListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        // Starts the floating control service whenever no instance exists, whatever the
        // float-controls preference holds. The cast goes through requireActivity directly, so this
        // path expects a HomeActivity host.
        if (FloatingControlService.getInstance() == null) {
            HomeActivity activity = (HomeActivity) requireActivity();

            activity.startFloatingControlService();
        }
        super.onResume();
    }

    /**
     * Bind activity if casted to HomeActivity
     */
    private void bindHomeActivity() {
        // Leaves homeActivity null for any other host, so later permission requests are skipped
        // instead of casting.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            homeActivity = (HomeActivity) getActivity();
        }
    }

    private void requestPermission(int requestCode) {
        // Overlay permission is requested only on API 23 (M) and later. On older releases, or
        // without a HomeActivity host, the call does nothing.
        if (homeActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            homeActivity.requestOverlayPermission(requestCode);
        }
    }

    /**
     * Unlike requestPermission, this is public. It likewise does nothing until bindHomeActivity
     * has found a HomeActivity.
     */
    public void requestCameraPermission() {
        if (homeActivity != null) {
            homeActivity.requestCameraPermission();
        }
    }

    /**
     * Bind on click listeners
     */
    private void bindClickListeners() {
        // Every row is routed to onClick, so each row id needs a case there; a row without one
        // reaches the default branch and does nothing.
        rootView.findViewById(R.id.layout_watermark).setOnClickListener(this);
        rootView.findViewById(R.id.layout_hide_floating_icon).setOnClickListener(this);
        rootView.findViewById(R.id.layout_vibrate).setOnClickListener(this);
        rootView.findViewById(R.id.layout_timer).setOnClickListener(this);
        rootView.findViewById(R.id.layout_resolution).setOnClickListener(this);
        rootView.findViewById(R.id.layout_frams).setOnClickListener(this);
        rootView.findViewById(R.id.layout_bit_rate).setOnClickListener(this);
        rootView.findViewById(R.id.layout_orientation).setOnClickListener(this);
        rootView.findViewById(R.id.layout_audio).setOnClickListener(this);
        rootView.findViewById(R.id.layout_use_float_controls).setOnClickListener(this);
        rootView.findViewById(R.id.layout_show_touches).setOnClickListener(this);
        rootView.findViewById(R.id.layout_camera_overlay).setOnClickListener(this);
        rootView.findViewById(R.id.layout_enable_target_app).setOnClickListener(this);
        rootView.findViewById(R.id.layout_choose_app).setOnClickListener(this);
        rootView.findViewById(R.id.layout_enable_saving_in_gif).setOnClickListener(this);
        rootView.findViewById(R.id.layout_shark).setOnClickListener(this);

        // Each handler fires on a direct tap and also when onClick toggles the switch with
        // setChecked, so row taps and switch taps take the same save path.
        hideFloatingIconSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onHideFloatingIconChanged(buttonView, isChecked);
        });

        floatControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFloatControlsChanged(buttonView, isChecked);
        });

        showTouchesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShowTouchesChanged(buttonView, isChecked);
        });

        cameraOverlaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCameraOverlayChanged(buttonView, isChecked);
        });

        targetAppSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onTargetAppChanged(buttonView, isChecked);
        });

        saveGifSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onSaveGifChanged(buttonView, isChecked);
        });

        shakeGestureSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShakeGestureChanged(buttonView, isChecked);
        });

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onVibrateChanged(buttonView, isChecked);
        });
    }

    /**
     * Load all preferences
     */
    private void loadPreferences() {
        // Runs first so the permission requests further down can reach the activity.
        bindHomeActivity();

        //Init switches
        hideFloatingIconSwitch = rootView.findViewById(R.id.cb_hide_floating_icon);
        floatControlsSwitch = rootView.findViewById(R.id.cb_use_float_controls);
        showTouchesSwitch = rootView.findViewById(R.id.cb_show_touches);
        cameraOverlaySwitch = rootView.findViewById(R.id.cb_camera_overlay);
        targetAppSwitch = rootView.findViewById(R.id.cb_enable_target_app);
        saveGifSwitch = rootView.findViewById(R.id.cb_saving_in_gif);
        shakeGestureSwitch = rootView.findViewById(R.id.cb_shark);
        vibrateSwitch = rootView.findViewById(R.id.cb_vibrate);

        // hideFloatingIconKey
        hideFloatingIconSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_floating_control_hide_key), false));

        // Show float controls
        floatControlsSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_floating_control_key), true));

        // Show touches?
        showTouchesSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_show_touch_key), false));

        // Show Camera overlay
        cameraOverlaySwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_camera_overlay_key), false));

        // Enable target app
        targetAppSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_enable_target_app_key), false));

        // GIF
        saveGifSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_save_gif_key), true));

        // Shake detection
        shakeGestureSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_shake_gesture_key), false));

        // Vibrate
        vibrateSwitch.setChecked(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_vibrate_key), true));

        // Enables the app chooser row only when the target-app preference is on. It reads the same
        // key and default as the switch, so the row and the switch agree.
        rootView.findViewById(R.id.layout_choose_app).setEnabled(PrefsStore.getBoolean(getActivity(), getString(R.string.preference_enable_target_app_key), false));

        // Audio
        syncAudioSetting();

        // Permissions are requested each time the view is built with these switches on, not only
        // when the user turns them on. The camera overlay asks for camera access, then for overlay
        // access under CAMERA_REQUEST_CODE.
        if (floatControlsSwitch.isChecked()) {
            requestPermission(FLOATING_CONTROL_REQUEST_CODE);
        }
        if (cameraOverlaySwitch.isChecked()) {
            requestCameraPermission();
            requestPermission(CAMERA_REQUEST_CODE);
        }

        // On first run (or after clear data)
        // store the default resolution
        initFirstRunDefaults();

        // Hide higher res than native res.
        buildResolutionLists();

        // Each update reads its preference again and writes the matching label; the dialog dismiss
        // listeners call the same helpers later.
        updateResolutionValue();
        updateFpsValue();
        updateBitrateValue();
        updateOrientationValue();
        updateAudioValue();
        updateTimerValue();
        updateLocationValue();
    }

    /*
       ------------------- CLICK LISTENER ------------------
    */

    @Override
    public void onClick(View v) {

        // Switch rows flip their switch and leave saving to its listener. The show-touches row
        // opens ShowTouchActivity instead of flipping showTouchesSwitch, so that switch changes
        // only on a direct tap.
        switch (v.getId()) {
            case R.id.layout_watermark:
                startActivity(new Intent(getActivity(), WatermarkSettingActivity.class));
                break;
            case R.id.layout_hide_floating_icon:
                hideFloatingIconSwitch.setChecked(!hideFloatingIconSwitch.isChecked());
                break;
            case R.id.layout_use_float_controls:
                floatControlsSwitch.setChecked(!floatControlsSwitch.isChecked());
                break;
            // The row is enabled only while target-app is on, so taps reach this case only in that
            // state.
            case R.id.layout_choose_app:
                new AppChooserDialog(requireActivity()).show();
                break;
            case R.id.layout_enable_saving_in_gif:
                saveGifSwitch.setChecked(!saveGifSwitch.isChecked());
                break;
            case R.id.layout_shark:
                shakeGestureSwitch.setChecked(!shakeGestureSwitch.isChecked());
                break;
            case R.id.layout_vibrate:
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                break;
            case R.id.layout_show_touches:
                startActivity(new Intent(getActivity(), ShowTouchActivity.class));

                break;
            case R.id.layout_camera_overlay:
                cameraOverlaySwitch.setChecked(!cameraOverlaySwitch.isChecked());
                break;
            case R.id.layout_enable_target_app:
                targetAppSwitch.setChecked(!targetAppSwitch.isChecked());
                break;
            // Value rows only open a dialog; each dialog's dismiss listener refreshes the label,
            // not this method.
            case R.id.layout_timer:
                showTimerDialog();
                break;
            case R.id.layout_resolution:
                showResolutionDialog();
                break;
            case R.id.layout_frams:
                showFpsDialog();
                break;
            case R.id.layout_bit_rate:
                showBitrateDialog();
                break;
            case R.id.layout_orientation:
                showOrientationDialog();
                break;
            case R.id.layout_audio:
                showAudioDialog();
                break;
            default:
                break;
        }
    }

    // Listeners
    private void onHideFloatingIconChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the flag only; nothing here shows or hides the icon.
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_floating_control_hide_key),
                        isChecked);
    }

    private void onFloatControlsChanged(CompoundButton buttonView, boolean isChecked) {
        // Any exception from the permission request, the cast, the service start or the event
        // posting is swallowed. The preference write comes last in the try, so after an exception
        // the stored value stays unchanged while the switch shows the new state.
        try {
            if (isChecked) {
                // Turning on asks for overlay access, starts the service if none is running, then
                // posts a start event. Turning off only posts a stop event and does not stop the
                // service here.
                requestPermission(FLOATING_CONTROL_REQUEST_CODE);

                if (FloatingControlService.getInstance() == null) {
                    ((HomeActivity) requireActivity()).startFloatingControlService();
                }

                AppEventBus.getInstance().post(new FloatControlStartEvent());
            } else {
                AppEventBus.getInstance().post(new FloatControlStopEvent());
            }
            PrefsStore.putBoolean(getActivity(),
                            getString(R.string.preference_floating_control_key),
                            isChecked);

        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Saves only the flag. Its row opens ShowTouchActivity instead of toggling this switch.
     */
    private void onShowTouchesChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_show_touch_key),
                        isChecked);

    }

    private void onCameraOverlayChanged(CompoundButton buttonView, boolean isChecked) {
        // Camera and overlay access are both requested each time the switch turns on; turning it
        // off requests nothing and just saves false.
        if (isChecked) {
            requestCameraPermission();
            requestPermission(CAMERA_REQUEST_CODE);
        }
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_camera_overlay_key),
                        isChecked);

    }

    /**
     * Saves the flag and enables or disables the chooser row to match, the same rule
     * loadPreferences applies when the view is built.
     */
    private void onTargetAppChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_enable_target_app_key),
                        isChecked);

        // enable chose app
        rootView.findViewById(R.id.layout_choose_app).setEnabled(isChecked);

    }

    private void onSaveGifChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_save_gif_key),
                        isChecked);

    }

    private void onShakeGestureChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_shake_gesture_key),
                        isChecked);

    }

    private void onVibrateChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean(getActivity(),
                        getString(R.string.preference_vibrate_key),
                        isChecked);

    }

    /**
     * Called at load and after each audio selection; the label itself is refreshed through
     * updateAudioValue.
     */
    private void syncAudioSetting() {
        String audioSetting = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.audioSettingsEntries),
                getResources().getStringArray(R.array.audioSettingsValues),
                PrefsStore.getString(getActivity(), getString(R.string.preference_audiorec_key), "1"));

        updateAudioValue();
    }

    /**
     * The stored value is looked up alongside the parallel entries and values arrays, so
     * audioSettingsEntries and audioSettingsValues must keep the same length and order. The
     * default "1" must stay equal to the one in showAudioDialog.
     */
    private void updateAudioValue() {
        String audioSetting = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.audioSettingsEntries),
                getResources().getStringArray(R.array.audioSettingsValues),
                PrefsStore.getString(getActivity(), getString(R.string.preference_audiorec_key), "1"));

        TextView audioValue = rootView.findViewById(R.id.value_audio);
        audioValue.setText(audioSetting);
    }

    /**
     * The default here must stay equal to the one passed in showBitrateDialog, or an unset
     * preference could show one label while the dialog preselects another choice.
     */
    private void updateBitrateValue() {
        String bitRateStr = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.bitrateArray),
                getResources().getStringArray(R.array.bitratesValue),
                PrefsStore.getString(getActivity(), getString(R.string.preference_bitrate_key), "7130317"));

        TextView bitrateValue = rootView.findViewById(R.id.value_bit_rate);
        bitrateValue.setText(bitRateStr);
    }

    /**
     * fpsArray serves as both the labels and the values, so a stored fps is shown exactly as
     * stored, e.g. "30".
     */
    private void updateFpsValue() {
        String fps = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.fpsArray),
                getResources().getStringArray(R.array.fpsArray),
                PrefsStore.getString(getActivity(), getString(R.string.preference_fps_key), "30"));
        TextView fpsValue = rootView.findViewById(R.id.value_frams);
        fpsValue.setText(fps);
    }

    /**
     * Shows the directory MediaStorage reports, not a stored preference, and no click listener is
     * bound for this label.
     */
    private void updateLocationValue() {
        String path = MediaStorage.getMoviesDirPath();
        TextView locationValue = rootView.findViewById(R.id.value_location);
        locationValue.setText(path);
    }

    /**
     * The "auto" default must stay equal to the one in showOrientationDialog, so the label and the
     * preselected choice agree when nothing is stored.
     */
    private void updateOrientationValue() {
        String orientation = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.orientationEntries),
                getResources().getStringArray(R.array.orientationValues),
                PrefsStore.getString(getActivity(), getString(R.string.preference_orientation_key), "auto"));
        TextView orientationValueTextView = rootView.findViewById(R.id.value_orientation);
        orientationValueTextView.setText(orientation);
    }

    /**
     * Get default resolution
     *
     * @return resolution string with the height first
     */
    private String defaultResolution() {
        // The default height is fixed at 720 on every screen; only the width follows the screen's
        // aspect ratio.
        int height = Integer.parseInt("720");

        int width = DisplayInfo.getWidthForHeight(height,
                DisplayInfo.getAspectRatio(DisplayInfo.getScreenSize(getActivity())));

        // Height comes first, as "720x" followed by the computed width. updateResolutionValue and
        // showResolutionDialog both read the part before "x" as the height.
        return height + "x" + width;
    }

    private void updateResolutionValue() {
        // Falls back to defaultResolution when nothing is stored, so the label shows "720P" even
        // before initFirstRunDefaults has saved a value.
        String resolution = PrefsStore.getString(getActivity(), getString(R.string.preference_resolution_key), defaultResolution());
        String[] splitedResolution = resolution.split("x");
        // Only the height is shown: "720x1280" becomes "720P". A stored value without "x" splits
        // into a single element and is shown whole with "P" appended.
        String resolutionText = splitedResolution[0] + "P";
        TextView resolutionValue = rootView.findViewById(R.id.value_resolution);
        resolutionValue.setText(resolutionText);
    }

    /**
     * Labels come from timerArray and values from the timer array; the "3" default must match
     * showTimerDialog.
     */
    private void updateTimerValue() {
        String timer = CalendarUtils.entryForValue(
                getResources().getStringArray(R.array.timerArray),
                getResources().getStringArray(R.array.timer),
                PrefsStore.getString(getActivity(), getString(R.string.preference_timer_key), "3"));
        TextView timerValue = rootView.findViewById(R.id.value_timer);
        timerValue.setText(timer);
    }

    private void initFirstRunDefaults() {
        // The flag defaults to true, so a missing key counts as a first run. Once it is false, the
        // stored resolution is not recomputed here, even if the screen size changes later.
        boolean isFirstRun = PrefsStore.getBoolean(getActivity(), getString(R.string.preference_first_run_key), true);
        if (isFirstRun) {
            PrefsStore.putString(getActivity(),
                            getString(R.string.preference_resolution_key),
                            defaultResolution());
            PrefsStore.putBoolean(getActivity(),
                            getString(R.string.preference_first_run_key),
                            false);
        }
    }

    /**
     * Rebuilds the resolution choices from the resource arrays so that no height above the
     * screen's native height is offered and the native height itself is always offered. Example:
     * native 1000 with values 480, 720, 1080, 1440 drops 1080 and 1440, then appends "1000" and
     * "1000P".
     */
    private void buildResolutionLists() {
        // Copied into ArrayLists because Arrays.asList returns a fixed-size list that would reject
        // remove and add.
        ArrayList<String> listEntries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.resolutionsArray)));
        ArrayList<String> listValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.resolutionValues)));

        ArrayList<String> listToRemove = new ArrayList<String>();
        String nativeHeight = getNativeHeight();

        // Each value is parsed as an integer, so every resolutionValues item must be a plain
        // number; a non-numeric one throws NumberFormatException out of onCreateView.
        for (String value : listValues) {
            if (Integer.parseInt(value) > Integer.parseInt(nativeHeight)) {
                // Entries are removed by content, not by index, so an entry label that is not
                // exactly the value plus "P" stays even though its value is dropped.
                listEntries.remove(value + "P");  // add P to remove
                listToRemove.add(value);
                Log.d("SCREENRECORDER_LOG", "Removed " + value + " from entries");
            }
        }

        // Removed after the loop because removing from listValues while iterating over it would
        // throw ConcurrentModificationException.
        listValues.removeAll(listToRemove);

        // Appended last, so the native height follows the surviving choices; if it is already
        // among the values, nothing is added.
        if (!listValues.contains(nativeHeight)) {
            Log.d("SCREENRECORDER_LOG", "Add native res! " + nativeHeight);
            listEntries.add(nativeHeight + "P");
            listValues.add(nativeHeight);
        }

        resolutionEntries = listEntries.toArray(new String[listEntries.size()]).clone();
        resolutionValues = listValues.toArray(new String[listValues.size()]);
    }

    /**
     * Screen height as a decimal string, e.g. 2340 becomes "2340", so it can be compared with
     * resolutionValues and stored among them.
     */
    private String getNativeHeight() {
        String nativeHeight = String.valueOf(DisplayInfo.getHeight(DisplayInfo.getScreenSize(getActivity())));

        return nativeHeight;
    }

    private void showAudioDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_audio_record_title);
        // The preselected index is the stored value's position in audioSettingsValues, while the
        // labels come from audioSettingsEntries, so the two arrays must line up index for index.
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.audioSettingsEntries),
                CalendarUtils.indexOf(getResources().getStringArray(R.array.audioSettingsValues),
                        PrefsStore.getString(getActivity(), getString(R.string.preference_audiorec_key), "1")),
                (dialog, which) -> onAudioSelected(dialog, which)
        );
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissAudioDialog(dialog, which));

        // The dismiss listener runs after a selection, after Cancel and after a back press or
        // outside tap, so the label is redrawn in every case.
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onAudioDialogDismiss(d));
        dialog.show();
    }

    private void showBitrateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_bit_title);
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.bitrateArray),
                CalendarUtils.indexOf(getResources().getStringArray(R.array.bitratesValue),
                        PrefsStore.getString(getActivity(), getString(R.string.preference_bitrate_key), "7130317")),
                (dialog, which) -> onBitrateSelected(dialog, which)
        );

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissBitrateDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onBitrateDialogDismiss(d));
        dialog.show();
    }

    private void showFpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_fps_title);
        // Labels and preselection both use fpsArray, so the stored value is matched against the
        // labels themselves.
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.fpsArray),
                CalendarUtils.indexOf(getResources().getStringArray(R.array.fpsArray),
                        PrefsStore.getString(getActivity(), getString(R.string.preference_fps_key), "30")),
                (dialog, which) -> onFpsSelected(dialog, which)
        );

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissFpsDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onFpsDialogDismiss(d));
        dialog.show();
    }

    private void showOrientationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_orientation_title);
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.orientationEntries),
                CalendarUtils.indexOf(getResources().getStringArray(R.array.orientationValues),
                        PrefsStore.getString(getActivity(), getString(R.string.preference_orientation_key), "auto")),
                (dialog, which) -> onOrientationSelected(dialog, which)
        );

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissOrientationDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onOrientationDialogDismiss(d));
        dialog.show();
    }

    private void showResolutionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_resolution_title);

        // Captured in a local so the click lambda indexes the same array the dialog was built
        // from.
        String[] resEntries = resolutionEntries;

        // The checked item is found by comparing the height part of the stored value with
        // resolutionValues, e.g. "720x1280" matches "720".
        builder.setSingleChoiceItems(
                resEntries,
                CalendarUtils.indexOf(resolutionValues,
                        PrefsStore.getString(getActivity(), getString(R.string.preference_resolution_key), defaultResolution())
                                .split("x")[0]),
                (dialog, which) -> onResolutionSelected(resEntries, dialog, which)
        );

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissResolutionDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onResolutionDialogDismiss(d));
        dialog.show();
    }

    private void showTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.preference_timer_title);
        builder.setSingleChoiceItems(
                getResources().getStringArray(R.array.timerArray),
                CalendarUtils.indexOf(getResources().getStringArray(R.array.timer),
                        PrefsStore.getString(getActivity(), getString(R.string.preference_timer_key), "3")),
                (dialog, which) -> onTimerSelected(dialog, which)
        );

        // This dialog has OK instead of Cancel. Picking a timer value already saves and dismisses,
        // so OK only closes the dialog.
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dismissTimerDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> onTimerDialogDismiss(d));
        dialog.show();
    }

    private void showInternalAudioWarning() {
        // Uses homeActivity as its context, so it depends on bindHomeActivity having found a
        // HomeActivity host.
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);

        AlertDialog ad = builder.setTitle(R.string.warning)
                .setMessage(R.string.internal_audio_warning)
                .setPositiveButton(R.string.ok, (dialog, which) -> ignoreWarning(dialog, which))
                .create();

        ad.show();
    }

    // ------------ Dialogs : event listeners --------------------

    private static void ignoreWarning(DialogInterface dialog, int which) {

    }

    /**
     * Saves the value at the tapped index, so which indexes audioSettingsValues in the order the
     * entries were shown.
     */
    private void onAudioSelected(DialogInterface dialog, int which) {
        PrefsStore.putString(getActivity(),
                getString(R.string.preference_audiorec_key),
                getResources().getStringArray(R.array.audioSettingsValues)[which]);

        // If user selects internal audio, display warning message.
        if (which == 3) {
            // The check uses the list position, so reordering the audio arrays changes which
            // choice raises this warning.
            showInternalAudioWarning();
        }

        // Refreshes the label now, and the dismiss below triggers onAudioDialogDismiss, which
        // refreshes it again.
        syncAudioSetting();
        dialog.dismiss();
    }

    private static void dismissAudioDialog(DialogInterface dialog, int which) {
        dialog.dismiss();

    }

    private void onAudioDialogDismiss(DialogInterface d) {
        updateAudioValue();
    }

    /**
     * Stores the raw value from bitratesValue at the tapped index, not its label; dismissing then
     * redraws the label through onBitrateDialogDismiss.
     */
    private void onBitrateSelected(DialogInterface dialog, int which) {
        PrefsStore.putString(getActivity(),
                getString(R.string.preference_bitrate_key),
                getResources().getStringArray(R.array.bitratesValue)[which]);

        dialog.dismiss();

    }

    private static void dismissBitrateDialog(DialogInterface dialog, int which) {
        dialog.dismiss();

    }

    private void onBitrateDialogDismiss(DialogInterface d) {
        updateBitrateValue();
    }

    /**
     * fpsArray doubles as the value list, so the stored preference is the tapped label itself.
     */
    private void onFpsSelected(DialogInterface dialog, int which) {
        PrefsStore.putString(getActivity(),
                getString(R.string.preference_fps_key),
                getResources().getStringArray(R.array.fpsArray)[which]);
        dialog.dismiss();

    }

    private static void dismissFpsDialog(DialogInterface dialog, int which) {
        dialog.dismiss();

    }

    private void onFpsDialogDismiss(DialogInterface d) {
        updateFpsValue();
    }

    private void onOrientationSelected(DialogInterface dialog, int which) {
        PrefsStore.putString(getActivity(),
                getString(R.string.preference_orientation_key),
                getResources().getStringArray(R.array.orientationValues)[which]);

        dialog.dismiss();
    }

    private static void dismissOrientationDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onOrientationDialogDismiss(DialogInterface d) {
        updateOrientationValue();
    }

    /**
     * A height above the native screen height shows a toast made of the notsupport string plus the
     * label, and leaves the dialog open. Otherwise the width is derived from the screen's aspect
     * ratio and stored with the height, e.g. picking "720" stores "720x" plus that width, and the
     * dialog closes.
     */
    private void onResolutionSelected(String[] resEntries, DialogInterface dialog, int which) {
        // Check if native res
        if (Integer.parseInt(getNativeHeight()) < Integer.parseInt(resolutionValues[which])) {
            Toast.makeText(getActivity(), getString(R.string.notsupport) + resEntries[which], Toast.LENGTH_LONG).show();
        } else {
            int height = Integer.parseInt(resolutionValues[which]);
            int width = DisplayInfo.getWidthForHeight(height,
                    DisplayInfo.getAspectRatio(DisplayInfo.getScreenSize(getActivity())));
            // Height first, matching defaultResolution, so updateResolutionValue shows this choice
            // as e.g. "720P".
            String value = height + "x" + width;
            PrefsStore.putString(getActivity(),
                    getString(R.string.preference_resolution_key),
                    value);
            dialog.dismiss();
        }
    }

    private static void dismissResolutionDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onResolutionDialogDismiss(DialogInterface d) {
        updateResolutionValue();
    }

    /**
     * Stores the value from the timer array at the tapped index; updateTimerValue later maps it
     * back to its timerArray label.
     */
    private void onTimerSelected(DialogInterface dialog, int which) {
        PrefsStore.putString(getActivity(),
                getString(R.string.preference_timer_key),
                getResources().getStringArray(R.array.timer)[which]);

        dialog.dismiss();
    }

    private static void dismissTimerDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onTimerDialogDismiss(DialogInterface d) {
        updateTimerValue();
    }
}
