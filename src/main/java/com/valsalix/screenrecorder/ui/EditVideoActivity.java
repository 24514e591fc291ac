package com.valsalix.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.attrs.BaseActivity;
import app.ads.AdManager;
import app.cropcallback.OnCropListener;
import app.cropview.CropVideoFragment;
import app.events.AppEventType;
import app.events.EventBus;
import app.events.EventListener;
import app.events.EventSubscriber;
import app.recorder.AppUtils;
import app.recorder.MediaStorage;
import app.recorder.UriChecker;
import app.trimcallback.OnTrimListener;
import app.trimmer.TrimConfig;
import app.trimmer.TrimType;
import app.trimmer.VideoTrimmer;
import app.trimview.TrimVideoFragment;

import z4.h1_2;
import z4.h2_2;
import z4.i1_2;
import z4.m2_2;
import z4.r1_2;
import z4.t1_2;
import z4.t_2;
import z4.u1_2;
import z4.v1_2;

import z5.w0_2;

/*
该类负责编辑录屏后的视频 为获取到的录屏视频替换fragment/播放视频
 */
public class EditVideoActivity extends BaseActivity implements View.OnClickListener , OnTrimListener , OnCropListener , EventListener {
    private Uri videoUri;
    private PlayerView playerView;
    /**
     * Static, so one player is shared by every instance. releasePlayer sets it to null, and
     * onPause and seekTo check for null before using it.
     */
    public static h2_2 player;
    private PlayerControlView playerControlView;
    private PlayerListener playerListener;
    /**
     * "0" loads the trim fragment and "1" loads the crop fragment. If the extra is missing it is
     * null, and the equals call in loadEditFragment throws.
     */
    private static String editActionType;
    private File outputFile;
    private p9.c_2 subscription;

