/*
 * Builds and runs an end-of-game result overlay as an AndEngine scene. It holds a translucent
 * backdrop, a centred panel with either restart and menu buttons or a resume-learning button, a
 * share button, best-score and score texts, a progress bar and three medal sprites. The
 * constructor loads every texture and the sound into the given atlas, lays everything out and ends
 * by calling hide, so the dialog starts invisible with no touch areas. show slides the scene down
 * from y -480 to 0, then counts the score up while the bar fills, swapping in bronze, silver and
 * gold as thresholds are crossed. hide unregisters the buttons, resets all animated state and
 * queues back() on the update thread.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import com.mobile.bizo.fiszki.app.ResultBarModifier;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseQuadOut;

public class ResultDialog extends Scene implements Localizable {
	/**
	 * Layout coordinates are in the dialog sprite's local space; medals, the new-record badge and
	 * the texts are centred on these points by subtracting half their size.
	 */
	private static final float MEDAL_CENTER_X = 350;
	private static final float MEDAL_CENTER_Y = 100;
	private static final float BEST_TEXTS_CENTER_X = 155;
	private static final float LABELS_CENTER_Y = 28;
	private static final float BEST_MAX_WIDTH = 135;
	private static final float LABELS_MAX_HEIGHT = 20;
	private static final float BUTTONS_X = 493;
	
	/**
	 * Pale yellow for the labels and best score; the current result text is drawn in white
	 * instead.
	 */
	private static final Color TEXT_COLOR = new Color(1f, 0.941f, 0.541f, 1f);

	private Rectangle background;
	private Sprite dialog;
	private ButtonSprite restart;
	private ButtonSprite menu;
	private ButtonSprite resumeLearning;
	
	private AligningLimitedText bestResultLabel;
	private AligningLimitedText resultLabel;
	
	private AligningLimitedText bestResult;
	private AligningLimitedText result;

	private ProgressBar progressBar;
	private ProgressIndicator progressIndicator;

	private Sprite bronze;
	private Sprite silver;
	private Sprite gold;
	private Sprite newRecord;

	private ButtonSprite share;
	
	private TextureRegion dialogTextureRegion;

	private TextureRegion menuTextureRegion;
	private TextureRegion menuPressedTextureRegion;
	
	private TextureRegion restartTextureRegion;
	private TextureRegion restartPressedTextureRegion;
	
	private TextureRegion resumeLearningTextureRegion;
	private TextureRegion resumeLearningPressedTextureRegion;
	
	private TextureRegion barTextureRegion;
	private TextureRegion barFillingTextureRegion;
	private TiledTextureRegion barIndicatorTextureRegion;
	
	private TextureRegion bronzeTextureRegion;
	private TextureRegion silverTextureRegion;
	private TextureRegion goldTextureRegion;
	private TextureRegion newRecordTextureRegion;
	
	private TextureRegion shareTextureRegion;
	private TextureRegion sharePressedTextureRegion;

	private MainActivity mainActivity;

	private Sound sound;

	private int score;

	/**
	 * One shared instance pulses the bar indicator from scale 1 to 1.8 over 0.2 s each time a
	 * medal threshold is reached; the finish listener snaps the scale back to 1 so the next pulse
	 * starts from normal size. It is reset before every reuse.
	 */
	private ScaleModifier barIndicatorScaleModifier = new ScaleModifier(0.2f, 1, 1.8f,
			new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					pItem.setScale(1f);
				}
			});

	/**
	 * Set by show and nulled by hide; the share button reads it, which works because share only
	 * has a touch area between those two calls.
	 */
	private GameActivity gameActivity;

/**
 * Shared medal entrance, scaling from 0.5 to 1 and fading in, both over 0.5 s in parallel; only
 * one medal carries it at a time.
 */
