package app.recorder;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class UriChecker {

    /** True when the URI's content can be opened. */
    public static boolean isReadable(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** True for a file URI or path naming an existing file. */
    public static boolean isValidUri(Uri uri) {
        String path = uri.getPath();
        return path != null && ("file".equals(uri.getScheme()) || uri.getScheme() == null) && new File(path).isFile();
    }
}