    private void showExitConfirmation() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.do_you_want_to_stop_editing))
                .setPositiveButton(R.string.yes, this::onExitConfirmed)
                .setNegativeButton(R.string.no, EditVideoActivity::onExitCancelled)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The duration metadata must exist and be numeric, or parseLong throws an unchecked exception.
     * The cast to int wraps for durations above 2,147,483,647 ms, about 24.8 days.
     */
    private void loadEditFragment() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(EditVideoActivity.this, videoUri);

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        int timeInMilliseconds= (int) Long.parseLong(time);

        retriever.release();
        // Any value other than "0" or "1" leaves content_frame empty.
        if (editActionType.equals("0")) {
            TrimVideoFragment trimVideoFragment = TrimVideoFragment.newInstance(videoUri, timeInMilliseconds, this);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.o(R.id.content_frame, trimVideoFragment);
            fragmentManager.g();
        } else if (editActionType.equals("1")) {

            CropVideoFragment cropVideoFragment = CropVideoFragment.newInstance(videoUri, this);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.o(R.id.content_frame, cropVideoFragment);
            fragmentManager.g();
        }

    }

    private void setupPlayer() {
        // A player is built only for a non-null URI that is readable or valid. Otherwise the
        // control view receives whatever the static player currently holds, possibly null.
        if (videoUri != null && (UriChecker.isReadable(this, videoUri) || UriChecker.isValidUri(videoUri))) {
            l6.f_2 mediaSourceFactory = new l6.f_2(this);
            mediaSourceFactory.M(mediaSourceFactory.n().U());
            t_2 renderersFactory = new t_2(getApplicationContext()).i(true);
            player = new h2_2.b_2(this, renderersFactory).A(mediaSourceFactory).z();
            playerView.setPlayer(player);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            player.x1(1);
            h1_2 mediaItem = h1_2.b(videoUri);
            player.m0(mediaItem);
            player.w(true);
            player.e(0, 0L);
            player.t1(true);
            // The same playerListener instance is passed to m1 in releasePlayer, so it must not be
            // replaced while the player exists.
            player.V0(playerListener);
            player.a();
        } else {
            playerView.D();
        }
        playerControlView.setPlayer(player);
    }

    private void onExitConfirmed(DialogInterface dialog, int i) {
        finish();
    }
    private static void onExitCancelled(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * The listener is detached before the player is torn down. The static reference is then
     * cleared so that later calls skip it.
     */
    private void releasePlayer() {

        if (player != null) {
            player.m1(playerListener);
            player.W();
            player.j1();
            player = null;
        }
        if (playerView != null) {
            playerView = null;
        }
        if (playerControlView != null) {
            playerControlView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These window flags must be set for the status bar colour to apply, and they are set
        // before the content view.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        // Banner ads
        if (!App.isPremium && AppUtils.canShowAds(this))
            AdManager.getInstance().loadBannerAd(this, getString(R.string.admob_editvideoactivity_banner));

        // Subscribe to event bus
        subscription = EventBus.getInstance().subscribe(new EventSubscriber(this));

        if (!getIntent().hasExtra("edit_video")) {
            Toast.makeText(this, this.getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        videoUri = Uri.parse(getIntent().getStringExtra("edit_video"));
        // A missing "file_path_data" extra makes Uri.parse fail, so callers must always supply it.
        outputFile = new File(Uri.parse(getIntent().getStringExtra("file_path_data")).toString());
        editActionType = getIntent().getStringExtra("edit_action_type");

        // Existence is checked through the URI's path, so only file-path URIs pass. A content
        // URI's path will not exist, and the activity closes.
        File file = new File(videoUri.getPath());
        if (!file.exists()) { // Validate
            Toast.makeText(this, this.getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tvFileName)).setText(file.getName());
        ((ImageView) findViewById(R.id.ivBack)).setOnClickListener(this);

        playerControlView = findViewById(R.id.playerControlView);
        playerView = findViewById(R.id.playerView);

        // Must be created before setupPlayer, which attaches it.
        playerListener = new PlayerListener();
        setupPlayer();
        // Replace edit fragment
        try {
            loadEditFragment();
        } catch (IOException e) {
            // A failure reading metadata is rethrown unchecked and aborts creation, instead of
            // leaving the editor without a fragment.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            showExitConfirmation();
        }
    }

    /**
     * Every callback forwards itself and its arguments to v1_2, except u, which does nothing.
     */
    private static class PlayerListener implements u1_2.c_2 {

        @Override
        public void B(boolean flag) {
            v1_2.r(this, flag);
        }

        @Override
        public void C(w0_2 groups, l6.l_2 selections) {
            v1_2.u(this, groups, selections);
        }

        @Override
        public void H(r1_2 info) {
            v1_2.l(this, info);
        }

        @Override
        public void K(boolean flag, int value) {
            v1_2.m(this, flag, value);
        }

        @Override
        public void M(u1_2.b_2 value) {
            v1_2.a(this, value);
        }

        @Override
        public void P(u1_2.f_2 previous, u1_2.f_2 current, int reason) {
            v1_2.o(this, previous, current, reason);
        }

        @Override
        public void b(t1_2 value) {
            v1_2.i(this, value);
        }

        @Override
        public void b0(boolean flag, int value) {
            v1_2.h(this, flag, value);
        }

        @Override
        public void c(int value) {
            v1_2.p(this, value);
        }

        @Override
        public void c0(u1_2 source, u1_2.d_2 events) {
            v1_2.b(this, source, events);
        }

        @Override
        public void d0(m2_2 value, int reason) {
            v1_2.t(this, value, reason);
        }

        @Override
        public void f(int value) {
            v1_2.j(this, value);
        }

        @Override
        public void f0(h1_2 item, int reason) {
            v1_2.f(this, item, reason);
        }

        @Override
        public void g(boolean flag) {
            v1_2.e(this, flag);
        }

        @Override
        public void h(int value) {
            v1_2.n(this, value);
        }

        @Override
        public void l(List list) {
            v1_2.s(this, list);
        }

        @Override
        public void l0(boolean flag) {
            v1_2.d(this, flag);
        }

        @Override
        public void n(i1_2 value) {
            v1_2.g(this, value);
        }

        @Override
        public void o(boolean flag) {
            v1_2.c(this, flag);
        }

        @Override
        public void p() {
            v1_2.q(this);
        }

        @Override
        public void t(r1_2 info) {
            v1_2.k(this, info);
        }

        @Override
        public void u(int value) {
        }

    }

    /**
     * Only VIDEO_EDIT_COMPLETED closes the editor. Other events are ignored.
     */
    @Override
    public void onEvent(AppEventType type, Object data) {
        switch (type){
            case VIDEO_EDIT_COMPLETED:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        if (subscription != null)
            subscription.b();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the editor closes only through the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (player != null) {
            player.w(false);
        }
        super.onPause();
    }

    /**
     * Public so the edit fragments can move playback. It calls w(false) before r(position) and
     * does nothing when no player exists.
     */
    public void seekTo(long position) {
        if (player != null) {
            player.w(false);
            player.r(position);
        }
    }

    @Override
    public void onTrimRangeSelected(long startMillis, long endMillis) {
        // Trims from a file URI built from videoUri's path into outputFile. The destination
        // directory is given a trailing separator.
        VideoTrimmer.from(String.valueOf(AppUtils.getFileUri(this, new File(videoUri.getPath()))))
                .setTrimType(TrimType.MIN_MAX_DURATION)
                .setRange(startMillis, endMillis)
                .setConfig(new TrimConfig(6))
                .setDestination(MediaStorage.getOutputDirectory() + File.separator)
                .start(this, outputFile);
    }

    /**
     * Hands off to VideoProcessResultActivity with the plain path and action "1". This activity
     * stays open until the edit-completed event or the back confirmation.
     */
    @Override
    public void onCropSelected(int quality, int width, int height) {
        Intent videoProcessResultIntent = new Intent(this, VideoProcessResultActivity.class);
        videoProcessResultIntent.putExtra("edit_video", videoUri.getPath());
        videoProcessResultIntent.putExtra("file_path_data", outputFile.getPath());
        videoProcessResultIntent.putExtra("quality", quality);
        videoProcessResultIntent.putExtra("width", width);
        videoProcessResultIntent.putExtra("height", height);
        videoProcessResultIntent.putExtra("edit_action_type", "1"); // 1 = crop
        startActivity(videoProcessResultIntent);
    }
}
