// Stand-in for ExoPlayer 2.x's DefaultAllocator (no media buffers are ever allocated).
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {}
}
