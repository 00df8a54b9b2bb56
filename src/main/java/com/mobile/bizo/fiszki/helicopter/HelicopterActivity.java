/*
 * A side-scrolling helicopter game built on AndEngine, in which holding a touch makes the
 * helicopter climb and releasing it lets the helicopter fall. A repeating timer drives every
 * frame. On each tick it advances the score and speed counters, moves the helicopter, tests for a
 * crash, scrolls the clouds, bricks and mark, and checks whether the mark was caught. The touch
 * listener only sets isPressed, which the tick reads. A crash sets run to false and end to true,
 * and the next tick turns end into a single result-dialog request. save and load copy positions
 * and score through a private snapshot class.
 */
package com.mobile.bizo.fiszki.helicopter;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.FadingTwoLinesText;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.ParallaxBackground;
import org.andengine.entity.sprite.AnimatedSprite;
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
 * One game mode hosted by MainActivity, which supplies the texture atlases, audio managers, font,
 * tutorial and result dialog.
 */
public class HelicopterActivity extends GameActivity
{
	/**
	 * The visible helicopter; brick hits are tested on its two invisible child rectangles, while
	 * the whole sprite is tested against the top and bottom lines and the mark.
	 */
	private AnimatedSprite helicopter;
	private BuildableBitmapTextureAtlas mBitmapTextureAtlas;
	private BuildableBitmapTextureAtlas mBitmapTextureAtlas2;
	private BuildableBitmapTextureAtlas mBitmapTextureAtlas3; 
	private TextureRegion mBackgroundTextureRegion;
	private TextureRegion mMark1TextureRegion;
	private TextureRegion mMark2TextureRegion;
	private TextureRegion mMark3TextureRegion;
	private TextureRegion mSkyRegion;
	private TextureRegion mLightTextureRegion;

	private Sound markCaughtSound;
	private Music mSound;
	private Sound crashSound;
	private TextureRegion mBrick1TextureRegion;
	private TextureRegion mBrick2TextureRegion;
	/**
	 * True while the flight is active; a crash sets it to false, and isGameLost reports its
	 * negation.
	 */
	private boolean run = true;
	private Rectangle helicopter1;
	private Rectangle helicopter2;
	private Rectangle top;
	private Rectangle bot;
	/**
	 * Vertical pixels added to the helicopter's y each tick, kept between -3 and 3, where negative
	 * values mean climbing.
	 */
	private int accelerate = 0;
	private Sprite mark1Sprite;
	private Sprite mark2Sprite;
	private Sprite mark3Sprite;
	private Sprite sky1Sprite;
	private Sprite sky2Sprite;
	private Sprite starSprite;
	private TiledTextureRegion mHelicopterTextureRegion;
	private ParallaxBackground background;
	private Random rand = new Random();
	/**
	 * Tick counter between steps of accelerate; both the climbing and falling branches share it,
	 * so its count carries over when the direction changes.
	 */
	private int timer = 0;
	/**
	 * Set on a crash and cleared by onGameLost, so the result dialog is requested only once.
	 */
	private boolean end;
	private boolean isPressed;
	private int score = 0;
	private int speedTimer = 0;
	/**
	 * Scroll speed in pixels per tick, starting at 3 and capped at 6 by updateSpeedTimer.
	 */
	private int speed = 3; 
	private AligningLimitedText scoreText;
	private BrickSprite brick1;
	private BrickSprite brick2;
	private int scoreFraction;
	private int skyTimer = 0;
	/**
	 * Catch streak, capped at 15; it resets when a mark scrolls off the screen uncaught.
	 */
	private int consecutiveMarksCaught;
	private Sprite lightSprite;
	private FadingTwoLinesText markText;
	
	private static final float SCORE_TEXT_TOP_Y = 5; 
	private static final float SCORE_TEXT_CENTER_X = 740; 
	private static final float SCORE_FONT_SIZE = 22; 
	
	/**
	 * One duration in milliseconds per animated frame, with looping enabled in createScene and
	 * reset.
	 */
	private static final long[] FRAME_DURATIONS = {50, 50};
	
	public HelicopterActivity(MainActivity mainActivity)
	{
		super(mainActivity);
	}
	
