/*
 * Runs a quiz shooter: each question puts one shuffled answer on each of four enemy ships
 * thrusting in from the right, and the player steers a ship with HUD touch areas and fires from
 * the crosshair. Hitting the correct ship scores the question; hitting a wrong ship, or a wrong
 * ship reaching a checkpoint, eliminates it and fires its laser, while a third elimination or a
 * ship reaching the end makes all remaining ships fire. Enemy missiles and lasers cost lives until
 * none remain. loadResources must precede createScene, and start shows the first question after
 * two seconds; answered, correctLineNumber, eliminatedShipsCount and points hold per-question
 * state.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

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
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * The activity registers itself as the scene's area touch listener, so every registered HUD area
 * and the invisible full-screen rectangle report to onAreaTouched.
 */
public class InvadersActivity extends LearningGameActivity implements IOnAreaTouchListener {
	/**
	 * Indices of the empty layer entities created at the top of createScene; children attached
	 * later are drawn over earlier ones, so missiles sit under ships, lasers over ships and the
	 * HUD over everything. SENTINEL_LAYER is the layer count, so the creation loop makes indices 0
	 * to 4.
	 */
	private static final int BACKGROUND_LAYER = 0;
	private static final int MISSILES_LAYER = 1;
	private static final int SPACESHIPS_LAYER = 2;
	private static final int LASERS_LAYER = 3;
	private static final int HUD_LAYER = 4;
	private static final int SENTINEL_LAYER = 5;
	
	/**
	 * Every answer text is reset to white when a question is shown; the correct ship's text turns
	 * green once the question is resolved, whether by a hit, by elimination or by losing the game.
	 */
	private static final Color DEFAULT_ANSWER_TEXT_COLOR = Color.WHITE;
	private static final Color GOOD_ANSWER_TEXT_COLOR = Color.GREEN;
	
	/**
	 * Passed as the x velocity to shoot: enemy missiles move left (negative), player missiles move
	 * right, faster.
	 */
	private static final float ENEMY_MISSILE_VELOCITY_X = -225;
	private static final float PLAYER_MISSILE_VELOCITY_X = 640;
	/**
	 * LINES_COUNT sizes enemySpaceships and laserSounds and bounds every per-line loop. LINES_TOP
	 * and LINES_BOTTOM bound the vertical band where enemy ships are spaced, where upgrades are
	 * launched and where ships move in killPlayerWithLasers.
	 */
	private static final int LINES_COUNT = 4;
	public static final float LINES_TOP = 43;
	public static final float LINES_BOTTOM = 307;
	
	/**
	 * The thrust speed is a floor: showNextQuestion passes the larger of this and the level's
	 * drift velocity plus 30. The vertical speed is used only when ships close in on the player in
	 * killPlayerWithLasers.
	 */
	private static final float ENEMY_SPACESHIP_THRUST_SPEED_X = 300;
	private static final float ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y = 125;
	
	private static final float QUESTION_TEXT_CENTER_X = 400;
	private static final float QUESTION_TEXT_CENTER_Y = 373;
	private static final float ANSWER_FONT_SIZE = 24;
	private static final float QUESTION_FONT_SIZE = 34;
	
	/**
	 * Life bar position; the bar has LIFES_COUNT cells, one per remaining life.
	 */
	private static final int LIFES_COUNT = 3;
	private static final float LIFE_INDICATOR_X = 163;
	private static final float LIFE_INDICATOR_Y = 320;
	private static final float LIFE_INDICATOR_SPACING = 2;
	
	private static final float EXP_INDICATOR_SPACING = 3;
	private static final float EXP_LABEL_TEXT_X = 290;
	private static final float EXP_LABEL_TEXT_CENTER_Y = 420;
	private static final float LABELS_FONT_SIZE = 20;
	private static final String EXP_LABEL_TEXT  = "EXP";
	private static final String LEVEL_LABEL_TEXT  = "LEVEL";
	
	private static final float LEVEL_LABEL_TEXT_X = 290;
	private static final float LEVEL_LABEL_TEXT_CENTER_Y = 445;
	private static final float LEVEL_INDICATOR_SPACING = -10;
	private static final float LEVEL_TEXT_CENTER_X = 192;
	private static final float LEVEL_TEXT_CENTER_Y = 419;
	private static final float LEVEL_FONT_SIZE = 34;
	
	private static final float SCORE_FONT_SIZE = 22;
	private static final float SCORE_TEXT_CENTER_X = 350;
	private static final float SCORE_TEXT_CENTER_Y = 18;
	private static final float POINTS_FONT_SIZE = 22;
	private static final float POINTS_TEXT_CENTER_X = 470;
	private static final float POINTS_TEXT_CENTER_Y = 18;
	
	/**
	 * After each shot, further shots are ignored for 0.3 seconds. The enemy shooting timer starts
	 * at, and is reset to, 4 seconds after each enemy shot, and halves down to 1 second while no
	 * ship can fire.
	 */
	private static final float SHOOTING_BLOCKED_TIME_SEC = 0.3f;
	private static final float ENEMY_DEFAULT_NEXT_SHOOT_DELAY = 4;

	/**
	 * Used twice: the delay before a laser-firing wrong ship hides, and, plus one second, the
	 * length of the player's invulnerability after losing a life.
	 */
	private static final int PLAYER_FADING_SECONDS = 3;
	
	private static final float WEAPON_UPGRADE_SPEED_X = 160f;
	
	private static final float PLAYER_HIT_ANIMATION_DURATION = 1.0f;
	
	/**
	 * The player's fixed x also defines where enemies stop travelling, in getEnemiesTravelEndX.
	 */
	private static final float PLAYER_SPACESHIP_X = 20;
	private static final float PLAYER_SPACESHIP_Y = 140;
	
	private List<TextureRegion> bgObjectsRegions = new ArrayList<>();
	private BuildableBitmapTextureAtlas objectsTextureAtlas;
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private TextureRegion backgroundTextureRegion;
	private TextureRegion scoresPanelTextureRegion;
	private Sprite scoresPanel;
	private Sprite hudPanel;
	private TextureRegion hudPanelTextureRegion;
	private TextureRegion lifeTextureRegion;
	private TextureRegion expTextureRegion;
	private TextureRegion levelTextureRegion;
	private TextureRegion hudDirUpTextureRegion;
	private TextureRegion hudDirDownTextureRegion;
	private TextureRegion hudCrosshairTextureRegion;

	private HUDElement hudDirUp;
	private HUDElement hudDirDown;
	private HUDElement hudCrosshair;
	private ProgressIndicator lifeIndicator;
	private ProgressIndicator expIndicator;
	private AligningLimitedText expLabelText;
	private AligningLimitedText levelLabelText;
	private ProgressIndicator levelIndicator;
	private AligningText levelText;
	private AligningText pointsText;
	private PointTextsPool pointTextsPool;
	private AligningLimitedText questionText;
	/**
	 * Index into enemySpaceships of the ship carrying the correct answer; set in showNextQuestion
	 * and compared with line ids everywhere an answer is judged.
	 */
	private int correctLineNumber;
	/**
	 * True once the current question is resolved; it stops onAnswer, player shooting, enemy
	 * shooting and point decay until showNextQuestion clears it.
	 */
	private boolean answered;
	/**
	 * Value of the current question: set to the level maximum when shown, lowered by the decay
	 * timer, added to the score on a correct answer and zeroed on a wrong one.
	 */
	private int points;
	private FlowingSpace space;
	private PlayerSpaceship playerSpaceship;
	private EnemySpaceship[] enemySpaceships = new EnemySpaceship[LINES_COUNT];
	private BuildableBitmapTextureAtlas animationsTextureAtlas;
	
	private AnimatedSprite enemyMissileHit;
	private TiledTextureRegion enemyDisappearTextureRegion;
	private TiledTextureRegion spaceshipHitTextureRegion;
	
