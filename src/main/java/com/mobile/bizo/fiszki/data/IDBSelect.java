/*
 * Declares the data-access operations the app uses to read and change stored content and per-user
 * state: translations, levels, subjects and words, repetition records and daily history,
 * highscores, and per-user settings addressed by user ID. Results come back as the plain value
 * classes of this package, such as Word, Level, Subject, Repetition, User and Translation. The
 * per-user methods declare UserDoesNotExistException, which is unchecked, so callers are not
 * forced to catch it. beginTransaction and endTransaction are declared as a pair.
 */
package com.mobile.bizo.fiszki.data;

import com.mobile.bizo.fiszki.HighscoresManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBSelect
{
	Map<String, Translation> getTranslations();

	Translation getTranslation(String key);

	Map<Integer, Level> getLevels();

	Map<Integer, User> getUsers();

	int getLastUserID();
	void setLastUserID(int userID);

	void setCurrentLanguage(String language);

	/**
	 * When defaultWordOnly is true, only default words are returned; words whose value is in
	 * exclude are skipped.
	 */
	List<Word> getWordsOfType(int howMany, String type, Set<String> exclude, boolean defaultWordOnly);

	Map<Integer, Subject> getSubjects();

	void incrementTodayRepetitionsCount(int userID) throws UserDoesNotExistException;
	/**
	 * The parameters match Repetition's constructor except iteration and hidden, which this call
	 * does not take.
	 */
	void insertRepetition(int wordID, float days, String date, int correct, int wrong, String learnDate);

	List<Word> getRandomDefaultQuestionWords(int howMany, int lenLimit, Set<Integer> levels);
	/**
	 * Takes the same exclude and defaultWordOnly pair as getWordsOfType, whose comment describes
	 * them.
	 */
	List<Word> getSimilarWords(int count, Word word, Set<String> exclude, boolean defaultWordOnly);

	List<Word> getRandomWords(int howMany, Set<String> exclude, boolean defaultWordOnly);

	/**
	 * Keyed by the same word ID that Word.getWordID and Repetition.getWordID return.
	 */
	Repetition getRepetition(int wordID);

	String getNextLearnDate(String previousLearnDate);
	String getPreviousLearnDate(String nextLearnDate);

	boolean isSoundEnabled(int userID) throws UserDoesNotExistException;
	boolean isMusicEnabled(int userID) throws UserDoesNotExistException;
	boolean isHelpEnabled(int userID) throws UserDoesNotExistException;

	boolean isVibrationEnabled(int userID) throws UserDoesNotExistException;
	void setVibrationEnabled(int userID, boolean isVibrationEnabled) throws UserDoesNotExistException;

	boolean isAutoShareEnabled(int userID) throws UserDoesNotExistException;
	boolean isAutoShareNotified(int userID) throws UserDoesNotExistException;
	void setAutoShareNotified(int userID) throws UserDoesNotExistException;

	void setSoundEnabled(int userID, boolean isSoundEnabled) throws UserDoesNotExistException;
	void setMusicEnabled(int userID, boolean isMusicEnabled) throws UserDoesNotExistException;
	void setHelpEnabled(int userID, boolean isHelpEnabled) throws UserDoesNotExistException;

	/**
	 * Repetition has no setters, so a changed state is passed as a newly built Repetition object.
	 */
	void updateRepetition(Repetition repetition);

	void setHighscore(String game, int score);
	int getHighscore(String game);

	void beginTransaction();
	void endTransaction();

	/**
	 * Sets the flag that Repetition.isHidden reports.
	 */
	void setRepetitionHidden(int wordID, boolean isHidden);

	int getTutorialShows(String identifier, int userID);
	void incTutorialShows(String identifier, int userID);

	/**
	 * The today count can be read, set outright, or raised through incrementTodayRepetitionsCount.
	 */
	int getTodayRepetitionsCount(int userID) throws UserDoesNotExistException;
	void setTodayRepetitionsCount(int userID, int todayRepetitionsCount) throws UserDoesNotExistException;

	String getLastRepetitionDate(int userID) throws UserDoesNotExistException;
	void setLastRepetitionDate(int userID, String lastRepetitionDate) throws UserDoesNotExistException;

	int getWordsPerDay(int userID) throws UserDoesNotExistException;
	void setWordsPerDay(int userID, int wordsPerDay) throws UserDoesNotExistException;

	List<Word> getRandomLearntQuestionWords(int howMany, int lenLimit);

	String getLanguage(int userID) throws UserDoesNotExistException;
	void setLanguage(int userID, String language) throws UserDoesNotExistException;

	/**
	 * Both of these take sets of level and subject IDs and cap the result at maxCount.
	 */
	List<Word> getNotLearntOldWords(Set<Integer> selectedLevels, Set<Integer> selectedSubjects, int maxCount);
	List<Word> getNotLearntNewWords(Set<Integer> selectedLevels, Set<Integer> selectedSubjects, int maxCount);

	/**
	 * Level and Subject objects hold their own copy of this flag, which is changed through their
	 * own setSelected, separately from these calls.
	 */
	boolean isLevelSelected(int levelID);
	boolean isSubjectSelected(int subjectID);
	void setLevelSelected(int levelID, boolean isSelected);
	void setSubjectSelected(int subjectID, boolean isSelected);

	List<Highscore> getHighscores(String game, int userID);

	int getRepetitionsMadeFromHistory(String date);

	void incRepetitionsMadeInHistory(String date);

	List<Highscore> getHighscoresNotUploaded(int userID);

	List<Highscore> getHighscoresFromTimespan(String game, int userID, String startDate, String endDate);

	/**
	 * Only true is supported for addToNotUploadedList; false throws IllegalArgumentException.
	 */
	void addHighscore(Highscore highscore, boolean addToNotUploadedList);

	/**
	 * The highscores are map keys, so Highscore's equals and hashCode decide which entries count
	 * as distinct.
	 */
	void updateHighscores(Map<Highscore, HighscoresManager.HighscoreStatus> updates);

	List<Highscore> getAllHighscores();

	void setAutoShareEnabled(int userID, boolean enabled) throws UserDoesNotExistException;

	Map<String, Integer> getRepetitionsMadeBetweenDatesFromHistory(String startDate, String endDate);

	Map<String, Integer> getLearntWordsBetweenDates(String startDate, String endDate);

	String getLastAutoShareDate(int userID) throws UserDoesNotExistException;
	void setLastAutoShareDate(int userID, String currentDate) throws UserDoesNotExistException;

	boolean isLearnWordDeleteDialogHidden(int userID) throws UserDoesNotExistException;
	void setLearnWordDeleteDialogHidden(int userID, boolean isHidden) throws UserDoesNotExistException;

	int getAllWordsCount();
	int getAllLearntWordsCount();
	int getAllRepetitionsMadeFromHistory();
	int getDaysWithRepetitionsCount();
	int getLearntWordsCountFromDay(String date);

	List<Word> getLearntWordsFromDay(String date);

	List<Word> getFullRandomQuestionWords(int howMany, int lenLimit);

	String getLastGamesAdDate(int userID) throws UserDoesNotExistException;
	void setLastGamesAdDate(int userID, String gamesAdDate) throws UserDoesNotExistException;

	String getLastLearnAdDate(int userID) throws UserDoesNotExistException;
	void setLastLearnAdDate(int userID, String learnAdDate) throws UserDoesNotExistException;

	/**
	 * User itself is built from an int access value that UserAccess.fromInteger decodes, with
	 * unmatched values becoming UNKNOWN.
	 */
	void setUserAccess(int userID, User.UserAccess access) throws UserDoesNotExistException;
	User.UserAccess getUserAccess(int userID) throws UserDoesNotExistException;
}
