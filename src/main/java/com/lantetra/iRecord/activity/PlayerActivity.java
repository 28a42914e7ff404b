/*
 * Plays one recording with ExoPlayer inside a PlayerView. The player is built and prepared in
 * onCreate from the intent's data Uri; a listener hides the play button while playing, and OnClick
 * toggles play and pause. onDestroy releases the player and unbinds the views.
 */
package com.lantetra.iRecord.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.base.BaseActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Plays the recording whose Uri is the intent's data; the play button starts and pauses it.
 */
public class PlayerActivity extends BaseActivity {
    PlayerView playerView;
    ImageView mPlayBtn;

    private SimpleExoPlayer player;
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        unbinder = ButterKnife.bind(this);

        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // The button is shown while paused, buffering or ended, and hidden only during playback.
        player.addListener(new Player.EventListener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                mPlayBtn.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
            }
        });
        player.setMediaItem(MediaItem.fromUri(getIntent().getData()));
        player.prepare();
    }

    void OnClick(View view) {
        // At the end playWhenReady is still true: one tap plays again from the start.
        boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
        if (ended) {
            player.seekTo(0);
        }
        // Playing becomes paused, paused becomes playing, and an ended video seeks to 0 and plays
        // again.
        player.setPlayWhenReady(ended || !player.getPlayWhenReady());
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the decoder and surfaces; the player must not be used after this.
        player.release();
        unbinder.unbind();
        super.onDestroy();
    }
}
