/*
 * Checks that the "file_path_data" file exists, then shows its name and plays it in an ExoPlayer
 * started on creation. The player stops playing when the screen pauses and is released when the
 * screen is destroyed.
 */
package com.valsalix.screenrecorder.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.valsalix.screenrecorder.R;

import java.io.File;

/**
 * Plays the video named by the "file_path_data" extra.
 */
public class PlayerActivity extends AppCompatActivity {
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        String path = getIntent().getStringExtra("file_path_data");
        // A missing extra or an absent file ends the screen with a toast before any player is
        // made.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvFileName)).setText(new File(path).getName());
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        player = new SimpleExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.playerView)).setPlayer(player);
        // The path is turned into a file Uri for the player.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.setPlayWhenReady(true);
        // Playback begins by itself once preparing is done, because play-when-ready is already
        // set.
        player.prepare();
    }

    @Override
    protected void onPause() {
        // Pausing keeps the player and its position; only playback stops.
        if (player != null) player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // player is null when onCreate finished early, and clearing it stops a second release.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
