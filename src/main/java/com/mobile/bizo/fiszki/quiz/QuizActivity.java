/*
 * Runs a timed multiple-choice quiz in which each correct answer uncovers one piece of a 4x4
 * puzzle board laid over a picture. showNextQuestion takes the next piece from the
 * remainingPuzzles queue, puts the question balloon over it, fills four answer buttons and starts
 * timers that count down the time, lower the points on offer and hide two wrong answers. onAnswer
 * stops those timers, scores the result, hides or tints the piece and schedules showNextQuestion
 * again. When the queue empties, wrongly answered pieces are retried until the board is clear,
 * which leads to onNextLevel or an extra game, and save and load capture board, level, score and
 * picture order so a run can resume.
 */
package com.mobile.bizo.fiszki.quiz;

import android.graphics.PointF;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AligningText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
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
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

public class QuizActivity extends LearningGameActivity {

	/**
	 * Indexes of the empty container entities attached in createScene; children of a later layer
	 * draw above earlier ones, and SENTINEL_LAYER is the number of layers.
	 */
	private static final int BACKGROUND_LAYER = 0;
	private static final int PICTURE_LAYER = 1;
	private static final int PUZZLE_LAYER = 2;
	private static final int COMMON_LAYER = 3;
	private static final int SENTINEL_LAYER = 4;

	/**
	 * Time for a question at level 1; getQuestionTimeForLevel lowers it by 0.4 s per level.
	 */
	private static final float DEFAULT_QUESTION_TIME_SEC = 5f;

	/**
	 * Delay between an answer and the next question, and between a solved board and the next
	 * level.
	 */
	private static final float NEXT_QUESTION_TIME_SEC = 2f;
	private static final float NEXT_LEVEL_TIME_SEC = 2f;

	public static final Color DEFAULT_ANSWER_TEXT_COLOR = new Color(0.149f, 0.149f, 0.149f, 1);
	public static final Color GOOD_ANSWER_TEXT_COLOR = new Color(1, 1, 1, 1);
	public static final Color WRONG_ANSWER_TEXT_COLOR = DEFAULT_ANSWER_TEXT_COLOR;
	public static final Color CORRECTED_ANSWER_TEXT_COLOR = GOOD_ANSWER_TEXT_COLOR;
	private static final Color COMBO_LEVELUP_START_TEXTS_COLOR = Color.BLACK;

	private static final float ANSWER_FONT_SIZE = 32.0f;
	private static final float LEVEL_FONT_SIZE = 28.0f;
	private static final float SCORE_FONT_SIZE = 32.0f;
	private static final float QUESTION_FONT_SIZE = 32.0f;
	private static final float QUESTION_TIME_FONT_SIZE = 40.0f;

	private static final float LEVEL_PLACE_X = 24;
	private static final float LEVEL_PLACE_Y = 10;

	private static final float POINTS_PLACE_X = 663;
	private static final float POINTS_PLACE_Y = 15;

	private static final float QUESTION_TIME_CENTER_X = 586;
	private static final float SCORE_CENTER_Y = 40;

	/**
	 * Size of the shuffled pictureNumbers list; currentPictureNumber indexes that list and wraps
	 * at this count.
	 */
	private static final int PICTURES_COUNT = 24;
	/**
	 * With a single board, onNextLevel always yields board 0.
	 */
	private static final int BOARDS_COUNT = 1;
	/**
	 * Lives shown by lifesIndicator; refilled on each new level.
	 */
	private static final int LIFES_COUNT = 3;

	/**
	 * Set once the current question is answered or timed out; it blocks a second onAnswer and
	 * stops the point decrease.
	 */
	private boolean answered;
	/**
	 * points is what the current question is worth, starting at the level maximum and falling over
	 * time; lineWithCorrectAnswer is the button index 0 to 3 that holds the correct answer.
	 */
	private int points, lineWithCorrectAnswer;
	/**
	 * Seconds left for the current question, counted down in 0.5 s steps.
	 */
	private float questionTime;

	private int currentPictureNumber, currentBoardNumber;

	/**
	 * Counts the retry questions of this level, taken after the queue has run out while wrong
	 * pieces remain; isGameLost is true once it exceeds 2.
	 */
	private int extraAttempts;

	private ProgressIndicator lifesIndicator;

