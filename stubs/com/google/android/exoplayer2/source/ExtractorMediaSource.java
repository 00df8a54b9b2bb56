// Stand-in for ExoPlayer 2.x's ExtractorMediaSource: a media file the stand-in player never reads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource {

    private ExtractorMediaSource() {}

    public static final class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {}

        /**
         * The uri is ignored here.
         */
        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }
}
