// Stand-in for ExoPlayer 2.x's ExoPlaybackException (never raised: the stand-in player decodes nothing).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
