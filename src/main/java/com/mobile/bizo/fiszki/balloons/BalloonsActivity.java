/*
 * Runs a word game: a question is shown, and the letters of its uppercased answer go onto a
 * TileBoard as covered tiles. Balloons carrying letters float through a fixed screen area.
 * Touching a balloon whose letter fits the next covered tile uncovers that tile; any other touch
 * fails the word. Answer letters are sent in order from unshowedAnswerPart, three at the start and
 * one more after each correct touch, and from level 3 random decoy letters are added as well.
 * showedChars counts the letters currently in the air and is shared, under its own lock, by the
 * timer callback and the touch handlers. A life bar drains over time, grows on good touches and
 * drops on wrong ones, while a level bar fills per good letter. loadResources must run before
 * createScene, and createScene before reset, start or load, since they use the regions and
 * entities it sets.
 */
package com.mobile.bizo.fiszki.balloons;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.Localizable;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.snake.TileBoard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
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
import org.andengine.util.debug.Debug;

public class BalloonsActivity extends LearningGameActivity implements Localizable {
	
	/**
	 * Number of tiles on the answer board, equal to the value getMaxQuestionLength returns.
	 */
	private static final int TILES_COUNT = 10;
	
	private static final float QUESTION_FONT_SIZE = 32;
	
	/**
	 * Seconds registerNextQuestion waits after a word is finished or failed before the next
	 * question appears.
	 */
	private static final float NEXT_WORD_DELAY_SEC = 3;
	
	private static final float LEVEL_FONT_SIZE = 28;
	private static final float POINTS_FONT_SIZE = 20;
	
	/**
	 * Shared top Y of the life bar sprite on the left and the level bar sprite on the right.
	 */
	private static final float BARS_Y = 132;
	
	/**
	 * Life value set by reset; LIFE_PROGRESS_AFTER_EXTRA_GAME is the value set when play resumes
	 * after an extra game.
	 */
	private static final float LIFE_PROGRESS_ON_START = 50f;
	private static final float LIFE_PROGRESS_AFTER_EXTRA_GAME = 50f;
	
	/**
	 * Scene-space rectangle, on an 800x480 layout, in which BalloonsArranger places balloons; its
	 * height also sets how long the points countdown lasts.
	 */
	private static final RectF BALLOON_AREA_RECT = new RectF(60, 50, 740, 480);
	
	/**
	 * The index of a color here is its balloon asset number ("balloon3.png" for ORANGE) and its
	 * slot in balloonsByColor.
	 */
	private static final Balloon.BalloonColor[] BALLOON_COLORS = { Balloon.BalloonColor.GREEN, Balloon.BalloonColor.BLUE, Balloon.BalloonColor.RED, Balloon.BalloonColor.ORANGE, Balloon.BalloonColor.YELLOW,
		Balloon.BalloonColor.LEMON, Balloon.BalloonColor.TURQUOISE, Balloon.BalloonColor.VIOLET, Balloon.BalloonColor.MAGENTA, Balloon.BalloonColor.PINK };
	
	/**
	 * Indices of the four layer entities created in createScene; attach order sets draw order, so
	 * the HUD is above the boundary clouds, the clouds above the balloons, and the balloons above
	 * the background.
	 */
	private static final int LAYER_BACKGROUND = 0;
	private static final int LAYER_BALLOONS = 1;
	private static final int LAYER_BOUNDARY_CLOUDS = 2;
	private static final int LAYER_HUD = 3;
	private static final int LAYER_COUNT = 4;
	
	/**
	 * From this level on, each correct letter is paired with a random decoy, and the one-second
	 * timer may add more decoys.
	 */
	private static final int FIRST_LEVEL_WITH_RANDOM_BALLOONS = 3;
	
	private static final int MOVING_CLOUDS_COUNT = 4;
	
	/**
	 * Number of answer letters sent at the start of a word; restoreCorrectLetters keeps the next
	 * this many covered letters in the air.
	 */
	private static final int CORRECT_LETTERS_INITIALLY_SHOWED_COUNT = 3;
	/**
	 * With 10 colors this gives a pool of 30 balloons, the most that can be in the air at once.
	 */
	private static final int BALLOONS_PER_COLOR_COUNT = 3;
	
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private BuildableBitmapTextureAtlas objectsTextureAtlas;
	private BuildableBitmapTextureAtlas balloonsTextureAtlas;
	private BuildableBitmapTextureAtlas balloonAnimationsTextureAtlas;
	
	private TextureRegion backgroundTextureRegion;
	/**
	 * LinkedHashMap keeps loading order, so Background receives the clouds with factors 0.5, 0.8,
	 * 1.1 and 1.4 in that order.
	 */
	private Map<TextureRegion, Float> movingCloudsTextureRegionsWithSpeedFactors = new LinkedHashMap<TextureRegion, Float>();
	private TextureRegion bottomClouds0TextureRegion;
	private TextureRegion bottomClouds1TextureRegion;
	private TextureRegion topCloudsTextureRegion;
	
	private TextureRegion lifeBarTextureRegion;
	private TextureRegion lifeItemInactiveTextureRegion;
	private TextureRegion lifeItemActiveTextureRegion;
	
