/*
 * Shows one image file full screen with pinch zoom and offers share, delete, edit and file-info
 * actions. onCreate reads a path from the "file_path_data" extra, resolves it to a Uri through
 * AppUtils and loads that Uri into the zoomable view. Share and delete work on the Uri, while the
 * info dialog and the editor use the File. Tapping the image toggles the toolbar and bottom bar,
 * and the system bars are hidden in immersive mode on every resume.
 */
package com.valsalix.screenrecorder.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

import app.attrs.BaseActivity;

import app.recorder.AppUtils;
import app.recorder.FormattedSize;
import app.recorder.ShareHelper;
import app.recorder.StorageUtils;

import events.Analytics;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener {

    private SubsamplingScaleImageView imageView;
    private File mediaFile;
    private Uri mediaUri;
    private TextView fileNameText;
    private RelativeLayout toolbarLayout;
    private LinearLayout editButton;
    private LinearLayout bottomBar;
    private LinearLayout shareButton;
    private LinearLayout deleteButton;
    private ImageView backButton;
    private ImageView infoButton;

    /**
     * True while the toolbar and bottom bar are hidden; flipped by each tap on the image.
     */
    private boolean isUiHidden = false;

    /**
     * Uses the plural strings with quantity 1 for a single photo; any exception while building or
     * showing the dialog is swallowed.
     */
    private void showDeleteConfirmDialog(Context context) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getQuantityString(R.plurals.delete_photo_alert_title, 1))
                    .setMessage(context.getResources().getQuantityString(R.plurals.delete_photo_alert_message, 1, 1))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog, which))
                    .show();
        } catch (Exception e) {
        }
    }
    private void openEditor() {
        try {
            Intent intent = new Intent(this, EditImageActivity.class);
            // Passes the path under the same "file_path_data" key this activity reads in onCreate.
            intent.putExtra("file_path_data", mediaFile.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive mode lets a swipe from the edge bring the bars back briefly; the flags
        // are reapplied from onResume.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        Analytics.logDeleteEvent();
        // Deletes through the content resolver by Uri, then closes the viewer whatever row count
        // comes back.
        getContentResolver().delete(mediaUri, null, null);
        finish();
    }
    private static void onDeleteCancelled(DialogInterface dialog, int which) {

    }
    private static void onInfoDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    private void showFileInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View dialogView = View.inflate(this, R.layout.dialog_file_info, null);

        TextView path = dialogView.findViewById(R.id.txtPath);
        TextView resolution = dialogView.findViewById(R.id.txtResolution);
        TextView size = dialogView.findViewById(R.id.txtSize);

        path.setText(getString(R.string.path, mediaFile.getPath()));

        // Reads only the image bounds, not the pixels
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mediaFile.getPath(), options);
        // BitmapFactory sets both dimensions to -1 when the file cannot be decoded, so the dialog
        // would then read "-1x-1".
        int height = options.outHeight;
        int width = options.outWidth;
        resolution.setText(getString(R.string.resolution, "" + width + "x" + height));

        FormattedSize formatted = StorageUtils.toFormattedSize(mediaFile.length());
        // Value and unit are joined with no separator between them.
        size.setText(getString(R.string.image_size, "" + formatted.value + formatted.unit));

        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onInfoDialogOk(dialog, which));
        final Dialog dialog = builder.create();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivBack) {
            finish();
        } else if (id == R.id.pinchImageView) {
            if (!isUiHidden) {
                isUiHidden = true;
                toolbarLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            } else {
                isUiHidden = false;
                toolbarLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.llShare) {
            ShareHelper.shareImage(this, mediaUri);
        } else if (id == R.id.llDelete) {
            showDeleteConfirmDialog(this);
        } else if (id == R.id.ivInfo) {
            showFileInfoDialog();
        } else if (id == R.id.llEdit) {
            openEditor();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        // Without extras, mediaFile and mediaUri stay null and no image is loaded. finish() only
        // schedules closing, so after a failure the rest of onCreate still runs.
        if (getIntent().getExtras() != null) {
            try {
                // The extra goes through Uri.parse and back to a string before it is wrapped as a
                // File.
                mediaFile = new File(Uri.parse(getIntent().getStringExtra("file_path_data")).toString());
                mediaUri = AppUtils.getFileUri(this, mediaFile);
            } catch (Exception e) {
                finish();
            }
        }

        fileNameText = findViewById(R.id.tvFileName);
        bottomBar = findViewById(R.id.llBottomBar);
        toolbarLayout = findViewById(R.id.rlToolbar);
        shareButton = findViewById(R.id.llShare);
        shareButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.llDelete);
        deleteButton.setOnClickListener(this);
        editButton = findViewById(R.id.llEdit);
        editButton.setOnClickListener(this);
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.ivInfo);
        infoButton.setOnClickListener(this);
        imageView = findViewById(R.id.pinchImageView);

        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        imageView.setOnClickListener(this);

        // The file name and image are set only for a non-null Uri whose path is not empty; the
        // name is the last segment of that path.
        if (mediaUri != null && !mediaUri.getPath().equals("")) {
            File file = new File(mediaUri.getPath());
            fileNameText.setText(file.getName());
            imageView.setImage(ImageSource.uri(mediaUri));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }
}
