/*
 * Runs a tour of the app instead of checking results: it resolves the package's first launcher
 * activity and builds it with the overlay permission granted and external storage mounted. Each
 * screen is given time for background work until it starts another activity, then its visible text
 * is printed and its view drawn into a PNG under target/screens. The last in-package activity it
 * started becomes the next screen, for at most five screens; activities outside the package are
 * only printed.
 */
package com.valsalix.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: launches the manifest's launcher activity under App, follows the screens
 * that the app opens in its own package, prints each with its visible text and saves a PNG of it
 * under target/screens/. The user grants the overlay permission when the system asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        ShadowSettings.setCanDrawOverlays(true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity resolved for MAIN/LAUNCHER in this package is the starting screen.
        String name = found.get(0).activityInfo.name;
        Intent next = new Intent(launcher).setComponent(new ComponentName(app, name));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The tour ends after five screens or as soon as a screen starts nothing inside the app.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Background work (the splash's start-up chain) runs on real threads: let it finish
            // while the main looper's clock moves on, until the screen opens another one.
            Intent started = null;
            // Up to 20 rounds of 100 ms real sleep plus 500 ms of main looper time, about 2 s real
            // and 10 s looper time at most; peek leaves the intent queued for the loop below.
            for (int step = 0; step < 20 && started == null; step++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                started = shadowOf(activity).peekNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("screen " + screen + ": " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            System.out.println("  text: " + text.toString().trim());
            File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
            save(root, png);
            System.out.println("  saved " + png.getPath());
            next = null;
            // Every started intent is drained; when several belong to the app, the last one wins
            // as the next screen.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    next = started;
                } else {
                    System.out.println("  opened outside the app: " + started);
                }
            }
        }
    }

    private static void collectText(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    private static void save(View root, File file) throws Exception {
        // A root not yet laid out falls back to 1080x1920, e.g. width 0 becomes 1080; it is
        // measured exactly and laid out before drawing so the bitmap matches its size.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
