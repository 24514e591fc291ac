package startup;

import android.content.Context;

/**
 * Splash initialisation step: loads the stored watermark settings before the app goes on.
 */
public class Initializer {

    public static void initialize(Context context) {
        settings.Initializer.getInstance(context);
    }
}
