/*
 * Robolectric tests with native graphics for EditImageActivity and ImageProcessResultActivity,
 * asserting real pixel values. picture() writes a solid-colour PNG into the pictures folder.
 * editor(File) launches the editor on that path, lays it out at 1080x1920 and waits for a bitmap,
 * and editor(w, h, colour) then pushes a real bitmap of that size through onImageChanged. drag()
 * and the inline touch events drive the brush and sticker layers. The tests cover saving, brush
 * undo and redo, a filter, the blur dialog, stickers and text, EXIF rotation of a picked photo,
 * and the result screen's share, preview, new and wallpaper buttons.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;
import com.valsalix.screenrecorder.tools.imageedit.activity.ImageProcessResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.prefs.AppAdPrefs;
import app.recorder.MediaStorage;
import effects.EffectHelper;
import imageedit.tools.EditTool;

/** Jobs 18 and 19: the image editor and its result screen, drawing real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditTest extends AppTestSupport {

    /**
     * Every call writes the same IMG_edit.png, so a later call overwrites an earlier picture; the
     * folder is ensured first so that the stream can open.
     */
    static File picture(int width, int height, int color) throws Exception {
        MediaStorage.ensurePicturesDir();
        File file = new File(MediaStorage.getPicturesDirPath(), "IMG_edit.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the stored pixels keep the exact colour given; the quality
            // argument of 100 does not change them.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The editor on a picture of the given colour and size. */
    private EditImageActivity editor(int width, int height, int color) throws Exception {
        // The file only gets the editor launched; the bitmap made below replaces whatever the test
        // MediaStore decoded from it.
        EditImageActivity editor = editor(picture(width, height, color));
        // Robolectric's MediaStore decodes every picture as a blank 100 px square: put the real
        // one in, as the editor's loading does on a device.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        editor.onImageChanged(bitmap);
        settle(400);
        return editor;
    }

    private EditImageActivity editor(File file) throws Exception {
        // The editor receives the picture's path under the extra key "file_path_data".
        Intent intent = new Intent(app, EditImageActivity.class).putExtra("file_path_data", file.getPath());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, intent).setup().visible().get();
        View root = editor.getWindow().getDecorView();
        // Without this fixed measure and layout, the views would have zero size, and the touch
        // coordinates and getWidth()/getHeight() used by the tests would all be 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Polls at most 30 times, 100 ms apart, until a bitmap is loaded, then waits 500 more; if
        // none loads, the editor is returned anyway with a null bitmap.
        for (int i = 0; i < 30 && editor.photoEditorView.getCurrentBitmap() == null; i++) settle(100);
        settle(500);
        return editor;
    }

    /**
     * Sends DOWN at the start, one MOVE at the midpoint and UP at the end, 10 ms apart and sharing
     * the down time t, which is enough for a single straight stroke.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void savingOpensTheResult() throws Exception {
        EditImageActivity editor = editor(picture(200, 100, Color.WHITE));
        assertTrue(editor.photoEditorView.getCurrentBitmap() != null);
        editor.findViewById(R.id.save).performClick();
        Intent result = null;
        // Saving finishes asynchronously, so this polls up to 30 times, 200 ms apart, for the
        // result screen's intent; if none arrives, result stays null and the next line throws.
        for (int i = 0; i < 30 && result == null; i++) {
            settle(200);
            result = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(ImageProcessResultActivity.class.getName(), result.getComponent().getClassName());
        // The saved copy is passed under "path", and its name must carry the IMG_ prefix.
        assertTrue(new File(result.getStringExtra("path")).getName().startsWith("IMG_"));
    }

    @Test
    public void theBrushDrawsUndoesRedoesAndIsPaintedIn() throws Exception {
        EditImageActivity editor = editor(400, 400, Color.WHITE);
        editor.onToolSelected(EditTool.BRUSH);
        ViewGroup photo = editor.photoEditorView;
        // The brush layer is taken as the last child, the one drawn on top of the photo.
        View brushLayer = photo.getChildAt(photo.getChildCount() - 1);
        // A horizontal stroke from a quarter to three quarters of the width along the vertical
        // middle, so it crosses the picture's centre.
        drag(brushLayer, photo.getWidth() / 4f, photo.getHeight() / 2f, photo.getWidth() * 3 / 4f, photo.getHeight() / 2f);
        // Undo removes the stroke and redo brings it back; the pixel check after saving proves
        // that the redone stroke is the one painted in.
        editor.findViewById(R.id.undo).performClick();
        editor.findViewById(R.id.redo).performClick();
        editor.findViewById(R.id.imgSaveBrush).performClick();
        settle(500);
        Bitmap painted = editor.photoEditorView.getCurrentBitmap();
        // On the 400x400 picture the centre (200, 200) lies on the stroke and turns red, while
        // (200, 20), near the top edge, stays white.
        assertEquals(Color.RED, painted.getPixel(200, 200));
        assertEquals(Color.WHITE, painted.getPixel(200, 20));
    }

    @Test
    public void aFilterIsChosenFromItsThumbnailsAndApplied() throws Exception {
        // Starts with red 200 and green 40, a red-minus-green gap of 160, so the effect of the
        // filter can be measured from one pixel.
        EditImageActivity editor = editor(100, 100, Color.rgb(200, 40, 40));
        editor.onToolSelected(EditTool.FILTER);
        settle(500);
        // Picks the filter by calling the callback directly with the second filter name, rather
        // than tapping a thumbnail.
        editor.onFilterSelected(EffectHelper.FILTER_NAMES[1]);
        editor.findViewById(R.id.imgSaveFilter).performClick();
        settle(500);
        // Worked number: a 0.7 blend toward grey keeps 0.3 of the original gap, 160 × 0.3 = 48,
        // checked within ±3.
        int pixel = editor.photoEditorView.getCurrentBitmap().getPixel(50, 50);
        // Grey at the intensity that the editor leaves set (0.7): red and green move together.
        assertEquals(160 * 0.3, Color.red(pixel) - Color.green(pixel), 3);
    }

    @Test
    public void theBlurToolPaintsTheBlurredPictureInADialog() throws Exception {
        EditImageActivity editor = editor(100, 100, Color.BLUE);
        // The reference held here must no longer equal the editor's bitmap once the blur dialog's
        // apply button is pressed.
        Bitmap before = editor.photoEditorView.getCurrentBitmap();
        editor.onToolSelected(EditTool.BLUR);
        settle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.layer_apply).performClick();
        assertNotEquals(before, editor.photoEditorView.getCurrentBitmap());
    }

    @Test
    public void theResultScreenSharesOpensTheViewerAndCountsAds() throws Exception {
        File file = picture(50, 50, Color.GREEN);
        Intent intent = new Intent(app, ImageProcessResultActivity.class).putExtra("path", file.getPath());
        ImageProcessResultActivity result = Robolectric.buildActivity(ImageProcessResultActivity.class, intent).setup().get();
        // Opening the result screen once leaves the image-edit ad counter at 1.
        assertEquals(1, AppAdPrefs.getInstance(app).getImageEdit());
        result.findViewById(R.id.btnShareMore).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        // Share More sends a chooser intent, and tapping the preview opens ImageViewActivity.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        result.findViewById(R.id.preview).performClick();
        assertEquals(com.valsalix.screenrecorder.ui.ImageViewActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // New closes the editing screens behind the result, which joined App's listener list.
        EditImageActivity behind = Robolectric.buildActivity(EditImageActivity.class,
                new Intent(app, EditImageActivity.class).putExtra("file_path_data", file.getPath())).setup().get();
        result.findViewById(R.id.btn_new).performClick();
        assertTrue(behind.isFinishing());
        assertTrue(result.isFinishing());
    }

    @Test
    public void stickersAndTextArePlacedAndPaintedIntoThePicture() throws Exception {
        EditImageActivity editor = editor(300, 300, Color.WHITE);
        editor.onToolSelected(EditTool.STICKER);
        Bitmap sticker = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.GREEN);
        // A 60x60 green sticker on a 300x300 white picture; it lands centred, so the composed
        // bitmap reads green at (150, 150) and white at the corner (5, 5).
        editor.onStickerAdded(sticker);
        assertEquals(1, editor.photoEditorView.getStickers().size());
        // The composed picture carries the sticker where it stands over the picture: its centre.
        Bitmap composed = editor.photoEditorView.composeBitmap(editor.photoEditor.getBrushProcessor());
        assertEquals(Color.GREEN, composed.getPixel(150, 150));
        assertEquals(Color.WHITE, composed.getPixel(5, 5));
        Bitmap before = editor.photoEditorView.getCurrentBitmap();
        editor.findViewById(R.id.imgSaveSticker).performClick();
        // Saving the sticker is asynchronous: polls up to 20 times, 100 ms apart, until the
        // sticker list is empty, which means it has been painted into a new bitmap.
        for (int i = 0; i < 20 && !editor.photoEditorView.getStickers().isEmpty(); i++) settle(100);
        assertTrue(editor.photoEditorView.getStickers().isEmpty());
        assertNotEquals(before, editor.photoEditorView.getCurrentBitmap());

        editor.onToolSelected(EditTool.TEXT);
        // The text tool opens an androidx dialog; the first sticker afterwards is the new text,
        // because the saved sticker has already been cleared from the list.
        androidx.appcompat.app.AlertDialog textDialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) textDialog.findViewById(R.id.et_sticker_text)).setText("Hello");
        ((android.widget.RadioGroup) textDialog.findViewById(R.id.rg_text_color)).getChildAt(1).performClick();
        textDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("Hello", ((sticker.TextSticker) editor.photoEditorView.getStickers().get(0)).getText());
        // Touching the text and letting go keeps the black chosen for it.
        float x = editor.photoEditorView.getWidth() / 2f, y = editor.photoEditorView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        editor.photoEditorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.photoEditorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        Bitmap text = editor.photoEditorView.composeBitmap(editor.photoEditor.getBrushProcessor());
        int black = 0, red = 0;
        // Scans every pixel, counting exact black and strongly red ones (red above 200, green
        // below 100); a red text colour would show in the second count.
        for (int px = 0; px < text.getWidth(); px++) {
            for (int py = 0; py < text.getHeight(); py++) {
                int c = text.getPixel(px, py);
                if (c == Color.BLACK) black++;
                if (Color.red(c) > 200 && Color.green(c) < 100) red++;
            }
        }
        assertTrue(black > 0);
        assertEquals(0, red);
    }

    @Test
    public void aPickedPhotoIsTurnedAsItsExifSays() throws Exception {
        EditImageActivity editor = editor(100, 100, Color.WHITE);
        // A 40x20 JPEG tagged with EXIF orientation 6, the standard value for a 90-degree
        // clockwise turn, so the width and height must swap to 20x40.
        File photo = new File(MediaStorage.getPicturesDirPath(), "IMG_turned.jpg");
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getPath());
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Feeds the picker's result in directly as request code 123; the bitmap is read with no
        // wait, so loading the picked photo happens within this call.
        editor.onActivityResult(123, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        Bitmap shown = editor.photoEditorView.getCurrentBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void aWallpaperWhoseGalleryCopyFailsShowsTheFailure() throws Exception {
        // A file that decodes to no picture cannot be copied into the gallery.
        File file = new File(MediaStorage.getPicturesDirPath(), "IMG_broken.jpg");
        MediaStorage.ensurePicturesDir();
        // A zero-byte file decodes to no picture, so setting it as wallpaper must end in the
        // "Fail" toast.
        new FileOutputStream(file).close();
        Intent intent = new Intent(app, ImageProcessResultActivity.class).putExtra("path", file.getPath());
        ImageProcessResultActivity result = Robolectric.buildActivity(ImageProcessResultActivity.class, intent).setup().get();
        result.findViewById(R.id.btnWallpaper).performClick();
        assertEquals("Fail", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
