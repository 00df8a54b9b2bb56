package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.data.Highscore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds, cleans and reads highscores of the current user in the local database.
 */
public class HighscoresManager {

	public static enum HighscoreStatus {
		UNCHANGED, CHANGED, DELETED
	}

	/**
	 * Number of highscores older than the penultimate time filter that are kept from the start of
	 * the list. <br>
	 * To see actual logic navigate to {@link #markUnnecessaryHighscoresAsDeleted(List, Map)}
	 */
	private static final int OLDEST_HIGHSCORES_KEEP_COUNT = 10;
	/**
	 * Number of highscores of one game above which old highscores are cleaned. <br>
	 * To see actual logic navigate to {@link #markUnnecessaryHighscoresAsDeleted(List, Map)}
	 */
	private static final int MAX_HIGHSCORES_PER_GAME = 100;

	private HighscoresManager() {
	}

	/**
	 * Adds highscore to local db and cleans the game's old highscores.
	 */
	public static Highscore addHighscore(MainActivity activity, GameActivity.GameTag gameTag, int score) {
		final int currentUserID = activity.getCurrentUserID();
		final String gameName = gameTag.getHighscoreName();
		final String date = CalendarHelper.dateTimeAsString(CalendarHelper.getCurrentDate());

		// Id 0 is passed here; the returned object is the same instance handed to addHighscore.
		final Highscore highscore = new Highscore(0, gameName, currentUserID, score, date, false);
		activity.getDBHelper().getDBSelect().addHighscore(highscore, true);
		// Runs after the insert so the new highscore counts towards the per game limit.
		cleanHighscores(activity, gameTag);

		return highscore;
	}

	/**
	 * Marks superfluous old highscores of the game as deleted and updates them in db.
	 */
	public static void cleanHighscores(MainActivity activity, GameActivity.GameTag gameTag) {
		final int currentUserID = activity.getCurrentUserID();
		final String gameName = gameTag.getHighscoreName();
		final List<Highscore> highscoresFromGame = activity.getDBHelper().getDBSelect()
				.getHighscores(gameName, currentUserID);
		final Map<Highscore, HighscoreStatus> markedHighscores = new HashMap<Highscore, HighscoreStatus>();

		// Cleaning runs only above 100 entries, and even then only old ones beyond the first ten
		// old are dropped, so the count can stay above 100.
		if (highscoresFromGame.size() > MAX_HIGHSCORES_PER_GAME) {
			markUnnecessaryHighscoresAsDeleted(highscoresFromGame, markedHighscores);
		}

		// Called even when nothing was marked, so updateHighscores receives an empty map in the
		// common case.
		activity.getDBHelper().getDBSelect().updateHighscores(markedHighscores);
	}

	/**
	 * Marks highscores older than the start of the penultimate time filter as deleted, except the
	 * first {@link #OLDEST_HIGHSCORES_KEEP_COUNT} of them in the list.
	 */
	private static void markUnnecessaryHighscoresAsDeleted(List<Highscore> highscoresFromGame,
			Map<Highscore, HighscoreStatus> markedHighscores) {
		final long penultimateTimespanLimit = ScoreboardManager.TimeFilter.getPenultimateFilter().getFromDate()
				.getTimeInMillis();
		int notDeletedOldestHighscoresCount = 0;

		for (Highscore hs : highscoresFromGame) {
			final long highscoreCreatedAt = CalendarHelper.dateTimeFromString(hs.getDate())
					.getTimeInMillis();

			final boolean isHighscoreTooOld = highscoreCreatedAt < penultimateTimespanLimit;
			if (isHighscoreTooOld) {
				// Counts only old entries, so the ones kept are the first ten old ones in list
				// order, not the newest; with list order best first they are the best old scores.
				if (notDeletedOldestHighscoresCount < OLDEST_HIGHSCORES_KEEP_COUNT) {
					// the first old highscores in the list are kept
					notDeletedOldestHighscoresCount++;
				} else {
					markedHighscores.put(hs, HighscoreStatus.DELETED);
				}
			}
		}
	}

	public static int getHighestScore(MainActivity activity, GameActivity.GameTag gameTag) {
		final int currentUserID = activity.getCurrentUserID();
		final String gameName = gameTag.getHighscoreName();
		final List<Highscore> highscoresFromGame = activity.getDBHelper().getDBSelect()
				.getHighscores(gameName, currentUserID);

		// Relies on the list from getHighscores being ordered best first, so its first element is
		// the top score; no highscores yields 0.
		return !highscoresFromGame.isEmpty() ? highscoresFromGame.get(0).getScore() : 0;
	}

