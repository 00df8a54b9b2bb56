package org.andengine.audio.sound;

import org.andengine.audio.BaseAudioEntity;

/**
 * Stand-in for the AndEngine 2D engine's sound: a sample loaded into the SoundManager's
 * android.media.SoundPool; play() starts a new stream, the other calls act on the latest stream.
 */
public class Sound extends BaseAudioEntity {
	private final SoundManager mSoundManager;
	private final int mSoundID;
	private int mStreamID;

	Sound(final SoundManager pSoundManager, final int pSoundID) {
		this.mSoundManager = pSoundManager;
		this.mSoundID = pSoundID;
	}

	@Override
	public void play() {
		this.assertNotReleased();
		// This always plays once at rate 1.0, while AndEngine also applies its loop count, rate
		// and the manager's master volume.
		this.mStreamID = this.mSoundManager.getSoundPool().play(this.mSoundID, this.mVolume, this.mVolume, 1, 0, 1.0f);
	}

	@Override
	public void pause() {
		this.assertNotReleased();
		this.mSoundManager.getSoundPool().pause(this.mStreamID);
	}

	@Override
	public void resume() {
		this.assertNotReleased();
		this.mSoundManager.getSoundPool().resume(this.mStreamID);
	}

	@Override
	public void stop() {
		this.assertNotReleased();
		this.mSoundManager.getSoundPool().stop(this.mStreamID);
	}

	@Override
	public void setVolume(final float pVolume) {
		super.setVolume(pVolume);
		this.mSoundManager.getSoundPool().setVolume(this.mStreamID, pVolume, pVolume);
	}

	@Override
	public void release() {
		super.release();
		this.mSoundManager.getSoundPool().unload(this.mSoundID);
	}
}
