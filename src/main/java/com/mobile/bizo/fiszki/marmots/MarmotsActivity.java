/*
 * Runs a listening vocabulary game in which marmots pop up from holes, each holding a word, and
 * the player taps the one that matches the shown question before a countdown ends. Only words
 * whose sound is available are used. loadResources builds the atlases and sounds, and createScene
 * builds the layered scene, HUD bars and timers; reset zeroes state, and start calls
 * checkHealthAndProceed, which either ends the game or calls showNextQuestion. A tap or a timeout
 * calls onAnswer, which scores and either launches the extra game or chains hide and next-question
 * timers back into checkHealthAndProceed. The answered flag is shared by all of these and gates
 * the timers and onAnswer.
 */
package com.mobile.bizo.fiszki.marmots;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AudioChecker;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.WordsSoundManager;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Word;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class MarmotsActivity extends LearningGameActivity {

	/**
	 * Area in scene coordinates, which appear to be 800x480 going by the HUD placement, inside
	 * which MarmotManager places the holes.
	 */
	private static final RectF MARMOTS_SPAWN_AREA = new RectF(75, 90, 730, 425);

	/**
	 * Countdown tick in seconds; also the window width that isAnswerEliminationTime uses to fire
	 * one elimination per threshold.
	 */
	private static final float QUESTION_TIMER_RESOLUTION = 0.1f;
	/**
	 * lifeIndicator shows lifesRemaining as its tile index, so lifes.png, cut into 4 tiles, covers
	 * the values 0 to 3.
	 */
	private static final int LIFES_COUNT = 3;

	private static final int LAYER_BACKGROUND = 0;
	private static final int LAYER_MARMOTS = 1;
	private static final int LAYER_HUD = 2;
	/**
	 * One child Entity is created per index and children draw in attach order, so entities under
	 * LAYER_HUD draw above marmots, which draw above the background.
	 */
	private static final int LAYER_COUNT = 4;

	/**
	 * True whenever no question is open: after reset, and from onAnswer until showNextQuestion.
	 * While true, onAnswer returns early and the countdown and the points decay do nothing.
	 */
	private boolean answered;
	/**
	 * points is the value of the current question, shrinking over time and set to a negative value
	 * on a wrong answer; score is the running total.
	 */
	private int lifesRemaining, points;
	/**
	 * Seconds left for the current question, counted down in QUESTION_TIMER_RESOLUTION steps and
	 * never below 0.
	 */
	private float questionTime;

	private TimerHandler decreasingPointsTimerHandler, questionTimeTimerHandler, marmotsHideTimerHandler, nextQuestionTimerHandler;

	private AligningLimitedText levelText, pointsText, questionText, answerText, questionTimeText;
	private TiledSprite lifeIndicator, pointsPlace, clockPlace;
	private Sprite background, levelPlace, extraBarPlace;
	private ProgressIndicator levelIndicator, extraIndicator;
	private TextureRegion backgroundTextureRegion, levelPlaceTextureRegion;
	private TiledTextureRegion holeTextureRegion, speakerTextureRegion, marmot0TextureRegion, marmot1TextureRegion,
			marmot2TextureRegion, marmot3TextureRegion, goodAnswerAnimationTextureRegion, lifesTextureRegion,
			pointsPlaceTextureRegion, clockPlaceTextureRegion;
	private TextureRegion levelBarItem0TextureRegion, levelBarItem1TextureRegion, extraBarTextureRegion, extraBarItem0TextureRegion,
			extraBarItem1TextureRegion;
	private BuildableBitmapTextureAtlas backgroundTextureAtlas, hudTextureAtlas, marmotsTextureAtlas;

	private MarmotManager marmotManager;

	private boolean lowSoundWarningShowed;

	private Sound wrongAnswerSound, correctAnswerSound, holeSound;

	public MarmotsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	/**
	 * Bonus seconds on top of the time MarmotManager needs to present the question: 11 at level 1,
	 * 10 at level 2, and a floor of 3 from level 9 on.
	 */
	private float getExtraTimeForQuestion(int level) {
		return Math.max(3, 12 - level);
	}

	/**
	 * Remaining-time threshold for the first hint; at level 1 it is 11 * 0.8 = 8.8 seconds left.
	 */
	private float getFirstWrongAnswerEliminationTime() {
		return getExtraTimeForQuestion(level) * 0.8f;
	}

	/**
	 * Second hint threshold; at level 1 it is 11 * 0.3 = 3.3 seconds left.
	 */
	private float getSecondWrongAnswerEliminationTime() {
		return getExtraTimeForQuestion(level) * 0.3f;
	}

	@Override
	protected Word chooseQuestionWord(List<Word> words, Set<Integer> answersIDs, boolean repeatable) {
		if (words.isEmpty()) {
			return null;
		}
		// Falls back to the last acceptable word that was already used
		Word fallbackWord = null;
		for (Word word : words) {
			if (isWordAcceptable(word)) {
				if (!answersIDs.contains(word.getWordID())) {
					return word;
				}
				fallbackWord = word;
			}
		}
		return fallbackWord;
	}

	@Override
	protected Word loadWordOfType(String wordType, Set<String> wordsAlreadyInQuestion) {
		// Queries with the last flag false first and repeats the same query with it true only when
		// no returned word has an available sound; null comes back if both passes fail.
		List<Word> words = mainActivity.getDBHelper().getDBSelect().getWordsOfType(3, wordType, wordsAlreadyInQuestion, false);
		Word word = getFirstAcceptableWord(words);
		if (word == null) {
			words = mainActivity.getDBHelper().getDBSelect().getWordsOfType(3, wordType, wordsAlreadyInQuestion, true);
			word = getFirstAcceptableWord(words);
		}
		return word;
	}

	@Override
	protected Word loadSimilarWord(Word orgWord, Set<String> wordsAlreadyInQuestion) {
		// Same two-pass lookup as loadWordOfType, but for words the database reports as similar to
		// orgWord.
		List<Word> words = mainActivity.getDBHelper().getDBSelect().getSimilarWords(3, orgWord, wordsAlreadyInQuestion, false);
		Word word = getFirstAcceptableWord(words);
		if (word == null) {
			words = mainActivity.getDBHelper().getDBSelect().getSimilarWords(3, orgWord, wordsAlreadyInQuestion, true);
			word = getFirstAcceptableWord(words);
		}
		return word;
	}

	@Override
	protected List<Word> loadRandomWords(int count, Set<String> wordsAlreadyInQuestion) {
		List<Word> randomWords = new ArrayList<Word>();
		// Over-fetches because words without sound are skipped: count 10 still queries 50, and
		// count 40 queries 80.
		int limit = Math.max(50, count * 2);
		List<Word> words = mainActivity.getDBHelper().getDBSelect().getRandomWords(limit, wordsAlreadyInQuestion, false);
		for (Word word : words) {
			if (isWordAcceptable(word)) {
				randomWords.add(word);
				if (randomWords.size() >= count) {
					return randomWords;
				}
			}
		}
		// Reached only when the first pass found fewer than count usable words; the second pass
		// keeps adding to the same list, so the result may still be shorter than count.
		words = mainActivity.getDBHelper().getDBSelect().getRandomWords(limit, wordsAlreadyInQuestion, true);
		for (Word word : words) {
			if (isWordAcceptable(word)) {
				randomWords.add(word);
				if (randomWords.size() >= count) {
					break;
				}
			}
		}
		return randomWords;
	}

	/**
	 * Linear scan returning null when no word in the list has an available sound.
	 */
	private Word getFirstAcceptableWord(List<Word> words) {
		for (Word word : words) {
			if (isWordAcceptable(word)) {
				return word;
			}
		}
		return null;
	}

	private boolean isWordAcceptable(Word word) {
		return WordsSoundManager.isWordSoundAvailable(word, mainActivity);
	}

	@Override
	public void loadResources(boolean loadTextures) {
		// The factory's asset path is static, so it must be set before the createFromAsset calls
		// below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/marmots/");

		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		marmotsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);

		// Regions are only placed into the atlases here; they get pixels when the atlas is built
		// below.
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets,
				"background.png");
		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "level_place.png");
		levelBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets,
				"level_bar_item0.png");
		levelBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets,
				"level_bar_item1.png");
		extraBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "extra_bar.png");
		extraBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets,
				"extra_bar_item0.png");
		extraBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets,
				"extra_bar_item1.png");
		// Tiled regions are split into columns x rows frames, for example 4x1 lives frames and 5x3
		// frames per marmot sheet.
		lifesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "lifes.png", 4, 1);
		pointsPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets,
				"points_place.png", 2, 1);
		clockPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "clock_place.png",
				2, 1);

		holeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "hole.png", 9, 1);
		speakerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "speaker.png", 2,
				1);
		marmot0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot0.png", 5,
				3);
		marmot1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot1.png", 5,
				3);
		marmot2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot2.png", 5,
				3);
		marmot3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot3.png", 5,
				3);
		goodAnswerAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets,
				"good_answer_animation.png", 9, 3);

		// When loadTextures is false the regions are still defined but the atlases are not built
		// here. A build failure is logged and loading goes on.
		if (loadTextures) {
			try {
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				marmotsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		// A failure while loading one sound is logged and leaves the sounds after it unassigned.
		SoundFactory.setAssetBasePath("sfx/marmots/");
		try {
			wrongAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "fail.ogg");
			correctAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "success.ogg");
			holeSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "hole.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
		super.loadResources(loadTextures);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);

		// Creates the layer entities that the getChildByIndex calls below depend on; attaching
		// must happen in index order.
		for (int i = 0; i < LAYER_COUNT; i++) {
			gameScene.attachChild(new Entity());
		}

		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(background);

		levelPlace = new Sprite(800 - levelPlaceTextureRegion.getWidth(), 55, levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelPlace);

		levelText = new AligningLimitedText(levelPlace.getX() + 34, levelPlace.getY() + 25, mainActivity.getFont(), 2, "", 3,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setMaxSize(35, 30);
		levelText.setColor(0.17f, 0.18f, 0.16f, 1);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelText);

		float yMod = mainActivity.getHeightRatio();

		float barHeight = levelBarItem0TextureRegion.getHeight();
		// Twelve level segments stacked upward: the base sits 11 bar heights below the top of
		// levelPlace plus an offset, and the negative step moves each next item up, trimmed by the
		// remainder of barHeight against the height ratio.
		DiscreteProgressBar levelProgressBar = new DiscreteProgressBar(levelPlace.getX() + levelPlace.getWidth() * 0.5f, levelPlace.getY()
				+ barHeight * 11 + 78, 0, -barHeight + barHeight % yMod, 12, new TextureRegion[] { levelBarItem0TextureRegion,
				levelBarItem1TextureRegion }, null, vboManager);
		levelIndicator = new ProgressIndicator(levelProgressBar, engine, gameScene);
		// Filling the level bar is the only path into onNextLevel, which then empties the bar
		// again.
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float newProgress) {
			}

			@Override
			public void onProgressFilled() {
				onNextLevel();
			}
		});
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelProgressBar);

		extraBarPlace = new Sprite(0, 102, extraBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraBarPlace);

		barHeight = extraBarItem0TextureRegion.getHeight() + 3;
		DiscreteProgressBar extraProgressBar = new DiscreteProgressBar(extraBarPlace.getX() + 10, extraBarPlace.getY() + barHeight * 11
				+ 22, 0, -barHeight, 12, new TextureRegion[] { extraBarItem0TextureRegion, extraBarItem1TextureRegion }, null, vboManager);
		extraIndicator = new ProgressIndicator(extraProgressBar, engine, gameScene);
		// Filling the extra bar only raises launchExtraGame; onAnswer later consumes the flag,
		// clears it and starts the extra game.
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float newProgress) {
			}

			@Override
			public void onProgressFilled() {
				launchExtraGame = true;
			}
		});
		// The per-second loss is split into ten steps of 0.1 seconds, so the bar drains smoothly
		// at the same total rate.
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10, 0.1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraProgressBar);

		lifeIndicator = new TiledSprite(5, 62, lifesTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeIndicator);

		pointsPlace = new TiledSprite((800 - pointsPlaceTextureRegion.getWidth()) / 2, 7, pointsPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsPlace);

		// pointsText and scoreText are children of pointsPlace, so their positions are local to
		// that sprite.
		pointsText = new AligningLimitedText(133, pointsPlace.getHeight() / 2, mainActivity.getFont(), 2, "", 5,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setMaxSize(pointsPlace.getWidth() * 0.85f, pointsPlace.getHeight() * 0.7f);
		pointsPlace.attachChild(pointsText);

		// scoreText is declared by the superclass, hence the cast to reach setMaxSize.
		scoreText = new AligningLimitedText(50, pointsPlace.getHeight() / 2, mainActivity.getFont(), 2, "", 10, HorizontalAlign.CENTER,
				VerticalAlign.CENTER, vboManager);
		((AligningLimitedText) scoreText).setMaxSize(85, pointsPlace.getHeight() * 0.7f);
		pointsPlace.attachChild(scoreText);

		questionText = new AligningLimitedText(155, 22, mainActivity.getFont(), 2, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER,
				vboManager);
		questionText.setMaxSize(250, 40);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(questionText);

		// The answer line stays empty while a question is open, and onAnswer fills it with the
		// correct answer.
		answerText = new AligningLimitedText(400, 65, mainActivity.getFont(), 2, "", getMaxQuestionLength(), HorizontalAlign.CENTER,
				VerticalAlign.CENTER, vboManager);
		answerText.setMaxSize(400, 35);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(answerText);

		marmotManager = new MarmotManager(gameScene.getChildByIndex(LAYER_MARMOTS), MARMOTS_SPAWN_AREA, new TiledTextureRegion[] {
				marmot0TextureRegion, marmot1TextureRegion, marmot2TextureRegion, marmot3TextureRegion }, holeTextureRegion,
				speakerTextureRegion, goodAnswerAnimationTextureRegion, vboManager, new WordsSoundMediaPlayer(mainActivity));
		// Each click area must be registered on the scene, or taps never reach MarmotManager and
		// onMarmotClicked never fires.
		for (ITouchArea touchArea : marmotManager.getClickAreas()) {
			gameScene.registerTouchArea(touchArea);
		}
		marmotManager.setMarmotManagerListener(new MarmotManager.MarmotManagerListener() {
			@Override
			public void onMarmotClicked(ExtendedMarmot clickedMarmot) {
				onAnswer(clickedMarmot);
			}

			@Override
			public void onMarmotShowing(ExtendedMarmot marmot) {
				playSound(holeSound);
			}
		});

		clockPlace = new TiledSprite((800 - clockPlaceTextureRegion.getWidth()) / 2, 480 - clockPlaceTextureRegion.getHeight() - 5,
				clockPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(clockPlace);

		questionTimeText = new AligningLimitedText(clockPlace.getWidth() / 2, clockPlace.getHeight() * 0.4f, mainActivity.getFont(), 2,
				"", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionTimeText.setMaxSize(clockPlace.getWidth() * 0.8f, clockPlace.getHeight() * 0.7f);
		clockPlace.attachChild(questionTimeText);

		// Ticks every 0.1 seconds but pauses while the tap-to-start or tutorial overlay is shown
		// or after an answer. Reaching zero is treated as a wrong answer through onAnswer(null),
		// posted to the update thread. The two hint thresholds each remove one wrong marmot.
		questionTimeTimerHandler = new TimerHandler(QUESTION_TIMER_RESOLUTION, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (isTapToStartShown || isTutorialShown || answered) {
					return;
				}
				questionTime = Math.max(questionTime - QUESTION_TIMER_RESOLUTION, 0);
				setQuestionTime();
				if (questionTime <= 0) {
					engine.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							onAnswer(null);
						}
					});
				} else if (isAnswerEliminationTime(questionTime, getFirstWrongAnswerEliminationTime())
						|| isAnswerEliminationTime(questionTime, getSecondWrongAnswerEliminationTime())) {
					marmotManager.eliminateRandomWrongAnswer(currentQuestion.getCorrectAnswer());
				}
			}
		});
		gameScene.registerUpdateHandler(questionTimeTimerHandler);

		// The 60-second period is only a placeholder until showNextQuestion sets the real period.
		// Each firing takes one point off the open question, floored at 0.
		decreasingPointsTimerHandler = new TimerHandler(60, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (!answered) {
					points = Math.max(0, points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
		return gameScene;
	}

	@Override
	public void reset() {
		// Cancels a pending hide or next-question timer so that a schedule from the previous game
		// cannot open a question after the reset.
		gameScene.unregisterUpdateHandler(marmotsHideTimerHandler);
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);

		lifesRemaining = LIFES_COUNT;
		// Three lives means tile index 3 in lifes.png.
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		level = 1;
		score = 0;
		points = 0;
		setLevel();
		setScore();
		setPoints();

		pointsPlace.setCurrentTileIndex(0);
		clockPlace.setCurrentTileIndex(0);

		levelIndicator.setProgress(0);
		extraIndicator.setProgress(0);

		// Leaves the game idle: the timers do nothing and onAnswer ignores taps until
		// showNextQuestion clears the flag.
		answered = true;
		currentQuestion = null;
		questionText.setText("");
		answerText.setText("");

		questionTime = 0;
		setQuestionTime();

		marmotManager.hideAllInstantly();

		super.reset();
	}

	@Override
	protected void prestart() {
		super.prestart();
		showLowSoundVolumeWarningIfNecessary();
	}

	@Override
	public void start() {
		super.start();
		// Runs on the update thread. A new question is drawn only when currentQuestion is null, so
		// a question restored by load is shown again instead.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				checkHealthAndProceed(false, currentQuestion == null);
			}
		});
	}

	@Override
	public void onGameFinished() {
		// Clearing the flag lets the next game warn about low volume again.
		lowSoundWarningShowed = false;
		super.onGameFinished();
	}

	private void showLowSoundVolumeWarningIfNecessary() {
		// Warns at most once per game, when the system volume is below 0.2.
		if (!lowSoundWarningShowed && AudioChecker.getSystemSoundVolume(mainActivity) < 0.2f) {
			mainActivity.toastOnUIThread(mainActivity.getString("marmots_sound_warning"));
			lowSoundWarningShowed = true;
		}
	}

	/**
	 * Either draws a new question or re-shows the current one, then resets points, the HUD tiles
	 * and the countdown. The decay period spreads the points range over the whole time: with a
	 * 10-point range and 15 seconds, for example, one point goes every 1.5 seconds.
	 */
	private void showNextQuestion(boolean getNewQuestion) {
		currentQuestion = getNewQuestion ? getQuestion() : currentQuestion;
		questionText.setText(currentQuestion.getQuestion());
		answerText.setText("");
		points = getMaxPointsForLevel(level);
		setPoints();
		pointsPlace.setCurrentTileIndex(0);
		clockPlace.setCurrentTileIndex(0);
		questionTime = marmotManager.getShowQuestionDuration(currentQuestion) + getExtraTimeForQuestion(level);
		setQuestionTime();
		decreasingPointsTimerHandler.setTimerSeconds(questionTime / (float) (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		// reset restarts the decay period from now, so decay left over from the previous question
		// does not carry in.
		decreasingPointsTimerHandler.reset();
		marmotManager.showQuestion(currentQuestion);
		// Cleared last so that the timers and onAnswer only ever see a fully set up question.
		answered = false;
	}

	/**
	 * A null marmot means the countdown ran out, which always counts as wrong. Every answer plays
	 * out the same way: the answer is revealed, lives and bars are updated, it is scored and
	 * recorded in the database, and then the flow moves on.
	 */
	private void onAnswer(ExtendedMarmot marmot) {
		if (answered) {
			return;
		}
		answered = true;
		boolean correctAnswer = marmot == null ? false : marmot.getWord().getWord().equals(currentQuestion.getCorrectAnswer());

		answerText.setText(currentQuestion.getCorrectAnswer());
		marmotManager.onAnswer(marmot, currentQuestion.getCorrectAnswer());
		if (!correctAnswer) {
			// Lives never drop below 0; at 0, isGameLost stops the next checkHealthAndProceed.
			lifesRemaining = Math.max(0, lifesRemaining - 1);
			lifeIndicator.setCurrentTileIndex(lifesRemaining);
		}
		float levelProgressGain = getLevelProgressGain();
		// Checked before changeProgress: when this correct answer fills the level bar, the combo
		// scoring is skipped for it.
		boolean newLevel = correctAnswer && levelIndicator.getProgress() + levelProgressGain >= levelIndicator.getMaxProgress();
		if (!newLevel) {
			score += updateCombo(correctAnswer, points, getMaxPointsForLevel(level));
			setScore();
		}
		if (correctAnswer) {
			extraIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(getLevelProgressGain());
			playSound(correctAnswerSound);
		} else {
			playSound(wrongAnswerSound);
		}

		// Adds the question's points to score, or the penalty set by updatePoints after a wrong
		// answer.
		updatePoints(correctAnswer);
		clockPlace.setCurrentTileIndex(correctAnswer ? 0 : 1);
		updateRepetitionInDB(currentQuestion, correctAnswer);

		// Wrong answers keep the marmots up longer. The hide then waits 1.5 or 2.5 seconds, and
		// the next question follows 0.75 seconds later.
		float hideDelay = correctAnswer ? 0.5f : 1.5f;
		// The extra-game path schedules no next question here; the bar is emptied and the level's
		// extra-game bonus is added to score at once.
		if (launchExtraGame) {
			extraIndicator.setProgress(0);
			launchExtraGame = false;
			int gainScore = getExtraGamePointsForLevel(level);
			launchExtraGameDelayed(gainScore);
			score += gainScore;
			setScore();
		} else {
			scheduleNextQuestion(1 + hideDelay, 0.75f);
		}
	}

	/**
	 * A wrong answer replaces points with minus the level maximum (a maximum of 10 shows "-10"),
	 * and score is clamped so it never goes negative.
	 */
	private void updatePoints(boolean correct) {
		pointsPlace.setCurrentTileIndex(correct ? 0 : 1);
		points = correct ? points : -getMaxPointsForLevel(level);
		setPoints();
		score = Math.max(0, score + points);
		setScore();
	}

	/**
	 * Two chained one-shot timers: hideAll fires after hideDelay, and the next question is checked
	 * for a further delay later. Both are kept in fields so reset and onGameLost can cancel them.
	 */
	private void scheduleNextQuestion(float hideDelay, final float nextQuestionDelayAfterHide) {
		marmotsHideTimerHandler = new TimerHandler(hideDelay, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				marmotManager.hideAll();
				nextQuestionTimerHandler = new TimerHandler(nextQuestionDelayAfterHide, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						checkHealthAndProceed(true, true);
					}
				});
				gameScene.registerUpdateHandler(nextQuestionTimerHandler);
			}
		});
		gameScene.registerUpdateHandler(marmotsHideTimerHandler);
	}

	/**
	 * Raises the level, adds the level-up bonus to score and empties the level bar for the next
	 * level.
	 */
	private void onNextLevel() {
		++level;
		setLevel();
		int gainedPoints = getLevelUpPoints(level);
		showLevelUpText(gainedPoints);
		score += gainedPoints;
		setScore();
		levelIndicator.setProgress(0);
	}

	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}

	private void setPoints() {
		// Positive values get a leading plus; zero shows as "0", and negatives keep their own
		// minus.
		pointsText.setText((points > 0 ? "+" : "") + points);
	}

	private void setQuestionTime() {
		// Always shows one decimal with at least two integer digits: 8.8 seconds prints as "08.8".
		questionTimeText.setText(new DecimalFormat("00.0").format(questionTime));
	}

	/**
	 * showResultOnGameOver is false when called from start and true after a finished question;
	 * getNewQuestion decides whether showNextQuestion draws or reuses.
	 */
	private void checkHealthAndProceed(boolean showResultOnGameOver, boolean getNewQuestion) {
		if (isGameLost()) {
			onGameLost(showResultOnGameOver);
		} else {
			showNextQuestion(getNewQuestion);
		}
	}

	private void onGameLost(boolean showResultScreen) {
		// Drops a pending next-question timer before the result dialog is shown.
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		showResultDialog(score, showResultScreen);
	}

	@Override
	protected boolean isGameLost() {
		return lifesRemaining <= 0;
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_marmots0")).setArrowPos(0, 160, 50, 45);
			}
		});
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity
						.getTutorial()
						.clean()
						.setText(mainActivity.getString("tutorial_marmots1"))
						.setArrowPos(0, extraBarPlace.getX() + extraBarPlace.getWidth() + 10,
								extraBarPlace.getY() + extraBarPlace.getHeight() / 2, 0)
						.setArrowPos(1, levelPlace.getX() - 10, levelPlace.getY() + levelPlace.getHeight() / 2, 180);
			}
		});
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_marmots2"));
			}
		});
		return configs;
	}

	@Override
	public GameTag getTag() {
		return GameTag.MARMOTS;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(wrongAnswerSound, correctAnswerSound, holeSound));
		return sounds.toArray(new BaseAudioEntity[] {});
	}

	@Override
	public GameSave save() {
		MarmotsSave marmotsSave = new MarmotsSave();
		marmotsSave.level = level;
		marmotsSave.points = points;
		marmotsSave.score = score;
		marmotsSave.levelProgress = levelIndicator.getProgress();
		marmotsSave.extraProgress = extraIndicator.getProgress();
		marmotsSave.lifesRemaining = lifesRemaining;
		marmotsSave.answered = this.answered;
		marmotsSave.currentQuestion = currentQuestion;
		marmotsSave.lowSoundWarningShowed = lowSoundWarningShowed;
		return marmotsSave;
	}

	@Override
	public void load(GameSave gameSave) {
		// Any save not made by this class is rejected with IllegalArgumentException.
		if (!(gameSave instanceof MarmotsSave)) {
			throw new IllegalArgumentException();
		}
		MarmotsSave marmotsSave = (MarmotsSave) gameSave;
		level = marmotsSave.level;
		points = marmotsSave.points;
		score = marmotsSave.score;
		setLevel();
		setPoints();
		setScore();
		levelIndicator.setProgress(marmotsSave.levelProgress);
		extraIndicator.setProgress(marmotsSave.extraProgress);
		lifesRemaining = marmotsSave.lifesRemaining;
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		answered = marmotsSave.answered;
		lowSoundWarningShowed = marmotsSave.lowSoundWarningShowed;
		// The question is restored only when it was still open and no overlay is shown; otherwise
		// currentQuestion keeps its value, which reset leaves null, so start draws a new one.
		if (!isTutorialShown && !isTapToStartShown && !answered) {
			currentQuestion = marmotsSave.currentQuestion;
		}
	}

	/**
	 * True on the single tick where time first reaches or passes the threshold. With 8.8, a tick
	 * at 8.8 passes (8.9 > 8.8), and the next tick at 8.7 fails because 8.8 is not greater.
	 */
	private boolean isAnswerEliminationTime(float time, float answerEliminationTime) {
		return time <= answerEliminationTime && time + QUESTION_TIMER_RESOLUTION > answerEliminationTime;
	}

	/**
	 * Plain holder of the fields written by save and read back by load.
	 */
	private static class MarmotsSave extends GameSave {
		private Question currentQuestion;
		private int level;
		private int points;
		private int score;
		private boolean answered;
		private float extraProgress;
		private float levelProgress;
		private int lifesRemaining;
		private boolean lowSoundWarningShowed;
	}

	@Override
	protected void clean() {
	}
}
