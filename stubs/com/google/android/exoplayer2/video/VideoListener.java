// Stand-in for ExoPlayer 2.x's VideoListener.
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onRenderedFirstFrame() {}
}
