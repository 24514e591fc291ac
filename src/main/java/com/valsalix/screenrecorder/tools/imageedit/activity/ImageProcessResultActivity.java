/*
 * Shows the finished image whose path arrives in the "path" extra, and offers preview,
 * set-as-wallpaper, share through a chooser or to one fixed package, and a saved-path toast.
 * onCreate sets imageFile, loads the preview with Glide and routes every button to the single
 * onClick switch, so imageFile must be set before any handler or getFileUri runs. Sharing builds a
 * SEND intent around the URI from getFileUri, and a null URI ends in a failure toast. For users
 * who are not premium and are online, a native ad is loaded once and an interstitial is shown on a
 * count kept in AppAdPrefs.
 */
package com.valsalix.screenrecorder.tools.imageedit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.ImageViewActivity;
import com.bumptech.glide.Glide;

import java.io.File;

import app.ads.AdManager;
import app.attrs.BaseActivity;
import app.prefs.AppAdPrefs;
import app.recorder.AppUtils;

public class ImageProcessResultActivity extends BaseActivity implements android.view.View.OnClickListener {


    /**
     * Image being shown and shared, built from the "path" extra in onCreate; every click handler
     * reads it.
     */
    private File imageFile;


    /**
     * Converts imageFile through AppUtils; the wallpaper, share and shareToApp paths treat a null
     * result as failure and show a toast.
     */
    private Uri getFileUri() {
        return AppUtils.getFileUri(ImageProcessResultActivity.this, ImageProcessResultActivity.this.imageFile);
    }


    private Context getActivityContext() {
        return this;
    }

    /**
     * Returns true only when the package manager knows the package. Any NameNotFoundException
     * counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Called once per onCreate, so each creation of this screen, including a recreation, bumps the
     * stored image-edit counter.
     */
    private void showPeriodicAd() {
            if (!App.isPremium && AppUtils.isOnline(this)) {
                // The stored count plus one is written back before the check, so counts 1, 3, 6
                // and 9 show the interstitial while 2, 4 and 5 do not.
                int count = AppAdPrefs.getInstance(getActivityContext()).getImageEdit() + 1;
                AppAdPrefs.getInstance(getActivityContext()).setImageEdit(count);

                // Show ad on the first time and then every 3rd time
                if (count == 1 || count % 3 == 0) {
                    // The native ad layout is hidden only when an interstitial is ready to cover
                    // the screen.
                    if (AdManager.getInstance().isInterstitialLoaded()) {
                        findViewById(R.id.llAdLayout).setVisibility(View.GONE);
                    }
                    // Both the interstitial and the restore of the ad layout wait 200 ms on a
                    // Handler before running.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AdManager.getInstance().showInterstitialAd(ImageProcessResultActivity.this, new AdManager.OnAdClosedListener() {
                                @Override
                                public void onAdClosed() {
                                    // This runs AFTER ad is closed
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.llAdLayout).setVisibility(View.VISIBLE);
                                        }
                                    }, 200);
                                }
                            });
                        }
                    }, 200);
                }
            }
        }



    @Override
    public void onClick(View view) {
        // A null view or an id not listed here does nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.preview:
                    Intent intent = new Intent(this, ImageViewActivity.class);
                    // The viewer receives the plain file path as a string, not the content URI.
                    intent.putExtra("file_path_data", imageFile.toString());
                    startActivity(intent);
                    return;
                case R.id.btn_new:
                    App.getInstance().notifyListenersAndClear();
                    return;
                case R.id.btnBackShare:
                    super.onBackPressed();
                    return;
                case R.id.btnWallpaper:
                    // The bitmap is copied into MediaStore, and that new URI, not the file URI,
                    // goes to the ATTACH_DATA chooser, always typed as image/jpeg. A missing file
                    // URI or a failed copy shows the failure toast.
                    if (getFileUri() != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                         String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", null);
                        if (bitmapPath != null) {
                            Uri uri = Uri.parse(bitmapPath);
                            startActivity(Intent.createChooser(new Intent("android.intent.action.ATTACH_DATA").setDataAndType(uri, "image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("mimeType", "image/jpeg"), "Use as"));
                            return;
                        }
                    }
                    Toast.makeText(this, "Fail", Toast.LENGTH_SHORT).show();
                    return;
                case R.id.btnShareMore:
                    Uri fileUri = getFileUri();
                    if (fileUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        // Without the read grant the receiving app cannot open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                        shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
                        startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        return;
                    }
                    Toast.makeText(this, "Fail to sharing", Toast.LENGTH_SHORT).show();
                    return;
                case R.id.btnFacebook:
                    shareToApp("com.facebook.katana");
                    return;
                case R.id.btnGmail:
                    shareToApp("com.google.android.gm");
                    return;
                case R.id.btnInstagram:
                    shareToApp("com.instagram.android");
                    return;
                case R.id.btnMessenger:
                    shareToApp("com.facebook.orca");
                    return;
                case R.id.btnSave:
                    // Nothing is written here; the toast only reports the path the image was
                    // loaded from.
                    Toast.makeText(this, "Saved to " + imageFile.toString(), Toast.LENGTH_SHORT).show();
                    return;
                case R.id.btnTwitter:
                    shareToApp("com.twitter.android");
                    return;
                case R.id.btnWhatsApp:
                    shareToApp("com.whatsapp");
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature has to be requested before setContentView. Full screen is cleared so the
        // status bar stays visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.save_and_share_layout);
        // The caller must pass an extras bundle holding "path"; this screen reads no other source
        // for the image.
        String path = getIntent().getExtras().getString("path");
        imageFile = new File(path);
        // Glide is given the application context rather than this activity.
        Glide.with(getApplicationContext()).load(imageFile).into((ImageView) findViewById(R.id.preview));
        // Each listener below only forwards the view to onClick, which picks the action by view
        // id.
        findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnBackShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnWallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnShareMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnInstagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnGmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnMessenger).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageProcessResultActivity.this.onClick(view);
            }
        });

        // A premium or offline user never gets the native ad request, and its layout is hidden
        // instead.
        if (!App.isPremium && AppUtils.isOnline(this)) {
            AdManager.getInstance().loadNativeAd(this, getString(R.string.admob_imageprocessresultactivity_native));
        } else {
            findViewById(R.id.llAdLayout).setVisibility(View.GONE);
        }

        // Runs after the native ad decision, so the interstitial logic can hide the same ad layout
        // again.
        showPeriodicAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar up button finishes this screen; other items go to the base class.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void shareToApp(String packageName) {
        if (isPackageInstalled(this, packageName)) {
            Uri uri = getFileUri();
            if (uri != null) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the content resolver for this URI rather than a fixed
                // value.
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.setPackage(packageName);
                startActivity(intent);
                return;
            }
            Toast.makeText(this, "Fail to sharing", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Can't find this App, please download and try it again", Toast.LENGTH_SHORT).show();
        Intent storeIntent = new Intent("android.intent.action.VIEW");
        storeIntent.setData(Uri.parse("market://details?id=" + packageName));
        startActivity(storeIntent);
    }
}
