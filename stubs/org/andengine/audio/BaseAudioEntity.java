package org.andengine.audio;

import org.andengine.audio.sound.exception.SoundReleasedException;

/**
 * Stand-in for the AndEngine 2D engine's audio entity base: keeps the released flag and the volume;
 * any playback call after release() throws SoundReleasedException.
 */
public abstract class BaseAudioEntity implements IAudioEntity {
	private boolean mReleased;
	protected float mVolume = 1.0f;

	public boolean isReleased() {
		return this.mReleased;
	}

	protected void assertNotReleased() throws SoundReleasedException {
		if (this.mReleased) {
			throw new SoundReleasedException();
		}
	}

	@Override
	public void release() {
		this.assertNotReleased();
		this.mReleased = true;
	}

	@Override
	public void setVolume(final float pVolume) {
		this.assertNotReleased();
		this.mVolume = pVolume;
	}
}
