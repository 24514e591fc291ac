/*
 * Stores three counters and a notification permission flag in a private preferences file behind a
 * process-wide instance. Each setter writes through one shared editor and commits synchronously,
 * so the value is on disk before the setter returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppAdPrefs {
    private static AppAdPrefs instance = null;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private final String notificationPermissionKey = "notification_permission";
    private final String adCountPlayerKey = "adcount_player";
    private final String videoEditKey = "video_edit";
    private final String imageEditKey = "image_edit";

    private AppAdPrefs(Context context) {
        prefs = context.getSharedPreferences("app_ads_pref",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Keeps the application context so the instance outlives any activity passed in; synchronized
     * so concurrent first calls create only one instance.
     */
    public static synchronized AppAdPrefs getInstance(Context ctx) {
        if (instance == null)
            instance = new AppAdPrefs(ctx.getApplicationContext());
        return instance;
    }


    /**
     * Returns 0 until a count is stored; setters overwrite, so callers do any incrementing
     * themselves.
     */
    public int getImageEdit() {
        return prefs.getInt(imageEditKey, 0);
    }

    public void setImageEdit(int count) {
        editor.putInt(imageEditKey, count);
        editor.commit();
    }


    public int getVideoEdit() {
        return prefs.getInt(videoEditKey, 0);
    }

    public void setVideoEdit(int count) {
        editor.putInt(videoEditKey, count);
        editor.commit();
    }


    /**
     * False until setNotificationPermission stores true.
     */
    public boolean isNotificationPermission() {
        return prefs.getBoolean(notificationPermissionKey, false);
    }

    public void setNotificationPermission(boolean granted) {
        editor.putBoolean(notificationPermissionKey, granted);
        editor.commit();
    }

    public int getAdCountPlayer() {
        return prefs.getInt(adCountPlayerKey, 0);
    }

    public void setAdCountPlayer(int count) {
        editor.putInt(adCountPlayerKey, count);
        editor.commit();
    }

}