	private Sprite background, picture, levelPlace, pointsPlace, goodPointsPlace, wrongPointsPlace;
	private TextureRegion backgroundTextureRegion, answerTextureRegion, answerPressedTextureRegion, goodAnswerTextureRegion, wrongAnswerTextureRegion,
			correctedAnswerTextureRegion, questionPointerTextureRegion, levelPlaceTextureRegion, pointsTextureRegion, goodQuestionPointerTextureRegion, wrongQuestionPointerTextureRegion,
			lifeTextureRegion, lifeLostTextureRegion, goodPointsTextureRegion, wrongPointsTextureRegion;

	private Sound failSound, successSound;

	private TextureRegion pictureTextureRegion;
	/**
	 * Sixteen board pieces, indexed row * 4 + column.
	 */
	private TextureRegion[] puzzlesTextureRegions = new TextureRegion[16];
	private Puzzle[] puzzles = new Puzzle[16];
	private AnswerButton[] answers = new AnswerButton[4];
	private QuestionBalloon question;

	/**
	 * Queue of piece indexes still to be asked; its head is the piece of the question on screen,
	 * and onAnswer removes it.
	 */
	private LinkedList<Integer> remainingPuzzles = new LinkedList<Integer>();
	/**
	 * Pieces answered right (hidden) and wrong (tinted); wrong ones are put back into the queue
	 * one at a time.
	 */
	private Set<Integer> goodAnsweredPuzzles = new HashSet<Integer>(), wrongAnsweredPuzzles = new HashSet<Integer>();

	private Random random = new Random();

	private BuildableBitmapTextureAtlas backgroundTextureAtlas, pictureTextureAtlas, objectsTextureAtlas, puzzleTextureAtlas,
			sandTimerTextureAtlas;

	private TiledTextureRegion sandTimerRotateTextureRegion, sandTimerWrongTextureRegion, sandTimerGoodTextureRegion, sandTimerRunningTextureRegion;

	private AligningText levelText, pointsText, questionTimeText;

	private PointTextsPool pointTextsPool;

	/**
	 * Kept as fields so onAnswer, onGameLost and clean can unregister them.
	 */
	private TimerHandler nextQuestionTimerHandler, nextLevelTimerHandler, questionTimeTimerHandler,
			decreasingPointsTimerHandler, firstEliminationTimerHandler, secondEliminationTimerHandler;

	private SandTimer sandTimer;

	/**
	 * Shuffled order of picture file numbers, created lazily by getPictureNumbers and kept across
	 * levels, so no picture repeats until the index wraps.
	 */
	private List<Integer> pictureNumbers;

	public QuizActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	/**
	 * Get time for question in current level
	 * 
	 * @return duration in seconds
	 */
	private float getQuestionTimeForLevel(int level) {
		// Level 1 gives 5 s and level 5 gives 5 - 4 * 0.4 = 3.4 s; from level 10 on the formula
		// would go below 1.6 s (5 - 3.6 = 1.4), so the floor applies.
		return Math.max(1.6f, DEFAULT_QUESTION_TIME_SEC - (level - 1) * 0.4f);
	}

	private boolean isExtraGameAvailable(int level) {
		// True on levels 3, 6, 9 and so on.
		return level % 3 == 0;
	}

