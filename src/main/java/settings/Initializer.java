/*
 * Wraps a private preferences file of watermark settings behind a lazily created single instance;
 * each getter falls back to a default when nothing is stored, and each setter writes one key.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The stored watermark settings: whether it shows, its text, its size in sp (kept as typed) and
 * its colour.
 */
public class Initializer {
    private static Initializer instance;
    private final SharedPreferences prefs;

    private Initializer(Context context) {
        // The application context is held, so a static instance does not keep an activity alive.
        prefs = context.getApplicationContext().getSharedPreferences("watermark_settings", Context.MODE_PRIVATE);
    }

    public static synchronized Initializer getInstance(Context context) {
        if (instance == null) {
            instance = new Initializer(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public String getWatermarkText() {
        return prefs.getString("text", "Screen Recorder");
    }

    public void setWatermarkText(String text) {
        prefs.edit().putString("text", text).apply();
    }

    public String getWatermarkSize() {
        // Stored as a string; the default is "16".
        return prefs.getString("size", "16");
    }

    public void setWatermarkSize(String size) {
        prefs.edit().putString("size", size).apply();
    }

    public int getColor() {
        return prefs.getInt("color", Color.WHITE);
    }

    public void setColor(int color) {
        prefs.edit().putInt("color", color).apply();
    }
}
