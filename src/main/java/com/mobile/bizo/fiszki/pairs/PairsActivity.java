/*
 * Runs a card-matching game: a time bar drains while play is active, each found pair adds time and
 * awards points that shrink the longer the pair takes, and each completed board moves to the next
 * level. createScene builds the HUD layer, the time and points timers and the Board, whose
 * listener callbacks drive scoring, sounds, level changes and extra games. The time indicator,
 * points and score are shared by those callbacks and by reset, save and load, so createScene must
 * run before any of those or before setMaxProgress and getProgress. The game is lost when the time
 * indicator reaches zero, and the result dialog is then shown on the update thread.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class PairsActivity extends LearningGameActivity
{
	/**
	 * Snapshot written by save and read by load; level is the board's level, which is one less
	 * than the activity's level field.
	 */
	public static class PairsSave extends GameSave
	{
		private static final long serialVersionUID = 1L;
		
		private int level;
		private int score;
		/**
		 * Remaining time-indicator progress, not elapsed time.
		 */
		private float time;
		private List<List<Card.CardInfo>> cardInfos;
		private List<List<Boolean>> showedCards;
	}
	
	/**
	 * Divided by 40 to give the text scale, so 30 gives 0.75.
	 */
	private static final float SCORE_FONT_SIZE = 30f;
	private static final float DEFAULT_MAX_PROGRESS = 30f;
	/**
	 * Used both as the timer interval in seconds and as the amount drained per tick, so the bar
	 * loses 1 unit per second; the default 30 units last 30 seconds.
	 */
	private static final float TIME_SPEED = 0.01f;
	/**
	 * Index of the empty Entity attached first in createScene; all HUD elements go under it.
	 */
	private static final int HUD_LAYER = 0;

	/**
	 * Static so getEngine can return it without an instance; set on each createScene and null
	 * before the first one.
	 */
	private static Engine gameEngine;
	
	private float maxProgress = DEFAULT_MAX_PROGRESS;
	private Board board;
	private AligningLimitedText pointsText;
	private Sound flipSound, pairFoundSound, nextLevelSound;
	private BuildableBitmapTextureAtlas hudTextureAtlas;
	private TextureRegion backgroundTextureRegion;
	private TextureRegion hiddenCardTextureRegion;
	private TextureRegion barPart0TextureRegion, barPart1TextureRegion, barPart2TextureRegion, barPart3TextureRegion;
	private Sprite background;
	private MultiPartsProgressBar timeBar;
	private ProgressIndicator timeIndicator;
	private TiledTextureRegion showedCardTextureRegion;
	/**
	 * Points the next pair would award; lowered by decreasingPointsTimerHandler and refilled by
	 * resetPointsTimer.
	 */
	private int points;
	private TimerHandler decreasingPointsTimerHandler;
	
	public PairsActivity(MainActivity mainActivity)
	{
		super(mainActivity);
	}
	
	/**
	 * Levels 3, 6, 9 and so on launch an extra game; levels 1 and 2 do not.
	 */
	private boolean isExtraGameAvailable(int level)
	{
		return level % 3 == 0;
	}
	
	/**
	 * Seconds over which pair points decay; level 1 gives 17, and level 6 or above gives the floor
	 * of 12.
	 */
	private float getPointsTimeForSinglePair(int level)
	{
		return Math.max(12, 18 - level);
	}
	
	@Override
	public void loadResources(boolean force)
	{
		// The factory's base path is static, so it is set before any region is created from this
		// atlas.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/pairs/");
		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(HUD_LAYER);
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "background.png");
		hiddenCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "hidden_card.png");
		showedCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "showed_card.png", 2, 1);
		barPart0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part0.png");
		barPart1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part1.png");
		barPart2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part2.png");
		barPart3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part3.png");
		// The atlas is packed only when force is set, using one pixel for each builder spacing
		// argument.
		if(force)
		{
			try
			{
				hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			}
			catch(ITextureAtlasBuilder.TextureAtlasBuilderException e)
			{
				Debug.e(e);
			}
		}
		
		SoundFactory.setAssetBasePath("sfx/pairs/");
		// A failed load is only logged, so a sound field can stay null and getSounds then returns
		// that null.
		try
		{
			flipSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "flip.ogg");
			pairFoundSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pair_found.ogg");
			nextLevelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "next_level.ogg");
		}
		catch(IOException e)
		{
			Debug.e(e);
		}
		
		super.loadResources(force);
	}
	
	@Override
	public Scene createScene()
	{
		gameEngine = engine;
		
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);
		// This empty Entity becomes child HUD_LAYER, so it must be attached before any
		// getChildByIndex(HUD_LAYER) call.
		gameScene.attachChild(new Entity());
		// ---Background---
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(background);
		// ---Time bar and real-time calculating---
		timeBar = new MultiPartsProgressBar(23, 455, vboManager, barPart0TextureRegion, barPart1TextureRegion, barPart2TextureRegion, barPart3TextureRegion);
		timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
		timeIndicator.setMaxProgress(maxProgress);
		timeIndicator.setProgress(maxProgress);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);
		// Fires every TIME_SPEED seconds and repeats.
		gameScene.registerUpdateHandler(new TimerHandler(TIME_SPEED, true, new ITimerCallback()
		{
			@Override
			public void onTimePassed(final TimerHandler timerHandler)
			{
				// Time does not drain while the tutorial or the tap-to-start prompt is showing, and
				// the game ends only once, when time runs out.
				if(isTutorialShown || isTapToStartShown || isGameLost())
					return;
				
				timeIndicator.setProgress(timeIndicator.getProgress() - TIME_SPEED);
				// Checked again after the decrement so onGameLost(true) runs on the tick that
				// crosses zero; the early return above stops it from running again on later ticks.
				if(isGameLost())
				{
					onGameLost(true);
				}
			}
		}));
		// ---Score and points---
		score = 0;
		// Starts as a single space; setScore fills in the value.
		scoreText = new AligningLimitedText(676, 458, mainActivity.getFont(), SCORE_FONT_SIZE / 40, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		((AligningLimitedText) scoreText).setMaxSize(85, 35);
		scoreText.setColor(0.87f, 0.88f, 0.93f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
		pointsText = new AligningLimitedText(767, 458, mainActivity.getFont(), SCORE_FONT_SIZE / 40, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setMaxSize(55, 35);
		pointsText.setColor(0.14f, 0.22f, 0.57f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);
		// ---Board, levels and everything related---
		board = new Board(800, 435, hiddenCardTextureRegion, showedCardTextureRegion, timeIndicator, mainActivity.getFont(), gameScene, vboManager, this);
		board.setOnBoardStateChangedListener(new Board.OnBoardStateChangedListener()
		{
			@Override
			public void onPairFound(final boolean isAllPairsFound)
			{
				// The bonus time is granted on every pair, including the one that completes the
				// board; only the sound depends on isAllPairsFound.
				timeIndicator.changeProgress(getTimerProgressForFindingPair(level));
				if(!isAllPairsFound)
					mainActivity.playSound(pairFoundSound);
				// The current points are added first, then the amount updateCombo returns for this
				// pair is added on top.
				score += points;
				final int updatedPoints = updateCombo(true, points, getMaxPointsForLevel(level));
				score += updatedPoints;
				setScore();
				// Restarts the countdown so the next pair starts at full points.
				resetPointsTimer();
			}
			
			@Override
			public void onNextLevel()
			{
				getLearningCommonObjects().getLastWordsIDs().clear();// make sure that list is empty
				// The field level stays one above the board's level, as reset (board 0, level 1)
				// and load also keep it.
				level = board.getLevel() + 1;
				if(isExtraGameAvailable(level))
				{
					// This local shadows the field points, so the running pair points are not
					// changed here.
					final int points = getExtraGamePointsForLevel(level);
					launchExtraGame(points);
					score += points;
					setScore();
				}
				else
					mainActivity.playSound(nextLevelSound);
				
				resetPointsTimer();
			}
			
			@Override
			public void onCardFlipping()
			{
				mainActivity.playSound(flipSound);
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(board);
		// ---Real-time calculating of current PointsPerTime---
		decreasingPointsTimerHandler = new TimerHandler(60, true, new ITimerCallback()
		{
			@Override
			public void onTimePassed(final TimerHandler timerHandler)
			{
				if(isTutorialShown || isTapToStartShown)
					return;
				
				// Clamped at 0; unlike the time bar, this keeps counting while the game is lost.
				points = Math.max(0, points - 1);
				setPoints();
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
		// ---Prepare and start board---
		board.generateRandomCards();
		return gameScene;
	}
	
	@Override
	protected String getMusicFilename()
	{
		// Reuses the QUIZ music file; Locale.US keeps the lowercase name the same on any device
		// locale.
		return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
	}
	
	@Override
	public void start()
	{
		super.start();
		
		// A restored game with no time left shows its result at once without updating the user's
		// points.
		if(isGameLost())
			onGameLost(false);
	}
	
	@Override
	public void reset()
	{
		getLearningCommonObjects().getLastWordsIDs().clear();
		
		board.setShowedCards(0);
		board.setLevel(0);
		board.deleteCards();
		board.generateRandomCards();
		board.clearClickedCards();
		// Done after the board is regenerated and cleared, so the card counter starts at zero for
		// the new board.
		Card.setActiveCards(0);
		timeIndicator.setProgress(maxProgress);
		level = 1;
		score = 0;
		setScore();
		// Must follow level = 1, because the points range and decay interval depend on the field
		// level.
		resetPointsTimer();
		
		super.reset();
	}
	
	@Override
	protected boolean isGameLost()
	{
		// Uses <= so a tick that overshoots below zero still counts as lost.
		return timeIndicator.getProgress() <= 0;
	}
	
	private void onGameLost(final boolean updateUserPoints)
	{
		// The dialog is posted to the engine's update thread rather than shown from the caller's
		// thread.
		mainActivity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				showResultDialog(score, updateUserPoints);
			}
		});
	}
	
	public Question getNextQuestion()
	{
		return getQuestion();
	}
	
	/**
	 * Also refills the bar, so calling it mid-game gives the player full time.
	 */
	public void setMaxProgress(float maxProgress)
	{
		timeIndicator.setMaxProgress(maxProgress);
		timeIndicator.setProgress(maxProgress);
		this.maxProgress = maxProgress;
	}
	
	public float getProgress()
	{
		return timeIndicator.getProgress();
	}
	
	/**
	 * Constant 3 units on every level, which is 3 seconds at the drain rate.
	 */
	private float getTimerProgressForFindingPair(int level)
	{
		return 3f;
	}
	
	private void resetPointsTimer()
	{
		points = getMaxPointsForLevel(level);
		setPoints();
		// The interval spreads the fall from max to min points over the single-pair time; at level
		// 1 with a 10-point range it is 17 / 10 = 1.7 seconds per point, and the countdown keeps
		// going below min down to 0.
		decreasingPointsTimerHandler.setTimerSeconds(getPointsTimeForSinglePair(level) / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		// Resets the elapsed time so the first decrement comes a full interval after the refill.
		decreasingPointsTimerHandler.reset();
	}
	
	private void setPoints()
	{
		// Only positive values get a "+", so 0 shows as "0".
		pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
	}
	
	@Override
	public GameSave save()
	{
		final PairsSave save = new PairsSave();
		// Stores the board's level, so load adds one to get the field level.
		save.level = board.getLevel();
		save.score = score;
		save.time = timeIndicator.getProgress();
		save.cardInfos = board.saveCardsInfos();
		save.showedCards = board.saveShowedCards();
		return save;
	}
	
	@Override
	public void load(GameSave save)
	{
		// A null save also fails this check and throws.
		if(!(save instanceof PairsSave))
			throw new IllegalArgumentException();
		
		final PairsSave pairsSave = (PairsSave) save;
		board.setLevel(pairsSave.level);
		level = pairsSave.level + 1;
		score = pairsSave.score;
		setScore();
		// Called after the board level is set but before the cards load; it uses the field level,
		// which load sets from the save.
		resetPointsTimer();
		// The saved remaining time is restored unless the saved board was already complete and the
		// next level began; then the time keeps its current value.
		final boolean savedBoardCompleted = board.loadCards(pairsSave.cardInfos, pairsSave.showedCards);
		// loadCards returns true when the saved board was already complete and the next level
		// began; only otherwise is the saved time restored.
		if(!savedBoardCompleted)
			timeIndicator.setProgress(pairsSave.time);
	}
	
	@Override
	public GameTag getTag()
	{
		return GameTag.PAIRS;
	}
	
	@Override
	protected void clean()
	{
	}
	
	@Override
	public void onLanguageChanged(String fromLanguage, String toLanguage)
	{
	}

	@Override
	protected boolean isRecentQuestionsAvoidingEnabled()
	{
		// Recently used words are avoided; onNextLevel and reset clear the list of last word IDs.
		return true;
	}
	
	public static Engine getEngine()
	{
		return gameEngine;
	}

	@Override
	protected boolean isWrongAnswersInQuestionNecessary()
	{
		return false;
	}
	
	@Override
	protected List<Runnable> getTutorialConfigs()
	{
		// One tutorial step, which only sets the pairs tutorial text.
		List<Runnable> configs = new ArrayList<Runnable>();
		
		configs.add(new Runnable()
		{
			@Override
			public void run()
			{
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_pairs0"));
			}
		});
		
		return configs;
	}
	
	@Override
	protected BaseAudioEntity[] getSounds()
	{
		// Sounds that failed to load are returned here as null entries.
		return new BaseAudioEntity[]{flipSound, pairFoundSound, nextLevelSound};
	}
}