	private TiledTextureRegion enemyMissileHitTextureRegion;
	/**
	 * Wrong ships eliminated for the current question; the checkpoint listeners compare against it
	 * so each checkpoint removes at most one more ship, and a count above two ends the question.
	 */
	private int eliminatedShipsCount;
	private Random random = new Random();
	private TimerHandler nextQuestionTimerHandler;
	private TimerHandler playerGodModeTimerHandler;
	private TimerHandler enemiesShootingTimerHandler;
	/**
	 * Delayed hide timers are kept so they can all be unregistered together when a new question
	 * starts or the game is cleaned.
	 */
	private Set<IUpdateHandler> enemiesHideHandlers = new HashSet<>();
	/**
	 * Travel time returned by each ship's thrust for the current question; only the largest is
	 * used, to pace point decay.
	 */
	private List<Float> travelTimes = new ArrayList<>();
	private WeaponsPool enemyMissilePool;
	private WeaponsPool playerMissile0Pool;
	private WeaponsPool playerMissile1Pool;
	private WeaponsPool playerMissile2Pool;
	/**
	 * Indexed by currentPlayerMissileNumber, in the same order as playerMissileShootAnimations and
	 * missileUpgrades, from weakest (0) to strongest (2).
	 */
	private WeaponsPool[] playerMissilePools;
	private Sound shootSound;
	private Sound shootEnemySound;
	private Sound flyEnemySound;
	private Sound coinSound;
	private Sound successSound;
	private Sound failSound;
	/**
	 * One Sound per line, loaded from the same asset, so stopping one ship's laser sound does not
	 * cut off another line's.
	 */
	private Sound[] laserSounds = new Sound[LINES_COUNT];
	/**
	 * Raised by collecting an upgrade, reset to 0 whenever a life is lost, saved and restored with
	 * the game.
	 */
	private int currentPlayerMissileNumber = 0; // Starts with weakest
	private Sound hitSound;
	private int lifesRemaining = LIFES_COUNT;
	private TiledTextureRegion playerMissile0ShootTextureRegion;
	private TiledTextureRegion playerMissile1ShootTextureRegion;
	private TiledTextureRegion playerMissile2ShootTextureRegion;
	/**
	 * One shoot animation per weapon type, attached to the player ship and reused for every shot
	 * of that type.
	 */
	private AnimatedSprite[] playerMissileShootAnimations;
	private boolean isShootingBlocked;
	/**
	 * Entry i grants weapon i when collected; launchFlyingWeapon only launches the entry one above
	 * the current weapon.
	 */
	private WeaponUpgrade[] missileUpgrades;
	private TimerHandler decreasingPointsTimerHandler;
	private TimerHandler shootingBlockedTimerHandler;
	
	private TextureRegion enemyMissileTextureRegion;
	private TextureRegion flyingMissile0TextureRegion;
	private TextureRegion flyingMissile1TextureRegion;
	private TextureRegion flyingMissile2TextureRegion;
	private TextureRegion playerMissile0TextureRegion;
	private TextureRegion playerMissile1TextureRegion;
	private TextureRegion playerMissile2TextureRegion;
	private TiledTextureRegion enemySpaceshipsTextureRegion;
	private TiledTextureRegion playerSpaceshipEngineTextureRegion;
	private TiledTextureRegion playerSpaceshipTextureRegion;
	private TextureRegion laserBeamTextureRegion;
	private TiledTextureRegion laserBeamStartTextureRegion;
	private TiledTextureRegion laserBeamContactTextureRegion;
	/**
	 * Touching this full-screen rectangle stops the ship, so dragging a finger off an arrow button
	 * onto empty space ends movement.
	 */
	private Rectangle dummyBackgroundRectangle;
	
	public InvadersActivity(MainActivity _mainActivity) {
		super(_mainActivity);
	}

	/**
	 * Drift velocity grows by 5 per level from 15 at level 1, and levels below 1 are clamped to
	 * the level 1 value; for example level 4 gives 15 + 3 * 5 = 30.
	 */
	private float getEnemyShipsVelocityXForLevel(int level) {
		//Assume value for level 1
		final float initialValue = 15;
		return initialValue + Math.max(0, level - 1) * 5;
	}

