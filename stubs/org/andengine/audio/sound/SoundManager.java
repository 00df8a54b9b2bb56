package org.andengine.audio.sound;

import android.media.SoundPool;

/**
 * Stand-in for the AndEngine 2D engine's sound manager: owns the android.media.SoundPool that every
 * Sound is loaded into and played from.
 */
public class SoundManager {
	private static final int MAX_SIMULTANEOUS_STREAMS = 5;

	private final SoundPool mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_SIMULTANEOUS_STREAMS).build();

	public SoundPool getSoundPool() {
		return this.mSoundPool;
	}
}
