/*
 * Shows the launchable apps sorted by name and saves the chosen app's package name under the
 * app-chooser preference key. The labels are built in the sorted order, so the index of the
 * clicked item picks the matching entry in the app list; Cancel saves nothing.
 */
package dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.screenrecorder.R;

import java.util.Collections;
import java.util.List;

import utils.PrefsStore;

/**
 * Lists the launchable apps; the chosen app's package is saved as the recording's target app.
 */
public class AppChooserDialog {
    private final Activity activity;

    public AppChooserDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        PackageManager pm = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // One entry per launcher activity, so an app with two launcher activities is listed twice.
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        // Sorting comes before the labels are built, which keeps labels[i] and apps.get(i) the
        // same app.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm).toString();
        }
        // which indexes both labels and apps, which share one order.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_app)
                .setItems(labels, (dialog, which) -> PrefsStore.putString(activity,
                        activity.getString(R.string.preference_app_chooser_key),
                        apps.get(which).activityInfo.packageName))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
