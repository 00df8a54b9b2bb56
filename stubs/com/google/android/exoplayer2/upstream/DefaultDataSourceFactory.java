// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (no data is ever read).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent) {}
}
