/*
 * Holds static helpers for network state, ad eligibility, FileProvider URIs and the store page.
 */
package app.recorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.valsalix.screenrecorder.App;

import java.io.File;

public class AppUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Ads are shown to users without premium while the device is online. */
    public static boolean canShowAds(Context context) {
        // App.isPremium is a shared static flag; it is read on every call, so a change applies at
        // once.
        return !App.isPremium && isOnline(context);
    }

    /** A content URI of the app's FileProvider for the file. */
    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus ".provider", so the manifest's FileProvider must
        // be declared under that authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void openRatePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Used when no installed app handles the market: scheme; the same store page then
            // opens in a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