	private TextureRegion levelBarTextureRegion;
	private TextureRegion levelItemInactiveTextureRegion;
	private TextureRegion levelItemActiveTextureRegion;
	
	private TextureRegion levelPlaceTextureRegion;
	private TextureRegion pointsPlaceTextureRegion;
	
	private TextureRegion tileTextureRegion;
	private TextureRegion tileCoveredTextureRegion;
	private TiledTextureRegion tileUncoveredTextureRegion;
	private TextureRegion tileUncoveredWrongTextureRegion;
	private TiledTextureRegion tileAnimationTextureRegion;
	
	private TiledTextureRegion balloonGoodAnimationTextureRegion;
	private TiledTextureRegion balloonWrongAnimationTextureRegion;
	private Map<Balloon.BalloonColor, TextureRegion> balloonsTextureRegions = new HashMap<Balloon.BalloonColor, TextureRegion>();
	private Map<Balloon.BalloonColor, TiledTextureRegion> balloonsAnimationsTextureRegions = new HashMap<Balloon.BalloonColor, TiledTextureRegion>();
	
	private Sound correctAnswerSound;
	private Sound wrongAnswerSound;
	private Sound wordCompletedSound;
	
	private Background background;
	private Sprite topClouds;

	private Sprite bottomClouds0;
	private Sprite bottomClouds1;
	
	private Sprite lifeBarPlace;
	private ProgressIndicator lifeIndicator;
	
	private Sprite levelBarPlace;
	private ProgressIndicator levelIndicator;
	
	private AligningLimitedText levelText;
	private Sprite levelPlace;
	
	private AligningLimitedText pointsText;
	private int points;
	private Sprite pointsPlace;
	private TimerHandler decreasingPointsTimerHandler;
	
	private AligningLimitedText questionText;
	/**
	 * Suffix of the uppercased answer whose letters have not yet been sent on a balloon;
	 * showNextLetter removes one character at a time.
	 */
	private String unshowedAnswerPart;
	private TimerHandler nextWordTimerHandler;
	private TileBoard answerBoard;
	
	private BalloonsArranger balloonsArranger;
	private TimerHandler randomBalloonsTimerHandler;
	private Random random = new Random();
	/**
	 * Z index given to the next balloon that starts; it is decremented after each use and reset to
	 * 0 by removeAllBalloons.
	 */
	private int balloonsZIndex;
	
	/**
	 * Pool of balloons for each color index, filled once in createScene and reused for every word.
	 */
	private List<List<Balloon>> balloonsByColor = new ArrayList<List<Balloon>>();
	
	/**
	 * Per-letter count of balloons in the air; read by the random-balloon timer and
	 * restoreCorrectLetters, always accessed while synchronized on the map itself.
	 */
	private Map<Character, Integer> showedChars = new HashMap<Character, Integer>();
	
	/**
	 * Set by load when a saved word was restored, so start does not replace it with a new
	 * question; start clears it again.
	 */
	private boolean gameRestored;
	/**
	 * True only while a word is in play; the random-balloon timer and the life listener do nothing
	 * while it is false.
	 */
	private boolean gameRunning;
	
