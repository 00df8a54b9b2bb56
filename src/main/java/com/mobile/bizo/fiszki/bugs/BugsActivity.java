/*
 * Runs a tap-the-bugs minigame in which bugs cross screen rows from left to right, and tapping a
 * bug scores points and adds time to a bar or takes time away. loadResources fills the texture
 * atlases and sounds. createScene builds three layer entities and the bug pools, then registers a
 * 0.02 s repeating timer. On each tick the timer moves or removes bugs, spawns new ones and drains
 * the time bar. Touches are queued with runOnUpdateThread, so all changes to the live bug set
 * happen on the update thread, and every iteration over that set is also wrapped in a lock on it.
 * save and load copy the counters, the time bar and the bugs still alive to and from a BugsSave.
 */
package com.mobile.bizo.fiszki.bugs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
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

/**
 * Registers itself as the scene's area-touch listener, so every bug registered as a touch area
 * reports its taps to onAreaTouched.
 */
public class BugsActivity extends GameActivity implements IOnAreaTouchListener {
	
	/**
	 * These are child indices of the empty entities that createScene attaches in order.
	 * SENTINEL_LAYER equals the count of layers (3), so the background is drawn below the bugs and
	 * the bugs below the HUD.
	 */
	private static final int BACKGROUND_LAYER = 0;
	private static final int BUGS_LAYER = BACKGROUND_LAYER + 1;
	private static final int HUD_LAYER = BUGS_LAYER + 1;
	private static final int SENTINEL_LAYER = HUD_LAYER + 1;
	
	private static final float SCORE_FONT_SIZE = 22f;
		
	private static final float DEFAULT_PROGRESS = 50f;	
	/**
	 * Spawn period counted in timer ticks: at 0.02 s per tick, 100 ticks give one spawn every 2 s,
	 * and MIN_SPAWN_TIME caps the rate at one every 0.2 s.
	 */
	private static final int DEFAULT_MAX_SPAWN_TIME = 100;
	private static final int MIN_SPAWN_TIME = 10;
	private static final int MAX_BUGS_ON_SCREEN = 30;
	/**
	 * Bug speeds run from 1 to MAX_BUG_SPEED, and moveBugAndCheckIfEscaped turns each speed into a
	 * tick divisor.
	 */
	private static final int MAX_BUG_SPEED = 3;
	private static final float EXP_INDICATOR_X = 760;
	private static final float EXP_INDICATOR_Y = 460;
	private static final float EXP_INDICATOR_SPACING = -4;
	/**
	 * Deltas passed to timeIndicator.changeProgress; the game is lost once progress reaches 0 or
	 * below.
	 */
	private static final float BUG_EATEN_TIME_BONUS = 7f;
	private static final float BUG_KILLED_TIME_PENALTY = -25f;
	private static final float BUG_ESCAPED_TIME_PENALTY = -20f;
	
	private boolean gameRunning;
	
	/**
	 * Counts from 0 to maxSpawnTime - 1 and wraps. A spawn happens at 0, and the same counter sets
	 * the movement phase of every bug.
	 */
	private int spawnTimer;
	private int maxSpawnTime = DEFAULT_MAX_SPAWN_TIME;
	/**
	 * Counts ticks between drains of one unit from the time bar; see updateTimer.
	 */
	private int timer;
	private int score;
	private int minus = 40;
	
	/**
	 * A synchronized set locks single calls only, so each loop over it is wrapped in
	 * synchronized(bugsSet) by hand.
	 */
	private Set<BugSprite> bugsSet = Collections.synchronizedSet(new HashSet<BugSprite>());
	
	private Sound goodSound;
	private Sound wrongSound;
	
	private ProgressIndicator timeIndicator;
	
	private BugsPool orangeLadybirdPool;
	private BugsPool redLadybirdPool;
	private BugsPool redButterflyPool;
	private BugsPool blueButterflyPool;
	private BugsPool redCockroachPool;
	private BugsPool blueCockroachPool;
		
	/**
	 * The order matters: the last two entries are the cockroach pools, which createAndStartBug
	 * leaves out while spawning is slow.
	 */
	private BugsPool[] bugsPools; 
	
