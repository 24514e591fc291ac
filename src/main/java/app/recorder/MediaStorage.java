/*
 * Manages the "AVRecorder" folders under the public Pictures and Movies directories and saves
 * bitmaps there as maximum-quality JPEG images. saveBitmap picks the route by API level: from
 * Android 10 it inserts a MediaStore entry and streams the image into it, earlier it writes a file
 * directly and then registers it with the media store. Both routes name the image "IMG_" plus the
 * current time in milliseconds and return an absolute path under the Pictures folder.
 */
package app.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class MediaStorage {

    /**
     * The folder is created only when external storage is mounted; otherwise, or when it already
     * exists, nothing happens, and the mkdirs result is not checked.
     */
    public static void ensurePicturesDir(){
        final String dirPath = getPicturesDirPath();
        File file = new File(dirPath);
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            if (!file.isDirectory()) {
                file.mkdirs();
            }
        }
    }
    public static void ensureMoviesDir(){
        final String dirPath = getMoviesDirPath();
        File file = new File(dirPath);
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            if (!file.isDirectory()) {
                file.mkdirs();
            }
        }
    }

    /**
     * Names the same folder that saveBitmapToFile writes into and that the MediaStore route's
     * RELATIVE_PATH points at.
     */
    public static String getPicturesDirPath(){
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AVRecorder");
        return dir.getAbsolutePath();
    }
    public static String getMoviesDirPath(){
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),"AVRecorder");
        return dir.getAbsolutePath();
    }

    public static String saveBitmap(Context context, Bitmap bitmap) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            return saveBitmapToMediaStore(context,bitmap);
        else
            return saveBitmapToFile(context,bitmap);
    }

    private static String saveBitmapToMediaStore(Context context, Bitmap bitmap){
        // Two saves within the same millisecond get the same display name.
        String fileName = "IMG_" + Calendar.getInstance().getTime().getTime()+".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME,fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
        // RELATIVE_PATH places the entry in Pictures/AVRecorder, so the path assembled at the end
        // names the same image.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+File.separator+"AVRecorder");

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

        try {
            OutputStream stream = context.getContentResolver().openOutputStream(uri);
            // An IOException here is printed and the method still goes on to the update and
            // return.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
            if (stream != null) {
                stream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        values.clear();
        // Setting IS_PENDING to 0 marks the entry as finished so other apps can see it.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri,values,null,null);
        // The returned path is built from the folder and file name, not read back from the URI.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                +File.separator+"AVRecorder"+File.separator+fileName;
    }

    private static String saveBitmapToFile(Context context, Bitmap bitmap){
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AVRecorder");
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED))
        {
            if (!dir.isDirectory())
            {
                dir.mkdirs();
            }
        }
        String fileName = "IMG_" + Calendar.getInstance().getTime().getTime()+".jpg";
        File image = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // After writing, the file is inserted into the media store and announced with a scan
            // broadcast so galleries list it; any failure here or in writing is printed and the
            // path is still returned.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), image.getAbsolutePath(), image.getName(), image.getName());
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return image.getAbsolutePath();
    }
}
