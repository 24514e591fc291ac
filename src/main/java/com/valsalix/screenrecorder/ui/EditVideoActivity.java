/*
 * Hosts a preview player and one edit fragment, trim or crop, for a video passed in the
 * "edit_video", "file_path_data" and "edit_action_type" extras. onCreate subscribes to the event
 * bus, checks that the video file exists and builds an ExoPlayer for the preview. loadEditFragment
 * then reads the duration and places the chosen fragment in content_frame. The fragments report
 * back through OnTrimListener and OnCropListener: a trim range starts VideoTrimmer writing to
 * outputFile, and crop settings are handed to VideoProcessResultActivity. The activity closes on a
 * confirmed exit or a VIDEO_EDIT_COMPLETED event, and onDestroy releases the player and disposes
 * the subscription.
 */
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
import events.AppEventType;
import events.EventBus;
import events.EventListener;
import events.EventSubscriber;
import app.recorder.AppUtils;
import app.recorder.MediaStorage;
import app.recorder.UriChecker;
import app.trimcallback.OnTrimListener;
import app.trimmer.TrimConfig;
import app.trimmer.TrimType;
import app.trimmer.VideoTrimmer;
import app.trimview.TrimVideoFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import io.reactivex.rxjava3.disposables.Disposable;

/*
该类负责编辑录屏后的视频 为获取到的录屏视频替换fragment/播放视频
 */
public class EditVideoActivity extends BaseActivity implements View.OnClickListener , OnTrimListener , OnCropListener , EventListener {
    /**
     * Parsed from the "edit_video" extra. Its getPath() is used both to check that the file exists
     * and to build the trim source, so it must name a local file path or a file URI.
     */
    private Uri videoUri;
    private PlayerView playerView;
    /**
     * Each editor has its own player. releasePlayer sets it to null, and onPause and seekTo check
     * for null before using it.
     */
    public SimpleExoPlayer player;
    private PlayerControlView playerControlView;
    private PlayerListener playerListener;
    /**
     * Static, so it holds the value set by the most recently created instance. "0" loads the trim
     * fragment and "1" the crop fragment, and any other value loads neither. The extra must be
     * present, since equals is called on it.
     */
    private static String editActionType;
    /**
     * Built by parsing the "file_path_data" extra as a URI and turning it back into a string, so a
     * plain path passes through unchanged. It is the trim output and is also forwarded with the
     * crop settings.
     */
    private File outputFile;
    private Disposable subscription;

    /**
     * Used by both the back arrow and the hardware back key. The dialog cannot be cancelled by
     * tapping outside, so the user must answer: yes finishes the activity, no only closes the
     * dialog.
     */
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
     * Reads the duration in milliseconds as a string, for example "65000", and narrows it to int
     * for TrimVideoFragment. A file without a duration entry makes parseLong throw
     * NumberFormatException. The retriever is released before the fragment transaction, and the
     * crop fragment does not take the duration.
     */
    private void loadEditFragment() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(EditVideoActivity.this, videoUri);

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        int timeInMilliseconds= (int) Long.parseLong(time);

