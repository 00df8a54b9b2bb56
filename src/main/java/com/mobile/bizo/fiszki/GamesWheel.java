/*
 * Shows a wheel that can be spun to pick one of the supplied items at random. drawGame resets the
 * scene, slides it down from above and then fades in the bonus texts. The start of that fade turns
 * on touch for the wheel background, and its end starts a pulsing instruction. The inner
 * WheelBgSprite turns wheelMain to follow the finger; on a quick release it calls draw, which
 * spins the wheel to a random sector and reports the matching item to the listener. isDrawing
 * stays true from drawGame until that spin ends or reset is called.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.IOException;
import java.util.Random;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.RotationAtModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;

public class GamesWheel extends Scene implements Localizable {
	private static final float BONUS_TEXTS_CENTER_X = 400;
	private static final float FONT_SIZE = 40;

	/**
	 * Picks both the winning sector and the number of full turns in draw.
	 */
	private Random random = new Random();
	private MainActivity mainActivity;
	/**
	 * Indexed by the random sector number 0 to 5 in draw, so it must hold at least six entries.
	 */
	private WheelItem[] items;

	private Rectangle background;
	private Sprite wheelMain;

	// tlo kola, ktore obsluguje dotyk i obraca wheelMain
	private WheelBgSprite wheelBg;
	private Sprite wheelIndicator;

	private Entity bonusLayer;
	private AligningLimitedText bonusGameText;
	private AligningLimitedText bonusPointsText;
	/**
	 * Reused across rounds: it is reset before each run, and while running it shows the bonus
	 * layer and enables touch on the wheel.
	 */
	private FadingEntityModifier bonusEntityModifier;

	private AligningLimitedText instructionText;
	private IEntityModifier instructionTextModifier;

	/**
	 * Set by drawGame and cleared when the spin animation ends or by reset.
	 */
	private boolean isDrawing;
	private float pX;
	private float pY;
	/**
	 * Played once for a whole spin in draw; singleSound is the short tick played while the wheel
	 * is dragged.
	 */
	private Sound sound;
	private Music singleSound;

	private TextureRegion gamesWheelBackgroundTextureRegion;
	private TextureRegion gamesWheelMainTextureRegion;
	private TextureRegion gamesWheelIndicatorTextureRegion;

	/**
	 * Cleared by reset, so it must be set again for each round that should report its result.
	 */
	private OnItemDrawedListener listener;

	public GamesWheel(float pX, float pY, BuildableBitmapTextureAtlas textureAtlas, AssetManager assets,
			VertexBufferObjectManager vbo, MainActivity mainActivity, WheelItem[] items) {
		setPosition(pX, pY);
		this.pX = pX;
		this.pY = pY;

		this.mainActivity = mainActivity;
		this.items = items;
		setBackgroundEnabled(false);
		setTouchAreaBindingOnActionDownEnabled(true);
		setTouchAreaBindingOnActionMoveEnabled(true);

		background = new Rectangle(0, 0, 800, 960, vbo);
		background.setColor(0.439f, 0.439f, 0.439f, 0.4f);
		attachChild(background);

		// Must run before the layout below, which reads the sizes of the loaded regions.
		loadTextures(textureAtlas, assets, mainActivity);

		final float startX = (800 - gamesWheelBackgroundTextureRegion.getWidth()) / 2;
		final float startY = (480 - gamesWheelBackgroundTextureRegion.getHeight()) / 2;

		float scaleX, scaleY;

		// Stretches the wheel parts along the axis whose ratio is larger, by the quotient of the
		// two ratios. For example, a width ratio of 1.5 and a height ratio of 1.2 give scaleX 1.25
		// and scaleY 1, and equal ratios leave both at 1.
		if (mainActivity.getWidthRatio() > mainActivity.getHeightRatio()) {
			scaleX = mainActivity.getWidthRatio() / mainActivity.getHeightRatio();
			scaleY = 1;
		} else if (mainActivity.getHeightRatio() > mainActivity.getWidthRatio()) {
			scaleY = mainActivity.getHeightRatio() / mainActivity.getWidthRatio();
			scaleX = 1;
		} else {
			scaleX = 1;
			scaleY = 1;
		}

		wheelMain = new Sprite(startX, startY, gamesWheelMainTextureRegion, vbo) {
			// Applies scale before rotation in the transform chain, so vertices are rotated first
			// and then stretched. The stretch therefore stays fixed to the screen axes while the
			// wheel turns.
			@Override
			protected void onApplyTransformations(GLState gl) {
				applyTranslation(gl);
				applyScale(gl);
				applyRotation(gl);
				applySkew(gl);
			}
		};

		wheelMain.setRotationCenter(wheelMain.getWidth() / 2, wheelMain.getHeight() / 2);
		setWheelPartScale(wheelMain, scaleX, scaleY);

		// The background receives touches and turns wheelMain; it is attached first so that
		// wheelMain is drawn over it.
		wheelBg = new WheelBgSprite(startX, startY, gamesWheelBackgroundTextureRegion, vbo, wheelMain);
		setWheelPartScale(wheelBg, scaleX, scaleY);

		attachChild(wheelBg);
		attachChild(wheelMain);

		// Its y is 240 minus half of 262 scaled by scaleY, which gives 109 at scaleY 1.
		wheelIndicator = new Sprite((800 - gamesWheelIndicatorTextureRegion.getWidth()) / 2, 240
				- scaleY * (262 / 2),
				gamesWheelIndicatorTextureRegion, vbo);
		setWheelPartScale(wheelIndicator, scaleX, scaleY);
		attachChild(wheelIndicator);

		bonusLayer = new Entity(0, 0);
		attachChild(bonusLayer);

		// TEKSTY GRY
		bonusGameText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 240, mainActivity.getFont(), 1f, " "
				, 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);

		bonusLayer.attachChild(bonusGameText);
		bonusPointsText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 288, mainActivity.getFont(), 1f,
				" "
				, 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);

		bonusLayer.attachChild(bonusPointsText);

		// Touch on the wheel is enabled only when this modifier starts, so the wheel cannot be
		// dragged while the scene is still sliding in.
		bonusEntityModifier = new FadingEntityModifier(0, -50, 2, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				pItem.setVisible(true);
				registerTouchArea(wheelBg);
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				pItem.setVisible(false);
				onAfterBonusShowed();
			}
		});

		// what to do - instruction text
		instructionText = new AligningLimitedText(BONUS_TEXTS_CENTER_X, 48, mainActivity.getFont(), 1f,
				" ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);

		attachChild(instructionText);
		// Loops a one-second fade out and a one-second fade in until hideInstructionText
		// unregisters it.
		instructionTextModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1),
				new FadeInModifier(1)));

		// Fills both texts in the current language, since they were created with a blank
		// placeholder.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	/**
	 * Skaluje sprite wzgledem jego srodka
	 */
	private void setWheelPartScale(Sprite sp, float scaleX, float scaleY) {
		// Centring the scale keeps each stretched part centred on the same point as before
		// scaling.
		sp.setScaleCenter(sp.getWidth() / 2, sp.getHeight() / 2);
		sp.setScale(scaleX, scaleY);
	}

	private void loadTextures(BuildableBitmapTextureAtlas textureAtlas, AssetManager assets, MainActivity mainActivity) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		gamesWheelBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets,
				"games_wheel_background.png");
		gamesWheelMainTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets,
				"games_wheel_main.png");
		gamesWheelIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets,
				"games_wheel_indicator.png");
		try {
			// Packs the three regions; a failed build is only logged and construction continues.
			textureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}

		SoundFactory.setAssetBasePath("sfx/gui/");
		// A failed load is only logged and leaves the field null.
		try {
			sound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "kolo_krotkie.ogg");

		} catch (IOException e1) {
			Debug.e(e1);
		}
		MusicFactory.setAssetBasePath("sfx/gui/");

		try {
			singleSound = MusicFactory.createMusicFromAsset(mainActivity.getMusicManager(), mainActivity,
					"kolo_pojedyncze.ogg");
		} catch (IOException e1) {
			Debug.e(e1);
		}

	}

	public Sound getSound() {
		return sound;
	}

	public void setOnItemDrawedListener(OnItemDrawedListener itemDrawedListener) {
		this.listener = itemDrawedListener;
	}

	public interface OnItemDrawedListener {
		void onItemDrawed(WheelItem item);
	}

	public boolean isDrawing() {
		return isDrawing;
	}

	public static class WheelItem {
		public final GameActivity.GameTag gameTag;
		public final int points;

		public WheelItem(GameActivity.GameTag gameTag, int points) {
			this.gameTag = gameTag;
			this.points = points;
		}
	}

	/**
	 * Starts a round: clears the previous spin, rotation and touch history, shows the points as
	 * "+points", hides the bonus and instruction, then slides the scene in. Touch stays off until
	 * the bonus fade starts.
	 */
	public void drawGame(int points) {
		isDrawing = true;
		unregisterTouchArea(wheelBg);
		setVisible(false);
		clearEntityModifiers();
		wheelMain.setRotation(0);
		wheelMain.clearEntityModifiers();
		wheelBg.clean();

		bonusPointsText.setText("+" + points);

		bonusLayer.setVisible(false);
		// Unregistering and resetting let the shared modifier be registered again from its start
		// in showBonusLayer.
		bonusLayer.unregisterEntityModifier(bonusEntityModifier);
		bonusEntityModifier.reset();
		hideInstructionText();

		slideDown();
	}

	private void hideInstructionText() {
		instructionText.unregisterEntityModifier(instructionTextModifier);
		instructionText.setVisible(false);
		// Resetting makes the loop start from its beginning when it is registered again.
		instructionTextModifier.reset();

	}

	/**
	 * to wysuwanie z gory
	 */
	private void slideDown() {
		// Moves the scene from y -480 to 0 over 1.5 seconds with cubic ease-out. The scene becomes
		// visible when the move starts, and the bonus layer is shown when it ends.
		registerEntityModifier(new MoveYModifier(1.5f, -480, 0,
				new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity entity) {
						setVisible(true);
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity entity) {
						showBonusLayer();
					}
				}, EaseCubicOut.getInstance()));
	}

	private void showBonusLayer() {
		bonusEntityModifier.reset();
		bonusLayer.registerEntityModifier(bonusEntityModifier);
	}

	private void hideBonusLayer() {
		bonusLayer.unregisterEntityModifier(bonusEntityModifier);
		bonusLayer.setVisible(false);
	}

	/**
	 * Runs when the bonus fade ends; the instruction then pulses until a release spins the wheel
	 * or a new round starts.
	 */
	private void onAfterBonusShowed() {

		instructionText.registerEntityModifier(instructionTextModifier);
		instructionText.setVisible(true);

	}

	/**
	 * Keeps the finger's offset angle for the current gesture and the last two touch points and
	 * angles, which give the release speed and direction.
	 */
	private class WheelBgSprite extends Sprite {

		/**
		 * Null between gestures and set on the first event of each gesture.
		 */
		private Float downAngle = null;
		private PointF[] lastTouches = new PointF[2];
		private float[] lastAngles = new float[2];
		private Sprite wheelMain;

		public WheelBgSprite(float pX, float pY, ITextureRegion pTextureRegion,
				VertexBufferObjectManager pVertexBufferObjectManager, Sprite wheel) {
			super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
			this.wheelMain = wheel;

			for (int i = 0; i < lastTouches.length; i++)
				this.lastTouches[i] = new PointF();
		}

		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// znalezc kat w kole (w stopniach)
			float angle = (float) ((float) (Math.atan2(pTouchAreaLocalY - getHeight() / 2, pTouchAreaLocalX
					- getWidth() / 2) + Math.PI / 2) * 180 / Math.PI);

			// Storing the offset between finger and wheel keeps the wheel at its current rotation
			// instead of jumping to the finger.
			if (downAngle == null)
				downAngle = angle - wheelMain.getRotation();

			wheelMain.setRotation(angle - downAngle);

			// Length of the last recorded step, measured before this event is added, and used as
			// the swipe speed.
			double distance = Math
					.sqrt(Math.pow(lastTouches[0].x - lastTouches[1].x, 2) + Math.pow(lastTouches[0].y - lastTouches[1].y, 2));

			if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
				downAngle = null;
				// Only a last step longer than 10 units spins the wheel; a slow release leaves it
				// where the finger put it. The spin direction is the sign of the last angle
				// change.
				if (distance > 10) {
					hideBonusLayer();
					hideInstructionText();
					GamesWheel.this.draw(lastAngles[1] - lastAngles[0] >= 0);
				}
			} else if (pSceneTouchEvent.isActionMove()) {
				// Plays a tick while the finger moves more than 3 units per step, without
				// restarting a tick that is already playing.
				if (distance > 3) {
					if (!singleSound.isPlaying())
						mainActivity.playSound(singleSound);
				}
			}

			// Shifting the history lets the next event compare itself against this one.
			lastTouches[0].set(lastTouches[1]);
			lastTouches[1].set(pTouchAreaLocalX, pTouchAreaLocalY);
			lastAngles[0] = lastAngles[1];
			lastAngles[1] = angle;

			// Always consumes the event.
			return true;
		}

		/**
		 * Called by drawGame so that touches from the previous round do not count toward the next
		 * release speed or direction.
		 */
		public void clean() {
			downAngle = null;
			lastTouches[0].set(0, 0);
			lastTouches[1].set(0, 0);
			lastAngles[0] = lastAngles[1] = 0;
		}
	}

	/***
	 * Obrót koła. positive - czy dodatni - w dobra kierunek
	 * 
	 * @param positive
	 */
	private void draw(boolean positive) {
		// Touch stays off until the bonus fade of a later drawGame starts, so the wheel cannot be
		// spun again meanwhile.
		unregisterTouchArea(wheelBg);
		final int itemID = random.nextInt(6);
		int rotations = 7 + random.nextInt(5);

		// Full turns (7 to 11) in the chosen direction, minus 60 degrees per sector index (0 to
		// 5). For example, positive, 9 turns and item 2 give 3240 - 120 = 3120 degrees.
		float finalAngle = (positive ? 1 : -1) * 360 * rotations - 360f / 6.f * itemID;

		mainActivity.playSound(sound);

		// Turns the wheel about its centre from its current rotation to finalAngle over 6.5
		// seconds with cubic ease-out.
		wheelMain.registerEntityModifier(new RotationAtModifier(6.5f, wheelMain.getRotation(), finalAngle, wheelMain
				.getWidth() / 2, wheelMain.getHeight() / 2, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity entity) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity entity) {
				// The listener may be null, for example after reset; isDrawing is cleared either
				// way.
				if (listener != null)
					listener.onItemDrawed(items[itemID]);

				isDrawing = false;
			}
		}, EaseCubicOut.getInstance()));
	}

	@Override
	public void reset() {
		// Stops any slide or spin and the sounds, then drops the listener. Unlike drawGame, it
		// does not reset the rotation or the bonus and instruction animations.
		unregisterTouchArea(wheelBg);
		clearEntityModifiers();
		wheelMain.clearEntityModifiers();
		mainActivity.stopSound(sound);
		if (singleSound != null && singleSound.isPlaying())
			mainActivity.stopSound(singleSound);
		setVisible(false);
		this.listener = null;
		isDrawing = false;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		bonusGameText.setText(mainActivity.getString("games_wheel_bonus"));
		instructionText.setText(mainActivity.getString("games_wheel_instruction"));

	}
}
