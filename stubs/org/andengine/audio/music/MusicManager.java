package org.andengine.audio.music;

/**
 * Stand-in for the AndEngine 2D engine's music manager: each Music owns its own
 * android.media.MediaPlayer, so there is nothing to share; music factories only take a reference.
 */
public class MusicManager {
}
