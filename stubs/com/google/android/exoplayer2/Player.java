// Stand-in for ExoPlayer 2.x's Player interface: what the onboarding pages call on a player.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_READY = 3;
    int REPEAT_MODE_ALL = 2;

    void setPlayWhenReady(boolean playWhenReady);

    void release();

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlayerError(ExoPlaybackException error) {}
    }
}
