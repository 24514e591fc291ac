/*
 * Sends verbose log messages under one fixed tag for the trimming code.
 */
package app.trimmer;

import android.util.Log;

public class TrimLog {
    public static void logVerbose(String message) {
        Log.v("VIDEO_TRIMMER ::", message);
    }
}
