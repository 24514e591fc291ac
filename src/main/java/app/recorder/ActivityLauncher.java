/*
 * Starts the app's image viewer, player and video editor screens for a given file, passing its
 * path under the shared "file_path_data" extra. The two editor launchers also pass the same file
 * as a file URI string with an action flag, and log that URI. Each launcher catches any exception,
 * including one from a null file or a failed start, prints it and returns without opening
 * anything.
 */
package app.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valsalix.screenrecorder.ui.EditVideoActivity;
import com.valsalix.screenrecorder.ui.ImageViewActivity;
import com.valsalix.screenrecorder.ui.PlayerActivity;

import java.io.File;

public class ActivityLauncher {

    /**
     * Only the path string travels in the intent, so the target screen has to locate the file from
     * that text under the same key every launcher here uses.
     */
    public static void openImageViewer(Context context, File file){
        try{
            Intent intent = new Intent(context, ImageViewActivity.class);
            intent.putExtra("file_path_data", file.getPath());
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void openVideoCompressEditor(Context context, File file){
        try{
            Intent in  = new Intent(context, EditVideoActivity.class);
            in.putExtra("file_path_data", file.getPath());
            // The URI is built from the same File as the path above, so both extras name one file
            // in two forms.
            in.putExtra("edit_video", Uri.fromFile(file).toString());
            // The two editor launchers differ only in this String flag: "1" here, "0" in
            // openVideoTrimEditor.
            in.putExtra("edit_action_type", "1");
            Log.d("SCREENRECORDER_LOG","Uri: " + Uri.fromFile(file));
            context.startActivity(in);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void openPlayer(Context context, File file){
        try{
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("file_path_data", file.getPath());
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void openVideoTrimEditor(Context context, File file){
        try{
            Intent in  = new Intent(context, EditVideoActivity.class);
            in.putExtra("file_path_data", file.getPath());
            in.putExtra("edit_video", Uri.fromFile(file).toString());
            in.putExtra("edit_action_type", "0");
            Log.d("SCREENRECORDER_LOG","Uri: " + Uri.fromFile(file));
            context.startActivity(in);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
