/*
 * Base for the learning games: it builds quiz questions from the word database, keeps level, score
 * and combo state, writes spaced-repetition results back, and runs the games wheel bonus round.
 * Questions are built one ahead on a background thread by preloadQuestion and picked up by
 * getQuestion, which waits for that thread, records the word as recent and starts the next
 * preload. Answers go to updateRepetitionInDB, which reschedules the word on its own thread.
 * Scoring helpers turn a level into point limits, updateCombo adds bonus points for runs of strong
 * answers, and timer handlers on the game scene delay the result dialog and the wheel; reset
 * cancels both.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Repetition;
import com.mobile.bizo.fiszki.data.Word;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

public abstract class LearningGameActivity extends GameActivity {
    /**
     * Number of candidate words fetched per database query when picking a question word; the first
     * one not asked recently is taken.
     */
    private static final int QUESTION_WORD_POOL_SIZE = 25;
    
	
	/**
	 * Written by the preloading thread and read by getQuestion only after joining that thread;
	 * null means no preload has finished or the preload threw.
	 */
	protected Question preloadedQuestion;
	protected Thread questionPreloadingThread;

	protected Random random = new Random();
	
    protected int level;
    protected int score;
    /**
     * Count of consecutive strong correct answers, used by updateCombo and cleared by reset and
     * resetCombo.
     */
    protected int combo;
    protected AligningText scoreText;

    protected Question currentQuestion;
    
    protected Sound levelUpSound;
    protected Sound gamesWheelSound;
    protected Sound gamesWheelPlusSound;
    protected Sound gamesWheelMinusSound;

    protected TimerHandler showResultDialogTimerHandler;
    protected TimerHandler launchExtraGameTimerHandler;
    protected boolean launchExtraGame;
    
    public LearningGameActivity(MainActivity activity) {
        super(activity);
    }
    
    /**
     * Wheel bonus for a level, never below 5: level 3 gives 15, and levels 0 and 1 both give 5.
     */
    protected int getExtraGamePointsForLevel(int level) {
        return Math.max(1, level) * 5;
    }
    
    /**
     * Most points a question can give: 10 at levels 0 and 1, then 5 more per level, so level 3
     * gives 20.
     */
    protected int getMaxPointsForLevel(int level){
        return Math.max(0, level - 1) * 5 + 10;
    }

    /**
     * A quarter of the maximum, truncated: level 3 gives 5, and level 2 gives 3 because 15 * 0.25
     * = 3.75.
     */
    protected int getMinPointsForLevel(int level){
        return (int)(getMaxPointsForLevel(level) * 0.25f);
    }
    
    /**
     * Same rule as the wheel bonus: 5 per level with a floor of 5.
     */
    protected int getLevelUpPoints(int level) {
        return Math.max(1, level) * 5;
    }
    
    protected LearningCommonObjects getLearningCommonObjects() {
        return mainActivity.getLearningCommonObjects();
    }
    
    /**
     * Waits for any preload, builds a question synchronously when the preload left nothing, stamps
     * it with the current language, marks its word as recently asked and then starts preloading
     * the next one. The word is recorded before the next preload starts, so that preload already
     * sees it in the recent list.
     */
    public Question getQuestion() {
    	if(questionPreloadingThread != null) {
    		try {
    			// Joining makes the preload thread's write to preloadedQuestion visible to this
    			// thread before it is read.
    			questionPreloadingThread.join();
    		} catch (InterruptedException e) {
    			Logger.w("LearningGameActivity", "questionPreloadingThread exception: " + e);
    		}
    	}

		Question result = preloadedQuestion;
		// Null when no preload was started or constructQuestion threw inside the thread.
		if(result == null) {
			result = constructQuestion(getMaxQuestionLength());
		}
		result.setCurrentLanguage(mainActivity.getCurrentLanguage());
		getLearningCommonObjects().getLastWordsIDs().insert(result.getQuestionWord().getWordID());
		
		preloadQuestion();
		
    	return result;
    }

    /**
     * Clears the old result first so a stale question is never reused, then builds the next one on
     * a new thread; readers must join that thread before reading preloadedQuestion.
     */
    public void preloadQuestion() {
		preloadedQuestion = null;
		questionPreloadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.nanoTime();
				preloadedQuestion = constructQuestion(getMaxQuestionLength());
				long endTime = System.nanoTime();
				// Elapsed nanoseconds divided by 1000 gives microseconds for the timing log.
				long diff = (endTime - startTime) / 1000;
				Logger.d("test", "constructQuestionTime=" + diff + " microseconds");
			}
    	});
		questionPreloadingThread.start();
    }
    
    protected int getMaxQuestionLength() {
        return 50;
    }

    /**
     * Builds a question around the word from loadQuestionWord and its stored repetition. When
     * wrong answers are needed it gathers three more words with distinct texts: one of the same
     * type, one similar word, and random words that fill whatever those two lookups could not
     * find.
     */
    protected Question constructQuestion(int maxLength) {
        Word questionWord = loadQuestionWord(maxLength, getLearningCommonObjects().getLastWordsIDs().getView());
        
        Repetition repetition = mainActivity.getDBHelper().getDBSelect().getRepetition(questionWord.getWordID());
        
        if(isWrongAnswersInQuestionNecessary()) {
            // Word texts already taken; each later lookup skips them so no two options share a
            // text.
            Set<String> usedWords = new HashSet<String>();
            usedWords.add(questionWord.getWord());

            Word wordOfType = loadWordOfType(questionWord.getType(), usedWords);
            if (wordOfType != null) {
                usedWords.add(wordOfType.getWord());
            }

            Word similarWord = loadSimilarWord(questionWord, usedWords);
            if (similarWord != null) {
                usedWords.add(similarWord.getWord());
            }

            // Asks for enough random words to reach four in total: with both lookups found, 4 - 3
            // = 1 word; with neither, 4 - 1 = 3 words, two of which fill the missing slots below.
            // The steps after this rely on the query returning that many.
            List<Word> randomWords = loadRandomWords(4 - usedWords.size(), usedWords);
            
            if(wordOfType == null) {
            	wordOfType = randomWords.remove(0);
            }
            if(similarWord == null) {
                similarWord = randomWords.remove(0);
            }
            
            // The first random word left after the missing slots were filled.
            Word answer = randomWords.get(0);
            return new Question(questionWord, repetition, questionWord, similarWord, wordOfType, answer);
        } else {
            // Games that need no wrong answers get a question built from the word alone.
            return new Question(questionWord, repetition, questionWord);
        }
        
    }
    
    /**
     * Tries three pools in turn, each of QUESTION_WORD_POOL_SIZE random words no longer than
     * maxLength: learnt words, then words from the sets selected in the sets menu, then the whole
     * word pool. Only the first pool honours recent-question avoiding; the later ones fall back to
     * a random pick, so with avoiding off, as here by default, a later pool is reached only when
     * the previous query returned no words. Null if all three are empty.
     */
    protected Word loadQuestionWord(int maxLength, Set<Integer> lastWordsIDs) {
        Word word = chooseQuestionWord(mainActivity.getDBHelper().getDBSelect().getRandomLearntQuestionWords(QUESTION_WORD_POOL_SIZE, maxLength), lastWordsIDs, isRecentQuestionsAvoidingEnabled());
        
        if(word == null) { //no word could be chosen, so try to choose a word from currently active sets
            word = chooseQuestionWord(mainActivity.getDBHelper().getDBSelect().getRandomDefaultQuestionWords(QUESTION_WORD_POOL_SIZE, maxLength, 
                    mainActivity.getMenuActivity().getSetsMenu().getSelectedLevelIds()), lastWordsIDs, false);
        }
        
        if(word == null) { //still no word could be chosen, so trying now to choose a word from whole default word pool
            word = chooseQuestionWord(mainActivity.getDBHelper().getDBSelect().getFullRandomQuestionWords(QUESTION_WORD_POOL_SIZE, maxLength), lastWordsIDs, false);
        }
        
        return word;
    }
    
    /**
     * Returns the first word whose ID is not in lastWordsIDs. If every word is recent it returns
     * null when exitOnNotFound is set and otherwise a uniformly random word from the list; an
     * empty list gives null.
     */
    protected Word chooseQuestionWord(List<Word> words, Set<Integer> lastWordsIDs, boolean exitOnNotFound) {
        if(words.isEmpty()) {
            return null;
        }
        
        Word word = null;
        
        for(Word w : words) {
            if(!lastWordsIDs.contains(w.getWordID())) {
                word = w;
                break;
            }
        }
        
        if(word == null) {
            if(exitOnNotFound) {
                return null;
            } else {
                word = words.get(random.nextInt(words.size()));
            }
        }   
        
        return word;
    }
    
    /**
     * One word of the given type whose text is not in ignoreWords, or null when the query finds
     * none.
     */
    protected Word loadWordOfType(String type, Set<String> ignoreWords) {
        List<Word> wordList = mainActivity.getDBHelper().getDBSelect().getWordsOfType(1, type, ignoreWords, false);
        return wordList.isEmpty() ? null : wordList.get(0);
    }
    
    /**
     * One word similar to questionWord whose text is not in ignoreWords, or null when there is
     * none.
     */
    protected Word loadSimilarWord(Word questionWord, Set<String> ignoreWords) {
        List<Word> wordList = mainActivity.getDBHelper().getDBSelect().getSimilarWords(1, questionWord, ignoreWords, false);
        return wordList.isEmpty() ? null : wordList.get(0);
    }
    
    protected List<Word> loadRandomWords(int count, Set<String> ignoreWords) {
        return mainActivity.getDBHelper().getDBSelect().getRandomWords(count, ignoreWords, false);
    }
    
    /**
     * Subclass hook; true makes constructQuestion add wrong answer options.
     */
    protected boolean isWrongAnswersInQuestionNecessary() {
        return true;
    }
    
    /**
     * Subclass hook; when true the learnt pool yields null rather than repeat a recent word, so
     * loadQuestionWord moves on to the next pool.
     */
    protected boolean isRecentQuestionsAvoidingEnabled() {
        return false;
    }

    /**
     * On a background thread, counts this answer into the word's repetition, computes the next
     * interval and due date and saves them; a correct answer also bumps today's count and the
     * history entry for today. A null repetition skips only the rescheduling.
     */
    public void updateRepetitionInDB(final Repetition repetition, final boolean correctAnswer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(repetition != null) {
                    int correct = repetition.getCorrect();
                    int wrong = repetition.getWrong();
                    
                    if(correctAnswer) {
                        correct++;
                    } else {
                        wrong++;
                    }
                    
                    float effec = 0.4f;
                    // New interval = (2 * share of correct answers + 0.4) * old days + 1. Example:
                    // old days 2, with correct 3 and wrong 1 after counting this answer, gives
                    // (1.5 + 0.4) * 2 + 1 = 4.8 days.
                    float days = ((float)correct * 2.0f / ((float)correct + (float)wrong) + effec) * repetition.getDays() +  1f;
                    // A wrong answer cuts the interval to a third, so 4.8 would become 1.6.
                    days /= correctAnswer ? 1 : 3;
                    // Clamped to at least one day and at most the configured maximum.
                    days = Math.min(Math.max(1, days), getLearningCommonObjects().getMaxDaysInRepetition());
                    
                    Calendar cal = Calendar.getInstance();
                    // The due date is now plus the interval converted to seconds and truncated, so
                    // fractional days still count.
                    cal.add(Calendar.SECOND, (int)(days * 60 * 60 * 24));
                    // The iteration advances by one while the learn date and hidden flag carry
                    // over unchanged.
                    Repetition newRepetition = new Repetition(repetition.getWordID(),
                            days,
                            CalendarHelper.dateAsString(cal),
                            correct,
                            wrong,
                            repetition.getIteration() + 1,
                            repetition.getLearnDateString(),
                            repetition.isHidden());
                    
                    Logger.i("TEST", "wordID=" + newRepetition.getWordID() + ", days=" + newRepetition.getDays() + ", date=" + CalendarHelper.dateAsString(cal) + ", correct=" + newRepetition.getCorrect() + ", wrong=" + newRepetition.getWrong() + ", iteration=" + newRepetition.getIteration());
                    mainActivity.getDBHelper().getDBSelect().updateRepetition(newRepetition);
                }
                
                if(correctAnswer) {
                    updateTodayRepetitions();
                    mainActivity.getDBHelper().getDBSelect().incRepetitionsMadeInHistory(CalendarHelper.dateAsString(Calendar.getInstance()));
                }
            }
        }).start();

    }

    public void updateRepetitionInDB(Question question, boolean correct) {
        updateRepetitionInDB(question.getRepetition(), correct);
    }
    
    private void updateTodayRepetitions() {
    	mainActivity.updateLastRepetitionInfo();
        mainActivity.getDBHelper().getDBSelect().incrementTodayRepetitionsCount(mainActivity.getCurrentUserID());
    }
    
    protected float getExtraGameLaunchDelay() {
        return 2.0f;
    }
    
    protected float getExtraGameProgressGain() {
        return 10;
    }
    
    protected float getExtraGameProgressLossPerSecond() {
        return -1.1f;
    }
    
    protected float getLevelProgressGain() {
        return 7f;
    }
    
    protected void setScore() {
        scoreText.setText(String.valueOf(score));
    }
    
    @Override
    public void loadResources(boolean loadTextures) {
        // Sound assets are read from the sfx folder; an IOException is only logged and skips the
        // sounds not yet loaded in this call.
        SoundFactory.setAssetBasePath("sfx/");
        try {
            levelUpSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "level_up.ogg");
            gamesWheelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "games_wheel.ogg");
            gamesWheelPlusSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "games_wheel_plus.ogg");
            gamesWheelMinusSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "games_wheel_minus.ogg");
        } catch (IOException e) {
            Debug.e(e);
        }
        
        // The preload starts only once the sets menu exists, since the second pool in
        // loadQuestionWord reads its selected levels.
        if(mainActivity.getMenuActivity().getSetsMenu() != null) {
        	preloadQuestion();
        }
        
        super.loadResources(loadTextures);
    }
    
    @Override
    protected BaseAudioEntity[] getSounds() {
        return new Sound[]{levelUpSound, gamesWheelSound, gamesWheelPlusSound, gamesWheelMinusSound};
    }
    
    /**
     * Cancels a pending wheel launch and result dialog, hides the floating texts, and clears the
     * extra game flag and combo before the base reset.
     */
    @Override
    public void reset() {
        cancelExtraGameLaunching();
        gameScene.unregisterUpdateHandler(showResultDialogTimerHandler);
        
        hideLevelUpText();
        hideComboText();
        hideGamesWheelPointsText();
        
        launchExtraGame = false;
        
        combo = 0;
        
        super.reset();
    }
    
    @Override
    public void restart() {
    	launchExtraGame = false;
    	super.restart();
    }
    
    protected float getResultDialogDelay() {
        return 2.0f;
    }
    
    /**
     * Shows the result dialog after getResultDialogDelay seconds through a timer on the game
     * scene; reset unregisters it if it has not fired yet.
     */
    protected void showResultDialogDelayed(final int score, final boolean updateUserPoints) {
        showResultDialogTimerHandler = new TimerHandler(getResultDialogDelay(), new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                showResultDialog(score, updateUserPoints);
            }
        });
        gameScene.registerUpdateHandler(showResultDialogTimerHandler);
    }
    
    /**
     * Same delayed pattern for the wheel, undone by cancelExtraGameLaunching.
     */
    protected void launchExtraGameDelayed(final int bonusPoints) {
        launchExtraGameTimerHandler = new TimerHandler(getExtraGameLaunchDelay(), new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                launchExtraGame(bonusPoints);
            }
        });
        gameScene.registerUpdateHandler(launchExtraGameTimerHandler);
    }
    
    /**
     * Opens the games wheel as the child scene and spins it for bonusPoints. A drawn game tag
     * launches that extra game on the update thread and closes the wheel. A points item is
     * multiplied by the level, shown with a sound, and 1.5 seconds later added to the score before
     * play resumes.
     */
    protected void launchExtraGame(final int bonusPoints) {
        final GamesWheel gamesWheel = mainActivity.getGamesWheel();
        
        // Skips setting the wheel again when it is already the child scene.
        if(gameScene.getChildScene() != gamesWheel) {
            gameScene.setChildScene(gamesWheel, false, true, true);
        }
        
        gamesWheel.setOnItemDrawedListener(new GamesWheel.OnItemDrawedListener() {
            @Override
            public void onItemDrawed(final GamesWheel.WheelItem itemDrawed) {
                if(itemDrawed.gameTag != GameActivity.GameTag.NONE) {
                    mainActivity.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.launchExtraGame(itemDrawed.gameTag);
                            gamesWheel.back();
                        }
                    });
                } else {
                    // Example: level 3 and an item worth -2 gives -6.
                    final int drawedPoints = level * itemDrawed.points;
                    showGamesWheelPointsText(drawedPoints, null);
                    
                    if(drawedPoints < 0) {
                        playSound(gamesWheelMinusSound);
                    } else {
                        playSound(gamesWheelPlusSound);
                    }
                    
                    engine.registerUpdateHandler(new TimerHandler(1.5f, new ITimerCallback() {
                        @Override
                        public void onTimePassed(TimerHandler pTimerHandler) {
                            // The score never drops below zero: a score of 4 with -6 becomes 0.
                            score = Math.max(0, score + drawedPoints);
                            setScore();
                            
                            hideGamesWheelPointsText();
                            
                            resumeAfterExtraGame();
                            gamesWheel.back();
                        }
                    }));
                }
            }
        });
        
        gamesWheel.drawGame(bonusPoints);
        
        playSound(gamesWheelSound);
    }
    
    /**
     * Unregisters the pending launch timer, resets the wheel and closes it on the update thread.
     */
    protected void cancelExtraGameLaunching() {
        gameScene.unregisterUpdateHandler(launchExtraGameTimerHandler);
        final GamesWheel gamesWheel = mainActivity.getGamesWheel();
        gamesWheel.reset();
        mainActivity.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                gamesWheel.back();
            }
        });
    }
    
    /**
     * Subclass hook run after the wheel awards points; by default it restarts play through
     * start().
     */
    protected void resumeAfterExtraGame(){
        start();
    }
    
    protected void showLevelUpText(int points) {
        showLevelUpText(points, Color.WHITE);
    }
    
    /**
     * Sets the colour and the "+points" line, then on the update thread shows the text on the game
     * scene and plays the level-up sound.
     */
    protected void showLevelUpText(int points, Color textsColor) {
        final FadingTwoLinesText levelUpTextEntity = getLearningCommonObjects().getLevelUpTextEntity();
        levelUpTextEntity.setTextsColor(textsColor);
        levelUpTextEntity.setSecondText("+" + points);
        mainActivity.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                levelUpTextEntity.show(getGameScene(), null);
                playSound(levelUpSound);
            }
        });
    }
    
    protected void hideLevelUpText() {
        getLearningCommonObjects().getLevelUpTextEntity().hide();
    }
    
    protected int updateCombo(boolean correctAnswer, int points, int maxPoints) {
        return updateCombo(correctAnswer, points, maxPoints, Color.WHITE);
    }
    
    /**
     * A correct answer worth at least 80% of maxPoints extends the combo, anything else resets it.
     * Returns the bonus: the points unchanged at combo 2, doubled at 4, tripled at 6, which also
     * restarts the count, and 0 otherwise. Example: with maxPoints 10 an answer needs 8 points;
     * six such answers of 8 in a row return 0, 8, 0, 16, 0, 24.
     */
    protected int updateCombo(boolean correctAnswer, int points, int maxPoints, Color textsColor) {
        if(correctAnswer && points >= maxPoints * 0.8f) {
            combo++;
        } else {
            combo = 0;
        }
        
        String mainString = null;
        
        if(combo == 2) {
            mainString = "Combo!";
        } else if(combo == 4) {
            points *= 2;
            mainString = "Double combo!";
        } else if(combo >= 6) {
            points *= 3;
            mainString = "Triple combo!";
            combo = 0;
        } else {
            points = 0;
        }
        
        if(mainString != null) {
            showComboText(mainString, points, textsColor);
        }
        
        return points;
    }
    
    protected void resetCombo() {
        combo = 0;
    }
    
    protected void showComboText(String mainString, int points, Color textsColor) {
        final FadingTwoLinesText comboTextEntity = getLearningCommonObjects().getComboTextEntity();
        comboTextEntity.setTextsColor(textsColor);
        comboTextEntity.setFirstText(mainString);
        comboTextEntity.setSecondText("+" + points);
        mainActivity.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                comboTextEntity.show(getGameScene(), null);
            }
        });
    }
    
    protected void hideComboText() {
        getLearningCommonObjects().getComboTextEntity().hide();
    }
    
    protected void showGamesWheelPointsText(int points, IEntityModifier.IEntityModifierListener listener) {
        showGamesWheelPointsText(points, listener, Color.WHITE);
    }
    
    /**
     * Negative points already print with their minus sign, so only non-negative ones get a "+".
     * The text is shown on the games wheel rather than the game scene, with the listener passed on
     * to show.
     */
    protected void showGamesWheelPointsText(int points, final IEntityModifier.IEntityModifierListener listener, Color textsColor) {
        final FadingTwoLinesText gamesWheelPointsTextEntity = getLearningCommonObjects().getGamesWheelPointsTextEntity();
        gamesWheelPointsTextEntity.setTextsColor(textsColor);
        
        if(points < 0) {
            gamesWheelPointsTextEntity.setFirstText(mainActivity.getString("games_wheel_minus"));
            gamesWheelPointsTextEntity.setSecondText("" + points);
        } else {
            gamesWheelPointsTextEntity.setFirstText(mainActivity.getString("games_wheel_plus"));
            gamesWheelPointsTextEntity.setSecondText("+" + points);
        }
        mainActivity.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                gamesWheelPointsTextEntity.show(mainActivity.getGamesWheel(), listener);
            }});
    }
    
    protected void hideGamesWheelPointsText() {
        getLearningCommonObjects().getGamesWheelPointsTextEntity().hide();
    }
    
    /**
     * Only the level-up text is refreshed on a language change.
     */
    @Override
    public void onLanguageChanged(String previousLanguage, String currentLanguage) {
        getLearningCommonObjects().updateLevelUpText();
    }
}