	@Override
	public void loadResources(boolean createTextureAtlases)
	{
		// The base path must be set before the createFromAsset calls, because every asset name
		// below is resolved relative to it.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/helicopter/");
		
		 mBitmapTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		 mBitmapTextureAtlas2 = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		 mBitmapTextureAtlas3 = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		 
		 mBrick1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas2, this.assets, "brick1.png");
			mBrick2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas2, this.assets, "brick2.png");
			
		mBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas, assets, "b22.png");
		mHelicopterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.mBitmapTextureAtlas, assets, "helicopter.png", 5, 1);
		mMark1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas, this.assets, "mark1.png");
		this.mMark2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas, assets, "mark2.png");
		this.mMark3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas, assets, "mark3.png");
		
		this.mSkyRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas2, assets, "sky.png");
		this.mLightTextureRegion =  BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBitmapTextureAtlas2, assets, "light.png");
		
		// The regions are always registered with the pooled atlases, but the atlases are packed
		// only when createTextureAtlases is true.
		if (createTextureAtlases)
		{
			try
			{	
				// The Black Pawn builder packs the regions with a 1-pixel border, spacing and
				// padding between sources.
				mBitmapTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				mBitmapTextureAtlas2.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				mBitmapTextureAtlas3.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));

			}
			catch (ITextureAtlasBuilder.TextureAtlasBuilderException e)
			{
				// A packing failure is only logged and loading continues.
				Debug.e(e);
			}
		}
		
		MusicFactory.setAssetBasePath("sfx/helicopter/");

		try
		{
			// The rotor loop is a Music object so it can be paused and resumed as the touch is
			// held and released.
			mSound = MusicFactory.createMusicFromAsset(this.mainActivity.getMusicManager(), mainActivity, "copter1.ogg");
			mSound.setVolume(0.5f);
		}
		catch (IOException e)
		{
			Debug.e(e);
		}
		
		SoundFactory.setAssetBasePath("sfx/helicopter/");

		try
		{
			// A load failure is only logged, which leaves these sound fields unassigned.
			markCaughtSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), mainActivity, "mark_caught.ogg");
			crashSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), mainActivity, "crash.ogg");		
		}
		catch (IOException e)
		{
			Debug.e(e);
		}	
		
		super.loadResources(createTextureAtlases);
	}
	
	@Override
	public Scene createScene()
	{
		
		gameScene = new Scene();
	
		// A single parallax entity with factor 0, so the background image does not scroll.
		background = new ParallaxBackground(0, 0, 0);
		background.attachParallaxEntity(new ParallaxBackground.ParallaxEntity(0, new Sprite(0, 0, mBackgroundTextureRegion, vboManager)));
		gameScene.setBackground(background);
		gameScene.setBackgroundEnabled(true);
		
		// Both clouds share one region; the second is drawn at half opacity.
		sky1Sprite = new Sprite(0, 80, this.mSkyRegion, vboManager);
		sky2Sprite = new Sprite(600, 10, this.mSkyRegion, vboManager);
		sky2Sprite.setAlpha(0.5f);
		
		// All three marks start at the same point, but only the one that starSprite references
		// moves and counts for catches.
		mark1Sprite = new Sprite(728, 300, this.mMark1TextureRegion, vboManager);
		mark2Sprite = new Sprite(728, 300, this.mMark2TextureRegion, vboManager);
		mark3Sprite = new Sprite(728, 300, this.mMark3TextureRegion, vboManager);
		
		lightSprite = new Sprite(131, -95, this.mLightTextureRegion, vboManager);
		
		helicopter = new AnimatedSprite(114, 240, mHelicopterTextureRegion, vboManager);
		helicopter.animate(FRAME_DURATIONS, true);
		// Hitboxes in the helicopter's local coordinates: a body 100x50 offset 50 pixels right and
		// a tail 50x30 at the origin, both fully transparent.
		helicopter1 = new Rectangle(50, 0, 100, 50, vboManager); //helicopter body
		helicopter1.setAlpha(0);
		helicopter2 = new Rectangle(0, 0, 50, 30, vboManager); //helicopter tail
		helicopter2.setAlpha(0);
		helicopter.attachChild(helicopter1);
		helicopter.attachChild(helicopter2);
		helicopter.attachChild(lightSprite);

		
		// One-pixel lines at y 0 and y 479 across the 800-pixel width. They limit climbing, cause
		// a crash at the bottom, and keep marks from being placed on them.
		top = new Rectangle(0, 0, 800, 1, vboManager);
		top.setAlpha(1);
		top.setColor(0, 0, 0);
		bot = new Rectangle(0, 479, 800, 1, vboManager);
		bot.setAlpha(1);
		bot.setColor(0, 0, 0);
		// Centered on x 740 with room for up to 10 characters.
		scoreText = new AligningLimitedText(SCORE_TEXT_CENTER_X, SCORE_TEXT_TOP_Y, mainActivity.getFont(), 0.55f, " ", 10,
				HorizontalAlign.CENTER, VerticalAlign.TOP, vboManager);
		setScore();
		// The floating "+N" bonus label shown when a mark is caught.
		markText = new FadingTwoLinesText(0, 0, 40, 50, 20, mainActivity);
		markText.setFadingParameters(0, -50, 1.5f);
		
		starSprite = mark1Sprite;
		
		// Attach order sets draw order, so the clouds pass over the helicopter and the marks and
		// score draw above them.
		gameScene.attachChild(bot);
		gameScene.attachChild(top);
		gameScene.attachChild(helicopter);
		gameScene.attachChild(sky1Sprite);
		gameScene.attachChild(sky2Sprite);
		
		brick1 = new BrickSprite(50, this.mBrick1TextureRegion, this.mBrick2TextureRegion, vboManager, gameScene);
		brick2 = new BrickSprite(500, this.mBrick1TextureRegion, this.mBrick2TextureRegion, vboManager, gameScene);

		gameScene.attachChild(mark1Sprite);
		gameScene.attachChild(mark2Sprite);
		gameScene.attachChild(mark3Sprite);
		gameScene.attachChild(scoreText);
		
		
		// A down or move action counts as pressed; any other action, such as up, releases it.
		// Returning true consumes the event.
		gameScene.setOnSceneTouchListener(new IOnSceneTouchListener() {
			
			@Override
			public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
				if(pSceneTouchEvent.isActionDown() || pSceneTouchEvent.isActionMove()) {
					
						isPressed = true;				

				} else {
					isPressed = false;
				}
				return true;
			}
		});
		
		// The timer fires every 0.015 s, about 66 times a second; all per-tick counters in this
		// class count these ticks.
		gameScene.registerUpdateHandler(new TimerHandler(0.015f, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Play freezes while the tutorial or the tap-to-start screen is shown.
				if(run && !isTutorialShown && !isTapToStartShown) {
						updateSpeedTimer();
						updateScoreTimer();
						handleVerticalMovement();
						
						// After a crash the rest of this tick still runs. The next tick takes the
						// end branch and calls onGameLost.
						if(brick1.collidesWith(helicopter1) || brick1.collidesWith(helicopter2) || 
								brick2.collidesWith(helicopter1) || brick2.collidesWith(helicopter2) || 
								helicopter.collidesWith(bot)) {
							helicopter.stopAnimation();
							run = false;
							end = true;
							pauseRotorSound(mSound);
							mainActivity.playSound(crashSound);
							mainActivity.vibrate();
						}
						
						
						updateSkyTimer();
						updateBricksPosition();
						updateMark();
						

						// The caught sprite is pushed off the left edge first so that it stays
						// hidden if relocateMark picks a different sprite.
						if(helicopter.collidesWith(starSprite)) {
							onMarkCaught();
							starSprite.setX(-starSprite.getWidth());
							relocateMark();
						}
						
				}
				else if (end)
				{
					onGameLost(true);
				}
			}

			
		}));

		return gameScene;
	}
	
	
	/**
	 * Speed rises by 1 each time the counter passes 1000, which is roughly every 15 s at 0.015 s
	 * per tick. From 3 it reaches the cap of 6 after about 45 s.
	 */
	private void updateSpeedTimer()
	{
		speedTimer++;
		if(speedTimer > 1000) {
			speed = Math.min(speed+1, 6);
			speedTimer = 0;
		}
	}

	/**
	 * One point per 10 ticks, which is about 6.7 points per second while flying.
	 */
	private void updateScoreTimer()
	{
		scoreFraction++;
		
		if (scoreFraction == 10)
		{
			scoreFraction = 0;
			score++;
			setScore();
		}
	}


	/**
	 * While pressed and not touching the top line, the nose tilts up and accelerate drops by 1
	 * every 5 ticks down to -3. From 0 that takes 15 ticks to reach full climb. Otherwise,
	 * including when the helicopter touches the top, accelerate rises by 1 every 4 ticks up to 3,
	 * so 12 ticks to reach full fall.
	 */
	private void handleVerticalMovement()
	{
		if(isPressed && !helicopter.collidesWith(top)) {
			helicopter.setRotation(-5);
			if(accelerate>-3) {
				if(timer>=4) {
					accelerate--;
					timer = 0;
				} else
					timer++;
			}
			
			// The rotor sound plays only while climbing.
			playRotorSound(mSound);
		} else {
			helicopter.setRotation(2);
			if(accelerate<3) {
				if(timer>=3) {
					accelerate++;
					timer = 0;
				} else
					timer++;
			}
			
			pauseRotorSound(mSound);
		}
		
		helicopter.setY(helicopter.getY()+accelerate);
	}


	/**
	 * Clouds move only on every 5th tick, a fifth of the brick rate, which gives a sense of depth.
	 * Once a cloud is past x -280 it re-enters at x 910 with a random y from 0 to 99.
	 */
	private void updateSkyTimer()
	{
		skyTimer++;
		if(skyTimer >= 5) {
			skyTimer = 0;
			sky1Sprite.setX(sky1Sprite.getX()-speed);
			sky2Sprite.setX(sky2Sprite.getX()-speed);
			
			if(sky1Sprite.getX()<-280) {
				sky1Sprite.setX(910);
				sky1Sprite.setY(rand.nextInt(100));
			}
			
			if(sky2Sprite.getX()<-280) {
				sky2Sprite.setX(910);
				sky2Sprite.setY(rand.nextInt(100));

			}
		}
	}
	
	/**
	 * A brick that has fully left the left edge is detached and replaced by a new BrickSprite
	 * built against the scene.
	 */
	private void updateBricksPosition()
	{
		brick1.move(speed);
		if(brick1.getX() < -brick1.getWidth()) {
			brick1.detachSelf();
			brick1 = new BrickSprite(this.mBrick1TextureRegion, this.mBrick2TextureRegion, vboManager, gameScene);

		}
		brick2.move(speed);
		if(brick2.getX() < -brick1.getWidth()) {
			brick2.detachSelf();
			brick2 = new BrickSprite(this.mBrick1TextureRegion, this.mBrick2TextureRegion, vboManager, gameScene);
		}

	}
	
	/**
	 * A mark that scrolls off uncaught breaks the streak and is replaced at the right edge;
	 * otherwise it moves left by speed.
	 */
	private void updateMark()
	{
		if(starSprite.getX()<-starSprite.getWidth()) {
			consecutiveMarksCaught = 0;
			relocateMark();				
		} 
		else {
			starSprite.setX(starSprite.getX()-speed);			
		}

	}
	
	/**
	 * Picks one of the three marks uniformly and places it at x 800 with y from 0 to 289. The loop
	 * then re-rolls y across the full 0 to 479 range until the mark touches neither edge line nor
	 * either brick.
	 */
	private void relocateMark()
	{
		int i = rand.nextInt(3);
		
		if(i==0)
			starSprite = mark1Sprite;
		if(i==1)
			starSprite = mark2Sprite;
		if(i==2)
			starSprite = mark3Sprite;
		
		starSprite.setX(800);
		starSprite.setY(rand.nextInt(290));
		
		while(starSprite.collidesWith(top) || starSprite.collidesWith(bot) || brick1.collidesWith(starSprite) | brick2.collidesWith(starSprite)) {
			starSprite.setY(rand.nextInt(480));
		}	
	}
	
	private void onMarkCaught()
	{
		// The n-th catch in a row is worth 20·n, and the streak is capped at 15, so the largest
		// bonus is 300. For example, a third catch in a row adds 60.
		consecutiveMarksCaught = Math.min(15, consecutiveMarksCaught+1);
		int scoreDiff = consecutiveMarksCaught * 20;
		mainActivity.playSound(markCaughtSound);
		score += scoreDiff;
		setScore();
		markText.setFirstText("+" + scoreDiff);
		markText.show(gameScene, null);
	}
	
	/**
	 * The guards keep playSound from being called on every tick while the loop is already playing,
	 * and skip released music.
	 */
	private void playRotorSound(Music music)
	{
		if (music != null && !music.isReleased() && !music.isPlaying())
		{
			playSound(music);
		}
	}
	
	private void pauseRotorSound(Music music)
	{
		if (music != null && !music.isReleased() && music.isPlaying())
		{
			pauseSound(music);
		}
	}
	
	@Override
	protected boolean isGameLost()
	{
		return !run;
	}
	
	/**
	 * Called with true from the timer after a crash and with false from start. The dialog is
	 * posted to the update thread with the final score.
	 */
	private void onGameLost(final boolean updateUserPoints)
	{
		end = false; // prevent from onGameLost() method called multiple times 
		mainActivity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				showResultDialog(score, updateUserPoints);		
			}
		});
	}
	
	@Override
	public void showTapToStartScene()
	{
		super.showTapToStartScene();
		// While the tap-to-start screen is shown, the state is released.
		isPressed = false;
	}
	
	@Override
	public void reset()
	{
		// Restores the same starting values that createScene sets up.
		end = false;
		accelerate = 0;
		run = true;
		isPressed = false;
		score = 0;
		scoreFraction = 0;
		setScore();
		speed = 3;
		speedTimer = 0;
		skyTimer = 0;
		consecutiveMarksCaught = 0;
		
		sky1Sprite.setPosition(0, 80);
		sky2Sprite.setPosition(600, 10);
		sky2Sprite.setAlpha(0.5f);
		
		mark1Sprite.setPosition(728, 300);
		mark2Sprite.setPosition(728, 300);
		mark3Sprite.setPosition(728, 300);
		
		helicopter.setPosition(114, 240);
		// The animation is restarted here because a crash stops it.
		helicopter.animate(FRAME_DURATIONS, true);
		
		starSprite = mark1Sprite;
		
		brick1.reset();
		brick2.reset();

		brick1.setX(30);
		brick2.setX(500);
		
		markText.hide();
		
		// The superclass reset runs last, after this game's state is restored.
		super.reset();
	}
	
	@Override
	public void cleanResources()
	{
		super.cleanResources();
		// The rotor Music is released here separately, because getSounds lists only the two sound
		// effects.
		releaseSound(mSound);
	}
	
	@Override
	protected void clean()
	{
		
	}
	
	private void setScore()
	{
		scoreText.setText(String.valueOf(score));
	}
	
	@Override
	public void start()
	{
		// A game restored in the lost state goes straight to the result dialog without awarding
		// points again.
		super.start();
		if (isGameLost())
		{
			onGameLost(false);
		}
	}
	
	@Override
	public GameTag getTag()
	{
		return GameTag.HELICOPTER;
	}
	
	@Override
	protected List<Runnable> getTutorialConfigs()
	{
		// Two tutorial steps; the second also places a touch indicator.
		List<Runnable> configs = new ArrayList<Runnable>();
		configs.add(new Runnable()
		{
			@Override
			public void run()
			{
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_helicopter0"));
			}
		});
		configs.add(new Runnable()
		{
			@Override
			public void run()
			{
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_helicopter1")).setTouchPos(10, 700, 240);
			}
		});
		return configs;
	}
	
	/**
	 * Snapshot of one flight, filled by save and applied by load.
	 */
	private static class HelicopterSave extends GameSave
	{
		private float heliPostionX;
		private float heliPostionY;
		private float brick1PositionX;
		private float brick1PositionY;
		private float brick2PositionX;
		private float brick2PositionY;
		private float sky1PositionX;
		private float sky2PositionX;
		private float starPositionX;
		private float starPositionY;
		private int score;
		private int scoreFraction;
		private boolean run;
		private boolean started;
		private int consecutiveMarksCaught;
	}
	
	@Override
	public GameSave save()
	{
		// Speed, accelerate, the tick counters and the cloud y values are not stored, so a loaded
		// game keeps whatever values those fields currently hold.
		HelicopterSave save = new HelicopterSave();
		save.heliPostionX = helicopter.getX();
		save.heliPostionY = helicopter.getY();
		save.brick1PositionX = brick1.getX();
		save.brick1PositionY = brick1.getY();
		save.brick2PositionX = brick2.getX();
		save.brick2PositionY = brick2.getY();
		save.sky1PositionX = sky1Sprite.getX();
		save.sky2PositionX = sky2Sprite.getX();
		save.starPositionX = starSprite.getX();
		save.starPositionY = starSprite.getY();
		save.score = score;
		save.scoreFraction = scoreFraction;
		save.run = run;
		save.consecutiveMarksCaught = consecutiveMarksCaught;
		return save;
	}
	
	@Override
	public void load(GameSave gameSave)
	{
		// Any snapshot that did not come from this class is rejected.
		if (!(gameSave instanceof HelicopterSave))
		{
			throw new IllegalArgumentException();
		}
		HelicopterSave save = (HelicopterSave) gameSave;
		helicopter.setPosition(save.heliPostionX, save.heliPostionY);
		brick1.setPosition(save.brick1PositionX, save.brick1PositionY);
		brick2.setPosition(save.brick2PositionX, save.brick2PositionY);
		sky1Sprite.setX(save.sky1PositionX);
		sky2Sprite.setX(save.sky2PositionX);
		// The stored mark position is applied to whichever sprite starSprite references at load
		// time.
		starSprite.setPosition(save.starPositionX, save.starPositionY);
		score = save.score;
		scoreFraction = save.scoreFraction;
		scoreText.setText(score);
		run = save.run;
		consecutiveMarksCaught = save.consecutiveMarksCaught;
	}
	
	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage)
	{
		
	}
	
	@Override
	protected BaseAudioEntity[] getSounds()
	{
		// The two sound effects; the rotor Music is handled separately in cleanResources.
		return new BaseAudioEntity[]{this.markCaughtSound, this.crashSound};
	}
}
