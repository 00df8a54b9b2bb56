// Stand-in for ExoPlayer 2.x's SeekParameters.
package com.google.android.exoplayer2;

public final class SeekParameters {
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();

    private SeekParameters() {}
}