	public static int getHighestScore(MainActivity activity, GameActivity.GameTag gameTag,
			ScoreboardManager.TimeFilter timeFilter) {
		final List<Highscore> highscoresFromGame = getHighscores(activity, gameTag, timeFilter);
		// Depends on the timespan query returning the best score first; 0 when the filter range
		// holds no highscores.
		return !highscoresFromGame.isEmpty() ? highscoresFromGame.get(0).getScore() : 0;
	}

	/**
	 * Returns the current user's highscores of the game from the time filter's start date until
	 * now.
	 */
	public static List<Highscore> getHighscores(MainActivity activity, GameActivity.GameTag gameTag,
			ScoreboardManager.TimeFilter timeFilter) {
		final int currentUserID = activity.getCurrentUserID();
		final String gameName = gameTag.getHighscoreName();
		// Range runs from the filter's start date to the current time, both as strings from
		// dateTimeAsString.
		final String dateFrom = CalendarHelper.dateTimeAsString(timeFilter.getFromDate());
		final String dateTo = CalendarHelper.dateTimeAsString(CalendarHelper.getCurrentDate());
		return activity.getDBHelper().getDBSelect()
				.getHighscoresFromTimespan(gameName, currentUserID, dateFrom, dateTo);
	}

	/**
	 * Returns the best not uploaded highscore with a correct hash for each game. <br>
	 * The other, less significant not uploaded highscores are set as 'uploaded' and updated in db
	 * with HighscoreStatus CHANGED.
	 */
	public static Map<ScoreboardManager.GameFilter, Highscore> getNotUploadedHighscores(MainActivity activity) {
		final int currentUserID = activity.getCurrentUserID();
		final List<Highscore> highscoresNotUploaded = activity.getDBHelper().getDBSelect()
				.getHighscoresNotUploaded(currentUserID);
		final Map<String, Highscore> notUploadedHighscoresTemp = new HashMap<String, Highscore>();
		final Map<Highscore, HighscoreStatus> markedHighscores = new HashMap<Highscore, HighscoreStatus>();

		// keeping only the best not uploaded highscore of each game
		for (Highscore highscore : highscoresNotUploaded) {
			// Entries with a wrong hash are neither returned nor marked, so they stay not uploaded
			// in db and are skipped again on every call.
			if (!highscore.isHashCorrect()) {
				continue;
			}

			Highscore oldBestHighscore = notUploadedHighscoresTemp.get(highscore.getGame());
			// A tie keeps the highscore seen first and retires the newcomer, so among equal scores
			// the earlier one in the list is the one uploaded.
			if (oldBestHighscore != null && oldBestHighscore.getScore() >= highscore.getScore()) {
				highscore.setUploaded(true);
				markedHighscores.put(highscore, HighscoreStatus.CHANGED);
			} else {
				// The previous best is beaten, so it is marked uploaded and will not be offered
				// again.
				if (oldBestHighscore != null) {
					oldBestHighscore.setUploaded(true);
					markedHighscores.put(oldBestHighscore, HighscoreStatus.CHANGED);
				}
				notUploadedHighscoresTemp.put(highscore.getGame(), highscore);
			}
		}

		// updating highscores table
		activity.getDBHelper().getDBSelect().updateHighscores(markedHighscores);

		final Map<ScoreboardManager.GameFilter, Highscore> notUploadedHighscores =
				new HashMap<ScoreboardManager.GameFilter, Highscore>();
		for (Map.Entry<String, Highscore> entry : notUploadedHighscoresTemp.entrySet()) {
			// converting highscoreNames to its gameFilters
			ScoreboardManager.GameFilter filter = ScoreboardManager.GameFilter.fromHighscoreName(entry.getKey());
			// A highscore name without a GameFilter is logged and dropped from the result, while
			// its best entry stays not uploaded in db.
			if (filter != null) {
				notUploadedHighscores.put(filter, entry.getValue());
			} else {
				Logger.w("HighscoresManager", "GameFilter with highscoreName=" + entry.getKey() + " not found");
			}
		}

		return notUploadedHighscores;
	}
}
