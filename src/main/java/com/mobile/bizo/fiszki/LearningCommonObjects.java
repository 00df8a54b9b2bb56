/*
 * Holds objects shared by learning games: three fading two-line texts built with identical size
 * and fade settings, an LRU of recent word IDs with capacity LAST_WORDS_TO_AVOID_SIZE, and an
 * estimate of days to repeat all learnt words, computed once from database statistics in the
 * constructor.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.app.LRU;

public class LearningCommonObjects {
	private FadingTwoLinesText levelUpTextEntity;
	private FadingTwoLinesText comboTextEntity;
	private FadingTwoLinesText gamesWheelPointsTextEntity;
	public static final float TEXTS_DURATION = 1.5f;
	private MainActivity mainActivity;
	private LRU<Integer> lastWordsIDs;
	public static final int LAST_WORDS_TO_AVOID_SIZE = 10;
	/** Estimated number of days needed to repeat all learnt words, at least 7. */
	private float maxDaysInRepetition; 
	
	public LearningCommonObjects(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		levelUpTextEntity = new FadingTwoLinesText(0f, 0f, 40f, 50f, 50, mainActivity );
		levelUpTextEntity.setFadingParameters(0f, -50f, TEXTS_DURATION);
		updateLevelUpText();
		
		comboTextEntity = new FadingTwoLinesText(0f, 0f, 40f, 50f, 50, mainActivity );
		comboTextEntity.setFadingParameters(0f, -50f, TEXTS_DURATION);
		
		gamesWheelPointsTextEntity = new FadingTwoLinesText(0f, 0f, 40f, 50f, 50, mainActivity );
		gamesWheelPointsTextEntity.setFadingParameters(0f, -50f, TEXTS_DURATION);
		
		lastWordsIDs = new LRU<Integer>(LAST_WORDS_TO_AVOID_SIZE);
		
		// The floor of 1 keeps the average below finite when the history has no days with
		// repetitions.
		float daysWithRepetitions = Math.max(1f, mainActivity.getDBHelper().getDBSelect().getDaysWithRepetitionsCount());
		float allRepetitionsMadeFromHistory = mainActivity.getDBHelper().getDBSelect().getAllRepetitionsMadeFromHistory();
		// The floor of 10 limits the estimate when history is thin: 30 repetitions over 5 days
		// average 6, raised to 10, so 200 learnt words give 20 days, which stays above the minimum
		// of 7.
		float averageRepetitionsInDay = Math.max(10f, allRepetitionsMadeFromHistory / daysWithRepetitions);
		float averageDaysForRepetitions = mainActivity.getDBHelper().getDBSelect().getAllLearntWordsCount() / averageRepetitionsInDay;
		maxDaysInRepetition = Math.max(7f, averageDaysForRepetitions);
	}
	
	public void updateLevelUpText()
	{
		levelUpTextEntity.setFirstText(mainActivity.getString("games_level_up"));
	}

	public FadingTwoLinesText getLevelUpTextEntity() {
		return levelUpTextEntity;
	}

	public FadingTwoLinesText getComboTextEntity() {
		return comboTextEntity;
	}

	public FadingTwoLinesText getGamesWheelPointsTextEntity() {
		return gamesWheelPointsTextEntity;
	}

	public LRU<Integer> getLastWordsIDs() {
		return lastWordsIDs;
	}

	public float getMaxDaysInRepetition() {
		return maxDaysInRepetition;
	}
}
