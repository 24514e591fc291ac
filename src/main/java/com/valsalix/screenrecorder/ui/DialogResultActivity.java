/*
 * Shows the popup that follows a saved screen recording or screenshot: a thumbnail plus play,
 * share, edit, delete and cancel buttons. onCreate reads the file path from the intent. It then
 * lets setupPreview choose between video and screenshot and adjust the layout, binds the buttons,
 * and either loads a native ad or hides the ad view. onClick uses the shared filePath and isVideo
 * fields to pick the target screen or action, then closes the popup. readPathFromIntent must run
 * before setupPreview and before any click, since both depend on filePath.
 */
package com.valsalix.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.imageedit.activity.EditImageActivity;
import com.bumptech.glide.Glide;

import java.io.File;

import app.attrs.BaseActivity;
import app.recorder.ActivityLauncher;
import app.recorder.AppUtils;
import app.ads.AdManager;
import events.Analytics;

/*
该类负责弹出 录屏完成及截图完成后的提示框
 */
public class DialogResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to true by the constructor and changed to false only when setupPreview sees a path
     * without the .mp4 suffix. If setupPreview fails before that check, for example on a null
     * path, the actions treat the file as a video.
     */
    private boolean isVideo;
    /**
     * Taken from the "path" extra and null when the extra is absent. setupPreview then throws
     * inside its try and leaves the default layout.
     */
    private String filePath;

    public DialogResultActivity() {

        super();
        isVideo = true;
    }

    public void readPathFromIntent() {
        // 读取文件路径
        filePath = getIntent().getStringExtra("path");
    }

    public void bindClickListeners() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.thumbnail).setOnClickListener(this);
    }

    /**
     * The suffix test is case-sensitive: "/rec/a.mp4" counts as a video, while "/rec/a.MP4" or
     * "/shot/b.png" takes the screenshot branch, which hides play, shows edit and retitles the
     * dialog. Both branches log a save event and load the thumbnail with Glide.
     */
    public void setupPreview() {
        try {
            // 更新 UI
            if (filePath.endsWith(".mp4")) {
                isVideo = true;
                Analytics.logVideoSaved();
            } else {
                isVideo = false;
                findViewById(R.id.play).setVisibility(View.GONE);
                findViewById(R.id.edit).setVisibility(View.VISIBLE);
                TextView txt_title = findViewById(R.id.txt_title);
                txt_title.setText(getString(R.string.screenshot_saved));
                Analytics.logScreenshotSaved();

            }
            ImageView view = findViewById(R.id.thumbnail);
            Glide.with(this).load(filePath).into(view);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // The play button and the thumbnail open the same viewer: PlayerActivity for
                // videos, ImageViewActivity for screenshots, with the path under "file_path_data".
                case R.id.play:
                case R.id.thumbnail:
                    Intent viewerIntent;
                    if (isVideo)
                        viewerIntent = new Intent(this, PlayerActivity.class);
                    else // 如果是截图，用自己的activity播放
                        viewerIntent = new Intent(this, ImageViewActivity.class);
                    viewerIntent.setAction(Intent.ACTION_VIEW);
                    viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewerIntent.putExtra("file_path_data", filePath);
                    startActivity(viewerIntent);
                    break;
                case R.id.share:
                    // Shares a URI from AppUtils.getFileUri rather than the raw path, with a MIME
                    // type that follows isVideo.
                    Intent intent = new Intent()
                            .setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(this, new File(filePath)))
                            .setType(isVideo ? "video/*" : "image/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.delete:
                    try {
                        new File(filePath).delete();
                        if (isVideo)
                            Analytics.logVideoDeleted();
                        else
                            Analytics.logScreenshotDeleted();
                    } catch (Exception ignored) {
                    }
                    break;
                case R.id.edit:
                    // Videos go to the trim editor through ActivityLauncher; screenshots open
                    // EditImageActivity with the path under "file_path_data".
                    if (isVideo){ // 视频可编辑
                        ActivityLauncher.openVideoTrimEditor(this, new File(filePath));
                    }
                    else { // 截图打开图片编辑
                        Intent editIntent = new Intent(this, EditImageActivity.class);
                        editIntent.putExtra("file_path_data", filePath);
                        startActivity(editIntent);
                    }
                    break;
                case R.id.btn_cancel:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            // If an action throws, the method returns here and the popup stays open. Otherwise the
            // popup is closed below, including after ids that match no case.
            return;
        }
        // 操作完成后关闭弹窗
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup);

        try {
            // 各项初始化
            readPathFromIntent();
            setupPreview();
            bindClickListeners();
            // 加载或隐藏广告
            if (!App.isPremium){
                if (AppUtils.canShowAds(this)) {
                    AdManager.getInstance().loadNativeAd(this, getString(R.string.admob_dialog_result_native));
                }
            else {
                    View adView = findViewById(R.id.adView);
                    adView.setVisibility(View.GONE);
                    }
            }
            else {
                View adView = findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