	/**
	 * Registers the sixteen piece images puzzle0.png to puzzle15.png of the current board on the
	 * puzzle atlas; the atlas is rebuilt only when build is true.
	 */
	private void loadPuzzle(boolean build) {
		// The folder depends on currentBoardNumber, so that field must be set before this runs.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/quiz/board" + currentBoardNumber + "/");

		// Clearing first keeps the previous board's pieces from being packed in beside the new
		// ones.
		puzzleTextureAtlas.clearTextureAtlasSources();
		for (int x = 0; x < 16; x++) {
			puzzlesTextureRegions[x] = BitmapTextureAtlasTextureRegionFactory.createFromAsset(puzzleTextureAtlas, assets,
					"puzzle" + x + ".png");
		}
		if (build) {
			try {
				// A failed build is logged and not rethrown.
				puzzleTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
	}

	/**
	 * Load from file picture currentPictureNumber
	 * 
	 * @param build
	 *            rebuild texture atlas?
	 */
	private void loadPicture(boolean build) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/quiz/pictures/");

		// Clearing first keeps the previous level's picture from being packed in with the new one.
		pictureTextureAtlas.clearTextureAtlasSources();

		// currentPictureNumber is a position in the shuffled list, not a file number; if that
		// entry is 17 the file is picture17.jpg.
		String name = String.valueOf(getPictureNumbers().get(currentPictureNumber)) + ".jpg";
		pictureTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(pictureTextureAtlas, assets,
				"picture" + name);
		if (build) {
			try {
				pictureTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
	}

	/**
	 * Takes atlases from the shared pool, registers every quiz image on them, loads the two sounds
	 * and lets the base class load its own resources last.
	 */
	@Override
	public void loadResources(boolean build) {

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/quiz/");

		// Separate atlases for objects, background, picture, puzzle pieces and sand timer let the
		// picture and puzzle atlases be cleared and rebuilt alone when the level changes.
		objectsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(2);
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		pictureTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);

		puzzleTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		sandTimerTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);

		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets,
				"background.png");
		answerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"answer.png");
		answerPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"answer_pressed.png");
		goodAnswerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"answer_good.png");
		wrongAnswerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"answer_wrong.png");
		correctedAnswerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"answer_corrected.png");

		pointsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"points.png");
		goodPointsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"points_good.png");
		wrongPointsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"points_wrong.png");
		questionPointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas,
				assets, "question_pointer.png");
		goodQuestionPointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas,
				assets, "question_pointer_good.png");
		wrongQuestionPointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas,
				assets, "question_pointer_wrong.png");
		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"level.png");

		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"life.png");
		lifeLostTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets,
				"life_lost.png");

		// Tiled regions are split into columns by rows of frames, e.g. time_running.png into 7 x 4
		// = 28 animation frames.
		sandTimerRotateTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(sandTimerTextureAtlas,
				assets, "time_rotate.png", 8, 1);
		sandTimerRunningTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
				sandTimerTextureAtlas, assets, "time_running.png", 7, 4);
		sandTimerGoodTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(sandTimerTextureAtlas,
				assets, "time_good.png", 6, 2);
		sandTimerWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(sandTimerTextureAtlas,
				assets, "time_wrong.png", 8, 1);

		// The picture atlas is built here even when build is false, while the puzzle atlas follows
		// the flag.
		loadPicture(true);
		loadPuzzle(build);
		if (build) {
			try {
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				sandTimerTextureAtlas
						.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		// Sound file names below are relative to this folder; a load failure is only logged.
		SoundFactory.setAssetBasePath("sfx/quiz/");

		try {
			successSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity,
					"success.ogg");
			failSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity,
					"fail.ogg");
		} catch (final IOException e) {
			Debug.e(e);
		}

		super.loadResources(build);
	}

	@Override
	public Scene createScene() {

		gameScene = new Scene();
		// Binds a touch to the area where it went down, so an answer button keeps receiving the
		// gesture even if the finger slides off it.
		gameScene.setTouchAreaBindingOnActionDownEnabled(true);

		// add entities for draw order sequence
		for (int x = 0; x < SENTINEL_LAYER; x++) {
			// These layer entities must exist before any getChildByIndex call below; each child's
			// index equals its layer constant.
			gameScene.attachChild(new Entity());
		}

		// Background picture
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(background);

		// Picture
		picture = new Sprite(31, 31, pictureTextureRegion, vboManager);
		gameScene.getChildByIndex(PICTURE_LAYER).attachChild(picture);

		// Puzzles
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Each piece is centred on a grid point 104 px apart starting at (83, 83): row i
				// and column j give centre (83 + 104j, 83 + 104i), so piece 6 (row 1, column 2) is
				// centred at (291, 187).
				puzzles[i * 4 + j] = new Puzzle(83 + j * 104 - puzzlesTextureRegions[i * 4 + j].getWidth() / 2f, 83
						+ i * 104 - puzzlesTextureRegions[i * 4 + j].getHeight() / 2f,
						puzzlesTextureRegions[i * 4 + j], vboManager);
				gameScene.getChildByIndex(PUZZLE_LAYER).attachChild(puzzles[i * 4 + j]);
			}
		}

		// Answers
		for (int i = 0; i < 4; i++) {
			// A final copy of the loop index lets each click listener pass its own button number
			// to onAnswer.
			final int finalI = i;
			// Buttons are stacked 68 px apart from y = 202 at x = 500.
			answers[i] = new AnswerButton(500, 202 + 68 * i, answerTextureRegion, answerPressedTextureRegion,
					goodAnswerTextureRegion, wrongAnswerTextureRegion, correctedAnswerTextureRegion,
					mainActivity.getFont(), 0.8f, vboManager);
			answers[i].setOnClickListener(new ButtonSprite.OnClickListener() {
				@Override
				public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
					QuizActivity.this.onAnswer(finalI);
				}
			});
			gameScene.getChildByIndex(COMMON_LAYER).attachChild(answers[i]);
		}

		// Question
		question = new QuestionBalloon(0, 0, questionPointerTextureRegion, goodQuestionPointerTextureRegion,
				wrongQuestionPointerTextureRegion,
				mainActivity.getFont(), 0.8f, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(question);

		// Level place
		levelPlace = new Sprite(LEVEL_PLACE_X, LEVEL_PLACE_Y, levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(levelPlace);

		// Level
		levelText = new AligningText(LEVEL_PLACE_X + levelPlaceTextureRegion.getWidth() / 2 - 2, LEVEL_PLACE_Y
				+ levelPlaceTextureRegion.getHeight() / 2, mainActivity.getFont(), 0.7f, "",
				5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(levelText);

		// Points place
		pointsPlace = new Sprite(POINTS_PLACE_X, POINTS_PLACE_Y, pointsTextureRegion, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(pointsPlace);
		goodPointsPlace = new Sprite(POINTS_PLACE_X, POINTS_PLACE_Y, goodPointsTextureRegion, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(goodPointsPlace);
		wrongPointsPlace = new Sprite(POINTS_PLACE_X, POINTS_PLACE_Y, wrongPointsTextureRegion, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(wrongPointsPlace);
		// The good and wrong plates sit exactly on the neutral points plate and start hidden;
		// showPlacePoints swaps them after an answer.
		showPlacePoints(false, false);

		// Points
		pointsText = new AligningText(730, SCORE_CENTER_Y,
				mainActivity.getFont(), 0.8f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER,
				vboManager);
		pointsText.setColor(Color.BLACK);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(pointsText);

		// Points texts pool
		pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(COMMON_LAYER), mainActivity.getFont(),
				0.7f, vboManager, mainActivity);

		// Score
		scoreText = new AligningLimitedText(580, SCORE_CENTER_Y, mainActivity.getFont(),
				0.8f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(scoreText);

		// Question time
		questionTimeText = new AligningText(QUESTION_TIME_CENTER_X, 112, mainActivity.getFont(), 1.0f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(questionTimeText);

		// Lifes indicator
		float hitPointWidth = lifeTextureRegion.getWidth() + 3;
		// Rounds the slot width down to a multiple of the width ratio, e.g. a 30 px life image
		// gives 33, which with a ratio of 2 becomes 32.
		hitPointWidth -= hitPointWidth % mainActivity.getWidthRatio();
		float hitPointHeight = 0;
		DiscreteProgressBar bar = new DiscreteProgressBar(540, 160, hitPointWidth,
				hitPointHeight, LIFES_COUNT, lifeTextureRegion, lifeLostTextureRegion, vboManager);
		// The indicator starts at LIFES_COUNT; onAnswer takes one life per wrong answer.
		lifesIndicator = new ProgressIndicator(bar, engine, gameScene);
		lifesIndicator.setMaxProgress(LIFES_COUNT);
		bar.setFlippedHorizontal(true);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(bar);

		// Sand timer
		sandTimer = new SandTimer(668, 72, sandTimerRunningTextureRegion,
				sandTimerRotateTextureRegion, sandTimerGoodTextureRegion, sandTimerWrongTextureRegion, gameScene,
				engine, vboManager);
		gameScene.getChildByIndex(COMMON_LAYER).attachChild(sandTimer);

		// Points decreasing timer handler
		decreasingPointsTimerHandler = new TimerHandler(60f, true, new ITimerCallback() {
			// The 60 s period set above is replaced in showNextQuestion before each question.
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Only an unanswered question loses points, and never below zero.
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
	protected Color getTapToStartTextColor() {
		return COMBO_LEVELUP_START_TEXTS_COLOR;
	}

	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}

	private void setPoints() {
		// A plus sign is added only for positive values, so 5 shows "+5", 0 shows "0" and -5 shows
		// "-5".
		pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
	}

	private void setQuestionTime() {
		// The cast binds before the division, so the seconds are truncated first: 4.5 s gives 4
		// and shows "00:04"; Locale.US fixes the digit format whatever the device locale.
		questionTimeText.setText(String.format(Locale.US,"%02d:%02d",(int)questionTime/60,(int)questionTime%60));
	}

	private void resetPictureNumbers() {
		pictureNumbers = new ArrayList<Integer>();
		for (int i = 0; i < PICTURES_COUNT; i++) {
			pictureNumbers.add(i);
		}

		Collections.shuffle(pictureNumbers);
	}

	private List<Integer> getPictureNumbers() {
		// Created on first use, so loadPicture works even before reset has run.
		if (pictureNumbers == null) {
			resetPictureNumbers();
		}
		return pictureNumbers;
	}

	/**
	 * Get screen coords of the puzzle center for question balloon
	 * 
	 * @param puzzleNumber
	 *            number of puzzle
	 * @return coordinates
	 */
	private PointF getQuestionPos(int puzzleNumber) {
		// The question balloon and the floating point texts are both placed at this centre.
		float x = puzzles[puzzleNumber].getX() + puzzles[puzzleNumber].getWidth() / 2;
		float y = puzzles[puzzleNumber].getY() + puzzles[puzzleNumber].getHeight() / 2;

		return new PointF(x, y);
	}

	/**
	 * Set up new level
	 * 
	 * @param levelUp
	 *            award level up points?
	 */
	private void onNextLevel(boolean levelUp) {

		// The picture index wraps to 0 after 23; from reset's -1 both indexes become 0.
		currentBoardNumber = (currentBoardNumber + 1) % BOARDS_COUNT;
		currentPictureNumber = (currentPictureNumber + 1) % PICTURES_COUNT;

		// Must follow the index change, because loadPicture reads currentPictureNumber.
		loadPicture(true);
		// Reset puzzle state
		remainingPuzzles.clear();
		// Refills the queue with all sixteen pieces in random order.
		for (int i = 0; i < 16; i++) {
			remainingPuzzles.add(i);
		}
		Collections.shuffle(remainingPuzzles);
		goodAnsweredPuzzles.clear();
		wrongAnsweredPuzzles.clear();
		// Every piece is shown again without its wrong-answer tint.
		for (Puzzle piece : puzzles) {
			piece.setColorShaderEnabled(false);
			piece.setVisible(true);
		}
		extraAttempts = 0;

		// The level-up award below is computed for the new level number.
		level++;
		setLevel();

		if (levelUp) {
			int levelPoints = getLevelUpPoints(level);
			showLevelUpText(levelPoints, COMBO_LEVELUP_START_TEXTS_COLOR);
			score += levelPoints;
			setScore();
		}
		// Lives are refilled for the new board.
		lifesIndicator.setProgress(LIFES_COUNT);
	}

	/**
	 * Shows next question
	 * 
	 * @param checkExtraGame
	 *            runs extra game for current level (if available)
	 * @param checkLevelUp
	 *            moves to the next level after a delay when the board is solved
	 */
	private void showNextQuestion(final boolean checkExtraGame, final boolean checkLevelUp) {

		// An empty queue means every piece has been asked; the board is solved only if none are
		// waiting for a retry.
		if (remainingPuzzles.isEmpty()) {
			if (wrongAnsweredPuzzles.isEmpty()) {
				// Hides the balloon and the correct answer, which stay visible after the last
				// answer.
				question.hide();
				answers[lineWithCorrectAnswer].hideAnswer();
				if (checkExtraGame) {
					// The extra game's points are added to the score at once, and the method
					// returns without posting another question.
					int extraGamePoints = getExtraGamePointsForLevel(level);
					launchExtraGameDelayed(extraGamePoints);
					score += extraGamePoints;
					setScore();
					return;
				} else if (checkLevelUp) {
					// After the delay the next level starts and its first question is asked with
					// both checks off, which takes the normal question path.
					nextLevelTimerHandler = new TimerHandler(NEXT_LEVEL_TIME_SEC, new ITimerCallback() {
						@Override
						public void onTimePassed(TimerHandler pTimerHandler) {
							onNextLevel(true);
							showNextQuestion(false, false);
						}
					});
					gameScene.registerUpdateHandler(nextLevelTimerHandler);
					return;
				}
				// Reached only when both checks are false: the level advances at once and the new
				// board's first question is shown below.
				onNextLevel(true);
			} else {
				// Each time this branch runs, one retry question is allowed; the first two times
				// go on, and the third time isGameLost becomes true and the game ends.
				extraAttempts++;
				if (isGameLost()) {
					onGameLost(true, true);
					return;
				}

				// retry one of the wrong answered puzzles
				int next = wrongAnsweredPuzzles.toArray(new Integer[]{})[random.nextInt(wrongAnsweredPuzzles
						.size())];
				// A random wrong piece moves from the wrong set back to the queue; if it is then
				// answered right it is hidden like any other piece.
				remainingPuzzles.add(next);
				wrongAnsweredPuzzles.remove(next);
			}
		}

		currentQuestion = getQuestion();

		// The head is only read here; onAnswer removes it.
		int next = remainingPuzzles.get(0);
		PointF pos = getQuestionPos(next);
		// The last flag is true for pieces in columns 0 and 1, the left half of the board: piece 5
		// (column 1) gives true, piece 6 (column 2) false.
		question.showQuestion(currentQuestion.getQuestion(), pos.x, pos.y, next % 4 < 2);

		List<String> answersList = currentQuestion.getShuffledAnswers();
		for (int i = 0; i < 4; i++) {
			// Found by text comparison; if two answers had the same text the later one would be
			// taken.
			if (answersList.get(i).equals(currentQuestion.getCorrectAnswer())) {
				lineWithCorrectAnswer = i;
			}

			answers[i].showAnswer(answersList.get(i));
			// Every button becomes touchable again; eliminations and onAnswer unregister them.
			gameScene.registerTouchArea(answers[i]);
		}

		points = getMaxPointsForLevel(level);
		setPoints();
		showPlacePoints(false, false);

		questionTime = getQuestionTimeForLevel(level);
		setQuestionTime();
		// Must come after the loop above, because the choice of answers to hide excludes
		// lineWithCorrectAnswer.
		scheduleElimination(questionTime);

		// Ticks every 0.5 s and at zero posts onAnswer(-1) as a timeout; the tick keeps repeating
		// at zero until onAnswer unregisters it, and the answered flag makes any extra posts do
		// nothing.
		questionTimeTimerHandler = new TimerHandler(0.5f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				questionTime = Math.max(questionTime - 0.5f, 0);
				setQuestionTime();
				if (questionTime <= 0) {
					engine.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							QuizActivity.this.onAnswer(-1);
						}
					});
				}
			}
		});
		gameScene.registerUpdateHandler(questionTimeTimerHandler);
		sandTimer.run(questionTime);
		// Spreads the drop from maximum to minimum points over the question time, e.g. a 5 s
		// question with 10 maximum and 5 minimum points loses one point per second.
		decreasingPointsTimerHandler.setTimerSeconds(questionTime
				/ (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		decreasingPointsTimerHandler.reset();
		// Cleared last, so the point decrease only begins once the question is fully set up.
		answered = false;
	}

	/**
	 * Schedule eliminating 2 wrong answers
	 * 
	 * @param time
	 *            duration of question
	 */
	private void scheduleElimination(float time) {
		// generate answers to elimination and schedule eliminations
		final List<Integer> answerNumbers = new ArrayList<Integer>();
		// After the next two steps this holds the three wrong button indexes in random order.
		for (int i = 0; i < 4; i++) {
			answerNumbers.add(i);
		}
		// Integer.valueOf makes remove drop the element with that value, not the element at that
		// index.
		answerNumbers.remove(Integer.valueOf(lineWithCorrectAnswer));
		Collections.shuffle(answerNumbers);

		// For a 5 s question this fires at 3.3 s and the second timer at 1.65 s, so two of the
		// three wrong answers are hidden before time runs out and one stays.
		firstEliminationTimerHandler = new TimerHandler(time * 0.66f, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				QuizActivity.this.eliminateAnswer(answerNumbers.get(0));
			}
		});
		gameScene.registerUpdateHandler(firstEliminationTimerHandler);

		secondEliminationTimerHandler = new TimerHandler(time * 0.33f, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				QuizActivity.this.eliminateAnswer(answerNumbers.get(1));
			}
		});
		gameScene.registerUpdateHandler(secondEliminationTimerHandler);
	}

	/**
	 * Eliminate one wrong answer
	 * 
	 * @param i
	 *            index of answer
	 */
	private void eliminateAnswer(int i) {
		// Unregistering keeps a hidden button from being clicked.
		gameScene.unregisterTouchArea(answers[i]);
		answers[i].hideAnswer();
	}

	private void showPlacePoints(boolean visible, boolean answeredGood) {
		if (!visible) {
			goodPointsPlace.setVisible(false);
			wrongPointsPlace.setVisible(false);
		} else {
			if (answeredGood) {
				goodPointsPlace.setVisible(true);
				wrongPointsPlace.setVisible(false);
			} else {
				wrongPointsPlace.setVisible(true);
				goodPointsPlace.setVisible(false);
			}
		}
	}

	/**
	 * Attempt answer
	 * 
	 * @param ans
	 *            index of answered answer
	 */
	private void onAnswer(int ans) {
		// Stops a click and a timeout from both scoring the same question.
		if (answered) {
			return;
		}
		answered = true;
		// Stops the countdown and pending eliminations so they cannot act after the answer.
		gameScene.unregisterUpdateHandler(questionTimeTimerHandler);
		gameScene.unregisterUpdateHandler(firstEliminationTimerHandler);
		gameScene.unregisterUpdateHandler(secondEliminationTimerHandler);
		// The piece of the question just answered leaves the queue here.
		int next = remainingPuzzles.removeFirst();

		// A timeout passes -1, which matches no button and so counts as wrong.
		boolean incorrect = ans != lineWithCorrectAnswer;
		boolean answeredGood = !incorrect;

		for (int i = 0; i < answers.length; i++) {
			// Each button shows itself as correct, chosen, or neither.
			answers[i].onAnswer(i == lineWithCorrectAnswer, i == ans);
			gameScene.unregisterTouchArea(answers[i]);
		}
		question.onAnswer(answeredGood);
		// answered is true at this point, so the good or wrong plate is always shown.
		showPlacePoints(answered, answeredGood);

		// The combo bonus uses the points left at answer time and the level maximum, and is added
		// before the question's own points.
		int comboPoints = updateCombo(answeredGood, points, getMaxPointsForLevel(level),
				COMBO_LEVELUP_START_TEXTS_COLOR);
		score += comboPoints;
		setScore();

		final PointF pos = getQuestionPos(next);
		if (!incorrect) {
			// answer correct
			playSound(successSound);
			goodAnsweredPuzzles.add(next);
			// A right answer uncovers this piece of the picture.
			puzzles[next].setVisible(false);
			updateRepetitionInDB(currentQuestion, true);
		} else {
			// answer incorrect
			playSound(failSound);
			mainActivity.vibrate();
			wrongAnsweredPuzzles.add(next);
			// A wrong piece is tinted and kept for a later retry.
			puzzles[next].setColorShaderEnabled(true);
			lifesIndicator.changeProgress(-1);
			updateRepetitionInDB(currentQuestion, false);
		}

		// A right answer keeps the current points, a wrong click loses them and a timeout gives
		// nothing: with 7 points left these give +7, -7 and 0.
		points = answeredGood ? points : (ans >= 0 ? -points : 0);
		setPoints();
		// The score never drops below zero, e.g. 4 - 7 gives 0.
		score = Math.max(0, score + points);
		setScore();

		// No floating text is shown for a timeout or a zero-point answer.
		if (points != 0) {
			pointTextsPool.showPointsText(pos.x, pos.y, points);
		}

		// The last argument is true only for a timeout.
		sandTimer.onAnswer(!incorrect, NEXT_QUESTION_TIME_SEC, ans >= 0 ? false : true);

		// schedule next question
		nextQuestionTimerHandler = new TimerHandler(NEXT_QUESTION_TIME_SEC, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// checkLevelUp true makes a solved board wait NEXT_LEVEL_TIME_SEC before the next
				// level; checkExtraGame is true on levels divisible by 3.
				QuizActivity.this.showNextQuestion(isExtraGameAvailable(level), true);
			}
		});
		gameScene.registerUpdateHandler(nextQuestionTimerHandler);
	}

	@Override
	protected boolean isGameLost() {
		return extraAttempts > 2;
	}

	private void onGameLost(boolean updateUserScore, boolean delayed) {
		// Cancels a pending next question so none appears behind the result dialog.
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		// The delayed path is used when the game is lost during play; start uses the immediate
		// path, posted to the update thread.
		if (delayed) {
			showResultDialogDelayed(score, updateUserScore);
		} else {
			mainActivity.runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					showResultDialog(score, updateUserScore);
				}
			});
		}
	}

	@Override
	public void start() {
		super.start();
		// A loaded save can already be past the loss limit; then the result dialog is shown at
		// once without updating the user's score.
		if (isGameLost()) {
			onGameLost(false, false);
		} else {
			showNextQuestion(false, false);
		}
	}

	@Override
	public void reset() {
		// Both start at -1 so the increment in onNextLevel brings them to 0.
		currentBoardNumber = -1;
		currentPictureNumber = -1;
		// Each new game gets a new random picture order.
		resetPictureNumbers();
		// Clears the board, refills the queue and lives, resets extraAttempts and increments
		// level; level is set back to 1 right after, overriding that increment.
		onNextLevel(false);
		level = 1;
		points = 0;
		score = 0;
		questionTime = DEFAULT_QUESTION_TIME_SEC;
		setLevel();
		setPoints();
		setScore();
		setQuestionTime();
		showPlacePoints(false, false);
		// Hides all four buttons and removes their touch areas.
		for (int i = 0; i < answers.length; i++) {
			eliminateAnswer(i);
		}
		question.hide();
		pointTextsPool.recycleAllItems();
		// The base reset runs after this game's own state is cleared.
		super.reset();
	}

	@Override
	protected void clean() {
		// Stops every timer this game may have pending, plus the sand timer animation.
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		gameScene.unregisterUpdateHandler(questionTimeTimerHandler);
		gameScene.unregisterUpdateHandler(firstEliminationTimerHandler);
		gameScene.unregisterUpdateHandler(secondEliminationTimerHandler);
		gameScene.unregisterUpdateHandler(nextLevelTimerHandler);
		sandTimer.stopAnimations();
	}

	@Override
	public void cleanResources() {
		super.cleanResources();
		clean();
	}

	@Override
	public GameSave save() {

		QuizSave save = new QuizSave();
		save.currentBoardNumber = currentBoardNumber;
		save.currentPictureNumber = currentPictureNumber;
		save.level = level;
		save.score = score;
		save.remainingPuzzles = remainingPuzzles;
		save.goodAnsweredPuzzles = goodAnsweredPuzzles;
		save.wrongAnsweredPuzzles = wrongAnsweredPuzzles;
		save.extraAttempts = extraAttempts;
		// Storing the shuffled list lets a loaded game continue the same picture order from
		// currentPictureNumber.
		save.pictureNumbers = pictureNumbers;

		return save;
	}

	@Override
	public void load(GameSave gameSave) {
		// Any other save type is rejected with IllegalArgumentException.
		if (!(gameSave instanceof QuizSave)) {
			throw new IllegalArgumentException();
		}
		QuizSave save = (QuizSave) gameSave;

		currentBoardNumber = save.currentBoardNumber;
		currentPictureNumber = save.currentPictureNumber;
		// The picture list must be restored before loadPicture, which reads the list entry at
		// currentPictureNumber.
		pictureNumbers = save.pictureNumbers;
		loadPicture(true);
		level = save.level;
		score = save.score;
		setLevel();
		setScore();
		remainingPuzzles = save.remainingPuzzles;
		goodAnsweredPuzzles = save.goodAnsweredPuzzles;
		wrongAnsweredPuzzles = save.wrongAnsweredPuzzles;
		// Re-applies the board state: right pieces hidden, wrong pieces tinted.
		for (Integer piece : goodAnsweredPuzzles) {
			puzzles[piece].setVisible(false);
		}
		for (Integer piece : wrongAnsweredPuzzles) {
			puzzles[piece].setColorShaderEnabled(true);
		}
		extraAttempts = save.extraAttempts;
		// Lives follow the number of wrong pieces, e.g. 2 wrong leaves 1 life.
		lifesIndicator.setProgress(LIFES_COUNT - wrongAnsweredPuzzles.size());
	}

	@Override
	public GameTag getTag() {
		return GameTag.QUIZ;
	}

	/**
	 * Holds the board, picture order, level, score, queue, answer sets and retry count that load
	 * needs to rebuild a quiz in progress.
	 */
	private static class QuizSave extends GameSave {
		private int currentBoardNumber, currentPictureNumber, level, score;
		private LinkedList<Integer> remainingPuzzles = new LinkedList<Integer>();
		private Set<Integer> goodAnsweredPuzzles = new HashSet<Integer>(), wrongAnsweredPuzzles
				= new HashSet<Integer>();

		private List<Integer> pictureNumbers;

		private int extraAttempts;
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		// The quiz tutorial has a single step showing one text.
		List<Runnable> list = new ArrayList<Runnable>();
		list.add(new Runnable() {

			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(
						mainActivity.getString("tutorial_quiz0"));
			}
		});
		return list;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// Copies the base sounds into a modifiable list so this game's two sounds can be appended.
		List<BaseAudioEntity> salesSounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		List<Sound> mySounds = Arrays.asList(failSound, successSound);
		salesSounds.addAll(mySounds);
		return salesSounds.toArray(new BaseAudioEntity[]{});
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		// Only delegates; the quiz keeps no language-dependent state here.
		super.onLanguageChanged(oldLanguage, newLanguage);
	}
}
