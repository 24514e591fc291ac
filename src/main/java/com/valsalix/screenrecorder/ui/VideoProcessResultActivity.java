/*
 * Runs one video edit chosen by the edit_action_type extra: "0" trims through LiTr's
 * MediaTransformer and "1" compresses through Compressor, with progress shown in the circle view.
 * Both paths write to a name from createOutputFile, which reads editActionType and outputDir, so
 * both must be set before it is called. On success onProcessingDone swaps the circle for a
 * thumbnail and share and home controls, has the media scanner index the file, and may show an
 * interstitial. isProcessing is set by the start callbacks and cleared on success, failure and
 * teardown. While it is true, back asks before leaving; onDestroy cancels a running trim.
 */
package com.valsalix.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.tools.trim.view.CircleProgress;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.linkedin.android.litr.MediaTransformer;
import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.TransformationOptions;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;
import com.linkedin.android.litr.io.MediaRange;

import app.ads.AdManager;
import app.attrs.BaseActivity;
import app.prefs.AppAdPrefs;
import app.recorder.ActivityLauncher;
import app.recorder.AppUtils;
import app.recorder.MediaStorage;
import app.recorder.ShareHelper;
import app.trimmer.TrimConfig;
import app.trimmer.TrimLog;
import app.trimmer.TrimParams;
import app.trimmer.VideoUtils;

import compressor.Compressor;
import compressor.CompressorHelper;

import callback.CompressListener;