	/**
	 * Creates every texture region and sound the game uses. Regions are only placed in atlases
	 * obtained from the shared pool; the atlases are packed only when createAtlases is true. Atlas
	 * build failures and sound loading failures are logged and not rethrown, so a failed sound
	 * leaves its field null. The base class loads its own resources last.
	 */
	@Override
	public void loadResources(boolean createAtlases) {
		// The asset base path is static state of the factory, so it must be set before any
		// createFromAsset call below resolves a file name.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/invaders/");

		// Two different large atlases (indices 0 and 1) and one medium atlas are taken from the
		// shared pool; objects, background and animations each go into their own atlas.
		objectsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		animationsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);

		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background_0.png");
		hudPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "hud_panel.png");
		hudDirDownTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_down.png");
		hudDirUpTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_up.png");
		hudCrosshairTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_crosshair.png");
		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "life_star.png");
		expTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "exp_item.png");
		levelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_item.png");
		scoresPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "scores_panel.png");
		// Tiled regions are split by the given column and row counts; the enemy sheet's four tiles
		// give each ship a random look per question through setCurrentTileIndex.
		playerSpaceshipTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "player_spaceship.png", 1, 1);
		playerSpaceshipEngineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "player_spaceship_engine.png", 5 ,1);
		enemySpaceshipsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "enemy_spaceships.png", 4, 1);
		playerMissile0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_0.png");
		playerMissile1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_1.png");
		playerMissile2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_2.png");
		flyingMissile0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_0.png");
		flyingMissile1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_1.png");
		flyingMissile2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_2.png");
		enemyMissileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "enemy_missile.png");
		laserBeamStartTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "laser_start.png", 4, 1);
		laserBeamContactTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "laser_contact.png", 2, 1);
		laserBeamTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "laser.png");

		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_0.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_1.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_2.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_3.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_4.png"));

		enemyDisappearTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_disappear_animation.png", 10, 1);
		// One 7 by 4 hit animation is shared by the player ship and deep-copied for each enemy
		// ship in createScene.
		spaceshipHitTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_hit_animation.png", 7, 4);
		enemyMissileHitTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_missile_hit_animation.png", 7, 1);

		playerMissile0ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile0_shoot_animation.png", 5, 1);
		playerMissile1ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile1_shoot_animation.png", 5, 1);
		playerMissile2ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile2_shoot_animation.png", 5, 1);
		
		// Packing places all regions added above into the atlas texture with 1-pixel spacing and
		// padding; regions created afterwards would not be packed.
		if (createAtlases) {
			try {
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				animationsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		
		// Sounds use their own static base path, set before any sound is created.
		SoundFactory.setAssetBasePath("sfx/invaders/");
		try {
			shootSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "166418__quonux__scifi-shoot-or-bass.ogg");
			shootEnemySound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "wystrzal_przeciwnika.ogg");
			flyEnemySound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "37574__cosmicd__slowblip.ogg");
			coinSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "146723__fins__coin-object.ogg");
			successSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "bomb_success.ogg");
			failSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "fail.ogg");
			hitSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "hit.ogg");
			
			for (int i = 0; i < laserSounds.length; i++) {
				laserSounds[i] = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "laser.ogg");
			}
		} catch (IOException e) {
			Debug.e(e);
		}

		super.loadResources(createAtlases);
	}

	/**
	 * Builds the whole scene once: layers, background, missile and upgrade pools with their
	 * collision listeners, HUD panels and touch areas, texts, progress bars, the player and four
	 * enemy ships, and the repeating timers for enemy fire, point decay and laser contact.
	 * Listeners refer to playerSpaceship, which is created further down, but they only run after
	 * the scene starts updating, when it exists.
	 */
	@Override
	public Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackground(new Background(1, 1, 1));
		gameScene.setOnAreaTouchListener(this);

		// All
		 for (int i = 0; i < SENTINEL_LAYER; i++) {
			 gameScene.attachChild(new Entity());
		 }
		
		//Background
		MovingSpaceObject[] spaceObjects = new MovingSpaceObject[] {
			new MovingSpaceObject(300, 700, -200, -200, -350, 630, 1, 2, 0, bgObjectsRegions.get(0), vboManager), 
			new MovingSpaceObject(800, 800, 0, 0, -1350, 0, 3, 5, 0, bgObjectsRegions.get(1), vboManager),
			new MovingSpaceObject(800, 800, 0, 200, -950, 0, 2, 4, 90, bgObjectsRegions.get(2), vboManager),
			new MovingSpaceObject(800, 800, 0, 200, -950, 0, 2, 3, 180, bgObjectsRegions.get(3), vboManager),
			new MovingSpaceObject(800, 800, 0, 50, -1100, 0, 3, 5, 30, bgObjectsRegions.get(4), vboManager),
		};
		spaceObjects[0].setRotation(-45);
		space = new FlowingSpace(0, 0, 10, backgroundTextureRegion, vboManager, spaceObjects);
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(space); 
		// Enemy missiles
		enemyMissilePool = new WeaponsPool(enemyMissileTextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.ENEMY, new Weapon.OnPositionUpdate() {
			@Override
			public void onFlyFinished(Weapon weapon) {
				weapon.getPool().recyclePoolItem(weapon);
			}
			
			@Override
			public void onCurrentPositionUpdate(Weapon weapon, float currentX, float currentY) {
				// Cheap checks first: the missile's left edge must not yet have passed the
				// player's right edge, it must be active and its box must overlap the ship. The
				// finer test below shrinks the hit zone to the ship's middle.
				if (weapon.getX() <= playerSpaceship.getX() + playerSpaceship.getWidth() && weapon.isActive() && weapon.collidesWith(playerSpaceship)) {
					float hitXToLeftEnd = weapon.getX() + weapon.getWidthScaled() - 10;
					float relativeDangerousRegionFrom = 0.35f;
					float relativeDangerousRegionTo = 0.65f;
					float leftCollsionRegionXEnd = playerSpaceship.getX() + playerSpaceship.getWidthScaled() * relativeDangerousRegionFrom;
					// A hit needs the missile's right edge, minus 10, to reach 35% into the ship.
					// Between 35% and 65% any overlap counts; further back the missile counts only
					// if its x distance to the ship's right edge is at least its y distance to the
					// ship's centre plus 15. Example with ship x 20, width 100 and a 20-wide
					// missile: at x 40, 50 is below the 35% mark at 55, so no hit; at x 50 it
					// hits; at x 90 it needs a y distance of at most 5.
					boolean collidesPlayerLefts = (hitXToLeftEnd >= leftCollsionRegionXEnd);
					boolean collidesPlayerHeightLeft = collidesPlayerLefts && (weapon.getX() < playerSpaceship.getX() + playerSpaceship.getWidthScaled() * relativeDangerousRegionTo);
					float xDistanceToRight = playerSpaceship.getX() + playerSpaceship.getWidthScaled() - weapon.getX() - weapon.getWidthScaled() / 2;
					float yDistanceToCenter = Math.abs((playerSpaceship.getY() + playerSpaceship.getHeightScaled() / 2) - weapon.getY() - weapon.getHeightScaled() / 2);
					boolean collidesDangerousRegionCenter = (collidesPlayerLefts && (collidesPlayerHeightLeft || (xDistanceToRight >= yDistanceToCenter + 15)));
					if (collidesDangerousRegionCenter) {
						// During invulnerability the missile is still absorbed and recycled, but
						// no life is lost and no hit effect is shown.
						if (!playerSpaceship.isGodModeEnabled()) {
							float hitXOffset = collidesPlayerHeightLeft ? weapon.getWidthScaled() / 2 : 0;
							float hitYOffset = 0;
							
							// When the missile centre lies outside the ship's height, the effect
							// point is shifted vertically by the excess, which puts it on the
							// ship's top or bottom edge.
							if (collidesPlayerHeightLeft && yDistanceToCenter > playerSpaceship.getHeightScaled() / 2) {
								hitYOffset = (weapon.getY() < playerSpaceship.getY() ? 1 : -1) * (yDistanceToCenter - playerSpaceship.getHeightScaled() / 2);
							}
							
							onLostLife();
							onEnemyMissileHit(weapon.getX() + hitXOffset, weapon.getY() + weapon.getHeight() / 2 + hitYOffset);
						}
						weapon.getPool().recyclePoolItem(weapon);
					}
				}
			}
		});

		// Player missiles
		Weapon.OnPositionUpdate playerMissileOnPositionUpdate = new Weapon.OnPositionUpdate() {
			@Override
			public void onFlyFinished(Weapon weapon) {
				weapon.getPool().recyclePoolItem(weapon);
			}
			
			@Override
			public void onCurrentPositionUpdate(Weapon weapon, float currentX, float currentY) {
				for (EnemySpaceship enemySpaceship : enemySpaceships) {
					boolean ahead = (weapon.getX() + weapon.getWidth() >= enemySpaceship.getX());
					if (ahead && !enemySpaceship.isHidden() && weapon.isActive() && weapon.collidesWith(enemySpaceship)) {
						weapon.getPool().recyclePoolItem(weapon);
						onAnswer(enemySpaceship.getLineId(), true);
						break;
					}
				}
			}
		};
		
		playerMissile0Pool = new WeaponsPool(playerMissile0TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissileOnPositionUpdate);
		playerMissile1Pool = new WeaponsPool(playerMissile1TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissileOnPositionUpdate);
		playerMissile2Pool = new WeaponsPool(playerMissile2TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissileOnPositionUpdate);
		playerMissilePools = new WeaponsPool[] {playerMissile0Pool, playerMissile1Pool, playerMissile2Pool};
		
		// Each upgrade carries the pool index it grants; all three are created once and hidden or
		// launched later.
		missileUpgrades = new WeaponUpgrade[] {
			new WeaponUpgrade(flyingMissile0TextureRegion, vboManager, 0),
			new WeaponUpgrade(flyingMissile1TextureRegion, vboManager, 1),
			new WeaponUpgrade(flyingMissile2TextureRegion, vboManager, 2),
		};
		
		// When a flying upgrade touches the player, the coin sound plays, the player's weapon
		// switches to that upgrade's pool and the upgrade hides, so it is collected once per
		// flight.
		for (final WeaponUpgrade upgrade : missileUpgrades) {
			// Register collision with player
			upgrade.setPositionListener(new WeaponUpgrade.OnPositionUpdate() {
				@Override
				public void onCurrentPositionUpdate(float currentX, float currentY) {
					if (upgrade.isFlying() && currentX < (playerSpaceship.getX() + playerSpaceship.getWidthScaled()) && upgrade.collidesWith(playerSpaceship)) {
						playSound(coinSound);
						currentPlayerMissileNumber = upgrade.getWeaponPoolNumber();
						upgrade.hide();
					}
				}
			});
			
			gameScene.getChildByIndex(MISSILES_LAYER).attachChild(upgrade);

		}
		
		// Centres the score panel on the 800-wide scene: x = (800 - panel width) / 2.
		scoresPanel = new Sprite((800 - scoresPanelTextureRegion.getWidth()) / 2, 0, scoresPanelTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoresPanel);
		
		//HUD
		hudPanel = new Sprite(0, 303, hudPanelTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudPanel);

		// Each HUD element's touch area, not the sprite itself, is registered, and onAreaTouched
		// compares against these same touch area objects.
		hudDirUp = new HUDElement(47, 328, hudDirUpTextureRegion, new RectF(-30, -10, 30, 0), vboManager);
		gameScene.registerTouchArea(hudDirUp.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudDirUp);

		hudDirDown = new HUDElement(47, 400, hudDirDownTextureRegion, new RectF(-30, 0, 30, 10), vboManager);
		gameScene.registerTouchArea(hudDirDown.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudDirDown);

		hudCrosshair = new HUDElement(675, 360, hudCrosshairTextureRegion, new RectF(-15, -10, 15, 10), vboManager);
		gameScene.registerTouchArea(hudCrosshair.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudCrosshair);
		
		// The label's text is set right after attaching because its scaled width is read below to
		// place the exp bar to its right.
		expLabelText = new AligningLimitedText(EXP_LABEL_TEXT_X, EXP_LABEL_TEXT_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		expLabelText.setColor(0.74f, 0.23f, 0.58f, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(expLabelText);
		expLabelText.setText(EXP_LABEL_TEXT);
		
		levelLabelText = new AligningLimitedText(LEVEL_LABEL_TEXT_X, LEVEL_LABEL_TEXT_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		levelLabelText.setColor(0.34f, 0.35f, 0.71f, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelLabelText);
		levelLabelText.setText(LEVEL_LABEL_TEXT);
		levelText = new AligningText(LEVEL_TEXT_CENTER_X, LEVEL_TEXT_CENTER_Y, mainActivity.getFont(), 1, " ", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setScale(0.85f);
		levelText.setColor(1, 1, 1, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelText);
		// Fill the level, points and score texts with their starting values.
		setLevel();
		
		pointsText = new AligningText(POINTS_TEXT_CENTER_X, POINTS_TEXT_CENTER_Y, mainActivity.getFont(), 1, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setScale(0.55f);
		pointsText.setColor(1, 1, 1, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);
		setPoints();
		
		pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(HUD_LAYER), mainActivity.getFont(), 0.7f, vboManager, mainActivity);
		pointTextsPool.setGoodColor(Color.WHITE);

		scoreText = new AligningText(SCORE_TEXT_CENTER_X, SCORE_TEXT_CENTER_Y, mainActivity.getFont(), 1, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setScale(0.55f);
		scoreText.setColor(0.545f, 0.875f, 0.694f, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
		setScore();
		
		// The question text is limited to 210 by 50 in the HUD panel.
		questionText = new AligningLimitedText(QUESTION_TEXT_CENTER_X, QUESTION_TEXT_CENTER_Y, mainActivity.getFont(), 0.85f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionText.setMaxWidth(210);
		questionText.setMaxHeight(50);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(questionText);

		// Each progress bar cell width is rounded down to a multiple of the screen width ratio
		// with a float remainder; for example a 30-wide texture plus spacing 2 is 32, and with a
		// ratio of 1.5, 32 % 1.5 = 0.5 gives 31.5.
		float progressWidthModifier = mainActivity.getWidthRatio();
		float lifesWidth = lifeTextureRegion.getWidth() + LIFE_INDICATOR_SPACING;
		lifesWidth = lifesWidth - lifesWidth % progressWidthModifier;
		// The life bar has one cell per life and starts full at lifesRemaining.
		DiscreteProgressBar lifeProgressBar = new DiscreteProgressBar(LIFE_INDICATOR_X, LIFE_INDICATOR_Y, lifesWidth, 0, LIFES_COUNT, lifeTextureRegion, null, vboManager);
		lifeIndicator = new ProgressIndicator(lifeProgressBar, engine, gameScene);
		lifeIndicator.setMaxProgress(LIFES_COUNT);
		lifeIndicator.setProgress(lifesRemaining);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(lifeProgressBar);

		float expWidth = expTextureRegion.getWidth() + EXP_INDICATOR_SPACING;
		expWidth = expWidth - expWidth % progressWidthModifier;
		// Placed 5 right of the EXP label and vertically centred on 420, the same value as
		// EXP_LABEL_TEXT_CENTER_Y; it has 14 cells.
		DiscreteProgressBar expProgressBar = new DiscreteProgressBar(expLabelText.getX() + expLabelText.getWidthScaled() + 5, 420 - expTextureRegion.getHeight() / 2, expWidth, 0, 14, expTextureRegion, null, vboManager);
		expProgressBar.setBackgroundColor(new Color(0.796f, 0.118f, 0.6f, 0.2f));
		expIndicator = new ProgressIndicator(expProgressBar, engine, gameScene);
		expIndicator.setProgress(0);
		// The rate is the base class's per-second loss divided by ten, paired with 0.1, so both
		// describe the same rate over a tenth of a second.
		expIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10, 0.1f);
		// A full exp bar only sets launchExtraGame; the flag is consumed on the next correct
		// answer in onAnswer, which empties the bar and starts the extra game.
		expIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				launchExtraGame = true;
			}
			@Override
			public void onProgressChanged(float progress) {
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(expProgressBar);

		float levelWidth = levelTextureRegion.getWidth() + LEVEL_INDICATOR_SPACING;
		levelWidth = levelWidth - levelWidth % progressWidthModifier;
		// The level bar has 7 cells; filling it calls onNextLevel, which raises the level and
		// empties the bar.
		DiscreteProgressBar levelProgressBar = new DiscreteProgressBar(levelLabelText.getX() + levelLabelText.getWidthScaled() + 5, 445 - levelTextureRegion.getHeight() / 2, levelWidth, 0, 7, levelTextureRegion, null, vboManager);
		levelProgressBar.setBackgroundColor(new Color(0.502f, 0.322f, 0.824f, 0.2f));
		levelIndicator = new ProgressIndicator(levelProgressBar, engine, gameScene);
		levelIndicator.setProgress(0);
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}

			@Override
			public void onProgressChanged(float progress) {
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelProgressBar);

		playerSpaceship = new PlayerSpaceship(PLAYER_SPACESHIP_X, PLAYER_SPACESHIP_Y, playerSpaceshipTextureRegion, playerSpaceshipEngineTextureRegion, vboManager, spaceshipHitTextureRegion);
		gameScene.getChildByIndex(SPACESHIPS_LAYER).attachChild(playerSpaceship);
		// Enemy spaceships
		float spaceshipsHeightTotal = enemySpaceshipsTextureRegion.getHeight(0) * LINES_COUNT;
		float gaps = (LINES_BOTTOM - LINES_TOP) - spaceshipsHeightTotal;
		float innerGap = (int) gaps / (LINES_COUNT + 1);
		float edgeGap = (int) (gaps - (LINES_COUNT - 1) * innerGap) / 2;

		float spaceshipPosY = LINES_TOP + edgeGap;
		for (int i = 0; i < enemySpaceships.length; i++) {
			// The answer text sits 20 past the ship's width and is vertically centred on the ship,
			// shrinking to no less than 0.65 scale to fit 120 by three quarters of the ship
			// height.
			AligningLimitedText enemyAnswerText = new AligningLimitedText(enemySpaceshipsTextureRegion.getWidth(0) + 20, enemySpaceshipsTextureRegion.getHeight(0) / 2, mainActivity.getFont(), 0.6f, " ", 100, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
			enemyAnswerText.setMaxWidth(120.00001f);
			enemyAnswerText.setMaxHeight(enemySpaceshipsTextureRegion.getHeight(0) * 0.75f);
			enemyAnswerText.setMinScale(0.65f);
			Laser laser = new Laser(laserBeamTextureRegion, laserBeamStartTextureRegion, laserBeamContactTextureRegion, vboManager);
			gameScene.getChildByIndex(LASERS_LAYER).attachChild(laser);
			// Every ship starts at x 800 on its own line id, which equals its array index, and
			// gets its own copy of the hit animation region. Checkpoints eliminate wrong ships
			// without a penalty: the first only while none is eliminated, the second while fewer
			// than two are, so each removes at most one. Any ship reaching the end resolves the
			// question as lost.
			enemySpaceships[i] = new EnemySpaceship(i, 800, spaceshipPosY, enemySpaceshipsTextureRegion, laser, enemyAnswerText, vboManager, enemyDisappearTextureRegion, spaceshipHitTextureRegion.deepCopy(), new EnemySpaceship.OnCheckpointReachedListener() {
				@Override
				public void onFirstCheckpointReached(EnemySpaceship enemySpaceship) {
					if (eliminatedShipsCount < 1 && enemySpaceship.getLineId() != correctLineNumber && !enemySpaceship.isHit()) {
						onAnswer(enemySpaceship.getLineId(), false);
					}
				}
				
				@Override
				public void onSecondCheckpointReached(EnemySpaceship enemySpaceship) {
					if (eliminatedShipsCount < 2 && enemySpaceship.getLineId() != correctLineNumber && !enemySpaceship.isHit()) {
						onAnswer(enemySpaceship.getLineId(), false);
					}
				}
				
				@Override
				public void onEndReached(EnemySpaceship enemySpaceship) {
					onAnswer(-1, false);
				}
			});
			gameScene.getChildByIndex(SPACESHIPS_LAYER).attachChild(enemySpaceships[i]);
			spaceshipPosY += enemySpaceshipsTextureRegion.getHeight(0) + innerGap;
		}
		
		// The missile hit effect is a child of the player ship, so onEnemyMissileHit converts
		// scene coordinates to ship-local ones.
		enemyMissileHit = new AnimatedSprite(0, 0, enemyMissileHitTextureRegion, vboManager);
		enemyMissileHit.setVisible(false);
		playerSpaceship.attachChild(enemyMissileHit);
		
		playerMissileShootAnimations = new AnimatedSprite[playerMissilePools.length];
		playerMissileShootAnimations[0] = new AnimatedSprite(0, 0, playerMissile0ShootTextureRegion, vboManager);
		playerMissileShootAnimations[1] = new AnimatedSprite(0, 0, playerMissile1ShootTextureRegion, vboManager);
		playerMissileShootAnimations[2] = new AnimatedSprite(0, 0, playerMissile2ShootTextureRegion, vboManager);
		for (AnimatedSprite playerWeaponShootAnimation : playerMissileShootAnimations) {
			playerWeaponShootAnimation.setVisible(false);
			// Shoot animations are attached under the player ship and positioned in its local
			// coordinates in shootPlayerMissile.
			playerSpaceship.getUnderlyingLayer().attachChild(playerWeaponShootAnimation);
		}
		
		// Invisible full-screen touch area
		dummyBackgroundRectangle = new Rectangle(0, 0, 800, 480, vboManager);
		// The rectangle is hidden but still registered for touches, and sits in the background
		// layer under everything else.
		dummyBackgroundRectangle.setVisible(false);
		gameScene.registerTouchArea(dummyBackgroundRectangle);
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(dummyBackgroundRectangle);
		
		// Enemies shooting
		
		enemiesShootingTimerHandler = new TimerHandler(ENEMY_DEFAULT_NEXT_SHOOT_DELAY, true, new ITimerCallback() {
			// Halving and resetting restarts the countdown with the shorter period; Math.max keeps
			// it at 1 second or more.
			private void speedUp(TimerHandler timerHandler) {
				timerHandler.setTimerSeconds(Math.max(1, timerHandler.getTimerSeconds() / 2));
				timerHandler.reset();
			}
			
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// While a tutorial or the tap-to-start prompt is showing, ticks do nothing and
				// keep the current period.
				if (isTutorialShown || isTapToStartShown) {
					return;
				}
				
				int candidatesCount = 0;
				for (EnemySpaceship enemySpaceship : enemySpaceships) {
					if (!enemySpaceship.isHit() && !enemySpaceship.isThrusting()) {
						candidatesCount++;
					}
				}
				
				if (answered || candidatesCount < 2) {
					speedUp(timerHandler);
					return;
				}

				int randomIndex = random.nextInt(candidatesCount);
				for (int i = 0; i < LINES_COUNT; i++) {
					if (!enemySpaceships[i].isHit() && !enemySpaceships[i].isThrusting()) {
						if (randomIndex == 0) {
							EnemySpaceship enemySpaceship = enemySpaceships[i];
							playSound(shootEnemySound);
							Weapon pooledEnemyMissile = enemyMissilePool.obtainPoolItem();
							enemySpaceship.shoot(pooledEnemyMissile, ENEMY_MISSILE_VELOCITY_X);
							timerHandler.setTimerSeconds(ENEMY_DEFAULT_NEXT_SHOOT_DELAY);
							timerHandler.reset();
							return;
						}
						randomIndex--;
					}
				}

				speedUp(timerHandler);
			}
		});
		gameScene.registerUpdateHandler(enemiesShootingTimerHandler);
		
		// Point decay timer; the 60-second period is replaced for each question in
		// showNextQuestion. Each tick lowers the question's points by one, never below zero, and
		// only while unanswered.
		decreasingPointsTimerHandler = new TimerHandler(60, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (!answered) {
					points = Math.max(0, points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
		// Checks each active laser against the player every frame. RectF.intersect replaces the
		// laser rectangle with the overlap when they meet, so the contact point is that overlap's
		// right edge minus half the player width, at its vertical middle. The life loss turns on
		// invulnerability at once, so a laser resting on the ship costs one life, not one per
		// frame.
		gameScene.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {
			}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				for (EnemySpaceship enemySpaceship : enemySpaceships) {
					Laser laser = enemySpaceship.getLaser();
					if (laser.isActive()) {
						RectF intersection = laser.getPosRectangle();
						if (intersection.intersect(playerSpaceship.getPosRectangle())) {
							laser.setContactMode(intersection.right - playerSpaceship.getWidth() / 2, (intersection.top + intersection.bottom) / 2);
							if (!playerSpaceship.isGodModeEnabled()) {
								onLostLife();
							}
						}
						else {
							laser.setNormalMode();
						}
					}
				}
			}
		});

		return gameScene;
	}

	/**
	 * The level text always mirrors the level field; call after every level change.
	 */
	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}
	
	/**
	 * Positive values get a plus sign: 12 shows "+12", while 0 shows "0".
	 */
	private void setPoints() {
		pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
	}
	
	/**
	 * After the base start, waits two seconds on the engine; a game already at zero lives, such as
	 * one loaded that way, shows its result at once without updating user points, otherwise the
	 * background starts moving and the first question appears.
	 */
	@Override
	public void start() {
		super.start();
		mainActivity.getEngine().scheduleRunnable(2, new Runnable() {
			@Override
			public void run() {
				if (isGameLost()) {
					onGameLost(false, false);
				}
				else {
					space.startFlowing();
					showNextQuestion();
				}
			}
		});
	}

	/**
	 * Returns to a fresh game: full lives, empty progress bars, level 1, zero points and score,
	 * weakest weapon, player back at the start, no hit or shoot effects, all missiles and point
	 * texts recycled and upgrades hidden. The enemy shooting countdown restarts from its current
	 * period, and the base class resets last.
	 */
	@Override
	public void reset() {
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setProgress(lifesRemaining);
		expIndicator.setProgress(0);
		levelIndicator.setProgress(0);

		level = 1;
		points = 0;
		score = 0;
		setLevel();
		setScore();
		setPoints();
		
		currentPlayerMissileNumber = 0;
		
		questionText.setText("");
		
		playerSpaceship.resetPosition();
		
		isShootingBlocked = false;
		
		enemyMissileHit.setVisible(false);
		
		for (AnimatedSprite playerMissileShoot : playerMissileShootAnimations) {
			playerMissileShoot.setVisible(false);
			playerMissileShoot.stopAnimation();
		}
		
		pointTextsPool.recycleAllItems();
		
		enemyMissilePool.recycleAllItems();
		playerMissile0Pool.recycleAllItems();
		playerMissile1Pool.recycleAllItems();
		playerMissile2Pool.recycleAllItems();
		
		for (WeaponUpgrade upgrade : missileUpgrades) {
			upgrade.hide();
		}
		
		// Set "now" state for enemies shooting
		enemiesShootingTimerHandler.reset();

		super.reset();
	}

	/**
	 * Stops everything tied to the current question: pending next-question, invulnerability and
	 * enemy hide timers are unregistered, ships are stopped and hidden with lasers and laser
	 * sounds off, the player is cleaned and made vulnerable, and the background stops. Only the
	 * most recently created next-question and invulnerability timers are held in their fields.
	 */
	@Override
	protected void clean() {
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		gameScene.unregisterUpdateHandler(playerGodModeTimerHandler);
		unregisterEnemyHideHandlers();
		for (EnemySpaceship enemySpaceship : enemySpaceships) {
			enemySpaceship.stop();
			enemySpaceship.hide();
			hideEnemyLaser(enemySpaceship);
		}
		playerSpaceship.clean();
		playerSpaceship.setGodMode(false);
		space.stopFlowing();
		
		// Recycle all missiles that have not yet went out of screen (missiles are assigned to scene)
		enemyMissilePool.recycleAllItems();
		playerMissile0Pool.recycleAllItems();
		playerMissile1Pool.recycleAllItems();
		playerMissile2Pool.recycleAllItems();
	}

	/**
	 * Base resources are released first, then the game state is cleaned.
	 */
	@Override
	public void cleanResources() {
		super.cleanResources();
		clean();
	}

	/**
	 * Unregisters every timer added through registerEnemyHideHandler and forgets them, so a
	 * delayed hide cannot fire into the next question.
	 */
	private void unregisterEnemyHideHandlers() {
		for (IUpdateHandler hideHandler : enemiesHideHandlers) {
			gameScene.unregisterUpdateHandler(hideHandler);
		}
		enemiesHideHandlers.clear();
	}
	
	/**
	 * Clears the scene left from before the extra game, unblocks shooting and stops the ship, then
	 * calls the base resume two seconds later on the engine; the qualified super call reaches the
	 * base method from inside the anonymous Runnable.
	 */
	@Override
	protected void resumeAfterExtraGame() {
		clean();
		isShootingBlocked = false;
		playerSpaceship.stopMoving();
		mainActivity.getEngine().scheduleRunnable(2, new Runnable() {
			@Override
			public void run() {
				InvadersActivity.super.resumeAfterExtraGame();
			}
		});
	}
	
	/**
	 * Ships are hidden so their answers do not show behind the tutorial.
	 */
	@Override
	protected void showTutorial() {
		for (EnemySpaceship spaceship : enemySpaceships) {
			spaceship.hide();
		}
		super.showTutorial();
	}
	
	/**
	 * Snapshot of the game between sessions: weapon, score, level, both bar progresses, lives and
	 * each upgrade's flight state in missileUpgrades order. Question points and ship positions are
	 * not stored.
	 */
	private static class InvadersSave extends GameActivity.GameSave {
		private int currentPlayerMissilePoolNumber;
		private int score;
		private int level;
		private float levelProgress;
		private float expProgress;
		private int lifesRemaining;
		private List<WeaponUpgrade.WeaponUpgradeSave> missileUpgradesSave;
	}
	
	/**
	 * Builds a new snapshot from current fields and indicators; upgrade saves are appended in
	 * array order so load can match them by index.
	 */
	@Override
	public GameActivity.GameSave save() {
		InvadersSave save = new InvadersSave();
		save.currentPlayerMissilePoolNumber = currentPlayerMissileNumber;
		save.level = level;
		save.score = score;
		save.lifesRemaining = lifesRemaining;
		save.levelProgress = levelIndicator.getProgress();
		save.expProgress = expIndicator.getProgress();
		save.missileUpgradesSave = new ArrayList<>();
		for (WeaponUpgrade upgrade : missileUpgrades) {
			save.missileUpgradesSave.add(upgrade.getSave());
		}
		return save;
	}
	
	/**
	 * Accepts only a save made by this class; anything else, including null, throws
	 * IllegalArgumentException. Fields and bars are restored and their texts refreshed, then each
	 * upgrade saved as flying is relaunched at its saved position with the usual speed; upgrades
	 * saved as not flying keep their current state.
	 */
	@Override
	public void load(GameActivity.GameSave save) {
		if(!(save instanceof InvadersSave)) {
			throw new IllegalArgumentException();
		}
		
		InvadersSave invadersSave = (InvadersSave) save;
		currentPlayerMissileNumber = invadersSave.currentPlayerMissilePoolNumber;
		level = invadersSave.level;
		setLevel();
		score = invadersSave.score;
		setScore();
		lifesRemaining = invadersSave.lifesRemaining;
		lifeIndicator.setProgress(lifesRemaining);
		levelIndicator.setProgress(invadersSave.levelProgress);
		expIndicator.setProgress(invadersSave.expProgress);
		
		for (int i = 0; i < invadersSave.missileUpgradesSave.size(); i++) {
			WeaponUpgrade.WeaponUpgradeSave upgradeSave = invadersSave.missileUpgradesSave.get(i);
			if (upgradeSave.isFlying) {
				missileUpgrades[i].launch(upgradeSave.x, upgradeSave.y, WEAPON_UPGRADE_SPEED_X);
			}
		}
	}

	/**
	 * Identifies this game to the shared game code.
	 */
	@Override
	public GameActivity.GameTag getTag() {
		return GameActivity.GameTag.INVADERS;
	}

	/**
	 * Raises the level and adds the level-up bonus to the score. The local points shadows the
	 * field, so the current question's value is unchanged. The level bar is emptied so it can fill
	 * again.
	 */
	private void onNextLevel() {
		level++;
		int points = getLevelUpPoints(level);
		showLevelUpText(points);
		score += points;
		setScore();
		levelText.setText(level);
		levelIndicator.setProgress(0);
	}

	/**
	 * Sets up a question: texts are filled, the correct line is found by matching answer strings,
	 * points start at the level maximum and all ships thrust in again with a random look. Pending
	 * hide timers are removed on the update thread. Point decay is paced so that, counting down
	 * one point per tick from the maximum, the minimum is reached as the slowest ship ends its
	 * trip; for example a 20-second trip with maximum 10 and minimum 2 gives one point every 2.5
	 * seconds. answered is cleared last.
	 */
	private void showNextQuestion() {
		currentQuestion = getQuestion();
		questionText.setText(currentQuestion.getQuestion());
		List<String> answers = currentQuestion.getShuffledAnswers();
		// Reads LINES_COUNT answers, so the question must supply at least four.
		for (int i = 0; i < LINES_COUNT; i++) {
			if (answers.get(i).equals(currentQuestion.getCorrectAnswer())) {
				correctLineNumber = i;
			}
			enemySpaceships[i].getAnswerText().setColor(DEFAULT_ANSWER_TEXT_COLOR);
			enemySpaceships[i].getAnswerText().setText(answers.get(i));
		}

		eliminatedShipsCount = 0;
		points = getMaxPointsForLevel(level);
		setPoints();
		
		playSound(flyEnemySound);
		mainActivity.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				unregisterEnemyHideHandlers();
			}
		});
		
		travelTimes.clear();
		float answerSyncCenterX = findAnswerSyncCenterX();
		
		float enemyShipsVelocityX = getEnemyShipsVelocityXForLevel(level);
		for (EnemySpaceship enemySpaceship : enemySpaceships) {
			hideEnemyLaser(enemySpaceship);
			// Each ship thrusts toward the common x from findAnswerSyncCenterX at no less than the
			// thrust speed, then drifts at the level velocity toward getEnemiesTravelEndX; the
			// returned travel time feeds the decay pacing below.
			float thrustingShipTravelTime = enemySpaceship.thrust(answerSyncCenterX, Math.max(ENEMY_SPACESHIP_THRUST_SPEED_X, enemyShipsVelocityX + 30), enemyShipsVelocityX, 440, 280, getEnemiesTravelEndX());
			travelTimes.add(thrustingShipTravelTime);
			enemySpaceship.setCurrentTileIndex(random.nextInt(enemySpaceship.getTileCount()));
		}
		
		// Decreasing points
		float decreasingPointsInterval =  Collections.max(travelTimes) / (getMaxPointsForLevel(level) - getMinPointsForLevel(level));
		decreasingPointsTimerHandler.setTimerSeconds(decreasingPointsInterval);
		decreasingPointsTimerHandler.reset();
		
		answered = false;
	}

	/**
	 * A down on the crosshair fires. ACTION_DOWN has no break and continues into the ACTION_MOVE
	 * handling, so pressing an arrow starts movement at once and dragging onto the background
	 * stops it. Releasing or leaving an arrow stops the ship. Every event is reported as handled.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		switch (pSceneTouchEvent.getAction()) {
		case TouchEvent.ACTION_DOWN:
			if (pTouchArea == hudCrosshair.getTouchArea()) {
				shootPlayerMissile();
			}
		case TouchEvent.ACTION_MOVE:
			if (pTouchArea == hudDirDown.getTouchArea()) {
				playerSpaceship.moveDown();
			} else if (pTouchArea == hudDirUp.getTouchArea()) {
				playerSpaceship.moveUp();
			} else if (pTouchArea == dummyBackgroundRectangle) {
				playerSpaceship.stopMoving();
			}
			break;
		case TouchEvent.ACTION_UP:
		case TouchEvent.ACTION_OUTSIDE:
			if (pTouchArea == hudDirDown.getTouchArea() || pTouchArea == hudDirUp.getTouchArea()) {
				playerSpaceship.stopMoving();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * One-shot timer that shows the next question; the field keeps the latest one so clean and
	 * onGameLost can unregister it.
	 */
	private void registerNextQuestionTimerHandler(float seconds) {
		nextQuestionTimerHandler = new TimerHandler(seconds, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				showNextQuestion();
			}
		});
		gameScene.registerUpdateHandler(nextQuestionTimerHandler);
	}

	/**
	 * Registers a delayed hide and records it so unregisterEnemyHideHandlers can remove it.
	 */
	private void registerEnemyHideHandler(IUpdateHandler hideHandler) {
		enemiesHideHandlers.add(hideHandler);
		gameScene.registerUpdateHandler(hideHandler);
	}
	
	/**
	 * Invulnerability starts before anything else so the per-frame laser check and further
	 * missiles cannot take another life. Lives never go below zero, and the weapon drops back to
	 * the weakest. A new timer ends invulnerability after PLAYER_FADING_SECONDS + 1 = 4 seconds.
	 * Losing the last life ends the game with a delayed result that updates user points.
	 */
	private void onLostLife() {
		playSound(hitSound);
		mainActivity.vibrate();
		playerSpaceship.setGodMode(true);
		lifesRemaining = Math.max(lifesRemaining - 1, 0);
		lifeIndicator.setProgress(lifesRemaining);
		currentPlayerMissileNumber = 0;
		playerSpaceship.onHit(PLAYER_HIT_ANIMATION_DURATION, 3);
		
		playerGodModeTimerHandler = new TimerHandler(PLAYER_FADING_SECONDS + 1, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				playerSpaceship.setGodMode(false);
			}
		});
		gameScene.registerUpdateHandler(playerGodModeTimerHandler);
		
		if (isGameLost()) {
			onGameLost(true, true);
		}
	}
	

	/**
	 * Offers the next stronger weapon after a correct answer. At the strongest weapon (2) nothing
	 * launches. The chance is 1, and nextFloat is always below 1, so the upgrade is always
	 * launched unless it is already flying. It enters at x 800 at a random y that keeps its full
	 * height inside the band; for example a band of 264 and height 24 gives y from 43 up to 283.
	 */
	private void launchFlyingWeapon() {
		if (currentPlayerMissileNumber >= 2) {
			return;
		}

		float nextLaunchPossibility = 1;
		if (random.nextFloat() < nextLaunchPossibility) {
			WeaponUpgrade upgrade = missileUpgrades[currentPlayerMissileNumber + 1];
			if (!upgrade.isFlying()) {
				float lauchX = 800, launchY = LINES_TOP + random.nextFloat() * (LINES_BOTTOM - LINES_TOP - upgrade.getHeight());
				upgrade.launch(lauchX, launchY, WEAPON_UPGRADE_SPEED_X);
			}
		 }
	}

	/**
	 * The laser and its line's own sound start together; hideEnemyLaser stops both for that line
	 * only.
	 */
	private void fireEnemyLaser(EnemySpaceship enemySpaceship) {
		enemySpaceship.fireLaser();
		playSound(laserSounds[enemySpaceship.getLineId()]);
	}
	
	private void hideEnemyLaser(EnemySpaceship enemySpaceship) {
		enemySpaceship.hideLaser();
		stopSound(laserSounds[enemySpaceship.getLineId()]);
	}
	
	/**
	 * Centres the hit effect on the given scene point; the player's position is subtracted because
	 * the effect is the ship's child. It restarts from frame 0, runs once at 50 ms per frame and
	 * is visible only while it plays.
	 */
	private void onEnemyMissileHit(float x, float y) {
		enemyMissileHit.setPosition(x - enemyMissileHit.getWidth() / 2 - playerSpaceship.getX(), y - enemyMissileHit.getHeight() / 2 - playerSpaceship.getY());
		enemyMissileHit.setCurrentTileIndex(0);
		enemyMissileHit.animate(50, false, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
				pAnimatedSprite.setVisible(true);
			}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				pAnimatedSprite.setVisible(false);
			}
		});

	}
	
	/**
	 * Settles score and progress for a resolved question and highlights the correct answer. Combo
	 * points are added on wrong answers and on correct ones that will not fill the level bar; for
	 * example progress 6 plus gain 1 against a maximum of 7 reaches 7 and skips the combo. A
	 * correct answer also adds exp and level progress, the question's remaining points with a
	 * floating text, and may launch an upgrade; a wrong one zeroes the question's points. Both
	 * record the result for the question's repetition.
	 */
	private void afterAnswered(boolean correctAnswer) {
		enemySpaceships[correctLineNumber].getAnswerText().setColor(GOOD_ANSWER_TEXT_COLOR);
		
		float levelProgressChange = getLevelProgressGain();
		if (!correctAnswer || levelIndicator.getProgress() + levelProgressChange < levelIndicator.getMaxProgress()) {
			int addPoints = updateCombo(correctAnswer, points, getMaxPointsForLevel(level));
			score += addPoints;
			setScore();
		}

		if (correctAnswer) {
			expIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(levelProgressChange);
			score += points;
			setScore();
			showPointsText(points, enemySpaceships[correctLineNumber]);
			launchFlyingWeapon();
			updateRepetitionInDB(currentQuestion, true);
		}
		else {
			points = 0;
			setPoints();
			updateRepetitionInDB(currentQuestion, false);
		}
	}
	
	/**
	 * Judges a hit or event on a line; -1 means a ship reached the end. withPenalty is true only
	 * for player missile hits, not checkpoint eliminations. The correct line ends the question:
	 * all ships stop, the correct one hides with its hit animation and the rest fade out. A wrong
	 * line eliminates that ship, or, at the third elimination or at the end, makes every remaining
	 * ship fire at once.
	 */
	private void onAnswer(final int lineNumber, boolean withPenalty) {
		if (answered) {
			return;
		}

		boolean good = lineNumber == correctLineNumber;
		if (good) {
			answered = true;
			playSound(successSound);
			for (EnemySpaceship enemySpaceship : enemySpaceships) {
				enemySpaceship.stop();
				hideEnemyLaser(enemySpaceship);
				
				if (enemySpaceship.getLineId() == correctLineNumber) {
					enemySpaceship.hideWhenHit();
				}
				else if (!enemySpaceship.isHidden()) {
					enemySpaceship.hideWithAnimation();
				}
			}
			
			afterAnswered(true);
			
			// Inside this branch good is always true, so the delay is 1.5 seconds.
			float nextQuestionDelay = good ? 1.5f : 2;
			// A pending extra game takes the place of the next question: the exp bar empties, the
			// flag clears and the extra game's points are added now, so no next-question timer is
			// registered here.
			if (launchExtraGame) {
				expIndicator.setProgress(0);
				launchExtraGame = false;
				int launchExtraGamePoints = getExtraGamePointsForLevel(level);
				launchExtraGameDelayed(launchExtraGamePoints);
				score += launchExtraGamePoints;
				setScore();
			}
			else {
				registerNextQuestionTimerHandler(nextQuestionDelay);
			}
		}
		else {
			// No ship exists for -1; every later use of enemySpaceship is guarded by lineNumber >=
			// 0, or reached only when killsPlayer is false, which needs lineNumber >= 0.
			final EnemySpaceship enemySpaceship = lineNumber >= 0 ? enemySpaceships[lineNumber] : null;
			boolean killsPlayer = false;
			// A ship already firing its laser does not count again when hit, so only three
			// distinct wrong ships can be eliminated.
			if (lineNumber >= 0 && !enemySpaceship.isHit()) {
				eliminatedShipsCount++;
			}
			if (eliminatedShipsCount > 2 || lineNumber < 0) {
				answered = true;
				killsPlayer = true;
			}

			resetCombo();
			
			if (lineNumber >= 0 && withPenalty) {
				if (!enemySpaceship.isHit()) {
					// Penalty is half the level's maximum points, rounded toward zero in integer
					// division (a maximum of 15 gives -7), and the score never drops below zero.
					int penaltyPoints = -getMaxPointsForLevel(level) / 2;
					score = Math.max(score + penaltyPoints, 0);
					setScore();
					showPointsText(penaltyPoints, enemySpaceship);
				}
			}
			
			if (!killsPlayer) {
				if (!enemySpaceship.isHit()) {
					enemySpaceship.setHit(true);
					fireEnemyLaser(enemySpaceship);
					// lineNumber is final so the timer can hide the same line's laser and ship
					// PLAYER_FADING_SECONDS later.
					registerEnemyHideHandler(new TimerHandler(PLAYER_FADING_SECONDS, new ITimerCallback() {
						@Override
						public void onTimePassed(TimerHandler pTimerHandler) {
							hideEnemyLaser(enemySpaceships[lineNumber]);
							enemySpaceships[lineNumber].hideWithAnimation();
						}
					}));
				}
			}
			else {
				killPlayerWithLasers();
			}
			
			if (answered) {
				afterAnswered(false);
			}
		}
	}
	
	/**
	 * Every ship not yet hit is marked hit and fires; one second later the ships hit earlier hide.
	 * The first two firing ships, in array order, which createScene lays out top to bottom, then
	 * move vertically toward the player at the vertical move speed, and the next question waits 1
	 * second plus the longer move. With fewer than two firing ships nothing moves, and no next
	 * question is scheduled once the game is lost.
	 */
	private void killPlayerWithLasers() {
		float secondsToExplosion = 1;
		
		final List<EnemySpaceship> enemiesToMove = new ArrayList<>();
		final List<EnemySpaceship> enemiesToHide = new ArrayList<>();
		for (EnemySpaceship enemySpaceship : enemySpaceships) {
			if (!enemySpaceship.isHit()) {
				enemySpaceship.setHit(true);
				fireEnemyLaser(enemySpaceship);
				enemiesToMove.add(enemySpaceship);
			}
			else {
				enemiesToHide.add(enemySpaceship);
			}
		}

		registerEnemyHideHandler(new TimerHandler(secondsToExplosion, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				for (EnemySpaceship enemySpaceship : enemiesToHide) {
					hideEnemyLaser(enemySpaceship);
					enemySpaceship.hide();
				}

				float nextQuestionDelay = 1f;

				float playerPosY = playerSpaceship.getY();

				
				if (enemiesToMove.size() >= 2) {
					EnemySpaceship enemy0 = enemiesToMove.get(0);
					EnemySpaceship enemy1 = enemiesToMove.get(1);
					float minMargin = 4;
					
					float moveY0;
					float moveY1;

					// Three cases: both ships at or above the player stack at the bottom of the
					// band, both at or below stack at the top, and a player between them sees them
					// close the gap evenly. Example of the last: tops 57 and 181, height 50 give
					// halfMargin (181 - 57 - 50) / 2 = 37, enemy1 to 146 and enemy0 to 92, leaving
					// a 4-unit gap centred on 144.
					if (enemy1.getY() <= playerPosY) {
						moveY1 = LINES_BOTTOM - enemy1.getHeightScaled();
						moveY0 = moveY1 - minMargin - enemy0.getHeightScaled();
					}
					else if (enemy0.getY() >= playerPosY) {
						moveY0 = LINES_TOP;
						moveY1 = moveY0 + enemy0.getHeightScaled() + minMargin;
					}
					else {
						float halfMargin = (enemy1.getY() - enemy0.getY() - enemy0.getHeightScaled()) / 2;
						
						moveY1 = enemy1.getY() - halfMargin;
						moveY0 = moveY1 - minMargin / 2 - enemy0.getHeightScaled();
						
						moveY1 += minMargin / 2;
					}
					
					float moveDelay0 = enemy0.moveVertically(moveY0, ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y);
					float moveDelay1 = enemy1.moveVertically(moveY1, ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y);
					
					nextQuestionDelay += Math.max(moveDelay0, moveDelay1);
				}
				
				if (!isGameLost()) {
					registerNextQuestionTimerHandler(nextQuestionDelay);
				}
			}
		}));
	}
	
	
	/**
	 * The floating points text appears 20 to the right of the ship's right edge and 20 below its
	 * top.
	 */
	private void showPointsText(int points, EnemySpaceship enemySpaceship) {
		float x = enemySpaceship.getX() + enemySpaceship.getWidth() + 20;
		float y = enemySpaceship.getY() + 20;
		pointTextsPool.showPointsText(x, y, points);
	}
	
	/**
	 * Ships end their trip at the player's right edge plus the width of one laser start frame,
	 * less 10.
	 */
	private float getEnemiesTravelEndX() {
		return PLAYER_SPACESHIP_X + playerSpaceshipTextureRegion.getWidth() + laserBeamStartTextureRegion.getWidth(0) - 10;
	}
	
	/**
	 * Returns the x where the centre of the widest answer text sits 10 from the right edge of the
	 * 800-wide scene; for example a widest text of 120 gives 800 - 60 - 10 = 730.
	 */
	private float findAnswerSyncCenterX() {
		// Find width of widest text
		float maxAnswerLength = 0;
		for (EnemySpaceship enemySpaceship : enemySpaceships) {
			maxAnswerLength = Math.max(maxAnswerLength, enemySpaceship.getAnswerText().getWidthScaled());
		}
		return 800 - maxAnswerLength / 2 - 10;
	}
	
	/**
	 * Fires once per 0.3 seconds and only while the question is open. The missile is taken from
	 * the current pool at once, so a weapon change during the shoot animation does not change it,
	 * but it only launches when the animation ends: 5 frames at 30 ms each, about 0.15 seconds.
	 * The animation overlaps the ship's nose by a quarter of its width and is vertically centred
	 * on the ship.
	 */
	private void shootPlayerMissile() {
		if (isShootingBlocked || answered) {
			return;
		}
		isShootingBlocked = true;
		playSound(shootSound);
		
		final Weapon weapon = playerMissilePools[currentPlayerMissileNumber].obtainPoolItem();
		final AnimatedSprite playerMissileShootAnimation = playerMissileShootAnimations[currentPlayerMissileNumber];
		
		playerMissileShootAnimation.setPosition(playerSpaceship.getWidth() - playerMissileShootAnimation.getWidth() * 0.25f, playerSpaceship.getHeight() / 2 - playerMissileShootAnimation.getHeight() / 2);
		playerMissileShootAnimation.animate(30, false, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
				pAnimatedSprite.setVisible(true);
			}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				playerSpaceship.shoot(weapon, PLAYER_MISSILE_VELOCITY_X);
				pAnimatedSprite.setVisible(false);
			}
		});
		
		shootingBlockedTimerHandler = new TimerHandler(SHOOTING_BLOCKED_TIME_SEC, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				isShootingBlocked = false;
			}
		});
		gameScene.registerUpdateHandler(shootingBlockedTimerHandler);
	}
	
	/**
	 * The game is lost exactly when no lives remain.
	 */
	@Override
	protected boolean isGameLost() {
		return lifesRemaining <= 0;
	}

	/**
	 * Ends the game: any pending next question is dropped. The delayed form, used when the last
	 * life is lost mid-question, first resolves an open question by stopping and hiding the wrong
	 * ships and stopping and highlighting the correct one, then shows the result after a delay.
	 * The immediate form, used from start, posts the result dialog to the update thread.
	 */
	private void onGameLost(boolean updateUserPoints, boolean delayed) {
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		
		
		if (delayed) {
			if (!answered) {
				answered = true;
				for (int lineId = 0; lineId < enemySpaceships.length; lineId++) {
					if (lineId != correctLineNumber && !enemySpaceships[lineId].isHidden()) {
						enemySpaceships[lineId].stop();
						enemySpaceships[lineId].hideWhenHit();
						hideEnemyLaser(enemySpaceships[lineId]);
					}
				}
	
				enemySpaceships[correctLineNumber].stop();
				enemySpaceships[correctLineNumber].getAnswerText().setColor(GOOD_ANSWER_TEXT_COLOR);
			}
			
			showResultDialogDelayed(score, updateUserPoints);
		}
		else {
			mainActivity.runOnUpdateThread(new Runnable() {
				
				@Override
				public void run() {
					showResultDialog(score, updateUserPoints);
				}
			});
			
		}

	}

	/**
	 * Two tutorial steps, each reconfiguring the shared tutorial dialog when run; the second
	 * places its arrows from the live positions of the up button and the crosshair.
	 */
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> result = new ArrayList<>();

		result.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setDialogPosition(400, 170).setText(mainActivity.getString("tutorial_invaders0")).setArrowPos(0, 430, 393, 45);
			}
		});

		result.add(new Runnable() {
			
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setDialogPosition(400, 170).setText(mainActivity.getString("tutorial_invaders1")).setArrowPos(0, hudDirUp.getX() + 60, hudDirUp.getY()  - 25, 300).setArrowPos(1, hudCrosshair.getX(), hudCrosshair.getY() - 25, 225);
				
			}
		});
		
		return result;
	}

	/**
	 * Adds this game's sounds, including all four per-line laser sounds, to the base class's list.
	 */
	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> all = new ArrayList<>(Arrays.asList(super.getSounds()));
		all.addAll(Arrays.asList(shootSound, shootEnemySound, flyEnemySound, coinSound, successSound, failSound, hitSound));
		all.addAll(Arrays.asList(laserSounds));
		return all.toArray(new BaseAudioEntity[0]);
	}

	/**
	 * Language changes are handled entirely by the base class.
	 */
	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		super.onLanguageChanged(oldLanguage, newLanguage);
	}
}
