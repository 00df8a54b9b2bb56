/*
 * Holds one highscore row with a hash that binds its game, user, score and date, so a stored row
 * can be checked for changes. The hash is set on construction or by recomputeHash. After setGame,
 * setUserID, setScore or setDate, isHashCorrect reports false until recomputeHash runs.
 */
package com.mobile.bizo.fiszki.data;

import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.MD5Hasher;

import java.security.NoSuchAlgorithmException;

public class Highscore {

	private int highscoreID;
	private String game;
	private int userID;
	private int score;
	private String date;
	private boolean uploaded;
	private String hash;

	public Highscore(int highscoreID, String game, int userID, int score, String date, boolean uploaded) {
		// Builds a fresh record and computes its hash. The seven-argument constructor instead
		// keeps a given hash, so that hash can be checked.
		this(highscoreID, game, userID, score, date, uploaded, null);
		recomputeHash();
	}

	public Highscore(int highscoreID, String game, int userID, int score, String date, boolean uploaded, String hash) {
		this.highscoreID = highscoreID;
		this.game = game;
		this.userID = userID;
		this.score = score;
		this.date = date;
		this.uploaded = uploaded;
		this.hash = hash;
	}

	public int getHighscoreID() {
		return highscoreID;
	}

	public void setHighscoreID(int highscoreID) {
		this.highscoreID = highscoreID;
	}

	public String getGame() {
		return game;
	}

	public void setGame(String game) {
		this.game = game;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void recomputeHash() {
		this.hash = computeHash();
	}

	public boolean isHashCorrect() {
		// A missing hash never counts as correct.
		return hash != null && hash.equals(computeHash());
	}

	private String computeHash() {
		try {
			// Fixed string fragments are interleaved with the four fields. highscoreID and
			// uploaded are left out, so changing them keeps the hash valid.
			return MD5Hasher.hash("0de819cf36e8" + game + "a237aa769e" + userID + "489421f300" + score + "003883230ae" + date + "abc436200e");
		} catch (NoSuchAlgorithmException e) {
			Logger.i("Highscore", "computing highscore's hash has failed with exception: " + e);
			// Returns an empty string when the hashing algorithm is unavailable.
			return "";
		}
	}
}
