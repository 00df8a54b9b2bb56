package org.andengine.audio;

/**
 * Stand-in for the AndEngine 2D engine's audio entity interface.
 */
public interface IAudioEntity {
	public void play();

	public void pause();

	public void resume();

	public void stop();

	public void release();

	public void setVolume(final float pVolume);
}
