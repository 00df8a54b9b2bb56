/*
 * Runs the whole app inside one engine activity: the menu and eleven game activities are built
 * once, kept in a map keyed by GameTag, and only the one held in currentGame receives lifecycle,
 * engine, touch and back events. The word database is opened on demand by getDBHelper, and the
 * current user, language, localized strings and daily word lists are all read from it. A switch of
 * game sets currentGame, then launchCurrentGame loads that game's resources on a scheduled engine
 * task, and startCurrentGame goes ahead only once currentGameReadyToStart is set and the
 * atlas-pool listener has emptied currentGameAtlasesToLoad. Dialogs are built once in
 * onCreateDialog with blank texts and filled from the translation table in onPrepareDialog on
 * every showing. State survives recreation through the serializable Save, which
 * onSaveInstanceState writes and which createGamesResources, createGamesScenes and
 * startCurrentGame read back.
 */
package com.mobile.bizo.fiszki;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.fiszki.GameActivity.GameSave;
import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.GamesWheel.WheelItem;
import com.mobile.bizo.fiszki.TextureAtlasesPool.ITextureAtlasesPoolListener;
import com.mobile.bizo.fiszki.app.MenuActivity;
import com.mobile.bizo.fiszki.balloons.BalloonsActivity;
import com.mobile.bizo.fiszki.blocks.BlocksActivity;
import com.mobile.bizo.fiszki.bomber.BomberActivity;
import com.mobile.bizo.fiszki.bugs.BugsActivity;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.Level;
import com.mobile.bizo.fiszki.data.Subject;
import com.mobile.bizo.fiszki.data.Translation;
import com.mobile.bizo.fiszki.data.User;
import com.mobile.bizo.fiszki.data.Word;
import com.mobile.bizo.fiszki.helicopter.HelicopterActivity;
import com.mobile.bizo.fiszki.invaders.InvadersActivity;
import com.mobile.bizo.fiszki.marmots.MarmotsActivity;
import com.mobile.bizo.fiszki.memory.MemoryActivity;
import com.mobile.bizo.fiszki.pairs.PairsActivity;
import com.mobile.bizo.fiszki.quiz.ColorWhiteShader;
import com.mobile.bizo.fiszki.quiz.QuizActivity;
import com.mobile.bizo.fiszki.snake.SnakeActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.rating.OnRateListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.audio.sound.exception.SoundReleasedException;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.controller.ITouchController;
import org.andengine.input.touch.controller.ITouchEventCallback;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * The start-up order matters: onCreate opens the database and loads user data, onCreateResources
 * makes the atlas pool, font and splash atlas, onCreateScene shows the splash, and onGameCreated
 * finally calls initGameIfReady, which builds every game on the update thread.
 */
public class MainActivity extends BatchActivity implements Localizable {
	public static final String ANALYTICS_ID = "ANALYTICS_ID_PLACEHOLDER";
	
	/**
	 * Point size passed to the font factory, and the size the pause-dialog text aggregator is
	 * reset to after a language change.
	 */
	public static final float BASE_FONT_SIZE = 40;

	/**
	 * The only in-app billing SKU this activity requests, and the one onItemBought reacts to.
	 */
	public static final String UNLOCKING_ITEM_ID = "unlock";

	public static final int MEMORY_LEARNT_WORDS_TO_UNLOCK = 100;

	public static final int BOMBER_LEARNT_WORDS_TO_UNLOCK = 750;

	public static final int PAIRS_LEARNT_WORDS_TO_UNLOCK = 300;

	public static final int FREE_AVAILABLE_WORDS = 150;

	/**
	 * Each dialog id goes through showDialog, onCreateDialog and onPrepareDialog, so every id must
	 * be unique within this activity and its base classes.
	 */
	protected static final int DATABASE_ERROR_DIALOG = 129323;

	protected static final int NO_WORDS_TO_LEARN_DIALOG = 129324;

	protected static final int ALL_WORDS_LEARNT_TODAY_DIALOG = 129325;

	protected static final int LEARNING_COMPLETED_DIALOG = 129326;

	protected static final int CHOOSE_LEVEL_DIALOG = 129327;

	protected static final int GAME_LOCKED_DIALOG = 129328;

	protected static final int GAME_BLOCKED_ON_REPETITIONS_DIALOG = 129329;

	protected static final int DOWNLOAD_RESOURCES_DIALOG = 129330;

	protected static final int FEW_WORDS_LEARNT_DIALOG = 129331;

	protected static final int LANGUAGE_LIST_DIALOG = 129332;

	protected static final int AUTO_SHARE_DIALOG = 129333;

	protected static final int SOCIAL_LOGIN_DIALOG = 129334;

	protected static final int LEARN_BLOCKED_DIALOG = 129335;

	protected static final int BUY_OFFER_DIALOG = 129336;

	protected static final int BATCH_UNLOCK_DIALOG = 129337;

	protected static final int VERIFYING_UNLOCK_KEY_DIALOG = 129338;

	protected static final int DELETE_WORD_DIALOG = 129339;

	protected static final int REPORT_TRANSLATION_ERROR_DIALOG = 129340;

	protected static final int UNLOCK_CONFIRMATION_DIALOG = 129341;

	/**
	 * Bundle key under which onSaveInstanceState stores the Save object and onRestoreInstanceState
	 * reads it back.
	 */
	private static final String SAVE_KEY = "save";

	/**
	 * Bundle keys that carry the counts from showGameLockedDialog to the GAME_LOCKED_DIALOG case
	 * of onPrepareDialog.
	 */
	private static final String GAME_LOCKED_DIALOG_LEARNT_KEY = "LEARNT_WORDS_COUNT";

	private static final String GAME_LOCKED_DIALOG_TO_UNLOCK_KEY = "WORDS_TO_UNLOCK_COUNT";

	/**
	 * Carries today's repetition count, read at the moment the dialog is requested, into
	 * onPrepareDialog.
	 */
	private static final String GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY = "REPETITIONS_COUNT";

	/**
	 * Carries the reported Word, as a Serializable, into onPrepareDialog.
	 */
	private static final String REPORT_TRANSLATION_ERROR_WORD_KEY = "reportTranslationErrorWord";

	/**
	 * Daily repetition limit; the blocked-game dialog subtracts today's count from it to get the
	 * repetitions left.
	 */
	public static final int CASUAL_GAME_BLOCK_LIMIT = 100;

	/**
	 * Replaced by getDBHelper whenever it is null or no longer open, so code should fetch it
	 * through that method and not hold its own copy.
	 */
	private DBHelper dbHelper;

	/**
	 * Result of the most recent open attempt; it gates onCreate's data loading, initGameIfReady
	 * and showRateDialogIfPossible.
	 */
	private boolean dbOpened;

	/**
	 * Filled once in createGamesResources, with each game stored under its own getTag();
	 * launchGame and the restore path look games up here.
	 */
	private Map<GameTag, GameActivity> games = new HashMap<GameTag, GameActivity>();

	private int currentUserID;

	private String currentLanguage;

	private Font font;

	private LearningCommonObjects learningCommonObjects;

	private TextureAtlasesPool textureAtlasesPool;

	private GameActivity currentGame;

	/**
	 * Set just before a start is attempted, and cleared by startCurrentGame once it actually
	 * starts, so a later atlas-loaded callback does not start the game a second time.
	 */
	private boolean currentGameReadyToStart;

	/**
	 * Atlases reported by the pool since the last clear; the pool listener adds them when obtained
	 * and removes them once they are on the hardware, and a start waits until the set is empty.
	 */
	private Set<BuildableBitmapTextureAtlas> currentGameAtlasesToLoad = new HashSet<BuildableBitmapTextureAtlas>();

	private BuildableBitmapTextureAtlas gamesWheelTextureAtlas;

	private GamesWheel gamesWheel;

	private BuildableBitmapTextureAtlas resultDialogTextureAtlas;

	private ResultDialog resultDialog;

	private BuildableBitmapTextureAtlas tutorialTextureAtlas;

	private Tutorial tutorial;

	/**
	 * Restored state taken from the bundle; startCurrentGame sets it to null after reading its
	 * flags, so only the first start after a restore sees it.
	 */
	private Save save;

	private Scene splashScene;

	private Rectangle splashBackground;

	private TextureRegion splashLogoTextureRegion;

	private Sprite splashLogoSprite;

	private ScoreboardManager scoreboardManager;

	private GuestScoreboardDataObtainer guestScoreboardDataObtainer;

	private AlertDialog noWordsDialog;

	private AlertDialog chooseLevelDialog;

	private AlertDialog learningCompletedDialog;

	private AlertDialog allWordsLearntTodayDialog;

	private AlertDialog gameLockedDialog;

	private AlertDialog gameBlockedOnRepetitionsDialog;

	private AlertDialog downloadResourcesDialog;

	private AlertDialog fewWordsLearntDialog;

	private AlertDialog languageListDialog;

	private AlertDialog autoShareDialog;

	private SocialLoginDialog scoreboardLoginDialog;

	private AlertDialog learnBlockedDialog;

	private AlertDialog buyOfferDialog;

	private AlertDialog batchUnlockDialog;

	private ProgressDialog verifyingUnlockKeyDialog;

	private com.mobile.bizo.key.BatchActivity.FailReason batchUnlockFailReason;

	private AlertDialog deleteWordDialog;

	private AlertDialog reportTranslationErrorDialog;

	private TextFitTextViewAggr reportTranslationErrorDialogLabelsAggr;

	private TextFitTextViewAggr reportTranslationErrorDialogValuesAggr;

	private MenuActivity menuActivity;

	private BomberActivity bomberActivity;

	private InvadersActivity invadersActivity;

	private SnakeActivity snakeActivity;

	private QuizActivity quizActivity;

	private BalloonsActivity balloonsActivity;

	private PairsActivity pairsActivity;

	private MarmotsActivity marmotsActivity;

	private MemoryActivity memoryActivity;

	private BlocksActivity blocksActivity;

	private HelicopterActivity helicopterActivity;

	private Map<Integer, Level> levels;

	private Map<Integer, Subject> subjects;

	/**
	 * Cached daily list; getWordsToLearn rebuilds it only while updateWords is true, and it stays
	 * null until the first rebuild.
	 */
	private List<Word> wordsToLearn;

	private BugsActivity bugsActivity;

	/**
	 * Engine touch controller captured in initGameIfReady before disableTouch swaps in a no-op, so
	 * that enableTouch can put it back.
	 */
	private ITouchController originalTouchController;

	private LoadingScene loadingScene;

	/**
	 * Learning game kept alive while an extra game runs in front of it; it is cleared again when
	 * the learning game resumes.
	 */
	private LearningGameActivity learningGameInBackground;

	/**
	 * Set by resumeLearningGame and cleared after startResumedLearningGame succeeds; it works like
	 * currentGameReadyToStart for the resume path.
	 */
	private boolean resumedLearningGameReadyToStart;

	/**
	 * Translation table keyed by tag, loaded in onCreate; getString looks tags up here.
	 */
	private Map<String, Translation> strings;

	/**
	 * Set only by the rate listener that showRateDialogIfPossible installs when finish is true,
	 * and only for ratings above 3.
	 */
	private boolean ratingActivityLaunched;

	/**
	 * Ensures the body of initGameIfReady is posted once, even if both onGameCreated and the
	 * language dialog call it.
	 */
	private boolean gameInitScheduled;

	private boolean gameCreated;

	private TapToStartScene tapToStartScene;

	private Sound clickSound;

	/**
	 * First word of the list saved by a previous instance; getWordsToLearn puts it back at the
	 * head of the next list it builds and then clears it.
	 */
	private Word savedWord;

