package com.mobile.bizo.fiszki;

import android.content.Context;

import com.mobile.bizo.fiszki.data.Word;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Class for obtaining words sound files.
 */
public class WordsSoundManager {
	
	/**
	 * Returns String containing path to word sound if it's included in assets
	 */
	public static String getWordSoundPathInAssets(Word wordToPrepare) {
		return "sfx/words/" + wordToPrepare.getWordID() + ".ogg";
	}
	
	/**
	 * Extracts word sound file from its zip.
	 * Copies file to DownloadedSoundsDir/words/
	 * 
	 * @return null if failed to unzip
	 */
	public static File unzipWordSound(Word wordToPrepare, Context context) {
		File unzippedDir = getUnzippedSoundsDir(context);
		
		try {
			final ZipFile zip = new ZipFile(getWordSoundFile(wordToPrepare, context));
			if (zip.isEncrypted()) {
				zip.setPassword("fd4614e5136b25aefc738a1ddda37fd97c55746c2e8e07e53c6e7d105cbbd94ec2a027a834e7651f");
			}

			// Entries inside the zip are named by the word text. The asset path uses the word ID
			// instead.
			final String soundFileName = wordToPrepare.getWord() + ".ogg";
			
			// Extraction overwrites into the shared folder of unzipped words, which
			// clearUnzippedDir empties.
			zip.extractFile(soundFileName, unzippedDir.getAbsolutePath());
			return new File(unzippedDir, soundFileName);
		} catch (ZipException e) {
			return null;
		}
	}
	
	/**
	 * Returns true if there is a sound file in assets or downloaded dir.
	 */
	public static boolean isWordSoundAvailable(Word wordToPrepare, Context context) {
		boolean loadedFromAssets = false;
		try {
			// The stream is opened only to test that the asset exists, and is closed at once.
			context.getAssets().open(getWordSoundPathInAssets(wordToPrepare)).close();
			loadedFromAssets = true;
		} catch (IOException e) {
		}
		
		return loadedFromAssets || getWordSoundFile(wordToPrepare, context).exists();
	}
	
	/**
	 * Returns File for downloaded, zipped sound of given word
	 */
	private static File getWordSoundFile(Word wordToPrepare, Context context) {
		return new File(getZippedSoundsDir(context, wordToPrepare.getSubjectID()), wordToPrepare.getWord() + ".zip");
	}

	/**
	 * Returns File refering to directory in which sounds are stored
	 */
	public static File getZippedSoundsDir(Context context, int subjectID) {
		File dir = new File(getDownloadedSoundsDir(context), String.valueOf(subjectID));
		// Calling this creates the directory as a side effect, even when only a path is wanted.
		dir.mkdirs();
		return dir;
	}
	
	public static void clearUnzippedDir(Context context) {
		File unzippedDir = getUnzippedSoundsDir(context);
		// listFiles returns null if the directory cannot be read.
		for (File file : unzippedDir.listFiles()) {
			file.delete();
		}
	}
	
	private static File getUnzippedSoundsDir(Context context) {
		File dir = new File(getDownloadedSoundsDir(context), "words");
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * Returns File refering to directory in which words sounds are stored
	 * (the app's internal files dir).
	 */
	private static File getDownloadedSoundsDir(Context context) {
		return context.getFilesDir();
	}

}
