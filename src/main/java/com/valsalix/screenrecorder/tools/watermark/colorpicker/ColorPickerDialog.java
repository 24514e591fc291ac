/*
 * Builds the dialog from a layout holding the old and new colour panels, four sliders and a hex
 * field. Any slider move rebuilds the colour from all four sliders and shows it in the new panel.
 * When the hex field is visible and a slider is moved by the user, the field is rewritten with the
 * new value. On OK a visible hex field that parses overrides the slider colour before the listener
 * gets it; Cancel only dismisses.
 */
package com.valsalix.screenrecorder.tools.watermark.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.valsalix.screenrecorder.R;

/**
 * Picks a colour with hue, saturation, brightness and (optionally) alpha sliders, or typed as hex.
 * The old colour stays shown beside the new one; OK hands the new colour to the listener.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private final ColorPickerPanelView newColorPanel;
    private final SeekBar hueBar, saturationBar, valueBar, alphaBar;
    private final EditText hexText;
    private OnColorChangedListener listener;
    /**
     * The colour handed out on OK; it starts as the initial colour and changes with every slider
     * move or a parsed hex entry.
     */
    private int color;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerDialog(Context context, int initialColor, String title) {
        super(context);
        color = initialColor;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        ((ColorPickerPanelView) view.findViewById(R.id.old_color_panel)).setColor(initialColor);
        newColorPanel = view.findViewById(R.id.new_color_panel);
        hueBar = view.findViewById(R.id.sb_hue);
        saturationBar = view.findViewById(R.id.sb_saturation);
        valueBar = view.findViewById(R.id.sb_value);
        alphaBar = view.findViewById(R.id.sb_alpha);
        hexText = view.findViewById(R.id.et_hex);
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        // The hue bar holds degrees, saturation and brightness are held as percent (0.5 becomes
        // 50), and alpha as 0 to 255.
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        alphaBar.setProgress(Color.alpha(initialColor));
        // Listeners are attached only after the initial positions are set, so the exact initial
        // colour is kept instead of one rebuilt from rounded slider values.
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        alphaBar.setOnSeekBarChangeListener(this);
        newColorPanel.setColor(initialColor);
        setTitle(title);
        setView(view);
        // readHex runs first, so a valid typed colour wins over the sliders.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (d, which) -> {
            readHex();
            if (listener != null) listener.onColorChanged(color);
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (d, which) -> dismiss());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderEnabled(boolean enabled) {
        alphaBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            // Moving the bar to 255 fires onProgressChanged, which makes the colour opaque; a bar
            // already at 255 fires nothing.
            alphaBar.setProgress(255);
        }
    }

    public void setHexValueEnabled(boolean enabled) {
        hexText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The text is filled from the current colour whether the field is shown or hidden.
        hexText.setText(ColorPickerPreference.toHexArgb(color));
    }

    /** A typed hex colour, when it parses, replaces the slider colour. */
    private void readHex() {
        if (hexText.getVisibility() == View.VISIBLE) {
            try {
                // Text that does not parse leaves the slider colour in place.
                color = ColorPickerPreference.parseColorString(hexText.getText().toString());
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Rebuilds the colour from all four bars, whichever one moved; hue 200, saturation 50,
        // value 100 and alpha 255 give an opaque mid-light blue.
        color = Color.HSVToColor(alphaBar.getProgress(), new float[]{
                hueBar.getProgress(), saturationBar.getProgress() / 100f, valueBar.getProgress() / 100f});
        newColorPanel.setColor(color);
        // Only user moves rewrite the text, so programmatic slider changes such as the alpha reset
        // leave the field as it is.
        if (fromUser && hexText.getVisibility() == View.VISIBLE) {
            hexText.setText(ColorPickerPreference.toHexArgb(color));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