import events.Analytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class VideoProcessResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each instance keeps its own flag and action type, so one screen's teardown leaves another's
     * work alone.
     */
    private boolean isProcessing;
    private String editActionType;
    /**
     * Starts as the file_path_data path and is replaced by the output file on success; the
     * saved-view button opens whatever it holds.
     */
    private File savedFile;
    /**
     * Null until an edit succeeds, so sharing does nothing before that.
     */
    private Uri savedUri;

    /**
     * Trim bounds in seconds. Both stay 0 unless the trim type is 3.
     */
    private long trimStartSec = 0;
    private long trimEndSec = 0;

    private Uri sourceUri;
    private ImageView savedViewButton;
    private ImageView backButton;
    private ImageView homeButton;
    private LinearLayout detailsLayout;
    private LinearLayout circleLayout;
    private CircleProgress progressView;
    private TextView fileNameView;
    /**
     * Created only by startTrim, so compressions leave it null.
     */
    private MediaTransformer trimmer;
    private TrimConfig compressOption;
    /**
     * A fresh random id for each trim run, used to cancel that run.
     */
    private String taskId;
    private String outputDir;
    private String outputPath;
    private Uri trimOriginalUri;
    private long optionStart, optionEnd;
    private LinearLayout adLayout;
    private AlertDialog stopDialog;

    private Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // The status bar stays opaque so the black colour set below shows.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color = ContextCompat.getColor(this, R.color.black);
        window.setStatusBarColor(color);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_process_result);
        // Both ads are requested at start so they may be loaded by the time processing ends.
        if(!App.isPremium&&AppUtils.canShowAds(this)) {
            AdManager.getInstance().loadInterstitialAd(this, getString(R.string.admob_videoprocessresultactivity_interstitial));
            AdManager.getInstance().loadNativeAd(this, getString(R.string.admob_videoprocessresultactivity_native));
        }else {
            findViewById(R.id.llAdLayout).setVisibility(View.GONE);
        }
        fileNameView = findViewById(R.id.tvFileName);
        savedViewButton = findViewById(R.id.ivSavedView);
        savedViewButton.setOnClickListener(this);
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        homeButton = findViewById(R.id.ivHome);
        homeButton.setOnClickListener(this);
        Button shareVideoButton = findViewById(R.id.btnShareVideo);
        shareVideoButton.setOnClickListener(this);
        circleLayout = findViewById(R.id.llCircleLayout);
        detailsLayout = findViewById(R.id.llDetails);
        adLayout = findViewById(R.id.llAdLayout);
        progressView = findViewById(R.id.pvCircleProgress);

        if (getIntent().getExtras() != null) {
            savedFile = new File(Uri.parse(getIntent().getStringExtra("file_path_data")).toString());
            editActionType = getIntent().getStringExtra("edit_action_type");
            //editActionType: 0: Trim, 1: compress
        }
        // Any value other than "0" or "1" starts no work and leaves the progress circle showing.
        if (editActionType.equals("0")) {
            startTrim();
        } else if (editActionType.equals("1")) {
            startCompression();
        }
        Analytics.logScreenView();
    }

    // Compression
    private void startCompression() {
        sourceUri = Uri.parse(getIntent().getStringExtra("edit_video"));
        int qualityValue = getIntent().getIntExtra("quality", 0);
        int videoWidth = getIntent().getIntExtra("width", 0);
        int videoHeight = getIntent().getIntExtra("height", 0);
        // The path part of the edit_video Uri is handed to Compressor as a file path.
        String videoPath = sourceUri.getPath();
        // The separator is added here because createOutputFile appends the file name straight
        // after outputDir.
        outputDir = MediaStorage.getMoviesDirPath() + File.separator;
        // String.valueOf on a File yields its path.
        outputPath = String.valueOf(createOutputFile());
        Compressor fileCompressor = new Compressor(videoPath, outputPath, videoWidth, videoHeight, qualityValue, new CompressListener() {
            @Override
            public void onStart() {
                isProcessing = true;
            }

            @Override
            public void onProgress(final float progress) {
                // The view is updated through runOnUiThread rather than from the calling thread.
                runOnUiThread(() -> updateProgress(progress));
            }

            private void updateProgress(float progress) {
                // A fraction becomes a percent, for example 0.375 becomes 37 after truncation.
                int progressValue = (int) (progress * 100);
                progressView.setValue(progressValue);
            }

            @Override
            public void onFinished(boolean safeToRemoveTemp) {
                // A true flag counts as success; false shows a failure toast and clears
                // isProcessing.
                if (safeToRemoveTemp) {
                    Log.e("FILEPATH", outputPath);
                    onProcessingDone();
                    Analytics.logCompressCompleted();
                } else {
                    isProcessing = false;
                    Toast.makeText(VideoProcessResultActivity.this, getString(R.string.failed_to_compress), Toast.LENGTH_SHORT).show();
                }
                // Released after both outcomes; onDestroy releases it again.
                CompressorHelper.release();
            }
        });
        fileCompressor.start();
    }

    // Trim
    private void startTrim() {
        try {
            trimmer = new MediaTransformer(this);
            sourceUri = Uri.parse(getIntent().getStringExtra("trim_video_uri"));
            // Keeps the Uri from the intent; this is the source that transform reads.
            trimOriginalUri = sourceUri;
            String sourcePath = String.valueOf(sourceUri);
            // Parsed again from its own text; buildMediaFormat reads dimensions from it.
            sourceUri = Uri.parse(sourcePath);  // Raw Uri
            TrimParams optionTrim = getIntent().getParcelableExtra("trim_video_option");
            // Only type 3 reads segmentMarkers, taking element 0 as start and element 1 as end.
            int trimType = VideoUtils.trimTypeValue(optionTrim.trimType);
            String outputName = optionTrim.outputPath;
            fileNameView.setText(outputName);
            // createOutputFile appends the name with no separator, so filePath is expected to end
            // with one.
            outputDir = optionTrim.filePath;
            compressOption = optionTrim.config;
            if (trimType == 3) {
                long[] markerValues = optionTrim.segmentMarkers;
                optionStart = markerValues[0];
                optionEnd = markerValues[1];
            }
            trimStartSec = optionStart;
            trimEndSec = optionEnd;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        runTrimTask();
    }

    /**
     * The same listener serves transform and the failure path in runTrimTask's catch.
     */
    private final TransformationListener trimListener = new TransformationListener() {
        @Override
        public void onStarted(String taskId) {
            TrimLog.logVerbose("onStarted");
            isProcessing = true;
        }

        @Override
        public void onProgress(String taskId, float value) {
            TrimLog.logVerbose("onProgress " + value);
            // A fraction from 0 to 1 is shown as a percent.
            progressView.setValue((int) (value * 100));
        }

        @Override
        public void onError(String taskId, Throwable error, List<TrackTransformationInfo> successSegments) {
            TrimLog.logVerbose("onError " + error);
            // The toast goes to the UI thread. The partial output is deleted so no broken file
            // remains.
            runOnUiThread(() -> showTrimFailure());
            File file = new File(outputPath);
            if (file.exists()) file.delete();
            isProcessing = false;
        }

        @Override
        public void onCompleted(String taskId, List<TrackTransformationInfo> successSegments) {
            TrimLog.logVerbose("onCompleted");
            Analytics.logTrimCompleted();
            onProcessingDone();
        }

        @Override
        public void onCancelled(String taskId, List<TrackTransformationInfo> cancelSegments) {
            TrimLog.logVerbose("onCancelled");
            if (trimmer != null) {
                // Cancels using the activity's stored taskId.
                trimmer.cancel(VideoProcessResultActivity.this.taskId);
            }
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
            isProcessing = false;
        }

        private void showTrimFailure() {
            Toast.makeText(VideoProcessResultActivity.this, getString(R.string.failed_to_trim), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Returns null without a TrimConfig, and LiTr then keeps the video track as it is. Otherwise
     * it builds an AVC target format.
     */
    private MediaFormat buildMediaFormat() {

        if (compressOption == null) {
            TrimLog.logVerbose("No compression option used");
            return null;
        }

        // The custom branch runs when any getter differs from 0, 30, 0, 0 for min duration, max
        // duration, min gap and fixed duration.
        if (compressOption.getMinDuration() > 0 || compressOption.getMaxDuration() != 30 || compressOption.getMinGap() > 0 || compressOption.getFixedDuration() > 0) {
            TrimLog.logVerbose("Custom compression option used");

            int[] dimensions = VideoUtils.getVideoDimensions(this, sourceUri);
            // The fixed duration value is used as width and the min gap as height. For example,
            // 1280 and 720 give 1280x720. If either is 0 or less, the source size is used for
            // both.
            int width = compressOption.getFixedDuration();
            int height = compressOption.getMinGap();
            if (width <= 0 || height <= 0) {
                width = dimensions[0];
                height = dimensions[1];
            }

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            // For example, a min duration of 4 gives 4,000,000 bit/s. Values above 2147 overflow
            // int. A min duration of 0 keeps the default 6 Mbit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, compressOption.getMinDuration() > 0 ? 1000000 * compressOption.getMinDuration() : 6000000);
            // A key frame every 5 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            // The max duration value is the frame rate, so the default 30 gives 30 fps.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, compressOption.getMaxDuration());
            return format;
        } else {
            // Default compression option
            TrimLog.logVerbose("Default compression option used");

            // Default branch: source size, 6 Mbit/s and 30 fps.
            int[] dimensions = VideoUtils.getVideoDimensions(this, sourceUri);
            int width = dimensions[0];
            int height = dimensions[1];

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            return format;
        }
    }

    private void runTrimTask() {
        // Relies on outputDir and editActionType, both set in startTrim before this call.
        File tempOutput = createOutputFile();
        outputPath = String.valueOf(tempOutput);
        TrimLog.logVerbose("outputPath::" + outputPath);
        TrimLog.logVerbose("sourcePath::" + sourceUri);
        taskId = UUID.randomUUID().toString();
        // Seconds become microseconds. For example, 12 s becomes 12,000 ms and then 12,000,000 µs.
        long startUs = TimeUnit.MILLISECONDS.toMicros(trimStartSec * 1000);
        long endUs = TimeUnit.MILLISECONDS.toMicros(trimEndSec * 1000);
        MediaRange range = new MediaRange(startUs, endUs);
        try {
            // Granularity 100 asks for up to 100 progress callbacks over the range.
            TransformationOptions trimConfig = new TransformationOptions.Builder()
                    .setGranularity(100)
                    .setSourceMediaRange(range)
                    .build();
            // The null audio format keeps the audio tracks as they are.
            trimmer.transform(taskId, trimOriginalUri, tempOutput.getPath(), buildMediaFormat(), null, trimListener, trimConfig);
        } catch (Exception e) {
            e.printStackTrace();
            // A task that the trimmer refuses ends as a failed trim.
            trimListener.onError(taskId, e, null);
        }
    }

    // After Completion of Processed Video
    private void onProcessingDone() {
        try {
            File outputFile = new File(outputPath);
            // From here the player and share buttons act on the new output, not the input path.
            savedFile = outputFile;
            savedUri = AppUtils.getFileUri(this, outputFile);
            // Glide takes the thumbnail from the frame at 1000 microseconds into the video.
            RequestOptions options = new RequestOptions().frame(1000L);
            Glide.with(
                    getContext())
                    .asBitmap()
                    .load(outputFile)
                    .apply(options)
                    .into(savedViewButton);
            // Has the media scanner index the new file so it shows up in galleries.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(outputFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendBroadcast(intent);
            circleLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.ic_arrow_back);
            // Cleared before the ad so that back now finishes without asking.
            isProcessing = false;

            if (stopDialog != null) {
                // A stop dialog still open has nothing left to stop, so it is closed.
                stopDialog.dismiss();
            }
            maybeShowAd();
        } catch (Exception e) {
            e.printStackTrace();
            isProcessing = false;
        }
    }

    // Builds the output file name from the edit action type and creates its folder
    private File createOutputFile() {
        // The US locale keeps the digits ASCII. Two outputs of the same type in one second get the
        // same name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String prefix;
        String suffix = ".mp4";
        // For any type other than "0" or "1" the name stays empty and the path is outputDir
        // itself.
        String fileName = "";
        if (editActionType.equals("0")) { //0:Trim
            prefix = getString(R.string.edited);
            fileName = prefix + "_" + timestamp + suffix;
        } else if (editActionType.equals("1")) { //1: Compress
            prefix = getString(R.string.compressed);
            fileName = prefix + "_" + timestamp + suffix;
        }
        String path = outputDir + fileName;
        File file = new File(path);

        // create folder if not exists
        File parentFile = file.getParentFile();
        // Creates missing folders and ignores the result. requireNonNull throws if the path has no
        // parent.
        Objects.requireNonNull(parentFile).mkdirs();
        return file;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ivBack) {
            confirmExit();
        } else if (viewId == R.id.ivSavedView) {
            openSavedFolder();
        } else if (viewId == R.id.btnShareVideo) {
            shareVideo();
        } else if (viewId == R.id.ivHome) {
            // Home only notifies the App's listeners and clears them; nothing is finished here.
            App.getInstance().notifyListenersAndClear();
        }
    }

    private void confirmExit() {
        // A confirmation is asked for only while an edit is running.
        if (isProcessing) {
            //open dialog
            stopDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.do_you_want_to_stop_processing))
                    .setPositiveButton(R.string.yes, (dialog, id) -> onStopConfirmed(dialog, id))
                    .setNegativeButton(R.string.no, (dialog, id) -> onStopCancelled(dialog, id))
                    .setCancelable(true)
                    .create();

            // A dialog built just now is not showing yet, so this shows it.
            if (!stopDialog.isShowing()) {
                stopDialog.show();
            }
        } else {
            finish();
        }
    }

    private void onStopConfirmed(DialogInterface dialog, int whichButton) {
        // Finishing runs onDestroy, which cancels a trim and releases the compressor.
        finish();
    }

    private static void onStopCancelled(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Only trims create a trimmer to cancel.
        if (editActionType.equals("0")) {
            if (trimmer != null) {
                trimmer.cancel(taskId);
                trimmer.release();
                trimmer = null;
            }
        }
        isProcessing = false;
        // Released for either action type.
        CompressorHelper.release();
        super.onDestroy();
    }

    private void openSavedFolder() {
        if (savedFile != null) {
            ActivityLauncher.openPlayer(this, savedFile);
        }
    }

    private void shareVideo() {
        if (savedUri != null) {
            ShareHelper.share(this, savedUri);
        }
    }

    private void maybeShowAd() {
        if(!App.isPremium&&AppUtils.canShowAds(this)) {
            // Counts finished edits across launches. An ad is tried on edits 1, 3, 6, 9 and so on;
            // for example, edit 2 shows none and edit 3 does.
            int interstitialLoadCount = AppAdPrefs.getInstance(getContext()).getVideoEdit() + 1;

            AppAdPrefs.getInstance(getContext()).setVideoEdit(interstitialLoadCount);
            if (interstitialLoadCount == 1 || interstitialLoadCount % 3 == 0) {
                if (AdManager.getInstance().isInterstitialLoaded()) {
                    // The native ad area is hidden only when an interstitial is ready to cover the
                    // screen.
                    adLayout.setVisibility(View.GONE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.getInstance().showInterstitialAd(VideoProcessResultActivity.this, new AdManager.OnAdClosedListener() {
                            @Override
                            public void onAdClosed() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The native ad area comes back 200 ms after the
                                        // interstitial closes.
                                        adLayout.setVisibility(View.VISIBLE);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key acts like the back icon; returning true consumes the key.
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