	/**
	 * Starts true so the first visit to the learn menu builds a list; onLanguageChanged sets it
	 * true again.
	 */
	private boolean updateWords = true;

	/**
	 * Stored by showSocialLoginDialog and called by whichever login button succeeds in the
	 * SOCIAL_LOGIN_DIALOG.
	 */
	private SocialScoreboardDataObtainer.LoginCallback scoreboardLoginCallback;

	/**
	 * Set when the delete-word dialog is shown and run once by its OK button.
	 */
	private Runnable learnWordDeletedCallback;

	private AlertDialog unlockConfirmationDialog;

	/**
	 * Any Throwable from the unlock is logged and swallowed, so a database or menu failure does
	 * not reach the caller in the base class.
	 */
	@Override
	protected void unlockAllItems() {
		try {
			onUnlockBought();
		} catch (Throwable e) {
			Log.e("MainActivity", "unlockAllItems failed with exception: ", e);
		}
	}

	/**
	 * Reopens the helper whenever it is missing or closed, closing a stale instance first. An
	 * IOException or SQLiteException sets dbOpened to false and queues the fatal database dialog,
	 * yet the new, possibly unopened, helper is still returned, so callers get an object back but
	 * may fail when they use it.
	 */
	public DBHelper getDBHelper() {
		if(dbHelper == null || !dbHelper.isDBOpen()) {
			if(dbHelper != null)
				dbHelper.close();
		
			// open local db
			dbHelper = new DBHelper(this);
			try {
				dbHelper.openDatabase(getDBFileBackuper());
			
				dbOpened = true;
			} catch(IOException e) {
				dbOpened = false;
				
				showDatabaseErrorDialog();
				
				Logger.w("onCreate", "db open failed with exception: " + e);
			} catch(SQLiteException e) {
				dbOpened = false;
				
				showDatabaseErrorDialog();
				
				Logger.w("onCreate", "db open failed with exception: " + e);
			}
		}
		
		return dbHelper;
	}
	
	public DBFileBackuper getDBFileBackuper() {
		return DBFileBackuper.getInstance();
	}

	public LoggerSP getLoggerSP() {
		return ((FiszkiApp) getApplication()).getLogger();
	}

	@Override
	public MyEngine getEngine() {
		return engine;
	}

	public Font getFont() {
		return font;
	}

	public Sound getClickSound() {
		return clickSound;
	}

	public TextureAtlasesPool getTextureAtlasesPool() {
		return textureAtlasesPool;
	}

	public GameActivity getCurrentGame() {
		return currentGame;
	}

	public LearningCommonObjects getLearningCommonObjects() {
		return learningCommonObjects;
	}

	public int getCurrentUserID() {
		return currentUserID;
	}

	/**
	 * Besides updating the field, stores the id as the last user so that initUserData picks it
	 * again on the next launch.
	 */
	public void setCurrentUserID(int currentUserID) {
		this.currentUserID = currentUserID;
		
		getDBHelper().getDBSelect().setLastUserID(currentUserID);
	}

	@Override
	public Locale getCurrentLocale() {
		return getLocale(currentLanguage);
	}

	/**
	 * Codes longer than two characters are read as language plus country, such as "PTBR" giving
	 * new Locale("PT", "BR"); a two-letter code such as "DE" gives a language-only Locale.
	 */
	private Locale getLocale(String language) {
		return language.length() > 2 ? new Locale(language.substring(0, 2), language.substring(2, 4)) : new Locale(language);
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	/**
	 * Stores the code for the current user, tells this activity and then every game about the
	 * change (passing the new code as both old and new), and finally updates the process default
	 * locale.
	 */
	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
		getDBHelper().getDBSelect().setLanguage(currentUserID, currentLanguage);
		
		onLanguageChanged(currentLanguage, currentLanguage);
		
		for (GameActivity game : games.values()) {
			game.onLanguageChanged(currentLanguage, currentLanguage);
		}
		
		updateDefaultLocale();
	}