private ParallelEntityModifier medalModifier = new ParallelEntityModifier(
			new ScaleModifier(0.5f, 0.5f, 1f),
			new FadeInModifier(0.5f));	
	
	public ResultDialog(float x, float y, BuildableBitmapTextureAtlas atlas, AssetManager assetManager, VertexBufferObjectManager vbo, MainActivity mainActivity) {
		setPosition(x, y);
		setBackgroundEnabled(false);
		// Binding keeps touch events routed to the button that received the down event even if the
		// finger moves off it.
		setTouchAreaBindingOnActionDownEnabled(true);
		setTouchAreaBindingOnActionMoveEnabled(true);

		// Must be assigned before loadTextures, which passes mainActivity to the sound factory,
		// and before the closing hide call, which uses it.
		this.mainActivity = mainActivity;
		
		loadTextures(atlas, assetManager);
		
		// Translucent grey backdrop, 960 high so it still covers the 480-high area the panel is
		// centred in while the scene slides down from y -480.
		background = new Rectangle(0, 0, 800, 960, vbo);
		background.setColor(0.439f, 0.439f, 0.439f, 0.4f);
		attachChild(background);

		// Centres the panel in an 800 by 480 area; for example, a 600 by 400 region gives x 100
		// and y 40.
		float dialogX = (800 - dialogTextureRegion.getWidth()) / 2;
		float dialogY = (480 - dialogTextureRegion.getHeight()) / 2;
		dialog = new Sprite(dialogX, dialogY, dialogTextureRegion, vbo);
		attachChild(dialog);
		
		restart = new ButtonSprite(BUTTONS_X, 23, restartTextureRegion, restartPressedTextureRegion, vbo);
		dialog.attachChild(restart);
		restart.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX,
					float pTouchAreaLocalY) {
				mainActivity.playSound(mainActivity.getClickSound());
				hide();
				mainActivity.setPauseable(true);
				mainActivity.onRestartGame();
			}
		});
		
		// Menu sits 7 px below the bottom edge of restart.
		menu = new ButtonSprite(BUTTONS_X, (restart.getY() + restart.getHeight()) + 7f, menuTextureRegion, menuPressedTextureRegion, vbo);
		dialog.attachChild(menu);
		menu.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.playSound(mainActivity.getClickSound());
				hide();
				mainActivity.onGameExit();
			}
		});
		
		// Resume-learning replaces both restart and menu, so it is placed halfway between their
		// tops: with restart at 23 and 60 high, menu is at 90 and resume at 56.5.
		resumeLearning = new ButtonSprite(BUTTONS_X, (restart.getY() + menu.getY()) / 2f, resumeLearningTextureRegion, resumeLearningPressedTextureRegion, vbo);
		dialog.attachChild(resumeLearning);
		resumeLearning.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.playSound(mainActivity.getClickSound());
				hide();
				mainActivity.setPauseable(true);
				mainActivity.resumeLearningGame();
			}
		});
		
		Font font = mainActivity.getFont();
		
		bestResultLabel = new AligningLimitedText(BEST_TEXTS_CENTER_X, LABELS_CENTER_Y + 142, font, 2, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);
		bestResultLabel.setMaxSize(BEST_MAX_WIDTH, LABELS_MAX_HEIGHT);
		bestResultLabel.setColor(TEXT_COLOR);
		dialog.attachChild(bestResultLabel);
		
		resultLabel = new AligningLimitedText(BUTTONS_X - 198, LABELS_CENTER_Y, font, 2, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);
		resultLabel.setMaxSize(90, LABELS_MAX_HEIGHT);
		resultLabel.setColor(TEXT_COLOR);
		dialog.attachChild(resultLabel);
		
		bestResult = new AligningLimitedText(BEST_TEXTS_CENTER_X, LABELS_CENTER_Y + 172, font, 2, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);
		bestResult.setMaxSize(BEST_MAX_WIDTH, LABELS_MAX_HEIGHT + 15);
		bestResult.setColor(TEXT_COLOR);
		dialog.attachChild(bestResult);
		
		result = new AligningLimitedText(MEDAL_CENTER_X, LABELS_CENTER_Y + 161, font, 2, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);
		result.setMaxSize(190, LABELS_MAX_HEIGHT + 25);
		result.setColor(Color.WHITE);
		dialog.attachChild(result);
		
		// progressIndicator drives progressBar; the setProgress(50) below is overwritten by
		// setProgress(0) in the hide call that ends the constructor.
		progressBar = new ProgressBar(70, LABELS_CENTER_Y + 214, barTextureRegion, barFillingTextureRegion, barIndicatorTextureRegion, vbo);
		progressBar.setFillingOffset(2, 1);
		progressIndicator = new ProgressIndicator(progressBar, mainActivity.getEngine(), null);
		dialog.attachChild(progressBar);
		progressIndicator.setProgress(50);

		// All three medals share one centre and overlap; hide sets their alpha to 0 and show fades
		// in only the latest one reached.
		bronze = new Sprite(MEDAL_CENTER_X - bronzeTextureRegion.getWidth() / 2, MEDAL_CENTER_Y - bronzeTextureRegion.getHeight() / 2, bronzeTextureRegion, vbo);
		dialog.attachChild(bronze);

		silver = new Sprite(MEDAL_CENTER_X - silverTextureRegion.getWidth() / 2, MEDAL_CENTER_Y - silverTextureRegion.getHeight() / 2, silverTextureRegion, vbo);
		dialog.attachChild(silver);

		gold = new Sprite(MEDAL_CENTER_X - goldTextureRegion.getWidth() / 2, MEDAL_CENTER_Y - goldTextureRegion.getHeight() / 2, goldTextureRegion, vbo);
		dialog.attachChild(gold);

		// The new-record badge is centred above the best-score text; its visibility is set only by
		// show and hide.
		newRecord = new Sprite(BEST_TEXTS_CENTER_X - newRecordTextureRegion.getWidth() / 2, 115 - newRecordTextureRegion.getHeight() / 2, newRecordTextureRegion, vbo);
		dialog.attachChild(newRecord);

		share = new ButtonSprite(95, 20, shareTextureRegion, sharePressedTextureRegion, vbo);
		dialog.attachChild(share);
		share.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Posts the score stored by show together with the name of the current game's tag.
				mainActivity.postScoreToWallWithDialog(score, gameActivity.getTag().getName());
			}
		});
		
		// Called with a null old language just to fill the two label texts; the method ignores
		// both arguments.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
		
		// Starts hidden: no touch areas, transparent medals, empty texts, invisible scene.
		hide();
	}

	private void loadTextures(BuildableBitmapTextureAtlas atlas, AssetManager am) {
		// The asset base path is static factory state, so it must be set here before the region
		// loads below that resolve file names against it.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		
		dialogTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_dialog.png");
		
		menuTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_menu.png");
		menuPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_menu_pressed.png");
		
		restartTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_restart.png");
		restartPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_restart_pressed.png");
		
		resumeLearningTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_resume.png");
		resumeLearningPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_resume_pressed.png");
		
		barTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_bar.png");
		barFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_bar_filling.png");
		barIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(atlas, am, "result_bar_indicator.png", 1, 1);
		
		bronzeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_bronze.png");
		silverTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_silver.png");
		goldTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_gold.png");
		newRecordTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_new_record.png");
		
		shareTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_share.png");
		sharePressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, am, "result_share_pressed.png");
		
		try {
			// Packing runs once, after every region has been added; the three 1s are border
			// spacing, source spacing and source padding. A failed build is only logged.
			atlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
		
		SoundFactory.setAssetBasePath("sfx/gui/");
		try {
			// If loading fails, the error is logged and sound stays null, which getSound then
			// returns.
			sound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "result_dialog_points.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
	}

	public Sound getSound() {
		return sound;
	}

	/**
	 * Takes the game, both scores, whether to offer resume-learning instead of restart and menu,
	 * the new-record flag and an optional runnable run when the slide-in ends. Only the buttons of
	 * the chosen mode, plus share, are registered as touch areas.
	 */
	public void show(GameActivity gameActivity, final int bestScore, int score, boolean showResumeLearning, final boolean isNewRecord, final Runnable onEntryRunnable) {
		this.gameActivity = gameActivity;
		this.score = score;
		if(showResumeLearning) {
			registerTouchArea(resumeLearning);
			resumeLearning.setVisible(true);
			
			restart.setVisible(false);
			menu.setVisible(false);
		} else {
			registerTouchArea(restart);
			registerTouchArea(menu);
			resumeLearning.setVisible(false);
			
			restart.setVisible(true);
			menu.setVisible(true);
		}
		registerTouchArea(share);
		// A 1.5 s ease-out slide from y -480 to 0; the scene becomes visible only once the slide
		// starts.
		registerEntityModifier(new MoveYModifier(1.5f, -480, 0, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				setVisible(true);
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// Everything below runs once the panel has landed, so the count-up, medals and
				// sound start after the slide.
				if (onEntryRunnable != null) {
					onEntryRunnable.run();
				}
				bestResultLabel.setVisible(true);
				bestResult.setText(bestScore);
				newRecord.setVisible(isNewRecord);
				// Maps bar progress, capped at 2000, back onto the real score: a score of 3000
				// gives 1.5, so a full bar shows 3000; any score up to 2000 gives 1, so the text
				// equals the progress.
				final float resultScale = Math.max(1f, score / 2000f);
				// progress threshold -> medal shown once it is reached
				final HashMap<Integer, AbstractMap.SimpleEntry<Integer, Sprite>> indicatorSteps = new HashMap<Integer, AbstractMap.SimpleEntry<Integer, Sprite>>();
				// Keys give the order medals are awarded on the 2000 scale: bronze at 850, silver
				// at 1500, gold at 1900. A score of 1600 passes bronze, then silver, and stops
				// with silver showing.
				indicatorSteps.put(0, new AbstractMap.SimpleEntry<Integer, Sprite>(850, bronze));
				indicatorSteps.put(1, new AbstractMap.SimpleEntry<Integer, Sprite>(1500, silver));
				indicatorSteps.put(2, new AbstractMap.SimpleEntry<Integer, Sprite>(1900, gold));
				progressIndicator.setMaxProgress(2000);
				progressIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
					// Index of the next threshold to test. It advances by at most one per
					// callback, so if progress jumps past two thresholds at once, the second is
					// handled on a later callback. After gold it is 3, which has no key, ending
					// the checks.
					private int nextStepIndex = 0;
					@Override
					public void onProgressChanged(float pProgress) {
						result.setText((int)(resultScale * pProgress));
						if (indicatorSteps.containsKey(nextStepIndex) && pProgress >= indicatorSteps.get(nextStepIndex).getKey()) {
							barIndicatorScaleModifier.reset();
							progressBar.getIndicator().registerEntityModifier(barIndicatorScaleModifier);
							
							// Hides the previous medal; clearing its modifiers also detaches the
							// shared medalModifier before it is reset and attached to the new
							// medal.
							if (indicatorSteps.containsKey(nextStepIndex - 1)) {
								indicatorSteps.get(nextStepIndex - 1).getValue().clearEntityModifiers();
								indicatorSteps.get(nextStepIndex - 1).getValue().setAlpha(0);
							}
							
							medalModifier.reset();
							indicatorSteps.get(nextStepIndex).getValue().registerEntityModifier(medalModifier);
							
							nextStepIndex++;
						}
					}
					
					@Override
					public void onProgressFilled() {
					}
				});
				// ResultBarModifier is given a 4 s ease-out span from 0 to the score capped at
				// 2000, matching the max progress set above.
				progressBar.registerEntityModifier(new ResultBarModifier(4f, 0, Math.min(score, 2000), EaseQuadOut.getInstance()));
				mainActivity.playSound(sound);
			}
		}, EaseQuadOut.getInstance()));
		
		AdManager.hideSmartBannerAd();
	}

	/**
	 * Undoes show whichever mode was used. It unregisters all four buttons, drops the game and
	 * score, and resets texts, medals, bar and visibility so the next show starts from zero.
	 */
	public void hide() {
		unregisterTouchArea(resumeLearning);
		unregisterTouchArea(restart);
		unregisterTouchArea(menu);
		unregisterTouchArea(share);
		gameActivity = null;
		score = 0;
		// back() is queued to the update thread rather than called here; the rest of the reset
		// below runs at once on the calling thread.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				back();
			}
		});
		progressBar.clearEntityModifiers();
		progressIndicator.setProgress(0);
		// Stops a slide-in still running, together with its finish listener that would otherwise
		// start the count-up.
		clearEntityModifiers();
		for(Entity medal : new Entity[] {bronze, silver, gold}) {
			medal.clearEntityModifiers();
			medal.setAlpha(0);
		}
		bestResult.setText("");
		result.setText("");
		newRecord.setVisible(false);
		bestResultLabel.setVisible(false);
		setVisible(false);
		
		// Cuts off the points sound if the dialog closes while it is still playing.
		mainActivity.stopSound(sound);
	}

	/**
	 * True only while the current game's scene holds this dialog as its child scene; false when
	 * there is no game or no game scene.
	 */
	public boolean isShowing() {
		GameActivity gameActivity = mainActivity.getCurrentGame();
		return gameActivity != null && gameActivity.getGameScene() != null && gameActivity.getGameScene().getChildScene() == this;
	}
	
	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		// Only the two label texts are localised; the score texts are numbers set in show.
		bestResultLabel.setText(mainActivity.getString("result_dialog_best_label"));
		resultLabel.setText(mainActivity.getString("result_dialog_result_label"));
	}
}