	private BuildableBitmapTextureAtlas bugsTextureAtlas;
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private BuildableBitmapTextureAtlas plusAnimationTextureAtlas;
	private BuildableBitmapTextureAtlas minusAnimationTextureAtlas;
	private TiledTextureRegion orangeLadybirdTextureRegion;
	private TiledTextureRegion redLadybirdTextureRegion;
	private TiledTextureRegion redButterflyTextureRegion;
	private TiledTextureRegion blueButterflyTextureRegion;
	private TiledTextureRegion redCockroachTextureRegion;
	private TiledTextureRegion blueCockroachTextureRegion;	
	private TiledTextureRegion plusAnimationTextureRegion;
	private TiledTextureRegion minusAnimationTextureRegion;
	
	private TextureRegion backgroundTextureRegion;
	private TextureRegion scoreItemTextureRegion;
	private TextureRegion scorePlaceTextureRegion;
	
	private Sprite scorePlace;
	private Rectangle scoreBarBackground;
	private AligningLimitedText scoreText;
	
	private Random rand = new Random();	
			
	private Sprite background;

	/**
	 * Row y-positions for new bugs. 394 appears twice, so the bottom row is picked in 2 of 10
	 * spawns.
	 */
	private int[] START_Y_POSITIONS = new int[] {58, 106, 154, 10, 202,	250, 298, 346, 394, 394};
	/**
	 * Per-frame durations in ms. The eatable cycle has 13 frames totalling 910 ms and the
	 * non-eatable cycle 9 frames totalling 1125 ms.
	 */
	private long[] eatableFrameDurations = new long[] {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};
	private long[] nonEatableFrameDurations = new long[] {25, 50, 75, 100, 125, 150, 175, 200, 225};
	
