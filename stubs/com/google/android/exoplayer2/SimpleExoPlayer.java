// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: a player that plays nothing, so it never gets ready and never renders a frame.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.video.VideoListener;

public final class SimpleExoPlayer implements Player {

    private SimpleExoPlayer() {}

    /** Listeners would hear of state changes and frames; none happen. */
    public void addListener(Player.EventListener listener) {}

    public void addVideoListener(VideoListener listener) {}

    public void removeVideoListener(VideoListener listener) {}

    /**
     * Repeat mode and seek parameters are ignored here.
     */
    public void setRepeatMode(int repeatMode) {}

    public void setSeekParameters(SeekParameters seekParameters) {}

    /** Nothing is decoded: the player stays idle. */
    public void prepare(ExtractorMediaSource mediaSource) {}

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {}

    @Override
    public void release() {}

    public static final class Builder {

        public Builder(Context context) {}

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