        retriever.release();
        if (editActionType.equals("0")) {
            TrimVideoFragment trimVideoFragment = TrimVideoFragment.newInstance(videoUri, timeInMilliseconds, this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, trimVideoFragment);
            transaction.commit();
        } else if (editActionType.equals("1")) {

            CropVideoFragment cropVideoFragment = CropVideoFragment.newInstance(videoUri, this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, cropVideoFragment);
            transaction.commit();
        }

    }

    private void setupPlayer() {
        // A player is built only for a non-null URI that is readable or valid. Otherwise the
        // control view receives null.
        if (videoUri != null && (UriChecker.isReadable(this, videoUri) || UriChecker.isValidUri(videoUri))) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            trackSelector.setParameters(trackSelector.buildUponParameters().build());
            // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
            // initialise.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext()).setEnableDecoderFallback(true);
            player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
            playerView.setPlayer(player);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            MediaItem mediaItem = MediaItem.fromUri(videoUri);
            player.setMediaItem(mediaItem);
            // Playback is requested from position 0 of the first item before prepare, so it starts
            // at the beginning as soon as the media is ready.
            player.setPlayWhenReady(true);
            player.seekTo(0, 0L);
            // Pauses playback when audio output becomes noisy, such as when headphones are
            // unplugged.
            player.setHandleAudioBecomingNoisy(true);
            // The same playerListener instance is passed to removeListener in releasePlayer, so it must not be
            // replaced while the player exists.
            player.addListener(playerListener);
            player.prepare();
        } else {
            playerView.hideController();
        }
        playerControlView.setPlayer(player);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }
    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The listener is detached before the player is torn down. The reference is then cleared so
     * that later calls skip it.
     */
    private void releasePlayer() {

        if (player != null) {
            player.removeListener(playerListener);
            player.stop();
            player.release();
            player = null;
        }
        // After this, playerView and playerControlView are null as well, so code that runs later
        // must not reach the views through these fields.
        if (playerView != null) {
            playerView = null;
        }
        if (playerControlView != null) {
            playerControlView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must
        // be on and translucent status off for setStatusBarColor to paint the black bar.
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

        // The subscription is made before these early exits, and onDestroy still runs after
        // finish, so it is disposed on every path. A missing "edit_video" extra shows a toast and
        // returns before any field is read.
        if (!getIntent().hasExtra("edit_video")) {
            Toast.makeText(this, this.getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        videoUri = Uri.parse(getIntent().getStringExtra("edit_video"));
        outputFile = new File(Uri.parse(getIntent().getStringExtra("file_path_data")).toString());
        editActionType = getIntent().getStringExtra("edit_action_type");

        File file = new File(videoUri.getPath());
        if (!file.exists()) { // Validate
            Toast.makeText(this, this.getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tvFileName)).setText(file.getName());
        findViewById(R.id.ivBack).setOnClickListener(this);

        playerControlView = findViewById(R.id.playerControlView);
        playerView = findViewById(R.id.playerView);

        // Created before setupPlayer, which registers this instance with the player.
        playerListener = new PlayerListener();
        setupPlayer();
        // Replace edit fragment
        try {
            // An IOException from setDataSource is rethrown unchecked, so it propagates out of
            // onCreate.
            loadEditFragment();
        } catch (IOException e) {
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
     * Every callback keeps the interface's default behaviour; the discontinuity reason alone is ignored.
     */
    private static class PlayerListener implements Player.EventListener {

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.EventListener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo previous, Player.PositionInfo current, int reason) {
            Player.EventListener.super.onPositionDiscontinuity(previous, current, reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.EventListener.super.onPlaybackStateChanged(playbackState);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.EventListener.super.onEvents(player, events);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onStaticMetadataChanged(List<Metadata> metadataList) {
            Player.EventListener.super.onStaticMetadataChanged(metadataList);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.EventListener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

    }

    /**
     * Only VIDEO_EDIT_COMPLETED is handled, and it closes the editor; all other event types are
     * ignored.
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
        // The player is released before the event subscription is disposed. releasePlayer also
        // copes with a player that was never built.
        releasePlayer();
        if (subscription != null)
            subscription.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity closes only through the
        // confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Playback stops while the activity is in the background. The player is null when
        // setupPlayer rejected the URI, or after it has been released.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    /**
     * Public so the edit fragments can move playback. It pauses before seeking and
     * does nothing when no player exists.
     */
    public void seekTo(long position) {
        if (player != null) {
            player.setPlayWhenReady(false);
            // Seeks within the current item; position is in milliseconds.
            player.seekTo(position);
        }
    }

    @Override
    public void onTrimRangeSelected(long startMillis, long endMillis) {
        // The trim source is the URI that AppUtils.getFileUri returns for the video file, passed
        // as a string. The chosen start and end, in milliseconds, become the range. Output goes to
        // outputFile, with the movies directory path, ending in a separator, as the destination.
        VideoTrimmer.from(String.valueOf(AppUtils.getFileUri(this, new File(videoUri.getPath()))))
                .setTrimType(TrimType.MIN_MAX_DURATION)
                .setRange(startMillis, endMillis)
                .setConfig(new TrimConfig(6))
                .setDestination(MediaStorage.getMoviesDirPath() + File.separator)
                .start(this, outputFile);
    }

    @Override
    public void onCropSelected(int quality, int width, int height) {
        // Forwards the crop settings under the same extra keys this activity reads and marks the
        // action "1". This editor stays open until the user exits or a VIDEO_EDIT_COMPLETED event
        // arrives.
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