	/**
	 * Sets both the JVM default locale and the application resources configuration, so formatted
	 * numbers and framework strings such as android.R.string.ok follow the chosen language.
	 */
	private void updateDefaultLocale() {
		Locale locale = getLocale(currentLanguage);
		Locale.setDefault(locale);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);
	}

	public String getCurrentLanguageFullName() {
		return getLanguageFullName(currentLanguage);
	}

	/**
	 * The name is shown in the language itself, so "DE" is listed as "Deutsch" whatever the
	 * current language is.
	 */
	private String getLanguageFullName(String language) {
		Locale locale = getLocale(language);
		return locale.getDisplayName(locale);
	}

	public boolean isMusicEnabled() {
		return getDBHelper().getDBSelect().isMusicEnabled(currentUserID);
	}

	public boolean isSoundEnabled() {
		return getDBHelper().getDBSelect().isSoundEnabled(currentUserID);
	}

	public ScoreboardManager getScoreboardManager() {
		return scoreboardManager;
	}

	public Map<Integer, Level> getLevels() {
		return levels;
	}

	public Map<Integer, Subject> getSubjects() {
		return subjects;
	}

	/**
	 * True if at least one pair of a selected level and a selected subject still has fewer learnt
	 * words than words in total; with nothing selected, or every selected pair complete, it
	 * returns false. For example, a subject with 40 of 50 words learnt at a selected level makes
	 * it true.
	 */
	public boolean isWordsAvailable() {
		boolean ok = false;
		for (Level level : levels.values()) {
			if (level.isSelected()) {
				for (Subject subject : subjects.values()) {
					if (subject.isSelected()) {
						int learntWordsCount = subject.getLearntWordsCount(level.getLevelID());
						int wordsCount = subject.getWordsCount(level.getLevelID());
						if (learntWordsCount < wordsCount) {
							ok = true;
						}
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Compares today's learnt count with the user's daily target, so 20 learnt against a target of
	 * 20 counts as done for today.
	 */
	public boolean isAllWordsLearntToday() {
		return getTodayLearntWordsCount() >= getWordsPerDay();
	}

	/**
	 * Counts words learnt on today's calendar date, using the string form that CalendarHelper
	 * gives for now.
	 */
	public int getTodayLearntWordsCount() {
		String date = CalendarHelper.dateAsString(Calendar.getInstance());
		return getDBHelper().getDBSelect().getLearntWordsCountFromDay(date);
	}

	public int getWordsPerDay() {
		return getDBHelper().getDBSelect().getWordsPerDay(currentUserID);
	}
	
	public int getAllLearntWordsCount() {
		return getDBHelper().getDBSelect().getAllLearntWordsCount();
	}
	
	public int getAllWordsCount() {
		return getDBHelper().getDBSelect().getAllWordsCount();
	}
	
	public int getPointsScoredByCurrentUser() {
		return HighscoresManager.getHighestScore(this, GameTag.ALL);
	}

	/**
	 * True once the learnt count reaches the total; an empty word table (0 >= 0) also counts as
	 * completed.
	 */
	public boolean isLearningCompleted() {
		return getAllLearntWordsCount() >= getAllWordsCount();
	}

	/**
	 * Outside the learn menu, or once the list has been built, this returns the cached list
	 * without touching the database. A rebuild asks for today's remaining quota, takes not-learnt
	 * old words for the selected levels and subjects first, and tops the list up with new words.
	 * For example, a target of 20 with 5 learnt today asks for 15; if only 9 old words exist, 6
	 * new ones are added.
	 */
	public List<Word> getWordsToLearn(boolean inLearnMenu) {
		if(inLearnMenu && updateWords) {
			String date = CalendarHelper.dateAsString(Calendar.getInstance());
			int todayLearntWords = getDBHelper().getDBSelect().getLearntWordsCountFromDay(date);
			
			int wordsPerDay = getWordsPerDay();
			int wordsToLearnCount = wordsPerDay - todayLearntWords;
			// A quota already met or passed gives an empty list, not null, so callers can always
			// check its size.
			if(wordsToLearnCount <= 0) {
				wordsToLearn = new ArrayList<Word>();
			} else {
				Set<Integer> levels = menuActivity.getSetsMenu().getSelectedLevelIds();
				Set<Integer> subjects = menuActivity.getSetsMenu().getSelectedSubjectIds();
				List<Word> wordsToLearnTmp = getDBHelper().getDBSelect().getNotLearntOldWords(levels, subjects, wordsToLearnCount);
				if(wordsToLearnTmp.size() < wordsToLearnCount) {
					wordsToLearnTmp.addAll(getDBHelper().getDBSelect().getNotLearntNewWords(levels, subjects, Math.max(0, wordsToLearnCount - wordsToLearnTmp.size())));
				}
				
				this.wordsToLearn = wordsToLearnTmp;
				// The order is reshuffled on each rebuild, with default words kept ahead of the
				// rest.
				this.wordsToLearn = getShuffledWords(this.wordsToLearn);
				
				// The word carried over from a saved instance is reinserted only if its level and
				// subject are still selected; otherwise it stays in savedWord for a later rebuild.
				if(savedWord != null && levels.contains(savedWord.getlevelID()) && subjects.contains(savedWord.getSubjectID())) {
					// Dropping the last entry when the list is already full keeps its size at the
					// day's quota after the saved word is put at the front.
					if(this.wordsToLearn.size() == wordsToLearnCount) {
						this.wordsToLearn.remove(this.wordsToLearn.size() - 1);
					}
					
					this.wordsToLearn.add(0, savedWord);
					this.savedWord = null;
				}
			}
			
			// Reset here so the next calls return this same list until something sets updateWords
			// back to true.
			setUpdateWords(false);
		}
		
		return wordsToLearn;
	}

	/**
	 * Returns words whose isDefault() is true first, then the rest, each group shuffled on its
	 * own.
	 */
	private List<Word> getShuffledWords(List<Word> wordsToLearn) {
		List<Word> nonDefaultWordList = new ArrayList<Word>();
		for(Word word : wordsToLearn) {
			if(!word.isDefault())
				nonDefaultWordList.add(word);
		}
		Collections.shuffle(nonDefaultWordList);
		
		List<Word> defaultWordList = new ArrayList<Word>();
		for(Word word : wordsToLearn) {
			if(word.isDefault())
				defaultWordList.add(word);
		}
		Collections.shuffle(defaultWordList);
		
		defaultWordList.addAll(nonDefaultWordList);
		return defaultWordList;
	}

	public boolean isUpdateWords() {
		return updateWords;
	}
	
	public void setUpdateWords(boolean updateWords) {
		this.updateWords = updateWords;
	}
	
	/**
	 * Gives the most recent 04:00: at 02:30 on the 10th it is 04:00 on the 9th, and at 09:00 on
	 * the 10th it is 04:00 on the 10th. The daily repetition count therefore rolls over at four in
	 * the morning, not at midnight.
	 */
	private Calendar getLastRepetitionCountResetDate() {
		Calendar lastResetCal = Calendar.getInstance();
		if(lastResetCal.get(Calendar.HOUR_OF_DAY) < 4) {
			lastResetCal.add(Calendar.DAY_OF_MONTH, -1);
		}
		lastResetCal.set(Calendar.HOUR_OF_DAY, 4);
		lastResetCal.set(Calendar.MINUTE, 0);
		lastResetCal.set(Calendar.SECOND, 0);
		
		return lastResetCal;
	}
	
	/**
	 * If no repetition date is stored, or the stored one is older than the last 04:00 reset, the
	 * date is set to now and today's count to 0. Otherwise nothing changes, so calling it again
	 * within the same period does not reset the count.
	 */
	public void updateLastRepetitionInfo() {
		String lastRepetitionDateStr = getDBHelper().getDBSelect().getLastRepetitionDate(currentUserID);
		
		boolean updateRepetitionsCount;
		if(lastRepetitionDateStr == null || lastRepetitionDateStr.length() == 0) {
			updateRepetitionsCount = true;
		} else {
			Calendar lastRepetitionDate = CalendarHelper.dateTimeFromString(lastRepetitionDateStr);
			Calendar lastRepetitionCountResetDate = getLastRepetitionCountResetDate();
			updateRepetitionsCount = lastRepetitionDate.before(lastRepetitionCountResetDate);
		}
		
		if(updateRepetitionsCount) {
			lastRepetitionDateStr = CalendarHelper.dateTimeAsString(Calendar.getInstance());
			getDBHelper().getDBSelect().setLastRepetitionDate(currentUserID, lastRepetitionDateStr);
			getDBHelper().getDBSelect().setTodayRepetitionsCount(currentUserID, 0);
		}
	}
	
	public int getTodayRepetitionsCount() {
		return getDBHelper().getDBSelect().getTodayRepetitionsCount(currentUserID);
	}

	public void purchaseUnlockingItem() {
		String itemId = getUnlockItemId();
		purchaseItem(itemId);
	}

	/**
	 * Reads the old access level before writing FULL, so the confirmation dialog appears only on a
	 * real upgrade, while the menu refresh runs every time. dismissDialog throws
	 * IllegalArgumentException for a dialog that was never shown, which is why that step is
	 * caught.
	 */
	protected void onUnlockBought() {
		User.UserAccess access = getDBHelper().getDBSelect().getUserAccess(currentUserID);
		
		User.UserAccess fullAccess = User.UserAccess.FULL;
		getDBHelper().getDBSelect().setUserAccess(currentUserID, fullAccess);
		
		if (access != fullAccess) {
			showUnlockConfirmationDialog();
		}
		
		menuActivity.onWordsAccessBought();
		menuActivity.updateGamesLockedStatus();
		menuActivity.updateBuyButtonsVisibility();
		
		try {
			dismissDialog(BUY_OFFER_DIALOG);
		} catch(IllegalArgumentException e) {
			Logger.i("MainActivity", "dismissing buy offer dialog has failed");
		}
	}

	/**
	 * The billing base class is given exactly one SKU to query.
	 */
	@Override
	protected List<String> getBillingInAppSkus() {
		List<String> skuList = new ArrayList<String>();
		skuList.add(getUnlockItemId());
		
		return skuList;
	}

	/**
	 * Only the unlock SKU is handled; its grant is posted to the engine update thread whether or
	 * not it was bought before. Any other item id is ignored.
	 */
	@Override
	protected void onItemBought(String itemId, boolean alreadyBought) {
		if(UNLOCKING_ITEM_ID.equals(itemId)) {
			runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					onUnlockBought();
				}
			});
			
			return;
		}
	}

	protected String getUnlockItemId() {
		return UNLOCKING_ITEM_ID;
	}

	public boolean isBuyOfferNecessary() {
		User.UserAccess userAccess = getDBHelper().getDBSelect().getUserAccess(currentUserID);
		return userAccess.isShowBuyOfferNecessary();
	}

	@Override
	protected boolean isBillingLibEnabled() {
		return true;
	}

	/**
	 * The toast is posted to the UI thread, so this callback may arrive on any thread.
	 */
	@Override
	protected void onBillingNotSupported() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), getString("billing_not_supported"), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	// DIALOGS

	private void showDialogUI(final int dialogID, final Bundle args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing())
					showDialog(dialogID, args);
			}
		});
	}

	private void showDialogUI(final int dialogID) {
		showDialogUI(dialogID, null);
	}

	public void showDatabaseErrorDialog() {
		showDialogUI(DATABASE_ERROR_DIALOG);
	}

	public void showChooseLevelDialog() {
		showDialogUI(CHOOSE_LEVEL_DIALOG);
	}

	public void showNoWordsToLearnDialog() {
		showDialogUI(NO_WORDS_TO_LEARN_DIALOG);
	}

	public void showAllWordsLearntTodayDialog() {
		showDialogUI(ALL_WORDS_LEARNT_TODAY_DIALOG);
	}

	public void showLearningCompletedDialog() {
		showDialogUI(LEARNING_COMPLETED_DIALOG);
	}

	/**
	 * The learnt count is read now and sent together with the threshold, so the dialog shows the
	 * values at the time of the request even if it opens later.
	 */
	public void showGameLockedDialog(final int wordsToUnlockCount) {
		final int learntWordsCount = getAllLearntWordsCount();

		Bundle args = new Bundle();
		args.putInt(GAME_LOCKED_DIALOG_LEARNT_KEY, learntWordsCount);
		args.putInt(GAME_LOCKED_DIALOG_TO_UNLOCK_KEY, wordsToUnlockCount);
		
		showDialogUI(GAME_LOCKED_DIALOG, args);
	}

	public void showGameBlockedOnRepetitionsDialog() {
		final int repetitions = getTodayRepetitionsCount();

		Bundle args = new Bundle();
		args.putInt(GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY, repetitions);
		
		showDialogUI(GAME_BLOCKED_ON_REPETITIONS_DIALOG, args);
	}

	public void showDownloadResourcesDialog() {
		showDialogUI(DOWNLOAD_RESOURCES_DIALOG);
	}

	public void showFewWordsLearntDialog() {
		showDialogUI(FEW_WORDS_LEARNT_DIALOG);
	}

	/**
	 * Calls showDialog directly rather than through showDialogUI, so it must run on the UI thread,
	 * as it does from onCreate.
	 */
	public void showLanguageListDialog() {
		showDialog(LANGUAGE_LIST_DIALOG);
	}

	public void showAutoShareDialog() {
		showDialogUI(AUTO_SHARE_DIALOG);
	}

	public void showSocialLoginDialog(SocialScoreboardDataObtainer.LoginCallback callback) {
		scoreboardLoginCallback = callback;
		showDialogUI(SOCIAL_LOGIN_DIALOG);
	}

	public void showLearnBlockedDialog() {
		showDialogUI(LEARN_BLOCKED_DIALOG);
	}

	/**
	 * Returns whether the offer was queued, so the caller can tell if a dialog is about to appear.
	 */
	public boolean showBuyOfferDialogIfNecessary() {
		if(isBuyOfferNecessary()) {
			showDialogUI(BUY_OFFER_DIALOG);
			return true;
		}
		
		return false;
	}
	
	public void showBatchUnlockDialog() {
		showDialogUI(BATCH_UNLOCK_DIALOG);
	}

	public void showVerifyingUnlockKeyDialog() {
		showDialogUI(VERIFYING_UNLOCK_KEY_DIALOG);
	}

	/**
	 * Any failure, such as the dialog never having been shown, is only logged.
	 */
	public void dismissVerifyingUnlockKeyDialog() {
		try {
			dismissDialog(VERIFYING_UNLOCK_KEY_DIALOG);
		} catch (Exception e) {
			Logger.i("MainActivity", "Dismissing verifyingUnlockKeyDialog has failed");
		}
	}

	/**
	 * When the user has ticked "don't show again", the deletion callback runs at once on the
	 * calling thread; otherwise it is kept for the dialog's OK button.
	 */
	public void showLearnDeleteWordDialogIfNecessary(Runnable wordDeletedCallback) {
		if(getDBHelper().getDBSelect().isLearnWordDeleteDialogHidden(currentUserID)) {
			if(wordDeletedCallback != null)
				wordDeletedCallback.run();
		} else {
			learnWordDeletedCallback = wordDeletedCallback;
			
			showDialogUI(DELETE_WORD_DIALOG);
		}
	}

	/**
	 * The word goes into the dialog arguments as a Serializable for onPrepareDialog to read.
	 */
	public void showTranslationErrorDialog(final Word word) {
		final Bundle args = new Bundle();
		args.putSerializable(REPORT_TRANSLATION_ERROR_WORD_KEY, word);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing()) {
					showDialog(REPORT_TRANSLATION_ERROR_DIALOG, args);
					
					// The two text-fit aggregators exist only once onCreateDialog has run for this
					// id, which showDialog does first, so the resets to size 50 must come after
					// it.
					reportTranslationErrorDialogLabelsAggr.reset(50);
					reportTranslationErrorDialogValuesAggr.reset(50);
				}
			}
		});
		
		showDialogUI(REPORT_TRANSLATION_ERROR_DIALOG, args);
	}

	public void showUnlockConfirmationDialog() {
		showDialogUI(UNLOCK_CONFIRMATION_DIALOG);
	}

	/**
	 * Returns false without showing anything while the database is unavailable or the user has
	 * hidden rating; otherwise it returns true at once and the dialog is shown later on the UI
	 * thread. With finish true, a listener records ratings above 3 in ratingActivityLaunched; with
	 * false, any earlier listener is removed.
	 */
	@Override
	public boolean showRateDialogIfPossible(final boolean finish) {
		if (dbOpened == false || isHideFlagSet()) {
			return false;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finish) {
					setOnRateListener(new OnRateListener() {
						@Override
						public void onRate(int rate, boolean isPlayServicesActivity) {
							if (rate > 3) {
								MainActivity.this.ratingActivityLaunched = true;
							}
						}
					});
				} else {
					setOnRateListener(null);
				}

				showRateDialog(getString("rate_dialog_message"), getString("rate_dialog_low_rate"), 3, 100, getString("rate_dialog_dont_show"), getString("rate_dialog_rate_button"), finish);
			}
		});

		return true;
	}

	public void showUnlockDialog() {
		showBatchUnlockDialog();
	}
	
	/**
	 * batchUnlockFailReason is set when a key is submitted in the batch unlock dialog; if it is
	 * set, the error is passed to handleBatchError and reported as handled, and otherwise the base
	 * class handles it.
	 */
	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		if(batchUnlockFailReason != null) {
			handleBatchError(batchUnlockFailReason);
			return true;
		}
		
		return false;
	}

	@Override
	protected void onServerError() {
		toastOnUIThread(getString("unlock_server_error"));
	}

	@Override
	protected void onConnectionError() {
		toastOnUIThread(getString("unlock_connection_error"));
	}

	@Override
	protected void onDeviceError() {
		toastOnUIThread(getString("unlock_device_error"));
	}

	@Override
	protected void onHashError() {
		toastOnUIThread(getString("unlock_hash_error"));
	}

	@Override
	protected void onKeyError() {
		toastOnUIThread(getString("unlock_key_error"));
	}

	@Override
	protected void onMalformedKeyError() {
		toastOnUIThread(getString("unlock_malformed_key"));
	}

	// SOUND AND MUSIC

	public String getString(String tag) {
		return strings.get(tag).getTranslation(currentLanguage);
	}

	/**
	 * Playing and resuming check the user's sound setting in the database on each call, while
	 * pause, stop and release below do not, so sounds can still be silenced after the setting is
	 * turned off.
	 */
	public void playSound(BaseAudioEntity sound) {
		if (isSoundEnabled()) {
			playAudio(sound);
		}
	}

	public void resumeSound(BaseAudioEntity sound) {
		if (isSoundEnabled()) {
			resumeAudio(sound);
		}
	}

	public void pauseSound(BaseAudioEntity sound) {
		pauseAudio(sound);
	}

	public void stopSound(BaseAudioEntity sound) {
		stopAudio(sound);
	}

	public void releaseSound(BaseAudioEntity sound) {
		releaseAudio(sound);
	}

	public void playMusic(Music music) {
		if (isMusicEnabled()) {
			playAudio(music);
		}
	}

	public void resumeMusic(Music music) {
		if (isMusicEnabled()) {
			resumeAudio(music);
		}
	}

	public void pauseMusic(Music music) {
		pauseAudio(music);
	}

	public void stopMusic(Music music) {
		stopAudio(music);
	}

	public void releaseMusic(Music music) {
		releaseAudio(music);
	}

	/**
	 * Null or already released entities are skipped, and a SoundReleasedException raised between
	 * the check and the call is ignored.
	 */
	private void playAudio(BaseAudioEntity audio) {
		if (audio != null && !audio.isReleased()) {
			try {
				audio.play();
			} catch(SoundReleasedException e) {}
		}
	}

	private void resumeAudio(BaseAudioEntity audio) {
		if (audio != null && !audio.isReleased()) {
			try {
				audio.resume();
			} catch (SoundReleasedException e) {}
		}
	}

	private void pauseAudio(BaseAudioEntity audio) {
		if (audio != null && !audio.isReleased()) {
			try {
				audio.pause();
			} catch(SoundReleasedException e) {}
		}
	}

	private void stopAudio(BaseAudioEntity audio) {
		if (audio != null && !audio.isReleased()) {
			try {
				audio.stop();
			} catch(SoundReleasedException e) {}
		}
	}

	/**
	 * The audio is stopped before it is released.
	 */
	private void releaseAudio(BaseAudioEntity audio) {
		if (audio != null && !audio.isReleased()) {
			try {
				audio.stop();
				audio.release();
			} catch (SoundReleasedException e) {}
		}
	}
	
	/**
	 * Vibrates for 500 ms if the current user has vibration enabled; an IllegalStateException from
	 * the engine is only logged.
	 */
	public void vibrate() {
		if(getDBHelper().getDBSelect().isVibrationEnabled(getCurrentUserID())) {
			try {
				getEngine().vibrate(500L);
			} catch(IllegalStateException e) {
				Logger.i("vibration", ""+e);
			}
		}
	}

	/**
	 * Checks for an activity that can handle the VIEW intent before starting it, which avoids
	 * ActivityNotFoundException; returns false when none is installed.
	 */
	public boolean showPrivacyPolicyPage() {
		String url = Configuration.PRIVACY_POLICY_PAGE;
		Uri uri = Uri.parse(url);
		Intent it  = new Intent(Intent.ACTION_VIEW, uri);
		
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(it, 0);
		boolean activityFound = activities.size() > 0;
		
		if(activityFound) {
			startActivity(it);
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each pause-dialog button plays the click sound first and then falls through to the base
	 * behaviour.
	 */
	@Override
	protected void onPauseResumeButtonClicked() {
		playSound(clickSound);
		
		super.onPauseResumeButtonClicked();
	}

	@Override
	protected void onPauseRestartButtonClicked() {
		playSound(clickSound);
		
		super.onPauseRestartButtonClicked();
	}

	@Override
	protected void onPauseSkipButtonClicked() {
		playSound(clickSound);
		
		super.onPauseSkipButtonClicked();
	}

	@Override
	protected void onPauseMenuButtonClicked() {
		playSound(clickSound);
		
		super.onPauseMenuButtonClicked();
	}

	// GAME **********************************************************

	private enum StartGameResult {
		STARTED, TUTORIAL_SHOWED, TAP_TO_START_SHOWED, STARTED_PAUSED, NOT_STARTED;
	}

	/**
	 * Snapshot written in onSaveInstanceState and read during the next initialisation; every field
	 * may be null apart from pauseable.
	 */
	private static class Save implements Serializable {
		private GameTag currentGameTag;

		private GameSave gameSave;

		/**
		 * Tag and state of the learning game that was suspended under an extra game, if there was
		 * one.
		 */
		private GameTag learningGameInBackgroundTag;

		private GameSave learningGameInBackgroundSave;

		/**
		 * State of the menu, used on restore only when the foreground game is not the menu.
		 */
		private GameSave menuSave;

		private boolean pauseable;

		/**
		 * Head of the daily word list, restored into savedWord.
		 */
		private Word firstWord;

		/**
		 * Ids of recently asked questions, restored into learningCommonObjects.
		 */
		private List<Integer> lastQuestionIds;
	}

	/**
	 * Runs on the engine update thread from initGameIfReady, after onCreateResources has created
	 * the atlas pool. It builds every game, picks the current game from the save (the menu if
	 * there is none), and loads resources for the suspended learning game, the menu and the
	 * current game, in that order. It then builds the wheel, result dialog, tutorial, tap-to-start
	 * and loading scenes and the click sound.
	 */
	private void createGamesResources() {
		menuActivity = new MenuActivity(this);
		bomberActivity = new BomberActivity(this);
		invadersActivity = new InvadersActivity(this);
		quizActivity = new QuizActivity(this);
		snakeActivity = new SnakeActivity(this);
		balloonsActivity = new BalloonsActivity(this);
		pairsActivity = new PairsActivity(this);
		marmotsActivity = new MarmotsActivity(this);
		memoryActivity = new MemoryActivity(this);
		blocksActivity = new BlocksActivity(this);
		helicopterActivity = new HelicopterActivity(this);
		bugsActivity = new BugsActivity(this);

		GameActivity[] games = { bomberActivity, invadersActivity, quizActivity, snakeActivity, balloonsActivity, pairsActivity, marmotsActivity, memoryActivity, blocksActivity, helicopterActivity, bugsActivity, menuActivity };

		for (GameActivity game : games) {
			this.games.put(game.getTag(), game);
		}

		if (save == null || save.currentGameTag == null) {
			currentGame = menuActivity;
			getLoggerSP().log("MainActivity createGamesResources currentGame=menuActivity explicit");
		} else {
			// An unknown saved tag leaves currentGame null here.
			currentGame = this.games.get(save.currentGameTag);
			getLoggerSP().log("MainActivity createGamesResources currentGame=" + (currentGame != null ? currentGame.getTag() : null));

			if (save.learningGameInBackgroundTag != null) {
				learningGameInBackground = (LearningGameActivity) this.games.get(save.learningGameInBackgroundTag);
			}
		}

		learningCommonObjects = new LearningCommonObjects(this);
		if(save != null && save.lastQuestionIds != null) {
			learningCommonObjects.getLastWordsIDs().load(save.lastQuestionIds);
		}
		
		if (learningGameInBackground != null) {
			learningGameInBackground.loadResources(true);
		}

		if (currentGame != menuActivity) {
			menuActivity.loadResources(true);
		}

		// The clear comes right before the current game loads, so the start waits only for atlases
		// reported from this point on, not for those of the background game or the menu loaded
		// above.
		currentGameAtlasesToLoad.clear();
		currentGame.loadResources(true);

		gamesWheelTextureAtlas = textureAtlasesPool.obtainGamesWheelAtlas();
		gamesWheel = new GamesWheel(0, 0, gamesWheelTextureAtlas, getAssets(), getVertexBufferObjectManager(), this, new WheelItem[] { new WheelItem(GameTag.NONE, 50), new WheelItem(GameTag.MEMORY, 0), new WheelItem(GameTag.BUGS, 0), new WheelItem(GameTag.NONE, -50), new WheelItem(GameTag.HELICOPTER, 0), new WheelItem(GameTag.BLOCKS, 0) });

		resultDialogTextureAtlas = textureAtlasesPool.obtainResultDialogAtlas();
		resultDialog = new ResultDialog(0, 0, resultDialogTextureAtlas, getAssets(), getVertexBufferObjectManager(), this);
		
		tutorialTextureAtlas = textureAtlasesPool.obtainTutorialAtlas();
		tutorial = new Tutorial(0, 0, tutorialTextureAtlas, getAssets(), getVertexBufferObjectManager(), this, font, 0.6f);
		
		tapToStartScene = new TapToStartScene(getFont(), getVertexBufferObjectManager(), this);
		
		loadingScene = new LoadingScene(getFont(), getVertexBufferObjectManager(), this);
		
		// The asset base path is global to SoundFactory. If the file fails to load, clickSound
		// stays null, which playAudio ignores.
		SoundFactory.setAssetBasePath("sfx/gui/");
		try {
			clickSound = SoundFactory.createSoundFromAsset(getEngine().getSoundManager(), this, "click.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
	}

	/**
	 * Scenes for the suspended learning game and the menu are built and their resources then
	 * cleaned, before the current game's scene is built. The saved state follows: the background
	 * game loads its state and the current game is marked as an extra; a non-menu game gets the
	 * menu state and a one-time fast prestart; last, the current game gets its display flags and
	 * then its own state.
	 */
	private void createGamesScenes() {
		if (learningGameInBackground != null) {
			createGameScene(learningGameInBackground);
			learningGameInBackground.cleanResources();
		}

		if (currentGame != menuActivity) {
			createGameScene(menuActivity);
			menuActivity.cleanResources();
		}

		createGameScene(currentGame);

		if (save != null) {
			if(learningGameInBackground != null) {
				save.learningGameInBackgroundSave.setLoadTextures(false);//Textures are already loaded
				learningGameInBackground.load(save.learningGameInBackgroundSave);
				currentGame.setLaunchedAsExtra(true);
			}

			if (currentGame.getTag() != GameTag.MENU) {
				if (save.menuSave != null) {
					menuActivity.load(save.menuSave);
				}

				currentGame.setOneTimeFastPrestartEnabled(true);
			}

			// The result-dialog, tutorial and tap-to-start flags are set before load so that load
			// already sees them.
			if (save.gameSave != null) {
				currentGame.setResultDialogShownFromSave(save.gameSave.isResultDialogShown());
				currentGame.setTutorialShown(save.gameSave.isTutorialShown());
				currentGame.setTapToStartShown(save.gameSave.isTapToStartShown());
				currentGame.load(save.gameSave);
			}
		}
	}

	/**
	 * The physics world must be given to the game before create builds the scene.
	 */
	private void createGameScene(GameActivity game) {
		game.setPhysicsWorld(getPhysicsWorld());
		game.create();
	}

	/**
	 * Called before onCreateScene, so the pool and font exist before any game code asks for them.
	 */
	@Override
	protected void onCreateResources() {
		getLoggerSP().log("MainActivity onCreateResources");

		textureAtlasesPool = new TextureAtlasesPool(getTextureManager(), 1, 3, 2);
		textureAtlasesPool.setTextureAtlasesPoolListener(new ITextureAtlasesPoolListener() {

			// Runs whenever the pool hands out an atlas, adding it to the set that blocks a start.
			@Override
			public void onObtainAtlas(BuildableBitmapTextureAtlas textureAtlas) {
				synchronized (this) {
					currentGameAtlasesToLoad.add(textureAtlas);
				}
			}

			// Once an atlas reaches the hardware, both start paths are tried; each returns without
			// effect unless its ready flag is set and no atlases remain pending.
			@Override
			public void onAtlasLoadedToHardware(BuildableBitmapTextureAtlas textureAtlas) {
				synchronized (this) {
					currentGameAtlasesToLoad.remove(textureAtlas);

					startCurrentGame();
					startResumedLearningGame();
				}
			}
		});

		FontFactory.setAssetBasePath("font/");
		// A 512x512 font atlas at BASE_FONT_SIZE, with digits and ASCII letters prepared ahead so
		// they are drawn without building glyphs at first use.
		font = FontFactory.createFromAsset(getFontManager(), getTextureManager(), 512, 512, TextureOptions.BILINEAR, getAssets(), "ubuntu.ttf", BASE_FONT_SIZE, true, Color.WHITE_ABGR_PACKED_INT);
		font.prepareLetters("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray());
		font.load();
		getShaderProgramManager().loadShaderProgram(ColorWhiteShader.getInstance());

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		splashTextureAtlas = textureAtlasesPool.obtainSplashAtlas();
		splashLogoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(splashTextureAtlas, getAssets(), "splash_logo.png");
		try {
			// The splash atlas must be built before onCreateScene makes a sprite from its region;
			// a build failure is only logged.
			splashTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
	}

	private BuildableBitmapTextureAtlas splashTextureAtlas;

	/**
	 * The logo is centred on an 800x480 black rectangle: a 400x200 logo sits at x = (800 - 400) /
	 * 2 = 200 and y = (480 - 200) / 2 = 140.
	 */
	@Override
	protected Scene onCreateScene() {
		super.onCreateScene();

		splashScene = new Scene();

		splashBackground = new Rectangle(0, 0, 800, 480, getVertexBufferObjectManager());
		splashBackground.setColor(Color.BLACK);
		splashScene.attachChild(splashBackground);

		splashLogoSprite = new Sprite((splashBackground.getWidth() - splashLogoTextureRegion.getWidth()) / 2, (splashBackground.getHeight() - splashLogoTextureRegion.getHeight()) / 2, splashLogoTextureRegion, getVertexBufferObjectManager());
		splashScene.attachChild(splashLogoSprite);

		return splashScene;
	}

	/**
	 * With no stored language, the device locale is tried as language plus country, then as
	 * language alone, then as "EN". A device set to de_AT gives "DEAT", then "DE" if "DEAT" is not
	 * listed, and "EN" if neither is listed.
	 */
	private void initUserData() {
		currentUserID = getDBHelper().getDBSelect().getLastUserID();
		currentLanguage = getDBHelper().getDBSelect().getLanguage(currentUserID);
		if (currentLanguage == null || currentLanguage.length() == 0) {
			currentLanguage = (Locale.getDefault().getLanguage() + Locale.getDefault().getCountry()).toUpperCase();

			List<String> supportedLanguages = Arrays.asList(Configuration.LANGUAGES);
			if (!supportedLanguages.contains(currentLanguage)) {
				currentLanguage = currentLanguage.substring(0, 2);

				if (!supportedLanguages.contains(currentLanguage)) {
					currentLanguage = "EN";
				}
			}
		}

		// Passing null as the old language marks this as the first load of the language.
		onLanguageChanged(null, currentLanguage);
	}

	/**
	 * The framework calls this once per id; each dialog is kept in a field so that onPrepareDialog
	 * can set its texts. Titles, messages and buttons start as a single space, not empty text, so
	 * that AlertDialog creates those views and they can be relabelled later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		// The texts are fixed in English because the translation table comes from the database
		// that failed to open; closing or cancelling the dialog finishes the activity.
		case DATABASE_ERROR_DIALOG:
			return new AlertDialog.Builder(this).setTitle("Error").setMessage("Error during deployment of application. Make sure you have at least 5 MB free space in Internal Storage.").setNeutralButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).create();
		case NO_WORDS_TO_LEARN_DIALOG:
			// The action buttons post their menu changes to the engine update thread, as do the
			// other dialogs below.
			noWordsDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openSetsMenu();
						}
					});
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					menuActivity.onBackPressed();
				}
			}).create();
			return noWordsDialog;
		case ALL_WORDS_LEARNT_TODAY_DIALOG:
			allWordsLearntTodayDialog = new AlertDialog.Builder(this).setMessage(" ").setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.onBackPressed();
							menuActivity.openGamesMenu();
						}
					});
				}
			}).setNeutralButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openLearnHistoryMenu();
						}
					});
				}
			}).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openSettingsMenu();
						}
					});
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					menuActivity.onBackPressed();
				}
			}).create();
			return allWordsLearntTodayDialog;
		case LEARNING_COMPLETED_DIALOG:
			learningCompletedDialog = new AlertDialog.Builder(this).setMessage(" ").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.onBackPressed();
						}
					});
				}
			}).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openLearnHistoryMenu();
						}
					});
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					menuActivity.onBackPressed();
				}
			}).create();
			return learningCompletedDialog;
		case CHOOSE_LEVEL_DIALOG:
			// Levels appear in the iteration order of the levels map, each labelled with its name
			// in the current language.
			final ArrayAdapter<Level> chooseLevelAdapter = new ArrayAdapter<Level>(this, android.R.layout.select_dialog_singlechoice, levels.values().toArray(new Level[0])) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView textView = (TextView) super.getView(position, convertView, parent);
					Level level = getItem(position);

					textView.setText(level.getLocalizedName(currentLanguage));

					return textView;
				}
			};
			chooseLevelDialog = new AlertDialog.Builder(this).setTitle(" ").setCancelable(false).setAdapter(chooseLevelAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Level level = chooseLevelAdapter.getItem(which);
					menuActivity.getSetsMenu().onLevelSelectionChanged(level.getLevelID(), true, true);
				}
			}).create();
			// The dialog cannot be cancelled, so it closes only through a choice, after which the
			// resources download is offered and touch is switched back on.
			chooseLevelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showDownloadResourcesDialog();
					enableTouch();
				}
			});
			return chooseLevelDialog;
		case GAME_LOCKED_DIALOG:
			gameLockedDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setPositiveButton("Ok", null).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					purchaseUnlockingItem();
				}
			}).create();
			return gameLockedDialog;
		case GAME_BLOCKED_ON_REPETITIONS_DIALOG:
			gameBlockedOnRepetitionsDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setPositiveButton("Ok", null).create();
			return gameBlockedOnRepetitionsDialog;
		case DOWNLOAD_RESOURCES_DIALOG:
			// downloadResources parses the resources list and sums file sizes, so it is run on a
			// new thread rather than on the UI thread.
			downloadResourcesDialog = new AlertDialog.Builder(this).setMessage(" ").setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							downloadResources();
						}
					}).start();
				}
			}).setNegativeButton(" ", null).create();
			return downloadResourcesDialog;
		case FEW_WORDS_LEARNT_DIALOG:
			fewWordsLearntDialog = new AlertDialog.Builder(this).setMessage(" ").setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openLearnMenu();
						}
					});
				}
			}).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.openGamesMenu();
						}
					});
				}
			}).create();
			return fewWordsLearntDialog;
		case LANGUAGE_LIST_DIALOG:
			final ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, Configuration.LANGUAGES) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView textView = (TextView) super.getView(position, convertView, parent);
					String language = getItem(position);

					textView.setText(getLanguageFullName(language));

					return textView;
				}
			};
			// Picking a language saves it and retries initialisation, which stays blocked as long
			// as the language is "EN".
			languageListDialog = new AlertDialog.Builder(this).setTitle(" ").setCancelable(false).setAdapter(languagesAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String language = languagesAdapter.getItem(which);
					MainActivity.this.setCurrentLanguage(language);

					initGameIfReady();
				}
			}).create();

			return languageListDialog;
		case AUTO_SHARE_DIALOG:
			// Either answer records that the user has been asked; only the positive one enables
			// auto-share and tries to share at once.
			autoShareDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setCancelable(false).setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDBHelper().getDBSelect().setAutoShareNotified(getCurrentUserID());
					menuActivity.getSettingsMenu().setAutoShareEnabled(true);
					autoShareScoreIfNecessary();
				}
			}).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDBHelper().getDBSelect().setAutoShareNotified(getCurrentUserID());
					menuActivity.getSettingsMenu().setAutoShareEnabled(false);
				}
			}).create();

			return autoShareDialog;
		case SOCIAL_LOGIN_DIALOG:
			scoreboardLoginDialog = new SocialLoginDialog(this);
			return scoreboardLoginDialog;
		case LEARN_BLOCKED_DIALOG:
			learnBlockedDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setCancelable(false).setPositiveButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					purchaseUnlockingItem();
				}
			}).setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							menuActivity.onBackPressed();
						}
					});
				}
			}).create();

			return learnBlockedDialog;
		case BUY_OFFER_DIALOG:
			buyOfferDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ") // see onPrepareDialog()
					.setPositiveButton(" ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							purchaseUnlockingItem();
						}
				}).setNeutralButton(" ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showUnlockDialog();
						}
				}).setNegativeButton(" ", null).create();
			return buyOfferDialog;
		case BATCH_UNLOCK_DIALOG:
			// An empty key is reported as malformed without contacting anything; otherwise the
			// fail reason is set before the asynchronous check starts, so handleUnlockError can
			// use it.
			final EditText keyInput = new EditText(this);
			batchUnlockDialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ") //see onPrepareDialog()
					.setView(keyInput).setPositiveButton(" ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String keyString = keyInput.getText().toString();
							if(keyString == null || keyString.length() == 0) {
								onMalformedKeyError();
							} else {
								batchUnlockFailReason = com.mobile.bizo.key.BatchActivity.FailReason.API_NOT_AVAILABLE;
								unlockWithKeyAsync("Fiszki", keyString, getString("unlock_malformed_key"), getString("unlock_dialog_verifying"));
							}
						}
					}).setNegativeButton(" ", null).create();
			return batchUnlockDialog;
		case VERIFYING_UNLOCK_KEY_DIALOG:
			verifyingUnlockKeyDialog = new ProgressDialog(this);
			verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
			verifyingUnlockKeyDialog.setCancelable(false);
			verifyingUnlockKeyDialog.setIndeterminate(true);
			verifyingUnlockKeyDialog.setMessage(" ");

			return verifyingUnlockKeyDialog;
		case DELETE_WORD_DIALOG:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Every toggle of the checkbox is written to the database at once, not when the dialog
			// closes.
			View dialogView = layoutInflater.inflate(R.layout.hideable_dialog, null);
			CheckBox dontShowAgainCheckBox = (CheckBox) dialogView.findViewById(R.id.hideabledialog_dont_show_checkbox);
			dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getDBHelper().getDBSelect().setLearnWordDeleteDialogHidden(currentUserID, isChecked);
				}
			});
			deleteWordDialog = new AlertDialog.Builder(this).setView(dialogView).setTitle(" ").setMessage(" ").setPositiveButton(" ", null).setNegativeButton(" ", null) // see onPrepareDialog()
					.create();
			return deleteWordDialog;
		case REPORT_TRANSLATION_ERROR_DIALOG:
			View translationErrorView = LayoutInflater.from(this).inflate(R.layout.translation_error_dialog, null);
			reportTranslationErrorDialog = new AlertDialog.Builder(this)
					.setView(translationErrorView)
					.setTitle(" ") 				//see onPrepareDialog()
					.setPositiveButton(" ", null)  	//see onPrepareDialog()
					.setNegativeButton(" ", null) 	//see onPrepareDialog()
					.create();
			
			TextFitTextView wordLabel = (TextFitTextView) translationErrorView.findViewById(R.id.translation_word_label);
			TextFitTextView translationLabel = (TextFitTextView) translationErrorView.findViewById(R.id.translation_translation_label);
			TextFitTextView correctionLabel = (TextFitTextView) translationErrorView.findViewById(R.id.translation_correction_label);
			
			reportTranslationErrorDialogLabelsAggr = new TextFitTextViewAggr(50);
			reportTranslationErrorDialogLabelsAggr.addView(wordLabel);
			reportTranslationErrorDialogLabelsAggr.addView(translationLabel);
			reportTranslationErrorDialogLabelsAggr.addView(correctionLabel);
			
			TextFitTextView wordValue = (TextFitTextView) translationErrorView.findViewById(R.id.translation_word_value);
			TextFitTextView translationValue = (TextFitTextView) translationErrorView.findViewById(R.id.translation_translation_value);
			final EditText correctionInput = (EditText) translationErrorView.findViewById(R.id.translation_correction_value);
			
			reportTranslationErrorDialogValuesAggr = new TextFitTextViewAggr(50);
			reportTranslationErrorDialogValuesAggr.addView(wordValue);
			reportTranslationErrorDialogValuesAggr.addView(translationValue);
			// The correction input follows the value aggregator at half its size, so a fitted size
			// of 30 gives it 15.
			reportTranslationErrorDialogValuesAggr.setOnTextSizeListener(new TextFitTextView.OnTextSizeChanged() {
				@Override
				public void onChange(float textSize) {
					correctionInput.setTextSize(textSize * 0.5f);
				}
			});
			
			return reportTranslationErrorDialog;
		case UNLOCK_CONFIRMATION_DIALOG:
			unlockConfirmationDialog = new AlertDialog.Builder(this)
					.setTitle(" ")
					.setMessage(" ")
					.setPositiveButton(" ", null)
					.create();
			
			return unlockConfirmationDialog;
		}

		// Ids not handled here go to the base activity, which owns the pause and rating dialogs.
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before every showing, so texts follow the language in use at that moment and not the
	 * one at creation time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case NO_WORDS_TO_LEARN_DIALOG:
			noWordsDialog.setTitle(getString("no_words_dialog_title"));
			noWordsDialog.setMessage(getString("no_words_dialog_message"));
			noWordsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("no_words_dialog_sets"));
			break;
		case ALL_WORDS_LEARNT_TODAY_DIALOG:
			allWordsLearntTodayDialog.setMessage(getString("all_words_learnt_today_dialog_message"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("all_words_learnt_today_dialog_games"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString("learned_words_menu_name"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("all_words_learnt_today_dialog_settings"));
			break;
		case LEARNING_COMPLETED_DIALOG:
			learningCompletedDialog.setMessage(getString("learning_completed_dialog_message"));
			learningCompletedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learned_words_menu_name"));
			break;
		case CHOOSE_LEVEL_DIALOG:
			chooseLevelDialog.setTitle(getString("choose_level_dialog_title"));
			break;
		case GAME_LOCKED_DIALOG: {
			final int wordsToUnlockCount = args.getInt(GAME_LOCKED_DIALOG_TO_UNLOCK_KEY);
			final int learntWordsCount = args.getInt(GAME_LOCKED_DIALOG_LEARNT_KEY);
			String messageFormat = getString("game_locked_dialog_message");
			// The format receives the threshold first and the learnt count second, for example 300
			// and 120 for a game that unlocks at 300 words.
			String message = String.format(getCurrentLocale(), messageFormat, wordsToUnlockCount, learntWordsCount);

			gameLockedDialog.setTitle(getString("game_locked_dialog_title"));
			gameLockedDialog.setMessage(message);
			gameLockedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("game_locked_dialog_buy"));
			break;
		}
		case GAME_BLOCKED_ON_REPETITIONS_DIALOG: {
			final int repetitions = args.getInt(GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY);
			final int repetitionsLimit = CASUAL_GAME_BLOCK_LIMIT;
			// With 80 repetitions today the message gets 80, 100 and 20 left; a count above the
			// limit gives a negative number.
			final int todayRepetitionsLeft = repetitionsLimit - repetitions;

			String messageFormat = getString("game_blocked_on_repetitions_dialog_message");
			String message = String.format(getCurrentLocale(), messageFormat, repetitions, repetitionsLimit, todayRepetitionsLeft);

			gameBlockedOnRepetitionsDialog.setTitle(getString("game_blocked_on_repetitions_dialog_title"));
			gameBlockedOnRepetitionsDialog.setMessage(message);
			break;
		}
		case DOWNLOAD_RESOURCES_DIALOG:
			downloadResourcesDialog.setMessage(getString("download_resources_dialog_message"));
			downloadResourcesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("download_resources_dialog_download"));
			downloadResourcesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("download_resources_dialog_later"));
			break;
		case FEW_WORDS_LEARNT_DIALOG:
			fewWordsLearntDialog.setMessage(getString("few_words_learnt_dialog_message"));
			fewWordsLearntDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("few_words_learnt_dialog_learn"));
			fewWordsLearntDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("few_words_learnt_dialog_games"));
			break;
		case LANGUAGE_LIST_DIALOG:
			languageListDialog.setTitle(getString("language_list_dialog_title"));
			break;
		case AUTO_SHARE_DIALOG:
			autoShareDialog.setTitle(getString("auto_share_dialog_title"));
			// The regex matches a literal backslash-n followed by a space in the stored text and
			// turns it into a real line break.
			String autoShareDialogMessage = getString("auto_share_dialog_message").replaceAll("\\\\n ", "\n");
			autoShareDialog.setMessage(autoShareDialogMessage);
			autoShareDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("auto_share_dialog_enable"));
			autoShareDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("auto_share_dialog_disable"));
			break;
		case SOCIAL_LOGIN_DIALOG:
			// Offline, only a toast is shown and the dialog stays open; online, the social
			// scoreboard source is set and the saved callback gets the login result.
			scoreboardLoginDialog.getFacebookButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isOnline()) {
						loginToFacebook(new SocialScoreboardDataObtainer.LoginCallback() {
							@Override
							public void onResult(SocialScoreboardDataObtainer.SocialResult result) {
								menuActivity.getScoreboardMenu().setScoreboardDataObtainer(getFacebookScoreboardDataObtainer());
								scoreboardLoginCallback.onResult(result);
							}
						});

						dismissDialog(SOCIAL_LOGIN_DIALOG);
					} else {
						toastOnUIThread(getString("scoreboard_facebook_login_error"));
					}
				}
			});
			scoreboardLoginDialog.setFacebookButtonText(getString("facebook_login_button_text"));
			scoreboardLoginDialog.getGooglePlusButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This button only shows a message and closes the dialog.
					toastOnUIThread("Not supported anymore");
					dismissDialog(SOCIAL_LOGIN_DIALOG);
				}
			});
			scoreboardLoginDialog.setGooglePlusButtonText(getString("google_plus_login_button_text"));
			// The guest choice switches the scoreboard to local data and reports SUCCESS at once.
			scoreboardLoginDialog.getGuestButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuActivity.getScoreboardMenu().setScoreboardDataObtainer(guestScoreboardDataObtainer);
					scoreboardLoginCallback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
					dismissDialog(SOCIAL_LOGIN_DIALOG);
				}
			});
			scoreboardLoginDialog.setGuestButtonText(getString("guest_login_button_text"));
			break;
		case LEARN_BLOCKED_DIALOG:
			learnBlockedDialog.setTitle(getString("learn_blocked_dialog_title"));
			learnBlockedDialog.setMessage(getString("learn_blocked_dialog_message").replaceAll("\\\\n ", "\n"));
			learnBlockedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("learn_blocked_dialog_buy"));
			learnBlockedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learn_blocked_dialog_no"));
			break;
		case BUY_OFFER_DIALOG:
			buyOfferDialog.setTitle(getString("buy_offer_dialog_title"));
			// The purchase text and the key-unlock text are shown as two paragraphs separated by a
			// blank line.
			buyOfferDialog.setMessage(getString("buy_offer_dialog_message") + "\n\n" + getString("buy_offer_dialog_message_unlock"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("buy_offer_dialog_buy"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString("buy_offer_dialog_unlock"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("buy_offer_dialog_no"));
			break;
		case BATCH_UNLOCK_DIALOG:
			batchUnlockDialog.setTitle(getString("unlock_dialog_title"));
			batchUnlockDialog.setMessage(getString("unlock_dialog_message"));
			batchUnlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("unlock_dialog_ok"));
			batchUnlockDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("unlock_dialog_cancel"));
			break;
		case VERIFYING_UNLOCK_KEY_DIALOG:
			verifyingUnlockKeyDialog.setMessage(getString("unlock_dialog_verifying"));
			break;
		case DELETE_WORD_DIALOG:
			deleteWordDialog.setTitle(getString("learn_delete_word_dialog_title"));
			deleteWordDialog.setMessage(getString("learn_delete_word_dialog_message"));
			
			CheckBox dontShowAgainCheckBox = (CheckBox) deleteWordDialog.findViewById(R.id.hideabledialog_dont_show_checkbox);
			dontShowAgainCheckBox.setText(getString("learn_delete_word_dialog_hide"));
			
			Button okButton = deleteWordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setText(getString("learn_delete_word_dialog_ok"));
			// Setting a View listener replaces the handler that would dismiss the dialog
			// automatically, so it dismisses itself; the callback is cleared after it runs so it
			// cannot run twice.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(learnWordDeletedCallback != null) {
						learnWordDeletedCallback.run();
						learnWordDeletedCallback = null;
					}
					
					deleteWordDialog.dismiss();
				}
			});
			
			deleteWordDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learn_delete_word_dialog_cancel"));
			break;
		case REPORT_TRANSLATION_ERROR_DIALOG:
			final Word reportedWord = (Word) args.getSerializable(REPORT_TRANSLATION_ERROR_WORD_KEY);
			final String reportedWordStr = reportedWord.getWord();
			final String reportedTranslation = reportedWord.getLocalizedWord(getCurrentLanguage());
			final int reportedWordSubjectId = reportedWord.getSubjectID();
			
			reportTranslationErrorDialog.setTitle(getString("learn_report_error"));
			
			TextFitTextView messageView = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_message);
			final TextFitTextView wordLabel = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_word_label);
			final TextFitTextView translationLabel = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_translation_label);
			final TextFitTextView correctionLabel = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_correction_label);
			final TextFitTextView wordValue = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_word_value);
			final TextFitTextView translationValue = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_translation_value);
			final EditText correctionInput = (EditText) reportTranslationErrorDialog.findViewById(R.id.translation_correction_value);
			
			final View root = reportTranslationErrorDialog.findViewById(R.id.translation_root);
			// The dialog content is fixed to half the screen height each time it is shown.
			root.getLayoutParams().height = (int) (getScreenHeight() * 0.5f);
			
			messageView.setText(getString("learn_report_dialog_message"));
			wordLabel.setText(getString("learn_report_dialog_word_label"));
			translationLabel.setText(getString("learn_report_dialog_translation_label"));
			correctionLabel.setText(getString("learn_report_dialog_correction_label"));
			wordValue.setText(reportedWordStr);
			translationValue.setText(reportedTranslation);
			correctionInput.setText("");
			
			Button sendButton = reportTranslationErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			sendButton.setText(getString("learn_report_dialog_send"));
			// The send handler dismisses the dialog and confirms with a toast.
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String language = getCurrentLanguage();
					String wordSubjectId = String.valueOf(reportedWordSubjectId);
					String wordId = String.valueOf(reportedWord.getWordID());
					String correction = correctionInput.getText().toString();
					
					reportTranslationErrorDialog.dismiss();
					
					toastOnUIThread(getString("learn_report_error_ack"));
				}
			});
			
			reportTranslationErrorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learn_report_dialog_cancel"));
			break;
		case UNLOCK_CONFIRMATION_DIALOG:
			unlockConfirmationDialog.setTitle(getString("unlock_or_buy_confimation_title"));
			unlockConfirmationDialog.setMessage(getString("unlock_or_buy_confimation"));
			// This is Android's resource getString(int), not the translation lookup by tag.
			unlockConfirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(android.R.string.ok));
			break;
		}
		
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void beforeOnSetContentView() {
		// AdManager is initialised before the base class sets the content view, and is given a
		// tenth of the screen height.
		AdManager.init(this, getScreenHeight() / 10);

		super.beforeOnSetContentView();
	}

	/**
	 * Levels, subjects, strings and user data load only if the database opened; when it did not,
	 * the fatal dialog is already queued. The scoreboard objects are created in either case, since
	 * onDestroy clears the manager unconditionally.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoggerSP().log("MainActivity onCreate");

		getDBHelper();
		
		getLoggerSP().log("MainActivity onCreate dbOpened=" + dbOpened);
		if (dbOpened) {
			levels = getDBHelper().getDBSelect().getLevels();
			subjects = getDBHelper().getDBSelect().getSubjects();
			strings = getDBHelper().getDBSelect().getTranslations();
			
			initUserData();
			
			// An "EN" language, whether stored or chosen as the fallback, asks the user to pick a
			// language before the game can initialise.
			if (currentLanguage.equals("EN")) {
				showLanguageListDialog();
			}
			
			showGDPRDialogIfNecessary();
			
			Statistics.sendLearningStatistics(this);
		}

		scoreboardManager = new ScoreboardManager();
		
		guestScoreboardDataObtainer = new GuestScoreboardDataObtainer(this);
	}
	
	/**
	 * Logs a Base64 encoding of the SHA-1 digest of each signing certificate; a missing package or
	 * algorithm is only logged.
	 */
	private void logFacebookKeyHash() {
		try {
	        PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String sign=Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            Log.d("KeyHash:", sign);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.d("KeyHash:", e.toString());
	    } catch (NoSuchAlgorithmException e) {
	    	Log.d("KeyHash:", e.toString());
	    }
	}
	
	/**
	 * Each clean-up step is guarded so that a failure in one still lets the next steps and
	 * super.onDestroy run; the database backup happens after the helper is closed.
	 */
	@Override
	protected void onDestroy() {
		getLoggerSP().log("MainActivity onDestroy");

		if(dbHelper != null)
			dbHelper.close();
		
		try {
			WordsSoundManager.clearUnzippedDir(this);
		} catch(Exception e) {
			Logger.i("MainActivity", "clearing unzipped dir has failed with exception: " + e);
		}
		
		scoreboardManager.clear();
		
		try {
			Logger.d("test", "backup result=" + getDBFileBackuper().backup(this));
		} catch(Exception e) {
			Logger.d("test", "backup failed with exception: " + e);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getLoggerSP().log("MainActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		getLoggerSP().log("MainActivity onStop");
	}

	/**
	 * Tells the current game that the app is visible again and reschedules the default reminder
	 * for the current user.
	 */
	@Override
	protected synchronized void onResume() {
		super.onResume();
		getLoggerSP().log("MainActivity onResume");

		if(currentGame != null) {
			currentGame.onAppShown();
		}

		NotificationHelper.scheduleDefaultNotification(this, currentUserID);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getLoggerSP().log("MainActivity onPause");

		if(currentGame != null) {
			currentGame.onAppHidden();
		}
	}

	/**
	 * Forwards the engine start to the current game and resumes the wheel and result-dialog
	 * sounds, which onStopEngine pauses.
	 */
	@Override
	public void onStartEngine() {
		getLoggerSP().log("MainActivity onStartEngine");
		
		if(currentGame != null) {
			currentGame.onStartEngine();
		}

		if(gamesWheel != null) {
			resumeSound(gamesWheel.getSound());
		}

		if(resultDialog != null) {
			resumeSound(resultDialog.getSound());
		}
		
		super.onStartEngine();
	}

	@Override
	public void onStopEngine() {
		getLoggerSP().log("MainActivity onStopEngine");
		
		if(currentGame != null) {
			currentGame.onStopEngine();
		}

		if(gamesWheel != null) {
			pauseSound(gamesWheel.getSound());
		}

		if(resultDialog != null) {
			pauseSound(resultDialog.getSound());
		}
		
		super.onStopEngine();
	}

	/**
	 * Detects a running download by comparing the class name of each running service.
	 */
	private boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(DownloadService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * A download already in progress counts as not needed, so the offer is not shown twice.
	 */
	public boolean isResourcesDownloadingNeeded() {
		if(isDownloadServiceRunning()) {
			return false;
		} else {
			return !getZipsToDownload().isEmpty();
		}
	}

	/**
	 * Builds an ordered map from zip name to compressed size, selected subjects first, then
	 * removes every subject whose sound folder already adds up to the zip's uncompressed size. For
	 * example, if subject 7's folder holds 1,200,000 bytes and the list says 1,200,000, "7.zip" is
	 * dropped.
	 */
	public Map<String, Integer> getZipsToDownload() {
		Map<String, ResourcesCSVParser.ResourceCSVEntry> zips = ResourcesCSVParser.parse(this);
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		
		// first: add selected subjects
		for(Subject subject : subjects.values()) {
			if(subject.isSelected()) {
				String subjectname = subject.getSubjectID() + ".zip";
				result.put(subjectname, zips.get(subjectname).zipSize);
			}
		}
		
		// second: add non-selected subjects
		for(Subject subject : subjects.values()) {
			if(!subject.isSelected()) {
				String subjectname = subject.getSubjectID() + ".zip";
				result.put(subjectname, zips.get(subjectname).zipSize);
			}
		}
		
		for(Subject subject : subjects.values()) {
			File sounddir = WordsSoundManager.getZippedSoundsDir(this, subject.getSubjectID());
			long filesize = getFilesSizeInDirectory(sounddir);
			String subjectname = subject.getSubjectID() + ".zip";
			if(filesize == zips.get(subjectname).uncompressedSize) {
				result.remove(subjectname);
			}
		}

		return result;
	}

	/**
	 * Adds up only the plain files directly inside the directory; subdirectories are not descended
	 * into.
	 */
	private long getFilesSizeInDirectory(File directory) {
		long filesize = 0;
		
		for(File file : directory.listFiles()) {
			if(!file.isDirectory()) {
				filesize += file.length();
			}
		}
		
		return filesize;
	}

	/**
	 * Runs on a background thread. The names and sizes are copied from the same LinkedHashMap in
	 * its iteration order, so the two arrays line up by index, and the notification texts are sent
	 * as translated extras.
	 */
	private void downloadResources() {
		if(!isDownloadServiceRunning()) {
			Map<String, Integer> zips = getZipsToDownload();
			if(!zips.isEmpty()) {
				Intent intent = new Intent(getBaseContext(), DownloadService.class);
				
				int[] zipssizes = new int[zips.size()];
				int i = 0;
				for(int size : zips.values()) {
					zipssizes[i++] = size;
				}
				
				String[] zipnames = zips.keySet().toArray(new String[0]);
				intent.putExtra("zip_names_array", zipnames);
				intent.putExtra("zip_sizes_array", zipssizes);
				
				intent.putExtra("download_title_translation", getDBHelper().getDBSelect().getTranslation("download_title"));
				intent.putExtra("download_ticker_translation", getDBHelper().getDBSelect().getTranslation("download_ticker"));
				intent.putExtra("download_problem_ticker_translation", getDBHelper().getDBSelect().getTranslation("download_problem_ticker"));
				intent.putExtra("connection_problem_translation", getDBHelper().getDBSelect().getTranslation("download_connection_problem"));
				intent.putExtra("write_problem_translation", getDBHelper().getDBSelect().getTranslation("download_write_problem"));
				
				startService(intent);
			}
		}
	}

	/**
	 * Shares only if the user has been asked, has enabled it, and has not shared on today's date;
	 * the date is saved in the success callback, so a failed post can be retried the same day.
	 */
	public void autoShareScoreIfNecessary() {
		if(getDBHelper().getDBSelect().isAutoShareNotified(getCurrentUserID()) && getDBHelper().getDBSelect().isAutoShareEnabled(getCurrentUserID())) {
			String dateAsString = getDBHelper().getDBSelect().getLastAutoShareDate(getCurrentUserID());
			Calendar lastShareDate = dateAsString != null ? CalendarHelper.dateFromString(dateAsString) : null;
			
			if(lastShareDate == null || !CalendarHelper.isDatesSame(CalendarHelper.getCurrentDate(), lastShareDate)) {
				postScoreToWallAutomatically(getPointsScoredByCurrentUser(), getString(R.string.app_name), new Runnable() {
					@Override
					public void run() {
						getDBHelper().getDBSelect().setLastAutoShareDate(getCurrentUserID(), CalendarHelper.dateAsString(CalendarHelper.getCurrentDate()));
					}
				});
			}
		}
	}

	/**
	 * Marks the engine's game as created and tries initialisation, which also needs the database
	 * and a chosen language.
	 */
	@Override
	public synchronized void onGameCreated() {
		getLoggerSP().log("MainActivity onGameCreated");
		
		super.onGameCreated();
		
		gameCreated = true;
		initGameIfReady();
	}

	/**
	 * Runs only once the database is open, the language is not "EN", the engine game exists and
	 * nothing is scheduled yet. The flag is set after posting, within this synchronized method, so
	 * no second caller can post it too. Inside, touch is off while games are built, the current
	 * game is started, and billing and offers are set up; the buy offer then appears whether the
	 * storage permission is granted or refused, but only after the menu tutorial and with GDPR
	 * accepted.
	 */
	private synchronized void initGameIfReady() {
		if (dbOpened && !currentLanguage.equals("EN") && gameCreated && !gameInitScheduled) {
			getEngine().runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					getLoggerSP().log("MainActivity initGame");
					
					originalTouchController = getEngine().getTouchController();
					disableTouch();
					createGamesResources();
					createGamesScenes();
					
					currentGameReadyToStart = true;
					startCurrentGame();
					
					initBilling();
					restoreBatchOffers();
					
					Runnable showBuyOfferDialogRunnable = new Runnable() {
						@Override
						public void run() {
							if(!menuActivity.isTutorialNeeded() && AppLibraryActivity.isGDPRAccepted(MainActivity.this)) {
								showBuyOfferDialogIfNecessary();
							}
						}
					};
					requestWriteExternalPermissionOrRun(showBuyOfferDialogRunnable, showBuyOfferDialogRunnable);
				}
			});
			gameInitScheduled = true;
		}
	}

	/**
	 * Swaps in a touch controller that ignores every event; enableTouch brings back the controller
	 * saved at initialisation.
	 */
	public void disableTouch() {
		getEngine().setTouchController(new ITouchController() {
			@Override
			public void onHandleMotionEvent(MotionEvent event) {}
			
			@Override
			public void onUpdate(float secondsElapsed) {}
			
			@Override
			public void reset() {}
			
			@Override
			public void setTouchEventCallback(ITouchEventCallback callback) {}
		});
	}

	public void enableTouch() {
		getEngine().setTouchController(originalTouchController);
	}

	public GamesWheel getGamesWheel() {
		return gamesWheel;
	}

	public ResultDialog getResultDialog() {
		return resultDialog;
	}

	public boolean isResultDialogShowing() {
		return resultDialog != null && resultDialog.isShowing();
	}

	public Tutorial getTutorial() {
		return tutorial;
	}

	public TapToStartScene getTapToStartScene() {
		return tapToStartScene;
	}

	public MenuActivity getMenuActivity() {
		return menuActivity;
	}

	/**
	 * Resets the progress before setting the scene, so the bar never shows the previous load.
	 */
	public void showLoadingScene() {
		loadingScene.resetLoadingProgress();
		getEngine().setScene(loadingScene);
	}

	public boolean isLoadingSceneShowing() {
		return loadingScene != null && loadingScene.isShowing();
	}

	// LAUNCHING GAMES

	public void launchGame(GameTag gameTag) {
		getLoggerSP().log("MainActivity launchGame=" + gameTag);
		
		currentGame = games.get(gameTag);
		getLoggerSP().log("MainActivity launchGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		launchCurrentGame(true);
	}

	/**
	 * The current game is cast to LearningGameActivity, so this may be called only while a
	 * learning game is in front; its resources are cleaned while it stays suspended.
	 */
	public void launchExtraGame(GameTag gameTag) {
		getLoggerSP().log("MainActivity launchExtraGame=" + gameTag);
		
		learningGameInBackground = (LearningGameActivity) currentGame;
		currentGame.cleanResources();

		currentGame = games.get(gameTag);
		getLoggerSP().log("MainActivity launchExtraGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		
		currentGame.setLaunchedAsExtra(true);
		launchCurrentGame(true);
	}

	/**
	 * After the scheduled delay, the extra game is cleaned and cleared of its extra flag, and the
	 * suspended learning game becomes current again and reloads its resources.
	 * startResumedLearningGame is tried at once and again by the atlas listener until every new
	 * atlas has loaded.
	 */
	@Override
	public void resumeLearningGame() {
		showLoadingScene();
		disableTouch();

		getEngine().scheduleRunnable(2, new Runnable() {
			@Override
			public void run() {
				currentGame.cleanResources();
				currentGame.setLaunchedAsExtra(false);
				
				currentGame = learningGameInBackground;
				getLoggerSP().log("MainActivity resumeLearningGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
				
				resumedLearningGameReadyToStart = true;

				currentGameAtlasesToLoad.clear();
				currentGame.loadResources(true);

				startResumedLearningGame();
			}
		});
	}

	/**
	 * Resumes the learning game only when a resume is pending and no atlas is still loading;
	 * clearing both the reference and the flag makes later listener calls do nothing.
	 */
	private void startResumedLearningGame() {
		synchronized (this) {
			if (resumedLearningGameReadyToStart && currentGameAtlasesToLoad.isEmpty()) {
				learningGameInBackground.resumeAfterExtraGame();
				learningGameInBackground = null;

				resumedLearningGameReadyToStart = false;

				enableTouch();
			}
		}
	}

	/**
	 * Before any game exists, the answer comes from whether the restored save holds a suspended
	 * learning game.
	 */
	@Override
	public boolean isExtraGameLaunched() {
		return currentGame != null ? currentGame.isLaunchedAsExtra() : save != null && save.learningGameInBackgroundSave != null;
	}

	/**
	 * A game needing its tutorial gets the tutorial, otherwise one needing tap-to-start gets that
	 * screen, otherwise it starts: a fresh launch with no save into a game that needs its tutorial
	 * returns TUTORIAL_SHOWED. After a restore, a pauseable game opens paused with the pause
	 * dialog. Touch comes back on only on the path that actually starts.
	 */
	private StartGameResult startCurrentGame() {
		synchronized (this) {
			StartGameResult startGameResult = StartGameResult.NOT_STARTED;
			if (currentGameReadyToStart && currentGameAtlasesToLoad.isEmpty()) {
				getLoggerSP().log("MainActivity startCurrentGame");
				
				setPauseable(currentGame != menuActivity);

				// without a saved game state both flags allow showing the tutorial / tap-to-start screen
				boolean tutorialShown = save == null || save.gameSave == null || save.gameSave.isTutorialShown();
				boolean tapToStartShown = save == null || save.gameSave == null || save.gameSave.isTapToStartShown();
				// The save is dropped here, so later starts in this session use the default flags.
				save = null;

				if (tutorialShown && currentGame.isTutorialNeeded()) {
					startGameResult = StartGameResult.TUTORIAL_SHOWED;
					currentGame.startTutorial();
				} else if (tapToStartShown && currentGame.isTapToStartNeeded()) {
					startGameResult = StartGameResult.TAP_TO_START_SHOWED;
					currentGame.showTapToStartScene();
				} else {
					startGameResult = StartGameResult.STARTED;
					currentGame.start();
				}

				currentGameReadyToStart = false;

				if (isPauseable()) {
					if (restored) {
						startGameResult = StartGameResult.STARTED_PAUSED;
						setPaused(true);
						showPauseDialog();
					}
				}

				// Cleared after one use, so only the first start after a restore is paused.
				restored = false;

				enableTouch();
			}
				
			return startGameResult;
		}
	}

	/**
	 * Runs after the loading scene appears. The pending atlases are cleared before loading, the
	 * scene is built on first launch only, and the game is reset before the start attempt.
	 * setPauseable runs last, so the caller's value overrides the one startCurrentGame set.
	 */
	private void launchCurrentGame(final boolean pauseable) {
		showLoadingScene();

		getEngine().scheduleRunnable(2, new Runnable() {
			@Override
			public void run() {
				getLoggerSP().log("MainActivity launchCurrentGame");
				
				disableTouch();
				currentGameAtlasesToLoad.clear();

				currentGame.loadResources(true);
				if (!currentGame.isCreated()) {
					createGameScene(currentGame);
				}

				currentGame.reset();
				currentGameReadyToStart = true;
				startCurrentGame();
				setPauseable(pauseable);
			}
		});
	}

	@Override
	protected void onRestartGame() {
		currentGame.restart();
	}

	/**
	 * Posted to the update thread: the finished game is cleaned, the menu becomes current, and it
	 * is launched as not pauseable.
	 */
	public void finishCurrentGame() {
		getEngine().runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				currentGame.onGameFinished();
				currentGame.cleanResources();
				currentGame.setLaunchedAsExtra(false);
				
				currentGame = menuActivity;
				getLoggerSP().log("MainActivity finishCurrentGame currentGame=menuActivity explicit");
				
				launchCurrentGame(false);
			}
		});
	}

	/**
	 * The base back handling runs only when there is no game, or when the game did not use the key
	 * and neither the result dialog nor the loading scene is up.
	 */
	@Override
	public void onBackPressed() {
		if(currentGame == null || (!currentGame.onBackPressed() && !isResultDialogShowing() && !isLoadingSceneShowing())) {
			super.onBackPressed();
		}
	}

	/**
	 * Pausing is refused while a result dialog is showing, was showing in the restored state, or
	 * while a game is loading.
	 */
	@Override
	protected boolean isPauseAvailable() {
		boolean isResultDialogShown = save != null && save.gameSave != null && save.gameSave.isResultDialogShown();
		return !isResultDialogShowing() && !isResultDialogShown && !isLoadingSceneShowing();
	}

	/**
	 * Unpauses, returns to the menu and hides the overlays; the first exit offers the rating
	 * dialog, and later exits show the post-game ad instead.
	 */
	@Override
	public void onGameExit() {
		setPaused(false);
		finishCurrentGame();

		if (resultDialog != null) {
			resultDialog.hide();
		}

		if (tutorial != null) {
			tutorial.hide();
		}

		AdManager.hideBannerAd();
		AdManager.hideSmartBannerAd();

		if (!isRateDialogEverShown()) {
			showRateDialogIfPossible(false);
		} else {
			AdManager.showPostGamesAdIfNecessary(this);
		}
	}

	// OTHER

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Checks the thread name: code already on the engine update thread runs inline at once, and
	 * code on any other thread is queued.
	 */
	public void runOnUpdateThreadIfNecessary(final Runnable pRunnable, final boolean pSynchronized) {
		if("UpdateThread".equals(Thread.currentThread().getName())) {
			pRunnable.run();
		} else {
			super.runOnUpdateThread(pRunnable, pSynchronized);
		}
	}

	// SAVE AND RESTORE

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Save save = new Save();

		getLoggerSP().log("MainActivity onSaveInstanceState currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		
		if (currentGame != null) {
			save.currentGameTag = currentGame.getTag();
			if (currentGame.isCreated() && !isLoadingSceneShowing()) {
				save.gameSave = currentGame.save();
				save.gameSave.setTutorialShown(currentGame.isTutorialShown());
				save.gameSave.setTapToStartShown(currentGame.isTapToStartShown());
				save.gameSave.setResultDialogShown(isResultDialogShowing());
			}
		}

		if (learningGameInBackground != null) {
			save.learningGameInBackgroundTag = learningGameInBackground.getTag();
			save.learningGameInBackgroundSave = learningGameInBackground.save();
		}

		save.menuSave = menuActivity != null && menuActivity.isCreated() ? menuActivity.save() : null;

		save.pauseable = isPauseable();

		save.firstWord = wordsToLearn != null && !wordsToLearn.isEmpty() ? wordsToLearn.get(0) : null;
		save.lastQuestionIds = learningCommonObjects != null ? learningCommonObjects.getLastWordsIDs().save() : null;
		
		outState.putSerializable(SAVE_KEY, save);

		restored = false;
		super.onSaveInstanceState(outState);
	}

	/**
	 * restored is set even without a bundle, and startCurrentGame uses it to open a pauseable game
	 * paused.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			save = (Save) savedInstanceState.getSerializable(SAVE_KEY);
			setPauseable(save.pauseable);
			savedWord = save.firstWord;
		}

		restored = true;
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The database gets an empty code for "EN" and the code itself otherwise. Subjects already
	 * loaded are updated in place rather than replaced, so other holders of those Subject objects
	 * see the new names.
	 */
	@Override
	public void onLanguageChanged(String oldLanguage, String language) {
		setUpdateWords(true);
		getDBHelper().getDBSelect().setCurrentLanguage("EN".equals(language) ? "" : language);
		
		Map<Integer, Subject> subjects = getDBHelper().getDBSelect().getSubjects();
		if(this.subjects == null) {
			this.subjects = subjects;
		} else {
			for(Map.Entry<Integer, Subject> entry : this.subjects.entrySet()) {
				entry.getValue().set(subjects.get(entry.getKey()));
			}
		}

		// The pause-dialog labels and social-post texts are strings in the base class, refreshed
		// here so that later dialogs and posts use the new language.
		resumeString = getString("pause_dialog_resume");
		restartString = getString("pause_dialog_restart");
		skipString = getString("pause_dialog_skip");
		menuString = getString("pause_dialog_menu");
		
		if(pauseTextsAggr != null)
			pauseTextsAggr.reset(BASE_FONT_SIZE);
		
		fbNetworkErrorString = getString("facebook_network_error");
		fbInviteOfflineString = getString("facebook_invite_offline");
		fbInvitePostedString = getString("facebook_invite_posted");
		fbInvitePostName = getString("facebook_invite_post_name");
		fbInvitePostCaption = getString("facebook_invite_post_caption");
		fbInvitePostDescription = getString("facebook_invite_post_description");
		fbInviteSentString = getString("facebook_invite_sent");
		fbScorePostName = getString("facebook_invite_post_name");
		fbScorePostCaption = getString("facebook_invite_post_caption");
		fbScorePostDescription = getString("facebook_score_post_description");
		fbScorePostedString = getString("facebook_score_posted");
		fbScoreOfflineString = getString("facebook_score_offline");

		if(gamesWheel != null) {
			gamesWheel.onLanguageChanged(oldLanguage, language);
		}

		if(resultDialog != null) {
			resultDialog.onLanguageChanged(oldLanguage, language);
		}

		if(tapToStartScene != null) {
			tapToStartScene.onLanguageChanged(oldLanguage, language);
		}

		if (loadingScene != null) {
			loadingScene.onLanguageChanged(oldLanguage, language);
		}
		
		// The reminder text is stored for the current user in the new language.
		NotificationHelper.setNotificationText(this, currentUserID, getString("notification_text"));
	}

	@Override
	protected String getBillingEncodedPublicKey() {
		return "BILLING_PUBLIC_KEY_PLACEHOLDER";
	}

	@Override
	protected void unlockSomeItems(List<Integer> itemIds) {}

	@Override
	protected void onUnlockSomeItems() {}

	@Override
	protected void onUnlockAllItems() {}
}
