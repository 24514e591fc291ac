/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, for the colour-picker
 * preference, the carousel picker, the blur, mosaic and splash effects, EXIF rotation, and
 * dragging stickers. Each test builds its own activity or bitmaps. The base class resets
 * process-wide state before each one.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.valsalix.screenrecorder.tools.imageedit.features.CarouselPicker;
import com.valsalix.screenrecorder.tools.watermark.colorpicker.ColorPickerDialog;
import com.valsalix.screenrecorder.tools.watermark.colorpicker.ColorPickerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import effects.EffectHelper;
import helpers.ExifHelper;
import sticker.DrawableSticker;
import sticker.StickerView;

/** Job 24 (the colour preference and the carousel) and the picture rules the editor rests on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends AppTestSupport {

    @Test
    public void theColourPreferenceOpensThePickerAndKeepsTheColour() {
        androidx.appcompat.app.AppCompatActivity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        ColorPickerPreference preference = new ColorPickerPreference(activity, null);
        preference.setKey("color");
        preference.setTitle("Colour");
        screen.addPreference(preference);
        // Clicking the preference opens a ColorPickerDialog. With saturation and value slid to
        // full and the hue untouched, Done is expected to store pure red, so the hue must start at
        // red.
        preference.performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) picker.findViewById(R.id.sb_saturation)).setProgress(100);
        ((android.widget.SeekBar) picker.findViewById(R.id.sb_value)).setProgress(100);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is paused, so idling it lets work posted by the click run before the
        // stored value is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, manager.getSharedPreferences().getInt("color", 0));
        // A preference shown again on that key opens on the saved colour, tells its change
        // listener, and its row shows the colour in a swatch.
        ColorPickerPreference again = new ColorPickerPreference(activity, null);
        again.setKey("color");
        again.setTitle("Colour");
        // A one-element array, so the lambda can record the value it receives.
        int[] heard = {0};
        again.setOnPreferenceChangeListener((changed, value) -> {
            heard[0] = (Integer) value;
            return true;
        });
        screen.addPreference(again);
        // Done is pressed without moving any slider, so the listener hears red only if the dialog
        // opened on the saved colour.
        again.performClick();
        ((ColorPickerDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, heard[0]);
        View row = android.view.LayoutInflater.from(activity).inflate(again.getLayoutResource(), null);
        // Binds the row directly through a test-only view holder, with no preference list view
        // involved.
        again.onBindViewHolder(androidx.preference.PreferenceViewHolder.createInstanceForTests(row));
        // The swatch is expected to be the first child of the row's widget_frame.
        android.widget.ImageView swatch = (android.widget.ImageView) ((android.view.ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0);
        Bitmap preview = ((android.graphics.drawable.BitmapDrawable) swatch.getDrawable()).getBitmap();
        // The swatch's centre pixel is sampled, which native graphics mode makes the colour
        // actually drawn.
        assertEquals(Color.RED, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        // The hex form is lowercase ARGB with alpha first. Six digits without '#' or alpha parse
        // to opaque red, 0xFFFF0000.
        assertEquals("#ffff0000", ColorPickerPreference.toHexArgb(Color.RED));
        assertEquals(Color.RED, ColorPickerPreference.parseColorString("ff0000"));
    }

    @Test
    public void theCarouselShowsColourAndPicturePages() {
        androidx.appcompat.app.AppCompatActivity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        CarouselPicker carousel = new CarouselPicker(activity, null);
        carousel.setAdapter(new CarouselPicker.CarouselAdapter(activity, Arrays.asList(
                new CarouselPicker.ColorItem("#00FF00"), new CarouselPicker.DrawableItem(new android.graphics.drawable.BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))), 0));
        FrameLayout container = new FrameLayout(activity);
        // Pages are built with instantiateItem into a throwaway container. A colour item shows the
        // color view and hides icon, while a drawable item shows icon.
        View colourPage = (View) carousel.getAdapter().instantiateItem(container, 0);
        View picturePage = (View) carousel.getAdapter().instantiateItem(container, 1);
        assertEquals(View.VISIBLE, colourPage.findViewById(R.id.color).getVisibility());
        assertEquals(View.GONE, colourPage.findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, picturePage.findViewById(R.id.icon).getVisibility());

        // Placed in a screen, a carousel of colours takes the height of its pages.
        CarouselPicker colours = new CarouselPicker(activity, null);
        colours.setAdapter(new CarouselPicker.CarouselAdapter(activity, Arrays.asList(
                new CarouselPicker.ColorItem("#FF0000"), new CarouselPicker.ColorItem("#0000FF")), 0));
        // With a WRAP_CONTENT height, the carousel's height can come only from measuring its
        // pages.
        activity.setContentView(colours, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling the main looper for 100 ms lets the layout pass run before any size is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(colours.getHeight() > 0);
        assertTrue(colours.getChildAt(0).findViewById(R.id.color).getHeight() > 0);
    }

    @Test
    public void blurMosaicAndSplashWorkOnThePixels() {
        Bitmap half = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Black left half and white right half make a sharp edge at column 32.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) half.setPixel(x, y, x < 32 ? Color.BLACK : Color.WHITE);
        int edge = EffectHelper.createBlur(half, 4).getPixel(32, 10);
        // A radius-4 blur at the edge must mix both sides, so red lands strictly between 60 and
        // 200 rather than at 0 or 255.
        assertTrue(Color.red(edge) > 60 && Color.red(edge) < 200);
        Bitmap mosaic = EffectHelper.createMosaic(half);
        // Pixels (0, 0) and (1, 1) fall in one mosaic cell, so cells must be at least 2 px on a
        // side.
        assertEquals(mosaic.getPixel(0, 0), mosaic.getPixel(1, 1));
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        int grey = EffectHelper.createSplash(red).getPixel(1, 1);
        // Splash turns pure red into grey, so red equals blue; only the red level is checked for
        // its exact value.
        assertEquals(Color.red(grey), Color.blue(grey));
        assertEquals(76, Color.red(grey));
    }

    @Test
    public void exifOrientationTurnsThePictureUpright() {
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap turned = ExifHelper.applyExifOrientation(wide, ExifInterface.ORIENTATION_ROTATE_90);
        // A 40×20 picture turned by 90° must come back as 20×40.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // For normal orientation the very same Bitmap object is returned, which the reference
        // comparison checks.
        assertTrue(ExifHelper.applyExifOrientation(wide, ExifInterface.ORIENTATION_NORMAL) == wide);
    }

    @Test
    public void stickersAreHitByTouchAndMovedByDragging() {
        androidx.appcompat.app.AppCompatActivity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        StickerView view = new StickerView(activity, null);
        // The view is not attached to a window, so it is measured and laid out by hand at 400×400.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // ColorDrawable reports no intrinsic size (-1), so this subclass gives it 100×100 for the
        // sticker to take.
        ColorDrawable square = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        DrawableSticker sticker = new DrawableSticker(square);
        view.addSticker(sticker);
        // (200, 200), the view's centre, lies inside the new sticker and (20, 20) does not, so the
        // sticker is not placed at the top-left corner.
        assertTrue(sticker.contains(200, 200));
        assertTrue(!sticker.contains(20, 20));
        long t = SystemClock.uptimeMillis();
        // Down on the sticker, a move of (100, 100), then up: the sticker should follow the drag.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 300, 0));
        // A point beyond the sticker's first area, in the drag's direction, must now hit it, and
        // the dragged sticker must stay current.
        assertTrue(sticker.contains(330, 330));
        assertEquals(sticker, view.getCurrentSticker());
    }
}