	public BugsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public void loadResources(boolean loadTextures) {		
		// The asset base path is static and global, so it must be set before the createFromAsset
		// calls below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bugs/");
		
		bugsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		plusAnimationTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		minusAnimationTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background.png");
		scoreItemTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "exp_item.png");
		scorePlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "score_place.png");
		// Each tiled region is cut into columns by rows, here 5 by 3 (15 tiles); the cockroach
		// sheets are 5 by 2.
		orangeLadybirdTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "orange_ladybird.png", 5, 3);
		redLadybirdTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_ladybird.png", 5, 3);
		redButterflyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_butterfly.png", 5, 3);
		blueButterflyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "blue_butterfly.png", 5, 3);
		redCockroachTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_cockroach.png", 5, 2);
		blueCockroachTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "blue_cockroach.png", 5, 2);
		plusAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(plusAnimationTextureAtlas, assets, "plus_animation.png", 6, 3);
		minusAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(minusAnimationTextureAtlas, assets, "minus_animation.png", 4, 4);
		
		if(loadTextures) {
			try {
				// Atlases are built only when loadTextures is set. Otherwise the regions
				// are only added to the atlases here.
				bugsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				plusAnimationTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				minusAnimationTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		
		// If a sound fails to load, the error is logged and loading goes on, so a sound field can
		// stay null.
		SoundFactory.setAssetBasePath("sfx/bugs/");
		try {
			goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "good.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}

		// The base class loads its own resources only after this game's resources are set up.
		super.loadResources(loadTextures);
	}


	@Override
	public Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);
		gameScene.setOnAreaTouchListener(this);
		
		// Fills children 0 to SENTINEL_LAYER - 1 so that getChildByIndex works for each layer
		// constant.
		for(int i = 0; i < SENTINEL_LAYER; i++) {
			gameScene.attachChild(new Entity());
		}
		
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(background);
		
		orangeLadybirdPool = new BugsPool(orangeLadybirdTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.ORANGE_LADYBIRD);
		redLadybirdPool = new BugsPool(redLadybirdTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_LADYBIRD);
		redButterflyPool = new BugsPool(redButterflyTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_BUTTERFLY);
		blueButterflyPool = new BugsPool(blueButterflyTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.BLUE_BUTTERFLY);
		redCockroachPool = new BugsPool(redCockroachTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_COCKROACH);
		blueCockroachPool = new BugsPool(blueCockroachTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.BLUE_COCKROACH);
		
		bugsPools = new BugsPool[] {orangeLadybirdPool, redLadybirdPool, redButterflyPool, blueButterflyPool, redCockroachPool, blueCockroachPool};		
		
		float ratio = mainActivity.getHeightRatio();
		// The height is negative (-4 minus the item height), so the bar steps upward from
		// EXP_INDICATOR_Y. Java's % keeps the sign of the dividend. With a height of -25 and a
		// ratio of 1.5, the remainder is -1, so the step is -24, a whole multiple of the ratio.
		float height = EXP_INDICATOR_SPACING - scoreItemTextureRegion.getHeight();
		float step = (height - height % ratio);
		DiscreteProgressBar timeBarIndicator = new DiscreteProgressBar(EXP_INDICATOR_X, EXP_INDICATOR_Y, 0.0f, step, 29, scoreItemTextureRegion, null, vboManager);		
		timeIndicator = new ProgressIndicator(timeBarIndicator, engine, gameScene);
		timeIndicator.setProgress(DEFAULT_PROGRESS);
		
		// A black 50 px strip covers x 750 to 800 on the 800x480 screen. It sits on the HUD layer,
		// so bugs pass beneath it before escaping at x >= 765.
		scoreBarBackground = new Rectangle(750f, 0f, 50f, 480f, vboManager);
		scoreBarBackground.setColor(0f, 0f, 0f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreBarBackground);
		
		// Centers the score plate horizontally on the 800 px wide screen.
		scorePlace = new Sprite((800f - scorePlaceTextureRegion.getWidth()) / 2f, 0f, scorePlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scorePlace);
		
		scoreText = new AligningLimitedText(scorePlace.getX() + scorePlace.getWidth() / 2f, scorePlace.getY() + scorePlace.getHeight() / 2f, mainActivity.getFont(), 0.55f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setMaxSize(scorePlace.getWidth() * 0.8f, scorePlace.getHeight() * 0.8f);
		
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBarIndicator);
		
		setScore();


		// The callback runs 50 times per second. Per tick the order is move or remove, then spawn,
		// then drain. Nothing runs while the game is stopped or while the tutorial or the
		// tap-to-start prompt is shown.
		gameScene.registerUpdateHandler(new TimerHandler(0.02f, true, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(gameRunning && !isTutorialShown && ! isTapToStartShown) {
					if(!isGameLost()) {
						handleExistingBugs();
						spawnNewBugIfNecessary();
						updateTimer();
					} else {
						onGameLost(true);
					}
				}

			}
		}));
		
		return gameScene;
	}
	

	@Override
	protected String getMusicFilename() {
		return GameTag.QUIZ.toString().toLowerCase() + ".ogg";
	}

	/**
	 * Bugs flagged as killed are skipped because their eat animation removes them. Removal goes
	 * through iterator.remove, since removing from the set directly during the loop would break
	 * the iteration.
	 */
	private void handleExistingBugs() {
		synchronized (bugsSet) {
			Iterator<BugSprite> iterator = bugsSet.iterator();
			while (iterator.hasNext()) {
				BugSprite bugSprite = iterator.next();
				if (!bugSprite.isKilled()) {
					if (moveBugAndCheckIfEscaped(bugSprite)) {
						if (bugSprite.isEatable()) {
							timeIndicator.changeProgress(BUG_ESCAPED_TIME_PENALTY);
							playBugSoundAndVibrate(false);
						}
						removeBug(bugSprite);
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Moves the bug and returns true if the bug has gone beyond screen
	 * boundary
	 */
	private boolean moveBugAndCheckIfEscaped(BugSprite bugSprite) {
		// Special bugs follow a Bezier modifier. Once past x = 750 they lose the modifier and fall
		// back to straight, tick-based movement.
		if (bugSprite.isSpecial() && bugSprite.getX() > 750f) {
			bugSprite.setSpecial(false);
			bugSprite.clearEntityModifiers();
		}
		// Example: speed 3 gives divisor 1, so the bug moves 4 px every tick (200 px/s). Speed 1
		// gives divisor 3, so it moves only when spawnTimer % 3 == 0. Because spawnTimer wraps at
		// maxSpawnTime, the phase can skip. With maxSpawnTime 100, ticks 99 and 0 both pass.
		if (spawnTimer % ((1 + MAX_BUG_SPEED) - bugSprite.getSpeed()) == 0 && !bugSprite.isSpecial()) {
			bugSprite.setX(bugSprite.getX() + 4);
			if (bugSprite.getX() >= 765f) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Spawns new bug if necessary
	 */
	private void spawnNewBugIfNecessary() {
		// Spawns once per spawnTimer cycle, and only while fewer than 30 bugs are tracked; escaped
		// bugs and finished eat animations free up slots.
		if (spawnTimer == 0 && bugsSet.size() < MAX_BUGS_ON_SCREEN) {
			createAndStartBug(100);
		}
		
		spawnTimer++;
		spawnTimer = spawnTimer % maxSpawnTime;
	}

	// Cockroaches join the pool choice only once maxSpawnTime drops below the given threshold
	private void createAndStartBug(int randomArrayIndex) {
		// Example: at the start maxSpawnTime is 100, which is not below 100, so only the first
		// four pools (ladybirds and butterflies) are used. After the first tap it drops to 90 and
		// all six pools are used.
		BugsPool bugsPool = (maxSpawnTime < randomArrayIndex
				? bugsPools[rand.nextInt(bugsPools.length)]
				: bugsPools[rand.nextInt(bugsPools.length - 2)]);
		BugSprite bugSprite = bugsPool.obtainPoolItem();
		// nextInt(3) returns 1 or 2 in two of three cases, so about two thirds of bugs start on a
		// curved path.
		bugSprite.setSpecial(rand.nextInt(3) != 0);
		bugsSet.add(bugSprite);
		startBug(bugSprite);
	}
	
	/**
	 * Removes bug from layer and recycles it
	 */
	private void removeBug(BugSprite killedBugSprite) {
		if (killedBugSprite != null) {
			killedBugSprite.setVisible(false);
			killedBugSprite.detachSelf();
			gameScene.unregisterTouchArea(killedBugSprite);
			killedBugSprite.getBugsPool().recyclePoolItem(killedBugSprite);
		}		
	}
	
	

	/**
	 * Starts bug animation (attach it to the scene)
	 */
	private void startBug(BugSprite bugSprite) {
		// A recycled sprite may still be attached to the layer, so it is attached only when it has
		// no parent.
		if (!bugSprite.hasParent()) {
			gameScene.getChildByIndex(BUGS_LAYER).attachChild(bugSprite);
		}
		
		gameScene.registerTouchArea(bugSprite);
		bugSprite.setRotation(0f);
		animateBug(bugSprite);
		// Places the bug one sprite width left of the screen, on a random row.
		bugSprite.setPosition(-bugSprite.getWidthScaled(), START_Y_POSITIONS[rand.nextInt(START_Y_POSITIONS.length)]);
		bugSprite.setVisible(true);
		bugSprite.setAlpha(1f);
		// rand.nextInt(3) + 1 gives a speed from 1 to 3.
		bugSprite.setSpeed(rand.nextInt(MAX_BUG_SPEED) + 1);

		if(bugSprite.isSpecial()) {
			// The first control point's x lies in 100 to 899.
			float controlPoint1X = rand.nextInt(800) + 100;
			float controlPoint1Y;
			float controlPoint2Y;
			final boolean higherChance = rand.nextBoolean();
			if(higherChance) {
				// One control point is drawn above the row (0 to y - 1) and one below (y to 479),
				// and a coin flip sets their order. Row y is at least 10, so nextInt gets a
				// positive bound. Example: for row 394 the lower range is nextInt(86) + 394.
				controlPoint1Y = rand.nextInt((int)bugSprite.getY());
				controlPoint2Y = rand.nextInt((int)(480f - bugSprite.getY())) + bugSprite.getY();
			} else {
				controlPoint2Y = rand.nextInt((int)bugSprite.getY());
				controlPoint1Y = rand.nextInt((int)(480f - bugSprite.getY())) + bugSprite.getY();
			}
			
			float endX = 800f;
			float endY = bugSprite.getY();
			
			// The curve runs from x = -50 to x = 800 on the bug's row and lasts 2 to 5 seconds.
			float startX = -50f;
			float startY = bugSprite.getY();
			
			float duration = rand.nextInt(4) + 2;
			
			bugSprite.registerEntityModifier(new CubicBezierCurveRotatedMoveModifier(duration, startX, startY, controlPoint1X, controlPoint1Y, endX, controlPoint2Y, endX, endY));
		}
	}

	/**
	 * Performs bug animation. Frame duration depends on whether bug is eatable or not. Eatable
	 * bugs are faster than non-eatable
	 */
	private void animateBug(BugSprite bugSprite) {
		// Plays frames 0 to length - 1 in a loop, so an eatable bug uses 13 tiles and a
		// non-eatable bug 9.
		long[] frameDuration = (bugSprite.isEatable() ? eatableFrameDurations : nonEatableFrameDurations);
		
		bugSprite.animate(frameDuration, 0, frameDuration.length - 1, true);
	}

	private void updateTimer() {
		timer++;
		
		// The bar drains one unit every maxSpawnTime / 7 + 4 ticks. At 100 that is 18 ticks (0.36
		// s), so a starting bar of 50 lasts 18 s without taps. At 10 it is 5 ticks (0.1 s).
		if(timer >= maxSpawnTime / 7 + 4) {
			timeIndicator.changeProgress(-1f);
			timer = 0;
		}
	}

	@Override
	protected boolean isGameLost() {
		return timeIndicator.getProgress() <= 0f;
	}

	private void onGameLost(final boolean saveData) {
		// Runs on the update thread, as the touch handling does. It stops the motion and animation
		// of every bug left, then shows the score. saveData is false when start finds a restored
		// game already lost.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameRunning = false;
				synchronized (bugsSet) {
					for(BugSprite bugSprite : bugsSet) {
						bugSprite.clearEntityModifiers();
						bugSprite.stopAnimation();
					}
				}
				showResultDialog(score, saveData);
			}
		});
	}
	
	private void setScore() {
		scoreText.setText(String.valueOf(score));	
	}
	
	@Override
	public void start() {
		super.start();
		// A game restored by load can already be at zero progress, so the result dialog is shown
		// at once.
		if(isGameLost()) {
			onGameLost(false);
		}
	}

	@Override
	public void reset() {
		spawnTimer = 0;
		timer = 0;
		maxSpawnTime = DEFAULT_MAX_SPAWN_TIME;
		minus = 40;
		score = 0;
		setScore();
		// Each bug is detached and recycled before the set is cleared, so no sprite stays on
		// screen or outside its pool.
		synchronized (bugsSet) {
			for(BugSprite bugSprite : bugsSet) {
				removeBug(bugSprite);
			}
			bugsSet.clear();
		}
		
		timeIndicator.setProgress(DEFAULT_PROGRESS);
		gameRunning = true;
		
		super.reset();
	}

	@Override
	public GameTag getTag() {
		return GameTag.BUGS;
	}

	/**
	 * Plays either good or wrong sound and vibrates if necessary 
	 * @param eatable whether current bug is eatable
	 */
	private void playBugSoundAndVibrate(boolean eatable) {
		if(eatable) {
			mainActivity.playSound(goodSound);
		} else {
			mainActivity.playSound(wrongSound);
			mainActivity.vibrate();
		}
	}

	/**
	 * Updates score and time bar indicator. Eatable bugs add time,
	 * other bugs take time away
	 */
	private void onBugEaten(BugSprite bugSprite) {
		float x = bugSprite.getX();
		// Bugs tapped further left are worth more. Example: x = 0 gives a ratio of 2 and x = 400
		// gives 1.5, so at speed 3 with basePoints b the bug is worth (int)(4.5 * b).
		float widthRatio = 2f - x / 800f;
		float speed = bugSprite.getSpeed();
		int bugPoints = (int) (widthRatio * speed * bugSprite.getType().basePoints);

		// Math.max keeps the score from going below zero.
		score = Math.max(0, score + bugPoints);
		setScore();
		
		if (bugSprite.isEatable()) {
			// The bonus is added only while the bar is still above zero.
			if (timeIndicator.getProgress() > 0f) {
				timeIndicator.changeProgress(BUG_EATEN_TIME_BONUS);
			}
		} else {
			timeIndicator.changeProgress(BUG_KILLED_TIME_PENALTY);
		}
	}
	
	/**
	 * Called once per tap. The spawn period shrinks 100, 90, 80, 70, 65, 60, 55, 50, then by 2.5
	 * truncated (50 to 47, 47 to 44, down to 26 to 23). At 25 or below each tap has a 30% chance
	 * to remove one tick, with a floor of 10.
	 */
	private void updateMaxSpawnTime() {
		if (maxSpawnTime > MIN_SPAWN_TIME) {
			if (maxSpawnTime > 75f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 10f));
			} else if (maxSpawnTime > 50f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 5f));
			} else if (maxSpawnTime > 25f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 2.5f));
			} else {
				float r = rand.nextFloat();
				// A local variable, separate from the field of the same name.
				int minus = 0;
				if(r < 0.3f) {
					minus = 1;
				}
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, maxSpawnTime - minus);
			}
		}
	}
		
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
			final ITouchArea touchArea, final float pTouchAreaLocalX,
			final float pTouchAreaLocalY) {

		// Only down events count, and the work is queued on the update thread. The method always
		// returns true, so every touch on a bug is consumed.
		if (gameRunning && pSceneTouchEvent.isActionDown()) {
			 mainActivity.runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					final BugSprite bug = (BugSprite) touchArea;
					// Unregistering the touch area stops further taps on a bug that is already
					// being eaten.
					gameScene.unregisterTouchArea(touchArea);
					playBugSoundAndVibrate(bug.isEatable());
					onBugEaten(bug);
					// The eat animation fades the bug as pProgress rises, and when it finishes the
					// bug is recycled and dropped from bugsSet on the update thread.
					bug.onEat(new BugSprite.OnBugEatListener() {
						
						@Override
						public void onEatStart(BugSprite pBugSprite) {

						}
						
						@Override
						public void onEatFinish(final BugSprite pBug) {
							mainActivity.runOnUpdateThread(new Runnable() {
								
								@Override
								public void run() {
									removeBug(pBug);
									bugsSet.remove(pBug);
								}
							});
						}
						
						@Override
						public void onEat(BugSprite pBugSprite, float pProgress) {
							pBugSprite.setAlpha(1f - pProgress);
						}
					});
					// With the killed flag set, handleExistingBugs skips the bug and save leaves
					// it out. Clearing special status and modifiers freezes it in place while it
					// fades.
					bug.setKilled(true);
					bug.setSpecial(false);
					bug.clearEntityModifiers();
					updateMaxSpawnTime();
				}
			});
		}
		
		return true;
	}
	

	/**
	 * Holds a copy of the activity's counters plus the time bar progress and the state of each
	 * live bug.
	 */
	private static class BugsSave extends GameSave {
		private int spawnTimer;
		private int maxSpawnTime;
		private int timer;
		private int score;
		private int minus;
		private List<BugSprite.BugSave> bugSaves;
		private boolean gameRunning;
		private float extraGameProgress;
	}
	
	@Override
	public GameSave save() {
		BugsSave save = new BugsSave();
		
		save.spawnTimer = spawnTimer;
		save.maxSpawnTime = maxSpawnTime;
		save.timer = timer;
		save.score = score;
		save.minus = minus;
		save.gameRunning = gameRunning;
		// Stores the time bar progress, which load passes back to setProgress.
		save.extraGameProgress = timeIndicator.getProgress();
		
		save.bugSaves = new ArrayList<BugSprite.BugSave>();
		synchronized (bugsSet) {
			for(BugSprite sprite : bugsSet) {
				if(!sprite.isKilled()) {
					save.bugSaves.add(sprite.save());
				}
			}
		}
		
		return save;
	}

	@Override
	public void load(GameSave gameSave) {
		// Any save from another game type is rejected with IllegalArgumentException.
		if(!(gameSave instanceof BugsSave)) throw new IllegalArgumentException();
		
		BugsSave bugsSave = (BugsSave) gameSave;
		
		spawnTimer = bugsSave.spawnTimer;
		maxSpawnTime = bugsSave.maxSpawnTime;
		timer = bugsSave.timer;
		score = bugsSave.score;
		setScore();
		minus = bugsSave.minus;
		timeIndicator.setProgress(bugsSave.extraGameProgress);
		
		for(int i = 0; i < bugsSave.bugSaves.size(); i++) {
			// Each saved bug is matched to the pool whose type equals its own, then attached,
			// animated and made touchable again as startBug does.
			for(BugsPool pool : bugsPools) {
				if(pool.getType() == bugsSave.bugSaves.get(i).type) {
					BugSprite bugSprite = pool.obtainPoolItem();
					bugSprite.load(bugsSave.bugSaves.get(i));
					if (!bugSprite.hasParent()) {
						gameScene.getChildByIndex(BUGS_LAYER).attachChild(bugSprite);
					}
					
					animateBug(bugSprite);
					gameScene.registerTouchArea(bugSprite);
					bugsSet.add(bugSprite);
				}
			}
		}
		
		// gameRunning is restored last, after the bugs and counters are in place.
		gameRunning = bugsSave.gameRunning;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		return new BaseAudioEntity[] {goodSound, wrongSound};
	}

	@Override
	protected void clean() {
	}

	@Override
	public void onLanguageChanged(String previousLanguage, String newLanguage) {
	}
}
