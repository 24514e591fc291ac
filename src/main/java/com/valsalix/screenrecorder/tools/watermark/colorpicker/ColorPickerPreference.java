/*
 * Backs a preference row that shows the current color as a small swatch and opens a
 * ColorPickerDialog when clicked. A chosen color is persisted as an int when the preference
 * persists, then kept in the field, redrawn in the swatch and passed to any change listener. The
 * default value can come from a string starting with "#" or from a color resource, and a persisted
 * value takes priority over it. Static helpers convert between color ints and hex strings.
 */
package com.valsalix.screenrecorder.tools.watermark.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import drawable.TransparencyDrawable;

public class ColorPickerPreference extends Preference
        implements Preference.OnPreferenceClickListener, ColorPickerDialog.OnColorChangedListener {

    /**
     * The row view from the last bind; it is null until onBindViewHolder runs, and while it is
     * null updatePreview does nothing.
     */
    View preferenceView;

    ColorPickerDialog colorDialog;
    private int color = 0xff000000;
    /**
     * Set from the display metrics during construction; it scales the swatch size, the frame
     * padding and the pattern.
     */
    private float density = 0;

    /**
     * Read from the alphaSlider and hexValue attributes and passed on to each new dialog.
     */
    private boolean alphaSlider = false;
    private boolean hexValue = false;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Builds #AARRGGBB, padding each channel to two lowercase hex digits. For example, alpha 0x80,
     * red 0xff, green 0 and blue 5 give "#80ff0005".
     */
    public static String toHexArgb(int color) {
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String blue = Integer.toHexString(Color.blue(color));
        String green = Integer.toHexString(Color.green(color));

        return "#"
                + (alpha.length() == 1 ? "0"+alpha : alpha)
                + (red.length() == 1 ? "0" + red : red)
                + (green.length() == 1 ? "0" + green : green)
                + (blue.length() == 1 ? "0" + blue : blue);
    }

    /**
     * Adds the leading "#" when it is missing, so "ff0000" and "#ff0000" parse alike;
     * Color.parseColor throws IllegalArgumentException for text it cannot read.
     */
    public static int parseColorString(String s) {
        return Color.parseColor(!s.startsWith("#") ? "#" + s : s);
    }

    /**
     * Same as toHexArgb without the alpha byte, so the example color above becomes "#ff0005".
     */
    public static String toHexRgb(int color) {
        String red = Integer.toHexString(Color.red(color));
        String blue = Integer.toHexString(Color.blue(color));
        String green = Integer.toHexString(Color.green(color));

        return "#"
                + (red.length() == 1 ? "0"+red : red)
                + (green.length() == 1 ? "0"+green : green)
                + (blue.length() == 1 ? "0"+blue : blue);
    }

    /**
     * Draws a square 31 dp on each side. At density 2 that is 62 by 62 pixels, and pixels 2 to 59
     * in each direction take the color.
     */
    private Bitmap createPreviewBitmap() {
        int width = (int)(31 * density);
        int height = (int)(31 * density);
        int color = this.color;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int c;

        // Fill with the color, leaving a two pixel gray border.
        for(int i=0; i<w; i++) {
            // The inner loop covers only j >= i, and the mirrored write fills (j, i). This covers
            // the whole bitmap only because width and height are equal.
            for(int j=i; j<h; j++) {
                if( i>1 && j>1 && i<w-2 && j<h-2) {
                    c = color;
                } else {
                    c = 0xff888888;
                }
                bitmap.setPixel(i, j, c);
                if(i!=j) {
                    bitmap.setPixel(j, i, c);
                }
            }
        }

        return bitmap;
    }

    /**
     * Read the preference style attributes.
     *
     * @param context
     * @param attrs
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {      
        density = getContext().getResources().getDisplayMetrics().density;

        // Registers the preference as its own click listener, so a click on the row opens the
        // dialog.
        setOnPreferenceClickListener(this);

        if (attrs != null) {
            // The attributes are looked up with a null namespace and default to false when absent.
            alphaSlider = attrs.getAttributeBooleanValue(null, "alphaSlider", false);
            hexValue = attrs.getAttributeBooleanValue(null, "hexValue", false);
        }
    }

    /**
     * Update the preference's color preview swatch.
     */
    private void updatePreview() {
        if(preferenceView == null) {
            return;
        }

        final ImageView previewSwatch = new ImageView(getContext());
        final LinearLayout widgetFrameView =
                preferenceView.findViewById(android.R.id.widget_frame);

        if(widgetFrameView == null) {
            return;
        }

        widgetFrameView.setVisibility(View.VISIBLE);
        widgetFrameView.setPadding(
                widgetFrameView.getPaddingLeft(),
                widgetFrameView.getPaddingTop(),
                (int)(8 * density),
                widgetFrameView.getPaddingBottom());

        // Remove already existing swatches.
        int widgetFrameChildCount = widgetFrameView.getChildCount();
        // Each rebind calls this method again, so earlier swatches are removed before the new one
        // is added.
        if(widgetFrameChildCount>0) {
            widgetFrameView.removeViews(0, widgetFrameChildCount);
        }

        widgetFrameView.addView(previewSwatch);
        widgetFrameView.setMinimumWidth(0);
        // The checkered background shows through any transparent part of the swatch bitmap.
        previewSwatch.setBackgroundDrawable(
                new TransparencyDrawable( (int)(5 * density))
        );
        previewSwatch.setImageBitmap(createPreviewBitmap());
    }

    /**
     * Show the {@link ColorPickerDialog} for this preference.
     * 
     * @param savedInstanceState - Dialog instance state.
     */
    protected void showColorDialog(Bundle savedInstanceState) {
        // Builds a new dialog on each call, opened at the current color and titled with the
        // preference title; a non-null bundle restores state saved from an earlier dialog.
        colorDialog = new ColorPickerDialog(getContext(), color, getTitle().toString());
        colorDialog.setOnColorChangedListener(this);
        if(alphaSlider) {
            colorDialog.setAlphaSliderEnabled(true);
        }
        if(hexValue) {
            colorDialog.setHexValueEnabled(true);
        }
        if(savedInstanceState!=null) {
            colorDialog.onRestoreInstanceState(savedInstanceState);
        }
        colorDialog.show();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound row holds the widget frame that the swatch is drawn in.
        preferenceView = holder.itemView;
        updatePreview();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A saved colour wins over the default, so the picker opens on the colour last chosen.
        color = getPersistedInt(defaultValue == null ? color : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A string starting with "#" is parsed as hex. Anything else, such as a color resource
        // reference, is read through getColor, with opaque black as the fallback.
        String defaultValueString = a.getString(index);
        if(defaultValueString!=null && defaultValueString.startsWith("#")) {
            return parseColorString(defaultValueString);
        } else {
            return a.getColor(index, 0xff000000);
        }
    }
    
    /**
     * Persist the new color value if this preference is persisted, then
     * update the preview.
     * 
     * @param color - color int value. Should always be ARGB int value
     *  since alpha is supported.
     */
    @Override
    public void onColorChanged(int color) {
        // Persists first, so the stored value is already current when the listener is told. The
        // listener's boolean result is not checked, and the new color is kept either way.
        if(shouldPersist()) {
            persistInt(color);
        }
        this.color = color;
        updatePreview();
        try {
            getOnPreferenceChangeListener().onPreferenceChange(this, color);
        } catch(NullPointerException e) {
            // no listener set.
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showColorDialog(null);
        // Returning false reports the click as not consumed by this listener; the dialog is
        // already open at that point.
        return false;
    }

}
