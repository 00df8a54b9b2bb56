/*
 * Runs a vocabulary snake game on an AndEngine scene, in which a snake steered by touch eats
 * letters of the current answer in order to uncover it on a TileBoard. A repeating game-loop timer
 * calls snake.move and then handleNewSnakePosition, which settles tunnel crossings between the
 * upper and lower board layers, letter hits, bonus pickups and the pre-eating head frame. A
 * correct letter adds the decaying per-letter points to the score and fills the level and
 * extra-game bars, while a wrong letter or a crash costs one of three lives. The shared FreeCells
 * instance records which cells on both layers are taken, so every rebuild of the board resets it
 * and then marks tunnels, letters and bonuses again. The host calls loadResources and createScene
 * before reset and start, and save and load copy the running state to and from a SnakeSave.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.TextureAtlasesPool;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.snake.CellObject.Cell;
import com.mobile.bizo.fiszki.snake.Letter.LetterCell;
import com.mobile.bizo.fiszki.snake.TileBoard.TileBoardSave;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class SnakeActivity extends LearningGameActivity implements SnakeConstants, IOnSceneTouchListener
{
	/**
	 * Pixel offset of the board sublayers inside each background sprite; touch and head
	 * coordinates are converted between scene and board space with it.
	 */
	private final static float BACKGROUND_OFFSET_X = 52;
	private final static float BACKGROUND_OFFSET_Y = 92;
	
	/**
	 * Pause, in seconds, between finishing a word or losing a life and the next question or
	 * restart.
	 */
	private final static float NEXT_WORD_DELAY_SEC = 3;
	/**
	 * Seconds between snake moves at level 1; getSnakeVelocity shortens it as the level rises.
	 */
	private final static float DEFAULT_SNAKE_VELOCITY = 0.4f;

	private final static float QUESTION_TEXT_CENTER_X = 145;
	private final static float QUESTION_TEXT_CENTER_Y = 41;
	private final static float QUESTION_FONT_SIZE = 40f;
	
	private final static float SCORE_FONT_SIZE = 20f;
	private final static float LEVEL_FONT_SIZE = 28f;
	

	/**
	 * The two background layers double as the indices of their scene children and as the layer ids
	 * stored in cells, so they must stay 0 and 1 for the (layer+1)%2 toggle in
	 * handleNewSnakePosition.
	 */
	public final static int LAYER_LOWER_BACKGROUND = 0;
	public final static int LAYER_UPPER_BACKGROUND = 1;
	private final static int LAYER_HUD = 2;
	private final static int LAYER_SCORE = 3;
	private final static int LAYER_COUNT = 4;

	/**
	 * Child indices inside each background layer, in the order createScene attaches them:
	 * background sprite, board objects, snake.
	 */
	private final static int SUBLAYER_BACKGROUND_BG = 0;
	private final static int SUBLAYER_BACKGROUND_OBJECTS = 1;
	private final static int SUBLAYER_BACKGROUND_SNAKE = 2;

	/**
	 * Upper bound on snake length; handleNewSnakePosition stops calling grow once getSize reaches
	 * it.
	 */
	private final static int SNAKE_MAX_SIZE = 232;

	/**
	 * Number of tiles the answer board is built with.
	 */
	private final static int TILES_COUNT = 10;

	/**
	 * Lives at reset; also the tile index shown by lifeIndicator, whose texture has four frames
	 * for 0 to 3 lives.
	 */
	private final static int LIFES_COUNT = 3;
	private final static int BONUS_DURATION_TIME_SEC = 10;
	/**
	 * Length of the successSound array, loaded from files 1.ogg to 13.ogg and played in turn for
	 * each correct letter.
	 */
	private final static int SUCCESS_SOUND_COUNT = 13;
	
	private final static float POINTS_PLACE_X = 415;
	private final static float SCORE_PLACE_X = 320;
	private final static float SCORE_PLACE_Y = 430;
	private final static float LEVEL_PLACE_X = 752;
	private final static float LEVEL_PLACE_Y = 66;
	private final static float LEVEL_BAR_X = 757;
	private final static float LEVEL_BAR_Y = 120;
	private final static float EXTRA_BAR_X = 5;
	private final static float EXTRA_BAR_Y = 136;

	
	private BuildableBitmapTextureAtlas backgroundsTextureAtlas;
	private BuildableBitmapTextureAtlas objectsTextureAtlas;
	private Font font;

	private TextureRegion lowerBackgroundTextureRegion;
	private TextureRegion upperBackgroundTextureRegion;
	
	private TextureRegion levelPlaceTextureRegion;
	private TextureRegion levelBarTextureRegion;
	private TextureRegion levelBarItem0TextureRegion;
	private TextureRegion levelBarItem1TextureRegion;
	private TextureRegion extraBarTextureRegion;
	private TextureRegion extraBarItem0TextureRegion;
	private TextureRegion extraBarItem1TextureRegion;
	
	private TextureRegion pointsPlaceTextureRegion;
	private TextureRegion pointsWrongPlaceTextureRegion;
	private TextureRegion scorePlaceTextureRegion;
	
	private TextureRegion tileTextureRegion;
	private TextureRegion tileUncoveredWrongTextureRegion;
	private TextureRegion tileCoveredTextureRegion;

	private TiledTextureRegion headTextureRegion;
	private TiledTextureRegion tailTextureRegion;
	private TiledTextureRegion bodyTextureRegion;
	private TiledTextureRegion turnTextureRegion;

	private TiledTextureRegion lowerTunnelTextureRegion;
	private TiledTextureRegion upperTunnelTextureRegion;
	private TiledTextureRegion snakeLowerTunnelTextureRegion;
	private TiledTextureRegion snakeUpperTunnelTextureRegion;

	private TiledTextureRegion lowerPenaltyTextureRegion;
	private TiledTextureRegion lowerRewardTextureRegion;
	private TiledTextureRegion upperPenaltyTextureRegion;
	private TiledTextureRegion upperRewardTextureRegion;
	private TiledTextureRegion objectAnimationTextureRegion;

	private TiledTextureRegion lettersTextureRegion;
	private TiledTextureRegion tileUncoveredTextureRegion;
	private TiledTextureRegion tileAnimationTextureRegion;
	
	private TiledTextureRegion lifesTextureRegion;

	private Sprite levelPlace;
	private Sprite levelBarPlace;
	private Sprite extraBarPlace;
	private Sprite scorePlace;
	private Sprite pointsPlace;
	private Sprite pointsWrongPlace;
	
	private AligningLimitedText levelText;
	private AligningLimitedText pointsText;
	private AligningLimitedText questionText;

	private TiledSprite lifeIndicator;

	private PointTextsPool pointTextsPool;

	private ProgressIndicator levelIndicator;
	private ProgressIndicator extraIndicator;

	private Snake snake;
	/**
	 * Maps LAYER_LOWER_BACKGROUND and LAYER_UPPER_BACKGROUND to the snake sublayer of that
	 * background, so the snake can draw itself on either board.
	 */
	private HashMap<Integer, IEntity> snakeLayers;

	/** Level dependent points awarded */
	private int points;
	
	/**
	 * Repeating timer that drives the game; its period is the snake step time from
	 * getSnakeVelocity and it does nothing while gameRunning is false.
	 */
	private TimerHandler gameLoopTimerHandler;

	private CellObject lowerTunnel;
	private CellObject upperTunnel;
	
	private CellObject lowerReward;
	private CellObject lowerPenalty;
	private CellObject upperReward;
	private CellObject upperPenalty;
	
	/**
	 * Each bonus object mapped to true for a reward and false for a penalty; the flag gives the
	 * sign of the score change in handleNewSnakePosition.
	 */
	private HashMap<CellObject, Boolean> bonuses = new HashMap<CellObject, Boolean>();

	private LetterPool letterPool;
	private TileBoard answerBoard;

	private Sound wordCompletedSound;
	private Sound wrongAnswerSound;
	private Sound coinSound;
	private Sound failCoinSound;
	private Sound tunnelSound;
	private Sound[] successSound = new Sound[SUCCESS_SOUND_COUNT];
	/**
	 * Position in the successSound cycle; reset to 0 when a word is completed so the next word
	 * starts from the first sound.
	 */
	private int successSoundIndex = 0;

	/**
	 * Background layer currently visible; starts at upper and is changed only by setBackground.
	 */
	private int currentBackgroundLayer = LAYER_UPPER_BACKGROUND;
	private int lifesRemaining;

	private TimerHandler nextWordTimerHandler;
	private TimerHandler decreasingPointsTimerHandler;
	/**
	 * Uppercase answer characters not yet placed on the board; showNextLetter consumes it from the
	 * front.
	 */
	private String unshownAnswerPart;

	/**
	 * Distractor letters in the order placed; removeNextBadLetter takes the oldest first and save
	 * stores them apart from the answer letters.
	 */
	private List<Letter> badLetters = new ArrayList<Letter>();
	
	/**
	 * Occupancy of cells on both background layers, shared with the snake and the letter pool.
	 */
	private FreeCells fCells = new FreeCells(new int[] {LAYER_LOWER_BACKGROUND, LAYER_UPPER_BACKGROUND});

	private Random random = new Random();
	
	/**
	 * Set by load when the board was restored, so that the next start does not replace it with a
	 * new question; start clears it again.
	 */
	private boolean gameRestored;
	private boolean gameRunning;
	private boolean gameOver;
	
	/**
	 * True after an extra game or a restored save, while the game waits for a touch to pick a
	 * direction and resume.
	 */
	private boolean tapToResume;

	/**
	 * Snapshot of the game state used by save and load.
	 */
	private static class SnakeSave extends GameSave {
		private int currentBackgroundLayer;
		
		private String questionText;
		/**
		 * Stored with the save so a restored game can keep asking the same question and update its
		 * repetition data.
		 */
		private Question currentQuestion;
		private String unshownAnswerPart;
		
		private Cell upperTunnel;
		private Cell lowerTunnel;
		
		/**
		 * Bad and good letters are stored in separate lists so load can rebuild badLetters while
		 * putting both kinds back on the board.
		 */
		private List<LetterCell> badLetters = new ArrayList<LetterCell>();
		private List<LetterCell> goodLetters = new ArrayList<LetterCell>();
		
		private TileBoardSave answerBoardSave;
		
		private Snake.SnakeSave snakeSave;
		
		private int level;
		/** Level dependent points awarded */
		private int points;
		/** Total game score */
		private int score;
		
		private int lifesRemaining;
		
		private float levelProgress;
		private float extraProgress;
		
		private boolean gameRunning;
		private boolean gameOver;
		private boolean tapToResume;
	}

	public SnakeActivity(MainActivity mainActivity)
	{
		super(mainActivity);
	}

	/**
	 * Step time falls by 0.01 s per level from 0.4 s and stops at 0.2 s, for example level 1 gives
	 * 0.4, level 11 gives 0.3, and level 21 or higher gives 0.2. With setTimer the game-loop timer
	 * takes the new period at once; without it the value is only computed, as startPointsTimer
	 * needs.
	 */
	private float getSnakeVelocity(int level, boolean setTimer) {
		float v = Math.max(0.2f, DEFAULT_SNAKE_VELOCITY-(level-1)*0.01f);
		if(setTimer) {
			gameLoopTimerHandler.setTimerSeconds(v);
		}
		return v;
	}

	/**
	 * Creates a tiled region from one asset and then shrinks every tile by BORDER pixels on each
	 * side, so neighbouring frames in the atlas do not bleed into each other when sprites are
	 * drawn. Tile (i, j) becomes frame j*tilesHorizontal+i at x = BORDER + i*tileWidth, y = BORDER
	 * + j*tileHeight, with size tileWidth-2*BORDER by tileHeight-2*BORDER; with BORDER 1 and 40 px
	 * tiles, frame 1 starts at x 41 and is 38 px wide.
	 */
	private TiledTextureRegion loadSnakeTextures(BuildableBitmapTextureAtlas textureAtlas, String filename, int tilesHorizontal, int tilesVertical, int BORDER) {
		TiledTextureRegion ttr = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, filename, tilesHorizontal, tilesVertical);
		float tileWidth = ttr.getWidth(0);
		float tileHeight = ttr.getHeight(0);
		float y = BORDER;
		for (int j=0;j<tilesVertical;++j) {
			float x = BORDER;
			for (int i=0;i<tilesHorizontal;++i) {
				ttr.setTextureSize(j*tilesHorizontal+i, tileWidth-2*BORDER, tileHeight-2*BORDER);
				ttr.setTexturePosition(j*tilesHorizontal+i, x, y);
				x = x + tileWidth;
			}
			y = y + tileHeight;
		}
		return ttr;
	}
	
	/**
	 * Creates every texture region and sound of this game before the parent class loads its own
	 * resources. Regions are placed on two large atlases from the pool, one for the two
	 * backgrounds and one for everything else, and the asset base paths are set first because all
	 * filenames below are relative to them.
	 */
	@Override
	public void loadResources(boolean loadTextures) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/snake/");
		
		TextureAtlasesPool textureAtlasesPool = mainActivity.getTextureAtlasesPool();
		backgroundsTextureAtlas =textureAtlasesPool.obtainLargeAtlas(LAYER_LOWER_BACKGROUND);
		objectsTextureAtlas =mainActivity.getTextureAtlasesPool().obtainLargeAtlas(LAYER_UPPER_BACKGROUND);
		
		lowerBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundsTextureAtlas, assets, "lower_background.png");
		upperBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundsTextureAtlas, assets, "upper_background.png");

		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_place.png");
		levelBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar.png");
		
		levelBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar_item0.png");
		levelBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar_item1.png");
		
		extraBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar.png");
		extraBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar_item0.png");
		extraBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar_item1.png");

		scorePlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "score.png");
		pointsPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "points.png");
		pointsWrongPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "points_wrong.png");

		// The head sheet holds 16 by 3 frames and the other snake sheets 4 by 2; all of them go
		// through loadSnakeTextures with this border.
		final int BORDER = 1;	// Border trimmed from every tile
		headTextureRegion = loadSnakeTextures(objectsTextureAtlas, "head.png", 16, 3, BORDER);
		tailTextureRegion = loadSnakeTextures(objectsTextureAtlas, "tail.png", 4, 2, BORDER);
		bodyTextureRegion = loadSnakeTextures(objectsTextureAtlas, "body.png", 4, 2, BORDER);
		turnTextureRegion = loadSnakeTextures(objectsTextureAtlas, "turn.png", 4, 2, BORDER);

		snakeLowerTunnelTextureRegion = loadSnakeTextures(objectsTextureAtlas, "snake_lower_tunnel.png", 4, 2, BORDER);
		snakeUpperTunnelTextureRegion = loadSnakeTextures(objectsTextureAtlas, "snake_upper_tunnel.png", 4, 2, BORDER);

		lowerTunnelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_tunnel.png", 1, 1);
		upperTunnelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_tunnel.png", 1, 1);
		
		lifesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "lifes.png", 4, 1);
		tileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile.png");
		tileCoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_covered.png");
		tileUncoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tile_uncovered.png", 1, 1);
		tileUncoveredWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_uncovered_wrong.png");
		tileAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tile_animation.png", 13, 1);

		upperRewardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_reward.png", 1, 1);
		upperPenaltyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_penalty.png", 1, 1);
		lowerRewardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_reward.png", 1, 1);
		lowerPenaltyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_penalty.png", 1, 1);
		objectAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_animation.png", 10, 1);

		lettersTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_letters.png", 4, 1);
		
		// The atlases are built only when textures are to be loaded. Otherwise the regions
		// are created but the atlas is not packed here.
		if(loadTextures) {	// Build atlas
			try {
				backgroundsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		
		// SFX
		SoundFactory.setAssetBasePath("sfx/snake/");
		try {
			wordCompletedSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "success.ogg");
			wrongAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "fail.ogg");
			coinSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "146723__fins__coin-object.ogg");
			failCoinSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "151309__tcpp__beep1-resonant-error-beep.ogg");
			tunnelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "nora.ogg");
			
			// Each success sound is loaded at nine tenths volume; one failing file aborts the rest
			// of the loop and the remaining entries stay null.
			for(int i=0; i<successSound.length; ++i) {
				successSound[i] = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, String.valueOf(i+1)+".ogg");
				successSound[i].setVolume(0.9f);
			}
		} catch (final IOException e) {
			Debug.e(e);
		}
		
		super.loadResources(loadTextures);
	}

	/**
	 * Builds the scene as four stacked layer entities (lower background, upper background, HUD,
	 * score popups) and fills them. Each background layer gets three children in SUBLAYER order:
	 * its background sprite, then a board entity and a snake entity both shifted by the background
	 * offset. The HUD, bars, tunnels, bonuses and letter pool are created here, so this must run
	 * before reset, start or load use them.
	 */
	@Override
	public Scene createScene() {
		gameScene = new Scene();

		gameScene.setBackgroundEnabled(false);
		gameScene.setOnSceneTouchListener(this);

		// Children are attached in index order, so getChildByIndex with the LAYER constants finds
		// them and later layers draw over earlier ones.
		for(int i=0; i<LAYER_COUNT; ++i) {
			gameScene.attachChild(new Entity());
		}

		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity());
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_BG).attachChild(new Sprite(0, 0, lowerBackgroundTextureRegion, vboManager));
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y));	// Board layer for lower background
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y));	// Snake layer for lower background

		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity());
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_BG).attachChild(new Sprite(0, 0, upperBackgroundTextureRegion, vboManager));
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y));	// Board layer for upper background
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y));	// Snake layer for upper background

		font = mainActivity.getFont();
		
		// Snake
		snakeLayers = new HashMap<Integer, IEntity>();
		snakeLayers.put(LAYER_LOWER_BACKGROUND, gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_SNAKE));		// Lower snake
		snakeLayers.put(LAYER_UPPER_BACKGROUND, gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_SNAKE));		// Upper snake
					
		// The snake starts facing right, drawn on the current background layer, and registers its
		// cells in the shared fCells.
		snake = new Snake(Direction.RIGHT, 8, 4, snakeLayers, currentBackgroundLayer, headTextureRegion, bodyTextureRegion, tailTextureRegion, turnTextureRegion, 
					snakeLowerTunnelTextureRegion, snakeUpperTunnelTextureRegion, vboManager, fCells);
		
		// Game loop update
				gameLoopTimerHandler = new TimerHandler(DEFAULT_SNAKE_VELOCITY, true, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// The timer keeps firing while the game is paused; this flag alone stops
						// moves. A SnakeSuicideException from move counts as a death that is not
						// caused by a wrong answer.
						if(gameRunning) {
							try {
								snake.move();
								handleNewSnakePosition();
							} catch (final SnakeSuicideException ex){
								onSnakeDeath(false);
							}
						}
					}
				});
				gameScene.registerUpdateHandler(gameLoopTimerHandler);
		
		// Objects
		lowerTunnel = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerTunnelTextureRegion, null, vboManager);
		// Tunnels are created at cell 0,0 and get their real cells in resetBoard or load.
		upperTunnel = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperTunnelTextureRegion, null, vboManager);
		
		// Animations 
		upperReward = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperRewardTextureRegion, objectAnimationTextureRegion, vboManager);
		upperPenalty = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperPenaltyTextureRegion, objectAnimationTextureRegion, vboManager);
		lowerReward = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerRewardTextureRegion, objectAnimationTextureRegion, vboManager);
		lowerPenalty = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerPenaltyTextureRegion, objectAnimationTextureRegion, vboManager);
				
		// The four bonus objects share one animation region; only the map value decides whether
		// eating them adds or removes points.
		bonuses.put(upperReward, true);
		bonuses.put(upperPenalty, false);
		bonuses.put(lowerReward, true);
		bonuses.put(lowerPenalty, false);

		// Letters
		letterPool = new LetterPool(lettersTextureRegion, tileAnimationTextureRegion, font, vboManager, fCells);
		// Pre-allocates 20 letters so the pool rarely has to create new ones during play.
		letterPool.batchAllocatePoolItems(20);

		// HUD level place
		levelPlace = new Sprite(LEVEL_PLACE_X, LEVEL_PLACE_Y, levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelPlace);
		
		// The level number is centred at 55 percent of the width and 45 percent of the height of
		// its frame and limited to 90 percent of the frame size.
		final float levelTextOffsetX = 0.55f;
		final float levelTextOffsetY = 0.45f;
		final float levelTextCenterX = LEVEL_PLACE_X + levelPlace.getWidth()*levelTextOffsetX;
		final float levelTextCenterY = LEVEL_PLACE_Y + levelPlace.getHeight()*levelTextOffsetY;
		levelText = new AligningLimitedText(levelTextCenterX, levelTextCenterY, font, 0.7f, " ", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setMaxWidth(0.9f*levelPlace.getWidth());
		levelText.setMaxHeight(0.9f*levelPlace.getHeight());
		levelText.setColor(0.196f, 0.098f, 0.11f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelText);
				
		// HUD levelIndicator elements
		final float hRatio = mainActivity.getHeightRatio();
		levelBarPlace = new Sprite(LEVEL_BAR_X, LEVEL_BAR_Y, levelBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelBarPlace);
		
		// The bar step is the item height plus 1 px, then rounded down to a multiple of the screen
		// height ratio; for an item of 9 px and ratio 1.5 the step is 10 - 10%1.5 = 9. The bar
		// shows 12 items and is flipped vertically.
		final float levelBarItemStep = levelBarItem0TextureRegion.getHeight()+1; // 1px spacing between elements 
		final float levelBarTranslationX = LEVEL_BAR_X + levelBarPlace.getWidth()*0.30f;
		final float levelBarTranslationY = LEVEL_BAR_Y + levelBarPlace.getHeight()*0.04f;
		// Item step is snapped to a multiple of the height ratio
		final DiscreteProgressBar levelIndicatorBar = new DiscreteProgressBar(levelBarTranslationX, levelBarTranslationY, 0, levelBarItemStep - levelBarItemStep%hRatio, 12, new TextureRegion[] {levelBarItem0TextureRegion, levelBarItem1TextureRegion}, null, vboManager);
		levelIndicatorBar.setFlippedVertical(true);
		levelIndicator = new ProgressIndicator(levelIndicatorBar, engine, gameScene);
		// Filling the level bar raises the level through onNextLevel, which also empties the bar.
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}
			
			@Override
			public void onProgressChanged(float progress) {}
		});
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelIndicatorBar);
		
		final float extraBarPlaceX = EXTRA_BAR_X;
		final float extraBarPlaceY = EXTRA_BAR_Y;
		// Extra bar items overlap by 1 px and the step is negative, so items stack upwards; the
		// start is placed 11 steps below the frame top so the twelfth item lands at EXTRA_BAR_Y.
		// With 13 px items the step is 12 and the first item sits at 136 + 132 = 268.
		final float extraBarItemStep = extraBarItem0TextureRegion.getHeight()-1; // Elements overlap by 1px
		final float extraBarTranslationX = extraBarPlaceX;
		final float extraBarTranslationY = extraBarPlaceY + 11*extraBarItemStep;	// Bar grows upwards from its lowest element
		
		extraBarPlace = new Sprite(extraBarPlaceX, extraBarPlaceY, extraBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraBarPlace);
		final DiscreteProgressBar extraIndicatorBar = new DiscreteProgressBar(extraBarTranslationX, extraBarTranslationY, 0, -extraBarItemStep, 12, new TextureRegion[] {extraBarItem1TextureRegion, extraBarItem0TextureRegion}, null, vboManager);
		extraIndicator = new ProgressIndicator(extraIndicatorBar, engine, gameScene);
		// A full extra bar only sets launchExtraGame; the extra game itself is launched when the
		// current word is completed in handleNewSnakePosition.
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float progress)
			{}
			
			@Override
			public void onProgressFilled()
			{
				// Extra game
				launchExtraGame = true;
			}
		});
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10f, 0.1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraIndicatorBar);

		// HUD score
		scorePlace = new Sprite(SCORE_PLACE_X, SCORE_PLACE_Y, scorePlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(scorePlace);
		final float scoreTextCenterX = scorePlace.getX() + 0.45f*scorePlace.getWidth();
		final float scoreTextCenterY = scorePlace.getY() + scorePlace.getHeight()/2;
		
		// Score and points texts share the main font at half scale; points are limited to 5
		// characters and the score to 10.
		scoreText = new AligningLimitedText(scoreTextCenterX, scoreTextCenterY, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(scoreText);

		// HUD points
		pointsPlace = new Sprite(POINTS_PLACE_X, SCORE_PLACE_Y, pointsPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsPlace);

		// The wrong-points frame is drawn over the normal points frame at the same place and is
		// shown or hidden by showPlacePoints.
		pointsWrongPlace = new Sprite(POINTS_PLACE_X, SCORE_PLACE_Y, pointsWrongPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsWrongPlace);
		
		final float pointsTextCenterX = pointsPlace.getX() + 0.55f*pointsPlace.getWidth();
		final float pointsTextCenterY = pointsPlace.getY() + pointsPlace.getHeight()/2;
		
		pointsText = new AligningLimitedText(pointsTextCenterX, pointsTextCenterY, mainActivity.getFont(), 0.5f, " ", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsText);
		
		// Lifes
		lifeIndicator = new TiledSprite(3, 84, lifesTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeIndicator);
		
		// Question position
		final float questionTextCenterX = QUESTION_TEXT_CENTER_X;
		final float questionTextCenterY = QUESTION_TEXT_CENTER_Y;

		// The question text may hold up to 100 characters and is limited to 260 px width.
		questionText = new AligningLimitedText(questionTextCenterX, questionTextCenterY, mainActivity.getFont(), 1f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionText.setMaxWidth(260);
		questionText.setHeight(50);
		questionText.setColor(1f, 0.98f, 0.675f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(questionText);
		
		// TileBoard answer
		final float tileWidth = tileTextureRegion.getWidth()-2;
		// Tiles are spaced 2 px narrower than their texture so neighbouring tiles overlap
		// slightly.
		answerBoard = new TileBoard(310, 16, tileWidth, TILES_COUNT, tileTextureRegion, tileCoveredTextureRegion, tileUncoveredTextureRegion, 
										tileUncoveredWrongTextureRegion, tileAnimationTextureRegion, font, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(answerBoard);
		
		// Floating point popups go on the score layer, above the HUD.
		pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(LAYER_SCORE), font, 0.7f, vboManager, mainActivity);
		
		return gameScene;
	}

	@Override
	protected String getMusicFilename() {
		return GameTag.QUIZ.toString().toLowerCase()+".ogg";
	}

	/**
	 * A lost game goes straight to the result dialog without updating user points. Otherwise a
	 * fresh question starts unless load has already restored a running board, and gameRestored is
	 * cleared so a later start begins normally.
	 */
	@Override
	public void start()
	{
		super.start();
		if(isGameLost()) {
			onGameOver(false, false);
		}else if((!gameRestored)){
			showNextQuestion();
			gameRunning = true;
		}
		gameRestored = false;
	}
	
	/**
	 * The game does not continue on its own after an extra game; tapToResume makes the next touch
	 * choose a direction and start a new question.
	 */
	@Override
	protected void resumeAfterExtraGame() {
		launchExtraGame = false;
		tapToResume = true;
		super.start();
	}

	/**
	 * Puts the game back to level 1 with full lives, zero score and empty bars, and rebuilds the
	 * board with fresh tunnel positions and no letters. gameRunning stays false, so nothing moves
	 * until start runs, and the game-loop timer is reset to start a full period from now.
	 */
	@Override
	public void reset() {
		resetBoard(true, false);
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		levelIndicator.setProgress(0f);
		extraIndicator.setProgress(0f);
		level = 1;
		points = 0;
		score = 0;
		setLevel();
		setScore();
		setPoints();
		showPlacePoints(false, false);
		getSnakeVelocity(level, true);
		questionText.setText("");
		answerBoard.hide();
		pointTextsPool.recycleAllItems();
		gameRunning = false;
		gameOver = false;
		tapToResume = false;
		gameLoopTimerHandler.reset();
		super.reset();
	}

	/**
	 * Pending word and points timers are kept while an extra game is being launched, so the game
	 * can continue with them afterwards.
	 */
	@Override
	protected void clean()
	{
		if(!launchExtraGame)
		{
			gameScene.unregisterUpdateHandler(nextWordTimerHandler);
			gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		}
	}

	@Override
	public void cleanResources()
	{
		super.cleanResources();
		
		clean();
	}

	/**
	 * While running, a touch-down asks the snake to turn horizontally and then vertically towards
	 * the touch, and the event is consumed. While waiting to resume, any touch picks the axis with
	 * the larger distance; a touch 100 px right and 30 px above the head gives RIGHT. The next
	 * question is then posted to the update thread. In all other cases the event is not consumed.
	 */
	@Override
	public boolean onSceneTouchEvent(Scene scene, TouchEvent event) {
		// Board sprites are placed relative to the shifted board entity, so the touch is moved
		// into the same space as the head position.
		final float touchX = event.getX() - BACKGROUND_OFFSET_X;
		final float touchY = event.getY() - BACKGROUND_OFFSET_Y;

		final float centerX = snake.getHead().getX() + snake.getHead().getWidthScaled()/2;
		final float centerY = snake.getHead().getY() + snake.getHead().getHeightScaled()/2;

		if(gameRunning){
			if (event.isActionDown()) {
				snake.setDirection(touchX < centerX ? Direction.LEFT : Direction.RIGHT);
				snake.setDirection(touchY < centerY ? Direction.UP : Direction.DOWN);
				return true;
			}
		}else if(tapToResume){
			// Turn along the axis with the larger distance to the touch
			if(Math.abs(touchX - centerX) > Math.abs(touchY - centerY)) {
				snake.setDirection(touchX < centerX ? Direction.LEFT : Direction.RIGHT);
			}else{
				snake.setDirection(touchY < centerY ? Direction.UP : Direction.DOWN);
			}
			
			gameRunning = true;
			tapToResume = false;
			
			// Posting to the update thread keeps the letter and board changes on the engine thread
			// rather than the touch thread.
			mainActivity.runOnUpdateThread(new Runnable() {
				
				@Override
				public void run() {
					showNextQuestion();					
				}
			});
		} 
		
		return false;
	}
	
	/**
	 * Rebuilds the board state around the shared fCells. With keepLetters the letters in play are
	 * hidden to release their cells and are placed again at new random free cells after the reset;
	 * otherwise they all go back to the pool. With refreshTunnels the upper tunnel gets a random
	 * cell away from the edge and the lower tunnel takes the same x and y on the lower layer;
	 * otherwise the old tunnel cells are only marked used again, because fCells.reset has cleared
	 * them.
	 */
	private void resetBoard(boolean refreshTunnels, boolean keepLetters) {
		if(keepLetters){
			// Release the letters' cells in fCells
			for(final Letter letter : letterPool.getUsedItems()) {
				letter.hide(fCells);
			}
		}else{
			// Free letter pool
			letterPool.recycleAllItems();
		}
		
		hideBonuses();

		// Free other cells
		fCells.reset();
		// The snake is cleared after the cell reset, and the upper background is shown again
		// before any object is placed.
		snake.clear(true);
		
		setBackground(LAYER_UPPER_BACKGROUND);
		
		if(refreshTunnels) {
			placeObjectOnBoardRandomly(upperTunnel, LAYER_UPPER_BACKGROUND, false, true);
			placeObjectOnBoard(lowerTunnel, new Cell(LAYER_LOWER_BACKGROUND, upperTunnel.getCellX(), upperTunnel.getCellY()), true, false);
		}else{
			fCells.setUsed(LAYER_UPPER_BACKGROUND, upperTunnel.getCellX(), upperTunnel.getCellY());
			fCells.setUsed(LAYER_LOWER_BACKGROUND, lowerTunnel.getCellX(), lowerTunnel.getCellY());
		}
		
		if(keepLetters) {
			for(final Letter letter : letterPool.getUsedItems()) {
				// Letters keep their own layer and are placed away from the edge, with the same
				// exclusions as new letters.
				placeLetterOnBoardRandomly(letter, letter.getLayer(), true, true);
			}
		}
	}

	private void hideBonuses() {
		upperReward.hide();
		upperPenalty.hide();
		lowerReward.hide();
		lowerPenalty.hide();
	}

	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}

	/**
	 * Positive values get a plus sign; negative values already carry a minus and zero is shown as
	 * 0.
	 */
	private void setPoints() {
		pointsText.setText((points>0 ? "+":"")+String.valueOf(points));
	}

	/**
	 * Starts a new word: takes a question, removes all letters and bad letters, and places the
	 * uppercase answer on the tile board. Up to three answer characters are then put on the board,
	 * fewer for shorter answers, each possibly with a bad letter, and the points timer restarts at
	 * the level maximum.
	 */
	private void showNextQuestion() {
		currentQuestion = getQuestion();
		questionText.setText(currentQuestion.getQuestion());
		
		// Remove letters to pool
		letterPool.recycleAllItems();
		
		badLetters.clear();

		unshownAnswerPart = getUppercaseCorrectAnswer();
		answerBoard.placeWord(unshownAnswerPart);
		for(int i=0; i<Math.min(3, currentQuestion.getCorrectAnswer().length()); ++i) {
			showNextLetter();
		}

		startPointsTimer(true);
	}

	private String getUppercaseCorrectAnswer()
	{
		return currentQuestion.getCorrectAnswer().toUpperCase();
	}
	
	/**
	 * Raises the level, adds the level-up bonus to the score with a popup, empties the level bar
	 * and speeds up the snake for the new level.
	 */
	private void onNextLevel() {
		++this.level;
		levelText.setText(this.level);
		int points = getLevelUpPoints(this.level);
		showLevelUpText(points);
		this.score += points;
		setScore();
		this.levelIndicator.setProgress(0);
		getSnakeVelocity(level, true);
	}

	private int getRandomLayer() {
		if(random.nextFloat()<0.5f){
			return LAYER_UPPER_BACKGROUND;
		}
		else return LAYER_LOWER_BACKGROUND;
	}

	/**
	 * Puts the next answer character on the board and, from level 3 on, one bad letter too,
	 * keeping at most three bad letters by first removing the oldest. For the last character,
	 * placement away from the edge is requested when an extra game is already due, or when eating
	 * every answer letter on the board plus this one would fill the extra bar. With a gain of 1,
	 * progress 9 of 12, and 4 letters in use of which 2 are bad, 1*(4-2+1)+9 = 12 meets the
	 * maximum.
	 */
	private void showNextLetter() {
		final char l = unshownAnswerPart.charAt(0);
		unshownAnswerPart = unshownAnswerPart.substring(1);
		if(unshownAnswerPart.length()==0) {
			final boolean cond = getExtraGameProgressGain()*(letterPool.getUsedItems().size() - badLetters.size()+1) + extraIndicator.getProgress() >= extraIndicator.getMaxProgress();
			showNextLetter(l, launchExtraGame||cond);
		} else {
			showNextLetter(l, false);
		}
		
		if(level>2) {
			if(badLetters.size()>=3) {
				removeNextBadLetter();
			}
			
			final Letter nl = showNextLetter(getRandomBadLetterChar(), false);
			badLetters.add(nl);
		}
	}

	/**
	 * Picks a random letter A to Z that is not in a window of up to 5 answer characters, starting
	 * 3 characters before the next unshown one. With answer ELEPHANT and PHANT still unshown, 3
	 * characters are out, so the window starts at 0 and is ELEPH. The search starts at a random
	 * letter and steps forward cyclically until a letter outside the window is found; a
	 * 5-character window leaves at least 21 candidates.
	 */
	private char getRandomBadLetterChar() {
		// Avoid letters from the nearby part of the answer
		char l;
		final int contextLength = 5;
		final int randStart = Math.max(getUppercaseCorrectAnswer().length() - unshownAnswerPart.length() -3, 0);
		final int randEnd = Math.min(randStart + contextLength, getUppercaseCorrectAnswer().length());
		final String context = getUppercaseCorrectAnswer().substring(randStart, randEnd);
		// A-Z
		int r = random.nextInt(26);
		do {
			l=(char) (65+r);	// A-Z
			r = (r+1)%26;
		}while(context.contains(Character.toString(l)));
		return l;
	}

	/**
	 * Up to level 5 letters go on the upper layer, later on a random layer. Placement is tried on
	 * the chosen layer, then on the other, first with the lastHope edge rule and then with the
	 * edge allowed. The letter is returned whichever attempt succeeds.
	 */
	private Letter showNextLetter(char character, boolean lastHope) {
		Letter letter = letterPool.obtainPoolItem();
		letter.setLetter(character);
		int layer;
		if(level>5) {
			layer = getRandomLayer();
		}else{
			layer = LAYER_UPPER_BACKGROUND;	// Upper background by default
		}
		
		if(!placeLetterOnBoardRandomly(letter, layer, true, lastHope)){
			if(!placeLetterOnBoardRandomly(letter, getOtherLayer(layer), true, lastHope)){
				if(!placeLetterOnBoardRandomly(letter, layer, true, false)){
					placeLetterOnBoardRandomly(letter, getOtherLayer(layer), true, false);
				}
			}
		}
		return letter;
	}

	/**
	 * Returns false when no bad letters are left, which ends the draining loop used when a word is
	 * completed.
	 */
	private boolean removeNextBadLetter()
	{
		if(!badLetters.isEmpty()) {
			Letter l = badLetters.remove(0);
			letterPool.recyclePoolItem(l);
			return true;
		}
		return false;
	}

	/**
	 * Adds the four orthogonal neighbours of the object on its own layer; cells just off the board
	 * may be added for objects on the edge.
	 */
	private void addNeighboursToExcludedCells(final CellObject object, final List<Cell> excludedCells)
	{
		excludedCells.add(new Cell(object.getLayer(), object.getCellX()-1, object.getCellY()));
		excludedCells.add(new Cell(object.getLayer(), object.getCellX()+1, object.getCellY()));
		excludedCells.add(new Cell(object.getLayer(), object.getCellX(), object.getCellY()-1));
		excludedCells.add(new Cell(object.getLayer(), object.getCellX(), object.getCellY()+1));
	}
	
	/**
	 * Chooses a free cell for a letter while avoiding the next 3 cells on the snake's path, the
	 * neighbours of every letter in use, both tunnels and their neighbours, and with excludeEdge
	 * the ring of cells with x 0 or 16 or y 0 or 7. Returns false when fCells finds no cell, and
	 * the letter is then left where it was.
	 */
	private boolean placeLetterOnBoardRandomly(Letter letter, int layer, boolean showing, boolean excludeEdge) {
		// The tunnel position is passed so the path ahead can be followed across the tunnel.
		final List<Cell> excludedCells = snake.getNextCells(3, upperTunnel.getCellX(), upperTunnel.getCellY());
		for(Letter l : letterPool.getUsedItems()) {	// excluded cells
			addNeighboursToExcludedCells(l, excludedCells);
		}
		excludedCells.add(new Cell(upperTunnel));
		addNeighboursToExcludedCells(upperTunnel, excludedCells);
		excludedCells.add(new Cell(lowerTunnel));
		addNeighboursToExcludedCells(lowerTunnel, excludedCells);
		
		if(excludeEdge) {
			for(int i=0; i<17; ++i) {	// Top and bottom edge
				excludedCells.add(new Cell(layer, i, 0));	
				excludedCells.add(new Cell(layer, i, 7));
			}
			
			for(int j=1; j<7; ++j) {	// Left and right edge
				excludedCells.add(new Cell(layer, 0, j));
				excludedCells.add(new Cell(layer, 16, j));
			}
		}
		final Cell randomFreeCell = fCells.getRandomFreeCell(layer, false, excludedCells);
		return placeObjectOnBoard(letter, randomFreeCell, false, showing);
	}

	/**
	 * Bonuses use a 2-cell lookahead and keep away from the tunnels only; they may sit next to
	 * letters and on the edge.
	 */
	private boolean placeBonusOnBoardRandomly(CellObject bonus, int layer, boolean showing) {
		List<Cell> excludedCells = snake.getNextCells(2, upperTunnel.getCellX(), upperTunnel.getCellY());
		excludedCells.add(new Cell(upperTunnel));
		addNeighboursToExcludedCells(upperTunnel, excludedCells);
		excludedCells.add(new Cell(lowerTunnel));
		addNeighboursToExcludedCells(lowerTunnel, excludedCells);
		
		final Cell randomFreeCell = fCells.getRandomFreeCell(layer, false, excludedCells);
		return placeObjectOnBoard(bonus, randomFreeCell, false, showing);
	}

	/**
	 * Used for the upper tunnel, which needs no exclusions besides the edge rule and cells already
	 * used.
	 */
	private boolean placeObjectOnBoardRandomly(CellObject object, int layer, boolean showing, boolean excludeEdge) {
		Cell randomFreeCell = fCells.getRandomFreeCell(layer, excludeEdge);
		return placeObjectOnBoard(object, randomFreeCell, false, showing);
	}
	
	/**
	 * Moves the object to the cell and attaches it to the board sublayer of that cell's layer, so
	 * it shows on the matching background. Pass setCellUsed true for cells not taken from
	 * fCells.getRandomFreeCell, such as saved cells and the lower tunnel. A null cell returns
	 * false and changes nothing.
	 */
	private boolean placeObjectOnBoard(CellObject object, Cell cell, boolean setCellUsed, boolean showing)
	{
		
		if(cell != null) {
			if(setCellUsed) {
				fCells.setUsed(cell.layer, cell.x, cell.y);
			}
			object.setCell(cell.x, cell.y, cell.layer, showing);
			if(object instanceof Entity) {
				object.detachSelf();
				gameScene.getChildByIndex(cell.layer).getChildByIndex(SUBLAYER_BACKGROUND_OBJECTS).attachChild(object);
			}
			return true;
		}
		return false;
	}

	/**
	 * Only one background layer is visible at a time; hiding a layer entity also hides its board
	 * objects and snake sublayer.
	 */
	private void setBackground(int layer) {
		if(layer!=currentBackgroundLayer) {
			int oldLayer = currentBackgroundLayer;
			currentBackgroundLayer = layer;
			gameScene.getChildByIndex(currentBackgroundLayer).setVisible(true);
			gameScene.getChildByIndex(oldLayer).setVisible(false);
		}
	}

	/**
	 * The popup starts at the head centre horizontally and 10 px below the head top, moved from
	 * board space back into scene space.
	 */
	private void showPointsText(int txt) {
		float startX = snake.getHead().getX() + snake.getHead().getWidthScaled()/2 + BACKGROUND_OFFSET_X;
		float startY = snake.getHead().getY() + 10 + BACKGROUND_OFFSET_Y;

		pointTextsPool.showPointsText(startX, startY, txt);
	}

	/**
	 * Stops play, charges the full negative letter value and takes one life, never going below
	 * zero. With lives left, after NEXT_WORD_DELAY_SEC the board is rebuilt with the same tunnels;
	 * a new question follows when the death came from a wrong letter or the word was already
	 * uncovered, otherwise the same word continues with its letters kept and the points reset.
	 * With no lives left the answer is revealed and the animated game over runs with user points
	 * updated.
	 */
	private void onSnakeDeath(boolean wrongAnswerDeath) {
		gameScene.unregisterUpdateHandler(nextWordTimerHandler);
		gameRunning = false;
		mainActivity.vibrate();

		// Decided now, before the delay, because the board state may change before the timer
		// fires.
		boolean showNewWord = wrongAnswerDeath || answerBoard.isWordUncovered();
		
		updatePoints(false);
		
		snake.onSnakeDeath(LIFES_COUNT);
		lifesRemaining = Math.max(lifesRemaining-1, 0);
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		
		// The restart is deferred through a one-shot timer so the death can be seen before the
		// board is rebuilt.
		if(!isGameLost()) {
			nextWordTimerHandler = new TimerHandler(NEXT_WORD_DELAY_SEC, new ITimerCallback() {
				
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					resetBoard(false, !showNewWord);
					if(showNewWord) {
						showNextQuestion();
					}else{
						startPointsTimer(true);
					}
					gameRunning = true;
				}
			});
			gameScene.registerUpdateHandler(nextWordTimerHandler);
		}else{
			if(!answerBoard.isWordUncovered()) {	// Reveal the rest of the answer
				answerBoard.uncoverAllLetters(false);
			}
			onGameOver(true, true);
		}
	}

	// Handles hit with anything.
	private void handleNewSnakePosition() {
		// Runs after each snake move. A head on a tunnel cell either switches the visible
		// background, when the snake is already on the other layer, or starts the passage through
		// the tunnel. Otherwise an eaten letter is checked against the answer board. Bonuses are
		// then eaten or randomly spawned, and finally the head switches to its eating frame when
		// the next cell holds an active object.
		final SnakePart head = snake.getHead();
		
		if(head.isInSameCell(lowerTunnel)) {
			if(snake.getCurrentLayer()!=currentBackgroundLayer)
			{
				// With layers 0 and 1, (layer+1)%2 flips between them, so the display follows the
				// snake to its new layer.
				setBackground((currentBackgroundLayer+1)%2);
			}else{
				playSound(tunnelSound);
				snake.startMovingThroughTunnel(false);
			}
		}else if(head.isInSameCell(upperTunnel)) {
			if(snake.getCurrentLayer()!=currentBackgroundLayer) {
				setBackground((currentBackgroundLayer+1)%2);
			}else{
				playSound(tunnelSound);
				snake.startMovingThroughTunnel(true);
			}
		}else{	// not tunnel
			Letter hitLetter = null;
			for(final Letter letter : letterPool.getUsedItems())
			{
				if(head.isInSameCell(letter)) {
					// uncoverNextLetter returns false when the letter is not the next one in the
					// answer; that costs a life, the question counts as failed and the combo is
					// broken.
					if(!answerBoard.uncoverNextLetter(letter.getLetter(), true)) {
						// onWrongAnswer
						playSound(wrongAnswerSound);
						onSnakeDeath(true);
						updateRepetitionInDB(currentQuestion, false);
						updateCombo(false, points, getMaxPointsForLevel(level));
						
						continue;
					}
					updatePoints(true);

					// The combo is added only when this letter does not fill the level bar; a
					// filling letter triggers onNextLevel, which adds the level-up bonus instead.
					final float levelProgressGain = getLevelProgressGain();
					if(levelIndicator.getProgress()+levelProgressGain < levelIndicator.getMaxProgress())
					{
						int combo = updateCombo(true, points, getMaxPointsForLevel(level));
						score += combo;
						setScore();
					}
					extraIndicator.changeProgress(getExtraGameProgressGain());
					levelIndicator.changeProgress(getLevelProgressGain());

					if(snake.getSize()<SNAKE_MAX_SIZE) snake.grow();

					// Word completed
					if(answerBoard.isWordUncovered()) {
						// A finished word restarts the success sound cycle, animates the answer
						// with a step of 1/(2*length) seconds (0.1 s for 5 letters), removes every
						// bad letter and records a correct answer.
						successSoundIndex=0;
						playSound(wordCompletedSound);
						final float animationTime = 1f/(answerBoard.getWord().length()*2);
						answerBoard.animateAnswer(1f, animationTime);
						
						while(removeNextBadLetter());
						
						updateRepetitionInDB(currentQuestion, true);
						// When the extra bar has filled, play stops here, the bar empties and the
						// extra-game points are added at once before the delayed launch; otherwise
						// the next question follows after NEXT_WORD_DELAY_SEC.
						if(launchExtraGame&&gameRunning)
						{
							gameRunning = false;	// Stop game loop
							extraIndicator.setProgress(0);
							int points = getExtraGamePointsForLevel(level);
							launchExtraGameDelayed(points);
							score += points;
							setScore();
						}else{
							nextWordTimerHandler = new TimerHandler(NEXT_WORD_DELAY_SEC, new ITimerCallback() {
								@Override
								public void onTimePassed(TimerHandler pTimerHandler) {
									showNextQuestion();
								}
							});
							gameScene.registerUpdateHandler(nextWordTimerHandler);
						}
						
					}else{
						// Successive correct letters play successive sounds, wrapping after the
						// thirteenth.
						playSound(successSound[successSoundIndex]);
						successSoundIndex = (successSoundIndex+1)%successSound.length;
						// Show the next character of the answer, if any is left
						if(unshownAnswerPart.length()>0) {
							showNextLetter();
						}
						startPointsTimer(true);
					}
					hitLetter = letter;
					break;
				}
			}
			// The eaten letter is recycled only after the loop, outside the iteration over the
			// pool's used items.
			if(hitLetter != null)
			{
				letterPool.recyclePoolItem(hitLetter);
			}
			
		}
		
		for(Map.Entry<CellObject, Boolean> cellObject : bonuses.entrySet()) {
			CellObject bonus = cellObject.getKey();
			// Half the level maximum, with Java integer division truncating towards zero: a
			// maximum of 11 gives +5 for a reward and -5 for a penalty.
			int reward = (( cellObject.getValue() ? 1 : -1 ) * getMaxPointsForLevel(level)/2);
			// Eating a bonus changes the score, never below zero, and returns at once, which skips
			// the other bonuses and the lookahead check on this step.
			if(bonus.isActive()&&head.isInSameCell(bonus)) {
				if(reward<0) {
					playSound(failCoinSound);
				}else{
					playSound(coinSound);
				}
				showPointsText(reward);
				bonus.hide();
				score = Math.max(0, score+reward);
				setScore();
				return;
			}else if(!bonus.isActive()&&random.nextFloat()<0.25f){
				placeBonusOnBoardRandomly(bonus, bonus.getLayer(), true);
				bonus.hideLater(BONUS_DURATION_TIME_SEC, fCells);
			}
		}
		
		// Animation on nearing letter
		
		final List<Cell> nextCells = snake.getNextCells(1, upperTunnel.getCellX(), upperTunnel.getCellY());
		// Letters and bonuses are checked together; only the first cell ahead of the head matters.
		if(gameRunning&&nextCells.size()>0){
			final List<CellObject> objects = new ArrayList<CellObject>(letterPool.getUsedItems());
			objects.addAll(bonuses.keySet());
			{
				for(CellObject obj : objects) {
					if(obj.isActive()&&nextCells.get(0).isInSameCell(obj)) {
						snake.setHeadBeforeEating();
						return;
					}
				}
			}
		}

	}

	/**
	 * Starts a repeating timer that lowers points by 1 per tick down to the level minimum; with
	 * reset the value first jumps to the level maximum, without it a loaded value is kept. The
	 * interval is the step time times 60 divided by the maximum, so going from the maximum down
	 * takes as long as 60 snake moves; at 0.4 s per step and a maximum of 20 a point is lost every
	 * 1.2 s.
	 */
	private void startPointsTimer(boolean reset)
	{
		showPlacePoints(false, false);

		if(reset) {
			points = getMaxPointsForLevel(level);
			setPoints();
		}
		
		final float interval = getSnakeVelocity(level, false)*60/getMaxPointsForLevel(level);
		final int minPoints = getMinPointsForLevel(level);
		
		decreasingPointsTimerHandler = new TimerHandler(interval, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				points = Math.max(minPoints, --points);
				setPoints();
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
	}

	/**
	 * Ends the decay and books the letter: a correct letter keeps the current value, a failure is
	 * charged the negative maximum. The wrong-points frame, the popup and the score, floored at
	 * zero, all reflect that value.
	 */
	private void updatePoints(boolean positiveResult) {
		gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		points = positiveResult ? points : -getMaxPointsForLevel(level);
		setPoints();
		showPlacePoints(true, positiveResult);
		showPointsText(points);
		score = Math.max(0,  score+points);
		setScore();
	}

	/**
	 * The wrong-points frame is visible only when show is true and the result is negative.
	 */
	private void showPlacePoints(boolean show, boolean positiveResult) {
		if(show == false) {
			pointsWrongPlace.setVisible(false);
		}else{
			if(positiveResult) {
				pointsWrongPlace.setVisible(false);
			}else{
				pointsWrongPlace.setVisible(true);
			}
		}
	}

	@Override
	protected boolean isGameLost() {
		return this.lifesRemaining<=0;
	}

	/**
	 * Stops play and any pending next-word timer, then shows the result dialog with the final
	 * score, after a delay when animated or otherwise posted to the update thread.
	 */
	private void onGameOver(final boolean updateUserPoints, final boolean animated){
		gameScene.unregisterUpdateHandler(nextWordTimerHandler);
		
		gameOver = true;
		gameRunning = false;
		
		if(animated)
		{
			showResultDialogDelayed(score, updateUserPoints);
		}else{
			mainActivity.runOnUpdateThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					showResultDialog(score, updateUserPoints);
				}
			});
			
		}

	}

	/**
	 * Copies the visible background, question, pending answer part, tunnel cells, letters, answer
	 * board, snake, counters, bar progress and flags into a new SnakeSave. Letters in use that are
	 * not in badLetters are stored as good letters.
	 */
	@Override
	public GameSave save() {
		SnakeSave save = new SnakeSave();
				
		save.currentBackgroundLayer = currentBackgroundLayer;
		save.questionText = questionText.getText().toString();
		save.unshownAnswerPart = unshownAnswerPart;

		save.upperTunnel = upperTunnel.save();
		save.lowerTunnel = lowerTunnel.save();
		
		for(Letter letter : badLetters) {
			save.badLetters.add(letter.save());
		}
		for(Letter letter : letterPool.getUsedItems()) {
			if(!badLetters.contains(letter)) {
				save.goodLetters.add(letter.save());
			}
		}
		
		save.answerBoardSave = answerBoard.save();
		
		save.snakeSave = snake.save();
		
		save.level = level;
		save.points = points;
		save.score = score;
		
		save.lifesRemaining = lifesRemaining;
		save.levelProgress = levelIndicator.getProgress();
		save.extraProgress = extraIndicator.getProgress();
		
		save.gameRunning = gameRunning;
		save.gameOver = gameOver;
		save.tapToResume = tapToResume;
		save.currentQuestion = currentQuestion;
		
		return save;
	}

	/**
	 * Restores a SnakeSave; any other save type is rejected with IllegalArgumentException. HUD
	 * values, bars, speed and tunnels are always restored, with tunnel cells marked used. Board
	 * contents are rebuilt only when no tutorial or tap-to-start screen is shown: a finished game
	 * reopens the result dialog, a paused game gets a new question, and a running game gets its
	 * letters, answer board and snake back.
	 */
	@Override
	public void load(GameSave gameSave) {
		if(!(gameSave instanceof SnakeSave)) {
			throw new IllegalArgumentException();
		}
		
		SnakeSave save = (SnakeSave)gameSave;
		
		setBackground(save.currentBackgroundLayer);
		questionText.setText(save.questionText);
		unshownAnswerPart = save.unshownAnswerPart;
		
		level = save.level;
		points = save.points;
		score = save.score;
		lifesRemaining = save.lifesRemaining;
		setLevel();
		setPoints();
		setScore();
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		levelIndicator.setProgress(save.levelProgress);
		extraIndicator.setProgress(save.extraProgress);
		getSnakeVelocity(level, true);
		
		placeObjectOnBoard(upperTunnel, save.upperTunnel, true, false);
		placeObjectOnBoard(lowerTunnel, save.lowerTunnel, true, false);
		
		gameOver = save.gameOver;
		tapToResume = save.tapToResume;
		currentQuestion = save.currentQuestion;
		
		// In this case gameRestored stays false, so start later begins a new question instead of
		// resuming the saved board.
		if(isTutorialShown||isTapToStartShown)
		{
			gameRestored = false;
		}else{
		
		gameRestored = true;
		
		if(gameOver) {
			onGameOver(false, false);
			gameRunning = false;
		}else if(!save.gameRunning){
			showNextQuestion();
			gameRunning = true;
		}else{
			// Bad letters are re-added to badLetters in their saved order, so the oldest is still
			// removed first.
			for(LetterCell letter : save.badLetters) {
				badLetters.add(loadLetter(letter));
			}
			for(LetterCell letter : save.goodLetters) {
				loadLetter(letter);
			}
		
			answerBoard.load(save.answerBoardSave);
			
			snake.load(save.snakeSave);
			
			// Points keep their saved value; a word that was already complete moves on to the next
			// question.
			if(!answerBoard.isWordUncovered()){
				startPointsTimer(false);
			}else{
				showNextQuestion();
			}
			
			gameRunning = true;
		}
	}
	}
	
	/**
	 * Takes a letter from the pool and puts it on its saved cell, marking the cell used because it
	 * was not drawn from fCells, then restores its saved tile frame.
	 */
	private Letter loadLetter(LetterCell letterCell) {
		Letter letter = letterPool.obtainPoolItem();
		letter.setLetter(letterCell.getLetter());
		placeObjectOnBoard(letter, letterCell, true, false);
		letter.setCurrentTileIndex(letterCell.getCurrentTile());
		
		return letter;
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.SNAKE;
	}
	
	/**
	 * Three tutorial steps: the first hides the upper tunnel and points an arrow at the board; the
	 * other two put the snake in fixed poses and show touch positions for steering.
	 * onTutorialEnded undoes the snake poses and shows the tunnel again.
	 */
	@Override
	protected List<Runnable> getTutorialConfigs()
	{
		List<Runnable> list = new ArrayList<Runnable>();
		list.add(new Runnable()
		{
			
			@Override
			public void run()
			{
				upperTunnel.hide();
				mainActivity.getTutorial()
					.clean()
					.setText(mainActivity.getString("tutorial_snake0"))
					.setArrowPos(0, 165, 61, 45);
			}
		});
		list.add(new Runnable()
		{
			
			@Override
			public void run()
			{
				snake.setSnakeForTutorial1();
				mainActivity.getTutorial()
					.clean()
					.setDialogPosition(536, 240)
					.setText(mainActivity.getString("tutorial_snake1"))
					.setTouchPos(10, 160, 180)
					.setTouchPos(11, 160, 360);
			}
		});
		list.add(new Runnable()
		{
			
			@Override
			public void run()
			{
				snake.setSnakeForTutorial2();
				mainActivity.getTutorial()
					.clean()
					.setDialogPosition(536, 240)
					.setText(mainActivity.getString("tutorial_snake2"))
					.setTouchPos(10, 70, 240)
					.setTouchPos(11, 240, 240);
			}
		});
		return list;
	}
	
	@Override
	protected void onTutorialEnded()
	{
		super.onTutorialEnded();
		snake.restoreSnakeFromTutorial();
		upperTunnel.show();
	}
	
	/**
	 * Adds the five effect sounds and all thirteen success sounds to the parent's list.
	 */
	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> list = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		list.addAll(Arrays.asList(this.wordCompletedSound, this.wrongAnswerSound, this.coinSound, this.failCoinSound, this.tunnelSound));
		list.addAll(Arrays.asList(this.successSound));
		return list.toArray(new BaseAudioEntity[0]);
	}
	
	@Override
	public void onLanguageChanged(String oldLanguage, String lang) {
		super.onLanguageChanged(oldLanguage, lang);
	}
	
	/**
	 * Maps the upper layer to the lower one and every other value to the upper one.
	 */
	private int getOtherLayer(int layer)
	{
		return (layer==LAYER_UPPER_BACKGROUND) ? LAYER_LOWER_BACKGROUND : LAYER_UPPER_BACKGROUND;
	}
	
	/**
	 * The same value as TILES_COUNT, the number of tiles on the answer board.
	 */
	@Override
	protected int getMaxQuestionLength()
	{
		return 10;
	}
	
	/**
	 * Bad letters on the board come from getRandomBadLetterChar, not from the question.
	 */
	@Override
	protected boolean isWrongAnswersInQuestionNecessary()
	{
		return false;
	}
}
