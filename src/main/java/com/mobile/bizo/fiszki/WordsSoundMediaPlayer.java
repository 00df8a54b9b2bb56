package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.mobile.bizo.fiszki.data.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Class for playing words sound files from assets or downloaded dir.
 */
public class WordsSoundMediaPlayer {
	
	/**
	 * One MediaPlayer is reused for every word. It is reset before each load.
	 */
	private Context context;
	private MediaPlayer player;
	private File lastSoundFile;
	
	/**
	 * Context is needed to access assets and downloaded files.
	 */
	public WordsSoundMediaPlayer(Context context) {
		this.context = context;
		player = new MediaPlayer();
	}
	
	/**
	 * Loads word sound file and plays it.
	 * Returns true if word sound file is available and started playing.
	 */
	public synchronized boolean loadAndPlay(Word wordToPlay) {
		return loadAndPlay(wordToPlay, null);
	}
	
	/**
	 * Loads word sound file and plays it.
	 * Executes onCompletionListener after file is played.
	 * Returns true if word sound file is available and started playing.
	 */
	public synchronized boolean loadAndPlay(Word wordToPlay, MediaPlayer.OnCompletionListener onCompletionListener) {
		// Preparing first resets the player and deletes the previously unzipped file, which stops
		// any sound still playing.
		if(!prepareWord(wordToPlay)) {
			return false;
		}
		
		player.setOnCompletionListener(onCompletionListener);
		player.start();
		
		return true;
	}
	
	/**
	 * Loads word sound file and returns its duration.
	 * Returns duration of preprared sound file. Returns 0 if there is no sound file for given word.
	 */
	public synchronized int getDuration(Word wordToGetDurationFrom) {
		if(!prepareWord(wordToGetDurationFrom)) {
			return 0;
		}
		
		// getDuration can be negative when it is unknown. That case becomes 0.
		return Math.max(0, player.getDuration());
	}
	
	/**
	 * Loads sound from assets if it's available. Otherwise obtains it from downloaded files by unzping it.
	 * 
	 * @return true if sound file is available and loaded to player
	 */
	private boolean prepareWord(Word wordToPrepare) {
		// This must run before setDataSource, because MediaPlayer refuses a new source unless it
		// is in the idle state.
		unloadLastSound();
		
		boolean prepared = preparePlayerFromAssets(WordsSoundManager.getWordSoundPathInAssets(wordToPrepare));
		
		if (!prepared) {
			// The unzipped copy is kept until the next load or stop. Then it is deleted.
			lastSoundFile = WordsSoundManager.unzipWordSound(wordToPrepare, context);
			if (lastSoundFile != null) {
				prepared = preparePlayerFromFile(lastSoundFile);
			}
		}
		
		return prepared;
	}
	
	/**
	 * Stops word sund file which currently is played.
	 */
	public synchronized void stopPlaying() {
		unloadLastSound();
	}
	
	private boolean preparePlayerFromAssets(String pathInAssets) {
		try {
			AssetFileDescriptor assetDescriptor = context.getAssets().openFd(pathInAssets);
			player.setDataSource(assetDescriptor.createInputStream().getFD(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
			player.prepare();
			// The descriptor is closed only after prepare() has succeeded. On an exception it
			// stays open.
			assetDescriptor.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean preparePlayerFromFile(File soundFile) {
		try {
			FileInputStream fis = new FileInputStream(soundFile);
			player.setDataSource(fis.getFD());
			player.prepare();
			fis.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * After reset() the player is idle and can take a new data source. The unzipped file is
	 * deleted, but lastSoundFile still refers to it, so a second unload deletes it again.
	 */
	private void unloadLastSound() {
		player.reset();
		if (lastSoundFile != null) {
			lastSoundFile.delete();
		}
	}
	
}
