/*
 * Writes each named user action to the log at info level. For actions tied to an AppEventType, it
 * also posts an AppEvent with no payload on the EventBus so that waiting screens hear of it.
 */
package events;

import android.util.Log;

/**
 * Logs what the user did and tells the screens that wait for it through the EventBus.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    private static void log(String name, AppEventType type) {
        Log.i(TAG, name);
        // A null type, as for screen views, only logs.
        if (type != null) {
            EventBus.getInstance().post(new AppEvent(type, null));
        }
    }

    public static void logScreenView() {
        log("screen_view", null);
    }

    public static void logVideoSaved() {
        log("video_saved", AppEventType.VIDEO_RECORDING_SAVED);
    }

    public static void logVideoDeleted() {
        log("video_deleted", AppEventType.VIDEO_FILE_DELETED);
    }

    public static void logScreenshotSaved() {
        log("screenshot_saved", AppEventType.SCREENSHOT_CAPTURED);
    }

    public static void logScreenshotDeleted() {
        log("screenshot_deleted", AppEventType.SCREENSHOT_FILE_DELETED);
    }

    public static void logDeleteEvent() {
        // Posts the same event type as logScreenshotDeleted; only the logged name differs.
        log("image_deleted", AppEventType.SCREENSHOT_FILE_DELETED);
    }

    public static void logTrimCompleted() {
        log("trim_completed", AppEventType.VIDEO_TRIM_COMPLETED);
        // Subscribers hear the trim-specific event first, then the generic edit-completed one;
        // logCompressCompleted follows the same order.
        EventBus.getInstance().post(new AppEvent(AppEventType.VIDEO_EDIT_COMPLETED, null));
    }

    public static void logCompressCompleted() {
        log("compress_completed", AppEventType.VIDEO_COMPRESS_COMPLETED);
        EventBus.getInstance().post(new AppEvent(AppEventType.VIDEO_EDIT_COMPLETED, null));
    }

    public static void logSaveEvent() {
        log("image_saved", AppEventType.IMAGE_EDITED_COMPLETED);
    }
}
