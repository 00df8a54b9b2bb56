// Stand-in for ExoPlayer 2.x's RawResourceDataSource: only its raw-resource URI form.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class RawResourceDataSource {

    private RawResourceDataSource() {}

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }
}
