/*
 * Lets the user turn a screen watermark on or off and edit its text, text size and color, keeping
 * each value in the Initializer singleton and showing it in the row labels. Each edit dialog, and
 * the color picker, calls back into a handler that saves the new value and refreshes its label. If
 * the watermark is enabled, the handler then sends the floating control service a stop intent
 * followed by a start intent, so the running overlay is rebuilt with the new value. The enable
 * switch drives three things: the stored enabled flag, whether the three edit rows accept clicks,
 * and a single start or stop intent.
 */
package com.valsalix.screenrecorder.tools.watermark;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.tools.watermark.colorpicker.ColorPickerDialog;

import java.util.Objects;

import settings.Initializer;

/**
 * Handles clicks from all four setting rows itself through onClick, dispatching on the view id.
 */
public class WatermarkSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Rows that are enabled and disabled together with the switch; a disabled row does not deliver
     * clicks to onClick.
     */
    private RelativeLayout colorRow;
    private LinearLayout textRow;
    private LinearLayout textSizeRow;

    /**
     * Labels that show the stored size, the stored text and the stored color; each confirm handler
     * refreshes its own label after saving.
     */
    private TextView sizeText;

    private SwitchCompat enableSwitch;
    private TextView watermarkText;
    private View colorView;

    /**
     * Opens an edit dialog prefilled with the stored text. OK passes the same EditText to
     * onTextConfirmed, and Cancel only dismisses. The dialog is cancelable, so back or an outside
     * tap also closes it without saving.
     */
    private void showTextDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_edit, null);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(getString(R.string.watermark_text));
        EditText editText = dialogView.findViewById(R.id.etView);
        editText.setText(Initializer.getInstance(this).getWatermarkText());
        dialog.setCancelable(true);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.ok, (d, which) -> onTextConfirmed(editText, d, which));
        dialog.setNegativeButton(R.string.cancel, (d, which) -> dismissTextDialog(d, which));
        Dialog editDialog = dialog.create();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears, so typing
        // can start without first tapping the field.
        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Uses the same layout as the text dialog but with a numeric keyboard; the value is checked
     * only when OK reaches onSizeConfirmed.
     */
    private void showSizeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_edit, null);
        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(getString(R.string.watermark_size));

        EditText editText = dialogView.findViewById(R.id.etView);
        editText.setText(Initializer.getInstance(this).getWatermarkSize());
        // The decimal flag lets a dot be typed, which is why onSizeConfirmed has to handle a
        // failed integer parse.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        dialog.setCancelable(true);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.ok, (d, which) -> onSizeConfirmed(editText, d, which));
        dialog.setNegativeButton(R.string.cancel, (d, which) -> dismissSizeDialog(d, which));
        Dialog editDialog = dialog.create();
        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Sends the start action only while FloatingControlService has a live instance; otherwise it
     * does nothing, even though the callers have already saved the setting.
     */
    private void startWatermark() {
        if (FloatingControlService.getInstance() != null) {
            Intent intent = new Intent(this, FloatingControlService.class);
            intent.setAction("action.start.watermark");
            startService(intent);
        }
    }

    /**
     * Mirror of startWatermark that sends the stop action, under the same live-instance check.
     */
    private void stopWatermark() {
        if (FloatingControlService.getInstance() != null) {
            Intent intent = new Intent(this, FloatingControlService.class);
            intent.setAction("action.stop.watermark");
            startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar ran just above, so an action bar is expected here; requireNonNull
        // turns any other outcome into an immediate exception.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        Initializer.getInstance(this);

        enableSwitch = findViewById(R.id.swEnable);

        // The listener is attached before the initial setChecked below. If that call changes the
        // switch state, the listener runs, writes the flag back and sends a start or stop intent.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> onEnableChanged(buttonView, isChecked));

        // Every row routes through onClick. The enable row has no dialog; it only flips the
        // switch.
        RelativeLayout enableRow = findViewById(R.id.rlEnable);
        enableRow.setOnClickListener(this);
        colorRow = findViewById(R.id.rlTextColor);
        colorRow.setOnClickListener(this);
        textRow = findViewById(R.id.llText);
        textRow.setOnClickListener(this);
        textSizeRow = findViewById(R.id.llTextSize);
        textSizeRow.setOnClickListener(this);
        watermarkText = findViewById(R.id.txtWatermark);
        sizeText = findViewById(R.id.txtSize);
        colorView = findViewById(R.id.vColorView);

        enableSwitch.setChecked(Initializer.getInstance(this).isEnabled());
        watermarkText.setText(Initializer.getInstance(this).getWatermarkText());
        sizeText.setText(Initializer.getInstance(this).getWatermarkSize());
        colorView.setBackgroundColor(Initializer.getInstance(this).getColor());

        // Applies the same rule as onEnableChanged: the three edit rows take clicks only while the
        // watermark is enabled.
        if (Initializer.getInstance(this).isEnabled()) {
            textRow.setEnabled(true);
            textSizeRow.setEnabled(true);
            colorRow.setEnabled(true);
        } else {
            textRow.setEnabled(false);
            textSizeRow.setEnabled(false);
            colorRow.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so each id here must match a row registered in onCreate; any
        // other id is ignored.
        int id = v.getId();
        if (id == R.id.llText) {
            showTextDialog();
        } else if (id == R.id.llTextSize) {
            showSizeDialog();
        } else if (id == R.id.rlTextColor) {
            showColorPicker();
        } else if (id == R.id.rlEnable) {
            // Flipping the switch fires onEnableChanged, which does the saving and the service
            // work.
            enableSwitch.setChecked(!enableSwitch.isChecked());
        }
    }

    private void onNavigateBack(View v) {
        finish();
    }

    /**
     * Saves the flag first, then toggles the rows, then signals the service; the start and stop
     * calls do nothing when the service is not running.
     */
    private void onEnableChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Initializer.getInstance(this).setEnabled(true);
            textRow.setEnabled(true);
            textSizeRow.setEnabled(true);
            colorRow.setEnabled(true);
            startWatermark();
        } else {
            Initializer.getInstance(this).setEnabled(false);
            textRow.setEnabled(false);
            textSizeRow.setEnabled(false);
            colorRow.setEnabled(false);
            stopWatermark();
        }
    }

    /**
     * Receives the chosen ARGB int from the picker. The swatch and the stored color update even
     * when the watermark is off; only an enabled watermark is restarted.
     */
    private void onColorSelected(int color) {
        colorView.setBackgroundColor(color);
        Initializer.getInstance(this).setColor(color);

        // Restart the running watermark so it picks up the new setting.
        if (Initializer.getInstance(this).isEnabled()) {
            stopWatermark();
            startWatermark();
        }
    }

    private static void dismissTextDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    private static void dismissSizeDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Blank input is ignored and nothing is saved. Otherwise the same string is stored and shown
     * in the label, and if the watermark is enabled it reaches the overlay through a stop and
     * restart.
     */
    private void onTextConfirmed(EditText editText, DialogInterface d, int which) {
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            Initializer.getInstance(this).setWatermarkText(editText.getText().toString());
            watermarkText.setText(editText.getText().toString());
            if (Initializer.getInstance(this).isEnabled()) {
                stopWatermark();
                startWatermark();
            }
            d.dismiss();
        }
    }

    /**
     * Accepts only whole numbers from 8 to 69. For example, 12 is stored as "12" and applied,
     * while 7 or 70 fail the range test and only show the size-limit toast. An empty field changes
     * nothing.
     */
    private void onSizeConfirmed(EditText editText, DialogInterface d, int which) {
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            int size;
            try {
                size = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                // The decimal keyboard allows input such as "12.5"; treat it as out of range.
                size = 0;
            }
            // This is the negated form of "size is 8 through 69"; the fallback value 0 from a
            // failed parse always lands in the rejected branch.
            if (!(size <= 7 || size >= 70)) {
                // The raw text is saved rather than the parsed int, so "012" would be stored and
                // shown as typed.
                Initializer.getInstance(this).setWatermarkSize(editText.getText().toString());
                sizeText.setText(editText.getText().toString());
                if (Initializer.getInstance(this).isEnabled()) {
                    stopWatermark();
                    startWatermark();
                }
                d.dismiss();
            } else {
                Toast.makeText(this, getString(R.string.watermark_size_limit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the picker at the stored color with the alpha slider on, so the chosen value may be
     * partly transparent; the result goes to onColorSelected.
     */
    private void showColorPicker() {
        int defaultColor = Initializer.getInstance(this).getColor();
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, defaultColor, getString(R.string.dialog_color_picker));
        colorPickerDialog.setAlphaSliderEnabled(true);
        colorPickerDialog.setTitle(getString(R.string.dialog_color_picker));
        colorPickerDialog.setOnColorChangedListener(color -> onColorSelected(color));
        colorPickerDialog.show();
    }
}
