/*
 * Builds send intents for videos, images, any file, the app's store link and the feedback mail.
 * Each of them goes through send, which wraps the intent in a chooser titled with the share string
 * and starts it.
 */
package app.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valsalix.screenrecorder.R;

import java.util.ArrayList;

/** Share sheets for the app, its videos and images, and the feedback mail. */
public class ShareHelper {

    private static void send(Context context, Intent intent) {
        // Grants the chosen app read access to the content URIs in the stream extra.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_via));
        // Lets a non-activity context, such as the application, start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static Intent one(String type, Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static Intent many(String type, ArrayList<Uri> uris) {
        // ACTION_SEND_MULTIPLE carries every URI in one list extra under the same MIME type.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    public static void shareVideo(Context context, Uri uri) {
        send(context, one("video/*", uri));
    }

    public static void shareVideos(Context context, ArrayList<Uri> uris) {
        send(context, many("video/*", uris));
    }

    public static void shareImage(Context context, Uri uri) {
        send(context, one("image/*", uri));
    }

    public static void shareImages(Context context, ArrayList<Uri> uris) {
        send(context, many("image/*", uris));
    }

    /** Shares a file of any type, a video or an image. */
    public static void share(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        send(context, one(type == null ? "*/*" : type, uri));
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text) + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        send(context, intent);
    }

    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a mailto: URI offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " feedback");
        send(context, intent);
    }
}