	/**
	 * Creates one empty list per color so that balloonsByColor.get(i) is valid before createScene
	 * fills the pool.
	 */
	public BalloonsActivity(MainActivity mainActivity) {
		super(mainActivity);
		for(int i = 0; i < BALLOON_COLORS.length; ++i) {
			balloonsByColor.add(new ArrayList<Balloon>());
		}
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/balloons/");
		
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		balloonsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		objectsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		balloonAnimationsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background.png");
		topCloudsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "clouds_top.png");
		bottomClouds0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "clouds_bottom0.png");
		bottomClouds1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "clouds_bottom1.png");
		
		for(int i = 0; i < MOVING_CLOUDS_COUNT; ++i) {
			TextureRegion movingCloudTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "clouds_moving" + i + ".png");
			// Speed factor grows by 0.3 per cloud layer: clouds_moving0 gets 0.5 and
			// clouds_moving3 gets 1.4.
			movingCloudsTextureRegionsWithSpeedFactors.put(movingCloudTextureRegion, 0.5f + i * 0.3f);
		}
		
		lifeBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "life_bar.png");
		lifeItemInactiveTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "life_item_inactive.png");
		lifeItemActiveTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "life_item_active.png");
		
		levelBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar.png");
		levelItemInactiveTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_item_inactive.png");
		levelItemActiveTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_item_active.png");
		
		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_place.png");
		pointsPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "points_place.png");
		
		tileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile.png");
		tileCoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_covered.png");
		// Strip of 11 frames in a single row; tile_animation below has 13.
		tileUncoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tiles_uncovered.png", 11, 1);
		tileUncoveredWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_uncovered_wrong.png");
		tileAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tile_animation.png", 13, 1);
		
		balloonGoodAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(balloonAnimationsTextureAtlas, assets, "balloon_good_animation.png", 4, 4);
		balloonWrongAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(balloonAnimationsTextureAtlas, assets, "balloon_wrong_animation.png", 4, 4);
		
		// Balloon textures sit in a subfolder, so the path must change before the loop creates
		// balloon0 through balloon9 and their 3-frame animations.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/balloons/balloons/");
		for(int i = 0; i < BALLOON_COLORS.length; ++i) {
			balloonsTextureRegions.put(BALLOON_COLORS[i],
					BitmapTextureAtlasTextureRegionFactory.createFromAsset(balloonsTextureAtlas, assets, "balloon" + i + ".png"));
			balloonsAnimationsTextureRegions.put(BALLOON_COLORS[i],
					BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(balloonsTextureAtlas, assets, "balloon" + i + "_animation.png", 3, 1));
		}
		
		// Atlases are packed with BlackPawn using 1-pixel spacing and padding only when asked; a
		// packing failure is only logged.
		if(buildAtlases) {
			try {
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				balloonsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				balloonAnimationsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch(ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		
		SoundFactory.setAssetBasePath("sfx/balloons/");
		// Sound loading failures are logged and leave the matching field null.
		try {
			correctAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "ok.ogg");
			wrongAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "fail.ogg");
			wordCompletedSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "success.ogg");
		} catch(IOException e) {
			Debug.e(e);
		}
		
		super.loadResources(buildAtlases);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);
		
		// Four empty entities act as layers, reached later by getChildByIndex with the LAYER_
		// constants.
		for(int i = 0; i < LAYER_COUNT; ++i) {
			gameScene.attachChild(new Entity());
		}
		
		background = new Background(0, 0, backgroundTextureRegion, movingCloudsTextureRegionsWithSpeedFactors, vboManager);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(background);
		background.startClouds();
		
		topClouds = new Sprite(0, 0, topCloudsTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_BOUNDARY_CLOUDS).attachChild(topClouds);
		
		// Both bottom cloud strips are aligned to the 480-pixel bottom edge by subtracting their
		// own heights.
		bottomClouds0 = new Sprite(0, 480 - bottomClouds0TextureRegion.getHeight(), bottomClouds0TextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_BOUNDARY_CLOUDS).attachChild(bottomClouds0);
		bottomClouds1 = new Sprite(0, 480 - bottomClouds1TextureRegion.getHeight(), bottomClouds1TextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_BOUNDARY_CLOUDS).attachChild(bottomClouds1);
		
		lifeBarPlace = new Sprite(0, BARS_Y, lifeBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeBarPlace);
		
		float itemsHeight = lifeItemActiveTextureRegion.getHeight();
		float itemsYMargin = 25;
		float itemsDelta = itemsHeight;
		// the bar is filled upwards, starting from its lowest item
		float lifeItemsFirstY = lifeBarPlace.getY() + itemsYMargin + 11 * itemsDelta;
		DiscreteProgressBar lifeProgressBar = new DiscreteProgressBar(11, lifeItemsFirstY, 0, -itemsDelta,
				12, lifeItemActiveTextureRegion, lifeItemInactiveTextureRegion, vboManager);
		
		lifeIndicator = new ProgressIndicator(lifeProgressBar, engine, gameScene);
		// A life change during play that leaves the bar at zero or below ends the word as a wrong
		// answer; filling the bar only sets launchExtraGame, which onWordCompleted reads later.
		lifeIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressChanged(float progress) {
				if(gameRunning) {
					if(isGameLost()) {
						onWrongAnswer();
					}
				}
			}

			@Override
			public void onProgressFilled() {
				launchExtraGame = true;
			}
			
		});
		
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeProgressBar);
		
		levelBarPlace = new Sprite(800 - levelBarTextureRegion.getWidth(), BARS_Y, levelBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelBarPlace);
		
		// The step is the item texture height minus one pixel, so neighbouring level items overlap
		// by one pixel.
		float levelItemWidth = levelItemActiveTextureRegion.getHeight() - 1;
		float levelItemHorizontalMargin = 18;
		float levelItemVerticalMargin = 19;
		float levelItemDelta = levelItemWidth;
		float levelLastX = levelBarPlace.getX() + levelItemHorizontalMargin;
		float levelLastY = levelBarPlace.getY() + levelItemVerticalMargin + 11 * levelItemDelta;
		DiscreteProgressBar levelProgressBar = new DiscreteProgressBar(levelLastX, levelLastY, 0, -levelItemDelta, 12,
				levelItemActiveTextureRegion, levelItemInactiveTextureRegion, vboManager);
		
		levelIndicator = new ProgressIndicator(levelProgressBar, engine, gameScene);
		// Filling the level bar advances the level; onNextLevel then empties the bar again.
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
				onNextLevel();
			}

			@Override
			public void onProgressChanged(float progress) {}
			
		});
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelProgressBar);
		
		levelPlace = new Sprite(800 - levelPlaceTextureRegion.getWidth(), levelBarPlace.getY() - levelPlaceTextureRegion.getHeight(),
				levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelPlace);
		
		// Level text is centred at 55% of the plaque's width and 45% of its height, and limited to
		// 85% by 60% of its size.
		float levelTextX = levelPlace.getX() + levelPlace.getWidth() * 0.55f;
		float levelTextY = levelPlace.getY() + levelPlace.getHeight() * 0.45f;
		levelText = new AligningLimitedText(levelTextX, levelTextY, mainActivity.getFont(), 0.7f, "", 5,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setMaxSize(levelPlace.getWidth() * 0.85f, levelPlace.getHeight() * 0.6f);
		levelText.setColor(1, 0.9f, 0.38f, 1);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelText);
		
		questionText = new AligningLimitedText(15, 32, mainActivity.getFont(), 0.8f, "", 100, HorizontalAlign.LEFT,
				VerticalAlign.CENTER, vboManager);
		questionText.setMaxSize(220, 50);
		questionText.setColor(0, 0.39f, 0.77f, 1);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(questionText);
		
		pointsPlace = new Sprite((800 - pointsPlaceTextureRegion.getWidth()) / 2f, 70,
				pointsPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsPlace);
		
		// scoreText (inherited) and pointsText share the points plaque, at 50 and 132 pixels from
		// its left and centred vertically.
		float scoreText1X = pointsPlace.getX() + 50;
		float scoreText1Y = pointsPlace.getY() + (pointsPlace.getHeight() / 2) - 1;
		scoreText = new AligningLimitedText(scoreText1X, scoreText1Y, mainActivity.getFont(), 0.5f,
				"", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setColor(0.02f, 0.36f, 0.76f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(scoreText);
		
		float pointsText1X = pointsPlace.getX() + 132;
		float pointsText1Y = pointsPlace.getY() + (pointsPlace.getHeight() / 2) - 1;
		pointsText = new AligningLimitedText(pointsText1X, pointsText1Y, mainActivity.getFont(), 0.5f,
				"", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsText);
		
		float tileWidth = tileTextureRegion.getWidth();
		// Board of TILES_COUNT tiles starting at (264, 8), each the tile texture's width apart.
		answerBoard = new TileBoard(264f, 8f, tileWidth, TILES_COUNT, 
				tileTextureRegion, tileCoveredTextureRegion, tileUncoveredTextureRegion, tileUncoveredWrongTextureRegion, tileAnimationTextureRegion,
				mainActivity.getFont(), vboManager);
		answerBoard.setTilesTextsPos(0.47f, 0.45f);
		answerBoard.setTilesTextsMaxSize(0.8f, 0.8f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(answerBoard);
		
		// All 30 balloons are created here at (0, 0) and registered for touches; whether one can
		// be launched is left to Balloon.isAvailable.
		for(int i = 0; i < BALLOON_COLORS.length; ++i) {
			for(int j = 0; j < BALLOONS_PER_COLOR_COUNT; ++j) {
				TextureRegion balloonTextureRegion = balloonsTextureRegions.get(BALLOON_COLORS[i]);
				TiledTextureRegion balloonAnimationTextureRegion = balloonsAnimationsTextureRegions.get(BALLOON_COLORS[i]);
				TiledTextureRegion balloonGoodAnimationTextureRegion = this.balloonGoodAnimationTextureRegion;
				TiledTextureRegion balloonWrongAnimationTextureRegion = this.balloonWrongAnimationTextureRegion;
				Balloon balloon = new Balloon(0, 0, balloonTextureRegion, balloonAnimationTextureRegion, balloonGoodAnimationTextureRegion, balloonWrongAnimationTextureRegion, mainActivity.getFont(),
						BALLOON_COLORS[i], vboManager);
				gameScene.registerTouchArea(balloon.getTouchArea());
				gameScene.getChildByIndex(LAYER_BALLOONS).attachChild(balloon);
				balloonsByColor.get(i).add(balloon);
			}
		}
		
		balloonsArranger = new BalloonsArranger(balloonsByColor, BALLOON_AREA_RECT);
		
		// Fires every second. From level 3, while a word is in play, it launches 0 to 3 decoys,
		// never more than the level cap minus letters already in the air. Example: at level 5 the
		// cap is 8; with 6 in the air, 2 are available, randomMaxCount is 3, and nextInt(3) yields
		// 0, 1 or 2.
		randomBalloonsTimerHandler = new TimerHandler(1, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if(!gameRunning) {
					return;
				}
				
				if(level < FIRST_LEVEL_WITH_RANDOM_BALLOONS) {
					return;
				}
				
				int showedCount = 0;
				
				// Summed under the map's lock because touch and move callbacks change the counts.
				synchronized (showedChars) {
					for(Integer showCount : showedChars.values()) {
						showedCount += showCount;
					}
				}
				
				int maxBalloons = getMaxBalloonsPerLevel(level);
				int availableBalloons = maxBalloons - showedCount;
				if(availableBalloons <= 0) {
					return;
				}
				
				int randomMinCount = 0;
				int randomMaxCount = Math.min(3, availableBalloons) + 1; //+1 because of exclusive
				int toShowCount = randomMinCount + random.nextInt(randomMaxCount - randomMinCount);
				for(int i = 0; i < toShowCount; ++i) {
					showRandomLetter();
				}
			}
			
		});
		
		gameScene.registerUpdateHandler(randomBalloonsTimerHandler);
		
		return gameScene;
	}
	
	/**
	 * Starts at a random color and checks each color at most once, wrapping around, then launches
	 * the first available balloon. If the whole pool is busy, it returns without launching
	 * anything.
	 */
	private synchronized void chooseAndStartBalloon(char character) {
		int colorIndex = random.nextInt(BALLOON_COLORS.length);
		int startColorIndex = colorIndex;
		do {
			for(int i = 0; i < balloonsByColor.get(colorIndex).size(); ++i) {
				Balloon balloon = balloonsByColor.get(colorIndex).get(i);
				if(balloon.isAvailable()) {
					float baseBalloonSpeedY = getBaseBalloonSpeedYForLevel(level);
					// Speed is uniform within plus or minus 25% of the level base; at level 3 the
					// base is 70, so speeds range from 52.5 to 87.5.
					float minSpeedY = (1 - getRelativeBalloonSpeedMaxDiff()) * baseBalloonSpeedY;
					float deltaSpeedY = (2 * getRelativeBalloonSpeedMaxDiff() * baseBalloonSpeedY) * random.nextFloat();
					float balloonSpeedY = minSpeedY + deltaSpeedY;
					balloonsArranger.setBalloonStartParams(balloon, balloonSpeedY);
					
					startBalloon(balloon, character);
					
					return;
				}
			}
			
			colorIndex = (colorIndex + 1) % BALLOON_COLORS.length;
		} while(colorIndex != startColorIndex);
	}
	
	/**
	 * Gives the balloon the next Z index and starts it with the letter. A finished move re-sends
	 * needed answer letters. A touch first removes the letter from the in-air count, then asks the
	 * board to uncover it at the tile index of the balloon's color; a refusal fails the word.
	 */
	private synchronized void startBalloon(final Balloon balloon, char character) {
		updateBalloonZPosition(balloon);
		
		balloon.start(character, new Balloon.BalloonStateListener() {
			
			@Override
			public void onMoveStarted(Balloon balloon) {}
			
			@Override
			public void onMoveFinished(Balloon balloon) {
				restoreCorrectLetters(balloon.getLetter());
			}
			
			@Override
			public void onTouched(Balloon balloon) {
				Character character = balloon.getLetter();
				changeCharShowCount(character, -1);
				if(!answerBoard.uncoverNextLetter(character.charValue(), true, balloon.getBalloonColor().getCorrespondingAnswerTileIndex())) {
					onWrongAnswer();
				} else {
					// Life reward is 2.25 at level 1, rising by 0.2 per level up to 4.25 from
					// level 11.
					lifeIndicator.changeProgress(getGoodLetterTouchedProgressReward(level));
					float levelProgressGain = getLevelProgressGain();
					// Computed before the gain is applied: true when this letter leaves the level
					// bar below its maximum. onWordCompleted uses it to skip the combo bonus when
					// the last letter also fills the level bar.
					boolean levelProgressWontBeFilled = levelIndicator.getProgress() + levelProgressGain < levelIndicator.getMaxProgress();
					levelIndicator.changeProgress(getLevelProgressGain());
					
					playSound(correctAnswerSound);
					
					if(answerBoard.isWordUncovered()) {
						onWordCompleted(levelProgressWontBeFilled);
					} else {
						balloon.explode(true);
						
						// Each correct touch sends the following answer letter, so the stream of
						// correct letters keeps moving.
						showNextLetter();
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the update thread because it re-sorts the balloon layer and changes touch areas;
	 * each newly started balloon gets a lower Z index than the one before.
	 */
	private void updateBalloonZPosition(final Balloon balloon) {
		mainActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				balloon.setZIndex(balloonsZIndex);
				--balloonsZIndex;
				gameScene.getChildByIndex(LAYER_BALLOONS).sortChildren();
				gameScene.unregisterTouchAreas(new ITouchArea.ITouchAreaMatcher() {
					
					@Override
					public boolean matches(ITouchArea touchArea) {
						return balloon.equals(touchArea);
					}
				});
				gameScene.registerTouchArea(balloon.getTouchArea());
			}
		});
	}
	
	/**
	 * Ends play before anything else so timer and life callbacks stop acting. It then pauses the
	 * life drain, adds the remaining points, animates the answer, explodes every balloon as good
	 * and records a correct repetition. Finally it either starts the pending extra game with its
	 * point reward or schedules the next question.
	 */
	private void onWordCompleted(boolean levelOK) {
		gameRunning = false;
		
		lifeIndicator.setChangingRatePaused(true);
		
		playSound(wordCompletedSound);
		
		updatePoints(true);
		
		if(levelOK) {
			int combo = updateCombo(true, points, getMaxPointsForLevel(level));
			score += combo;
			setScore();
		}
		
		float totalDelay = 1.0f;
		// The animation spreads over one second at half a letter step each: a 5-letter word gives
		// 0.1 seconds per letter.
		float letterDelay = totalDelay / (answerBoard.getWord().length() * 2);
		answerBoard.uncoverAllLetters(true, false);
		answerBoard.animateAnswer(1.0f, letterDelay);
		
		removeAllBalloons(true, true);
		
		updateRepetitionInDB(currentQuestion, true);
		
		if(launchExtraGame) {
			int gameExtraPointsReward = getExtraGamePointsForLevel(level);
			
			launchExtraGameDelayed(gameExtraPointsReward);
			
			score += gameExtraPointsReward;
			setScore();
		} else {
			registerNextQuestion();
		}
	}
	
	private void onWrongAnswer() {
		// Clearing gameRunning first means the life penalty below cannot re-enter this method
		// through the life listener's zero check.
		gameRunning = false;
		
		lifeIndicator.setChangingRatePaused(true);
		
		playSound(wrongAnswerSound);
		mainActivity.vibrate();
		
		// Sets points to minus the level maximum and explodes every balloon as wrong; the -17 life
		// penalty then decides whether to continue or show the result dialog with a delay.
		updatePoints(false);
		updateCombo(false, points, getMaxPointsForLevel(level));
		
		removeAllBalloons(true, false);
		lifeIndicator.changeProgress(getBadLetterTouchedProgressPenalty());
		
		updateRepetitionInDB(currentQuestion, false);
		
		if(!isGameLost()) {
			registerNextQuestion();
		} else {
			if(!answerBoard.isWordUncovered()) {
				answerBoard.uncoverAllLetters(false);
			}
			
			onGameOver(true, true);
		}
	}
	
	/**
	 * Cancels any pending next question. With delay, the result dialog is shown by
	 * showResultDialogDelayed; otherwise it is shown directly on the update thread.
	 */
	private void onGameOver(final boolean updateUserPoints, boolean delayed) {
		gameScene.unregisterUpdateHandler(nextWordTimerHandler);
		gameRunning = false;
		
		if(delayed) {
			showResultDialogDelayed(score, updateUserPoints);
		} else {
			mainActivity.runOnUpdateThread(new Runnable() {
				
				@Override
				public void run() {
					showResultDialog(score, updateUserPoints);
				}
			});
		}
	}
	
	/**
	 * Called when a balloon finishes its move. It removes that letter from the count, then walks
	 * the first three covered letters, counting how often each has been needed so far, and
	 * launches another balloon when fewer are in the air. Example: covered "AAB" with {A=1}
	 * launches a second A and one B. showLetter locks the same map again, which Java monitors
	 * allow.
	 */
	private void restoreCorrectLetters(Character letter) {
		String word = answerBoard.getWordCoveredPart();

		changeCharShowCount(letter, -1);

		Map<Character, Integer> wordShowCount = new HashMap<Character, Integer>();
		synchronized (showedChars) {
			for(int i = 0; i < Math.min(CORRECT_LETTERS_INITIALLY_SHOWED_COUNT, word.length()); ++i) {
				Character c = word.charAt(i);
				Integer showedCount = showedChars.get(c);
				Integer wordShowCountInt = wordShowCount.get(c);
				wordShowCountInt = wordShowCountInt == null ? 1 : wordShowCountInt + 1;
				if(showedCount == null || showedCount < wordShowCountInt) {
					showLetter(c);
				}
	
				wordShowCount.put(c, wordShowCountInt);
			}
		}
	}
	
	/**
	 * Stops the countdown; a correct word keeps the current points, a wrong one sets them to minus
	 * the level maximum. The score never goes below zero: with score 10 and a maximum of 30, a
	 * wrong answer leaves score 0.
	 */
	private void updatePoints(boolean correctAnswer) {
		gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		
		points = correctAnswer ? points : -getMaxPointsForLevel(level);
		setPoints();
		score += points;
		score = Math.max(0, score);
		setScore();
	}
	
	private void startPointsTimer(boolean resetPoints, int wordLength) {
		if(resetPoints) {
			points = getMaxPointsForLevel(level);
			setPoints();
		}
		
		final int minPoints = getMinPointsForLevel(level);
		RectF rect = BALLOON_AREA_RECT;
		// Time to cross the area, with a 1.25 factor, scaled by half the word length but at least
		// 2. At level 1 the base speed is 50, so 1.25 * 430 / 50 = 10.75 s; a 6-letter word gives
		// 10.75 * 3 = 32.25 s.
		float travelTime = 1.25f * (rect.bottom - rect.top) / getBaseBalloonSpeedYForLevel(level);
		travelTime *= Math.max(2, wordLength / 2f);
		
		// Points drop by one per tick from the current value to the minimum over travelTime;
		// Math.max(1, ...) avoids dividing by zero once points already equal the minimum.
		float decreasePointTimerDelay = travelTime / Math.max(1, points - minPoints);
		decreasingPointsTimerHandler = new TimerHandler(decreasePointTimerDelay, true, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler tHandler) {
				points = Math.max(minPoints, points - 1);
				
				setPoints();
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
	}
	
	/**
	 * Either plays each balloon's explosion, good or wrong, or stops it without one; then empties
	 * the in-air counts and restarts Z indices at 0.
	 */
	private void removeAllBalloons(boolean explode, boolean exploadGOOD) {
		for(int i = 0; i< balloonsByColor.size(); ++i) {
			for(int j = 0; j < balloonsByColor.get(i).size(); ++j) {
				if(explode) {
					balloonsByColor.get(i).get(j).explode(exploadGOOD);
				} else {
					balloonsByColor.get(i).get(j).stop();
				}
			}
		}
		
		showedChars.clear();
		
		balloonsZIndex = 0;
	}
	
	private void registerNextQuestion() {
		// One-shot timer; onGameOver and clean unregister it so no new question appears after the
		// game ends.
		nextWordTimerHandler = new TimerHandler(NEXT_WORD_DELAY_SEC, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				showNextQuestion();
			}
		});
		gameScene.registerUpdateHandler(nextWordTimerHandler);
	}
	
	/**
	 * Clears the in-air counts before sending the first three letters; a shorter answer sends only
	 * as many as it has. It then resets the points countdown for this word, resumes the life
	 * drain, and only then marks the word as running.
	 */
	private void showNextQuestion() {
		currentQuestion = getQuestion();
		
		questionText.setText(currentQuestion.getQuestion());
		
		showedChars.clear();
		unshowedAnswerPart = currentQuestion.getCorrectAnswer().toUpperCase();
		answerBoard.placeWord(unshowedAnswerPart);
		
		for(int i = 0; i < CORRECT_LETTERS_INITIALLY_SHOWED_COUNT; ++i) {
			showNextLetter();
		}
		
		startPointsTimer(true, currentQuestion.getCorrectAnswer().length());
		
		lifeIndicator.setChangingRatePaused(false);
		
		gameRunning = true;
	}
	
	private void showNextLetter() {
		// Takes the next unsent answer letter; from level 3 every such letter is paired with one
		// random decoy.
		if(unshowedAnswerPart.length() > 0) {
			char c = unshowedAnswerPart.charAt(0);
			unshowedAnswerPart = unshowedAnswerPart.substring(1);
			
			showLetter(c);
			
			if(level >= FIRST_LEVEL_WITH_RANDOM_BALLOONS) {
				showRandomLetter();
			}
		}
	}
	
	private void showRandomLetter() {
		// Uniform letter from A to Z, which may equal a needed answer letter.
		char c = (char)('A' + random.nextInt(26));
		showLetter(c);
	}
	
	private void showLetter(char c) {
		changeCharShowCount(c, 1);
		
		chooseAndStartBalloon(c);
	}
	
	/**
	 * Missing letters count as 0, and results are clamped at 0, so an extra decrement stores 0
	 * instead of a negative count.
	 */
	private void changeCharShowCount(char c, int delta) {
		synchronized (showedChars) {
			Integer showedCount = showedChars.get(c);
			showedCount = showedCount == null ? 0 : showedCount;
			showedCount = showedCount + delta;
			showedCount = Math.max(0, showedCount);
			
			showedChars.put(c, showedCount);
		}
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(correctAnswerSound, wrongAnswerSound, wordCompletedSound));
		return sounds.toArray(new BaseAudioEntity[0]);
	}
	
	@Override
	protected void resumeAfterExtraGame() {
		launchExtraGame = false;
		
		lifeIndicator.setProgress(LIFE_PROGRESS_AFTER_EXTRA_GAME);
		
		super.resumeAfterExtraGame();
	}
	
	@Override
	public void start() {
		super.start();
		
		if(isGameLost()) {
			onGameOver(false, false);
		} else {
			if(!gameRestored) {
				showNextQuestion();
			}
		}
		
		gameRestored = false;
	}
	
	@Override
	public void reset() {
		background.startClouds();
		
		lifeIndicator.setProgress(LIFE_PROGRESS_ON_START);
		levelIndicator.setProgress(0);
		level = 1;
		points = 0;
		score = 0;
		setLevel();
		setScore();
		setPoints();
		
		updateLifeProgressLoss();
		lifeIndicator.setChangingRatePaused(true);
		
		questionText.setText("");
		answerBoard.hide();
		
		gameRunning = false;
		
		removeAllBalloons(false, false);
		
		super.reset();
	}
	
	@Override
	protected void clean() {
		background.stopClouds();
		
		if(!launchExtraGame) {
			gameScene.unregisterUpdateHandler(nextWordTimerHandler);
			gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		}
	}
	
	@Override
	public void cleanResources() {
		super.cleanResources();
		clean();
	}
	
	@Override
	public GameActivity.GameTag getTag() {
		return GameActivity.GameTag.BALLOONS;
	}
	
	@Override
	protected boolean isGameLost() {
		return lifeIndicator.getProgress() <= 0;
	}
	
	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}
	
	private void setPoints() {
		pointsText.setText((points > 0 ? "+" : "") + points);
	}

	/**
	 * Life lost per second: -1 at level 1, dropping by 0.3 per level to -4 from level 11.
	 */
	private float getLifeProgressLossPerSecond(int level) {
		return -1 - 0.3f * Math.min(10, level - 1);
	}
	
	private void updateLifeProgressLoss() {
		// Passes a tenth of the per-second value together with 0.1, e.g. -0.1 at level 1.
		lifeIndicator.setChangingRate(getLifeProgressLossPerSecond(level) / 10, 0.1f);
	}
	
	/**
	 * Called when the level bar fills: raises the level, speeds up the drain, shows and adds the
	 * level-up points, and empties the bar.
	 */
	private void onNextLevel() {
		level++;
		setLevel();
		
		updateLifeProgressLoss();
		
		int levelUpPoints = getLevelUpPoints(level);
		showLevelUpText(levelUpPoints);
		
		score += levelUpPoints;
		setScore();
		
		levelIndicator.setProgress(0);
	}
	
	/**
	 * Base balloon speed: 50 at level 1, plus 10 per level, capped at 150 from level 11.
	 */
	private float getBaseBalloonSpeedYForLevel(int level) {
		return Math.min(50f + 10 * (level - 1), 150);
	}

	@Override
	protected int getMaxQuestionLength() {
		return 10;
	}

	@Override
	protected float getLevelProgressGain() {
		return 5;
	}

	@Override
	protected int getMaxPointsForLevel(int level) {
		return super.getMaxPointsForLevel(level) * 3;
	}

	private float getGoodLetterTouchedProgressReward(int level) {
		return 2.25f + 0.2f * Math.min(10, level - 1);
	}
	
	private float getBadLetterTouchedProgressPenalty() {
		// Applied once per failed word; from the starting 50, three penalties alone bring life to
		// zero or below.
		return -17;
	}
	
	private float getRelativeBalloonSpeedMaxDiff() {
		return 0.25f;
	}
	
	private int getMaxBalloonsPerLevel(int level) {
		// 3 correct letters, plus from level 3 up to min(12, level) decoys: 3 at levels 1 and 2, 6
		// at level 3, and 15 from level 12.
		return (level >= FIRST_LEVEL_WITH_RANDOM_BALLOONS ? Math.min(12, level) : 0) + CORRECT_LETTERS_INITIALLY_SHOWED_COUNT;
	}

	@Override
	protected boolean isWrongAnswersInQuestionNecessary() {
		return false;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {}
	
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		
		configs.add(new Runnable() {
			
			@Override
			public void run() {
				mainActivity.getTutorial()
					.clean()
					.setText(mainActivity.getString("tutorial_balloons0"));
			}
		});
		
		configs.add(new Runnable() {
			
			@Override
			public void run() {
				mainActivity.getTutorial()
					.clean()
					.setText(mainActivity.getString("tutorial_balloons1"))
					.setArrowPos(0, lifeBarPlace.getX() + lifeBarPlace.getWidth() + 20,
							lifeBarPlace.getY() + lifeBarPlace.getHeight() / 2f, 0);
			}
		});
		
		return configs;
	}
	
	@Override
	public GameActivity.GameSave save() {
		BalloonsSave save = new BalloonsSave();
		
		save.questionText = questionText.getText().toString();
		save.unshowedAnswerPart = unshowedAnswerPart;
		
		for(int i = 0; i < balloonsByColor.size(); ++i) {
			save.balloonsSaves.add(new ArrayList<Balloon.BalloonSave>());
			for(int j = 0; j < balloonsByColor.get(i).size(); ++j) {
				save.balloonsSaves.get(i).add(balloonsByColor.get(i).get(j).save());
			}
		}
		
		save.answerBoardSave = answerBoard.save();
		save.level = level;
		save.points = points;
		save.score = score;
		save.levelProgress = levelIndicator.getProgress();
		save.lifeProgress = lifeIndicator.getProgress();
		save.gameRunning = gameRunning;
		save.currentQuestion = currentQuestion;
		
		return save;
	}

	@Override
	public void load(GameActivity.GameSave gameSave) {
		if(!(gameSave instanceof BalloonsSave)) {
			throw new IllegalArgumentException();
		}
		
		BalloonsSave save = (BalloonsSave)gameSave;
		
		level = save.level;
		points = save.points;
		score = save.score;
		
		setLevel();
		setPoints();
		setScore();
		
		levelIndicator.setProgress(save.levelProgress);
		lifeIndicator.setProgress(save.lifeProgress);
		
		if(isTutorialShown || isTapToStartShown) {
			gameRestored = false;
			return;
		}
		
		gameRestored = true;
		
		questionText.setText(save.questionText);
		unshowedAnswerPart = save.unshowedAnswerPart;
		currentQuestion = save.currentQuestion;
		
		answerBoard.load(save.answerBoardSave);
		
		if(isGameLost()) {
			onGameOver(false, false);
			gameRunning = false;
		} else if(!save.gameRunning) {
			showNextQuestion();
		} else {
			for(int i = 0; i < save.balloonsSaves.size(); ++i) {
				for(int j = 0; j < save.balloonsSaves.get(i).size(); ++j) {
					Balloon.BalloonSave balloonSave = save.balloonsSaves.get(i).get(j);
					Balloon balloon = balloonsByColor.get(i).get(j);
					
					balloonsByColor.get(i).get(j).load(balloonSave);
					if(!balloon.isAvailable()) {
						// Each reloaded balloon in flight is counted again, since the in-air
						// counts are not part of the save.
						changeCharShowCount(balloonSave.getLetter(), 1);
						startBalloon(balloon, balloonSave.getLetter());
					}
				}
			}
			
			// false keeps the saved points and counts down from them instead of the level maximum.
			startPointsTimer(false, currentQuestion.getCorrectAnswer().length());
			
			gameRunning = true;
		}
	}
	
	/**
	 * Snapshot of one game for save and load; balloonsSaves mirrors the shape of balloonsByColor.
	 */
	private static class BalloonsSave extends GameActivity.GameSave {
		private String questionText;
		private String unshowedAnswerPart;
		private List<List<Balloon.BalloonSave>> balloonsSaves = new ArrayList<List<Balloon.BalloonSave>>();
		private TileBoard.TileBoardSave answerBoardSave;
		private int level;
		private int points;
		private int score;
		private float levelProgress;
		private float lifeProgress;
		private boolean gameRunning;
		private Question currentQuestion;
	}

}
