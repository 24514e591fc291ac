package startup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Start-up code run from App.onCreate: creates the notification channel that the recording and
 * floating-control services post their foreground notifications to.
 */
public class AppStartup {
    public static final String CHANNEL_ID = "screen_recorder";

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen recorder", NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
