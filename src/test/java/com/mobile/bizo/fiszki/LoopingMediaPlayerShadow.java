package com.mobile.bizo.fiszki;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test support (host part): a looping MediaPlayer restarts once per loop, as on Android. In
 * Robolectric's ShadowMediaPlayer each loop restart schedules the next completion twice, so the
 * main looper's queue doubled every loop of the menu and game music.
 */
@Implements(MediaPlayer.class)
public class LoopingMediaPlayerShadow extends ShadowMediaPlayer {
	/**
	 * Stopping first cancels the completion the last loop scheduled, so each loop leaves one
	 * pending completion in the queue instead of two.
	 */
	@Override
	public void doStart() {
		if (isReallyPlaying()) { // a looping restart: drop the completion still pending
			doStop();
			setCurrentPosition(0);
		}
		super.doStart();
	}
}
