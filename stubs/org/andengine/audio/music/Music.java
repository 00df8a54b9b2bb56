package org.andengine.audio.music;

import android.media.MediaPlayer;

import org.andengine.audio.BaseAudioEntity;

/**
 * Stand-in for the AndEngine 2D engine's music: a prepared android.media.MediaPlayer; play() and
 * resume() start or continue playback, stop() pauses and rewinds.
 */
public class Music extends BaseAudioEntity {
	private final MediaPlayer mMediaPlayer;

	Music(final MediaPlayer pMediaPlayer) {
		this.mMediaPlayer = pMediaPlayer;
	}

	public boolean isPlaying() {
		this.assertNotReleased();
		return this.mMediaPlayer.isPlaying();
	}

	public void setLooping(final boolean pLooping) {
		this.assertNotReleased();
		this.mMediaPlayer.setLooping(pLooping);
	}

	@Override
	public void play() {
		this.assertNotReleased();
		this.mMediaPlayer.start();
	}

	@Override
	public void pause() {
		this.assertNotReleased();
		if (this.mMediaPlayer.isPlaying()) {
			this.mMediaPlayer.pause();
		}
	}

	@Override
	public void resume() {
		this.assertNotReleased();
		this.mMediaPlayer.start();
	}

	@Override
	public void stop() {
		this.assertNotReleased();
		if (this.mMediaPlayer.isPlaying()) {
			this.mMediaPlayer.pause();
		}
		this.mMediaPlayer.seekTo(0);
	}

	@Override
	public void setVolume(final float pVolume) {
		super.setVolume(pVolume);
		// Passed to the player as given; AndEngine's Music first multiplies it by its manager's
		// master volume, which this stub does not have.
		this.mMediaPlayer.setVolume(pVolume, pVolume);
	}

	@Override
	public void release() {
		super.release();
		this.mMediaPlayer.release();
	}
}
