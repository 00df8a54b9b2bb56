/*
 * Runs a timed memory card game inside the shared game framework. loadResources fills the HUD
 * atlas, the card texture regions and the sounds, and createScene then builds the HUD layer, time
 * bar, score text and Board from them, so it must run after loadResources. A repeating timer
 * drains the time indicator, recolours the bar and shows the result dialog once the time reaches
 * zero. The Board receives this activity, the time indicator and a listener for its sounds. reset,
 * save and load restore the board, score and remaining time.
 */
package com.mobile.bizo.fiszki.memory;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class MemoryActivity extends GameActivity {
	/**
	 * Used both as the timer interval in seconds and as the amount taken off each tick, so the bar
	 * drains about one unit per second: 0.010 every 0.010 s empties the default 30 in about 30
	 * seconds.
	 */
	private static final float TIME_SPEED = 0.010f;
	private static final float DEFAULT_MAX_PROGRESS = 30;
	/**
	 * Set in createScene and returned by getEngine; null until a scene has been created.
	 */
	private static Engine sharedEngine;

	/**
	 * Child index of the empty Entity attached first in createScene; the panel, time bar, score
	 * text and board all hang under it.
	 */
	private static final int HUD_LAYER = 0;

	private Integer score;
	private static final float SCORE_FONT_SIZE = 30;

	private Board board;

	/**
	 * Index 0 holds hidden_card.png and indices 1 to 10 hold card1 to card10, in the order added
	 * in loadResources; the whole list is handed to Board.
	 */
	private List<TextureRegion> cardsTextureRegions;
	//gfx
	private BuildableBitmapTextureAtlas hudTextureAtlas;
	private TextureRegion leftPanelTextureRegion, boardTextureRegion;

	//elements
	private Sprite hudLeftPanel;
	private AligningLimitedText scoreText;
	private ProgressIndicator timeIndicator;
	private ContinuousProgressBar timeBar;

	/**
	 * Full value of the time bar, used as the divisor when recolouring it; changed only through
	 * setMaxProgress.
	 */
	private float maxProgress = DEFAULT_MAX_PROGRESS;

	private Sound flipSound;
	private Sound pairFoundSound;
	private Sound nextLevelSound;

	public MemoryActivity(MainActivity activity) {
		super(activity);
	}

	/**
	 * Snapshot filled by save and read by load; the private fields are reached directly from the
	 * enclosing class.
	 */
	public static class MemorySave extends GameSave {
		private static final long serialVersionUID = 1L;
		private List<List<Integer>> texturesNumber;
		private List<List<Boolean>> showedCards;
		private float time;
		private int score;
		private int level;
	}

	@Override
	public void loadResources(boolean reloadTextures) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/memory/");
		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		leftPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "left_panel.png");
		boardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "board.png");
		cardsTextureRegions = new ArrayList<TextureRegion>();
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "hidden_card.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card1.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card2.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card3.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card4.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card5.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card6.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card7.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card8.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card9.png"));
		cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card10.png"));
		// The atlas is packed only when reloadTextures is true; the regions are created in either
		// case. The builder is given 1 pixel of border spacing, source spacing and padding, and a
		// packing failure is only logged.
		if (reloadTextures) {
			try {
				hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		SoundFactory.setAssetBasePath("sfx/memory/");
		// An IOException skips the remaining sound loads in this block and is only logged, so
		// later sounds are not created.
		try {
			flipSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "flip.ogg");
			pairFoundSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pair_found.ogg");
			nextLevelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "next_level.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}
		// The superclass part runs last, after this game's textures and sounds are set up.
		super.loadResources(reloadTextures);
	}

	@Override
	public Scene createScene() {
		sharedEngine = this.engine;
		gameScene = new Scene();

		gameScene.setBackground(new Background(1, 1, 1));
		// Attached before anything else, so this Entity becomes child 0, the HUD_LAYER.
		gameScene.attachChild(new Entity());

		hudLeftPanel = new Sprite(0, 0, leftPanelTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudLeftPanel);

		timeBar = new ContinuousProgressBar(43, 117, 32, 346, vboManager);
		timeBar.setBorderColor(0, 0, 0, 0);

		// The indicator drives timeBar and starts full at maxProgress.
		timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
		timeIndicator.setMaxProgress(maxProgress);
		timeIndicator.setProgress(maxProgress);

		timeBar.setProgressColor(0, 1, 0, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);

		gameScene.registerUpdateHandler(new TimerHandler(TIME_SPEED, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// The clock is frozen while the tutorial or the tap-to-start prompt is on screen,
				// and the game ends only once, when time runs out.
				if (!isTutorialShown && !isTapToStartShown && !isGameLost()) {
					timeIndicator.setProgress(timeIndicator.getProgress() - TIME_SPEED);
					// Red grows and green shrinks with the remaining share: 15 of 30 left gives
					// red 0.5, green 0.5; full time is pure green, none is pure red.
					timeBar.setProgressColor(1.0f - timeIndicator.getProgress() / maxProgress, timeIndicator.getProgress() / maxProgress, 0, 1);
					// onGameLost passes true here, so user points are updated.
					if (isGameLost())
						onGameLost(true);
				}
			}
		}));
		score = 0;
		// The text holds at most 10 characters and starts with a placeholder space before the
		// score is set.
		scoreText = new AligningLimitedText(58, 75, mainActivity.getFont(), 0.75f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setColor(.57f, .57f, .57f);
		scoreText.setText(score.toString());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);

		// Placed at x 116, to the right of the left panel, and given this activity and the shared
		// time indicator.
		board = new Board(boardTextureRegion, cardsTextureRegions, timeIndicator, gameScene, 116, 0, vboManager, this);

		board.setOnBoardStateChangedListener(new Board.OnBoardStateChangedListener() {

			@Override
			public void onPairFound(boolean isAllPairsFound) {
				// No sound plays for the pair that completes the board.
				if (!isAllPairsFound)
					mainActivity.playSound(pairFoundSound);

			}

			@Override
			public void onNextLevel() {
				mainActivity.playSound(nextLevelSound);
			}

			@Override
			public void onCardFlipping() {
				mainActivity.playSound(flipSound);
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(board);

		// Cards are generated only after the board is attached to the scene.
		board.generateRandomCards();

		return gameScene;
	}

	@Override
	protected String getMusicFilename() {
		// Reuses the quiz track: the lower-cased QUIZ tag name plus ".ogg".
		return GameTag.QUIZ.toString().toLowerCase() + ".ogg";
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		// The tutorial has a single page with the memory text.
		List<Runnable> configs = new ArrayList<Runnable>();

		configs.add(new Runnable() {

			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_memory0"));
			}
		});
		return configs;
	}

	@Override
	protected void prestart() {
		super.prestart();
	}

	@Override
	public void start() {
		super.start();
		// When the remaining time is already gone at start, such as after loading a save with no
		// time left, the result dialog is shown right away without updating user points.
		if (isGameLost())
			onGameLost(false);
	}

	@Override
	public void reset() {
		// Board state is cleared before new cards are generated, and the static active-card count
		// is reset so no earlier selection carries over.
		board.setShowedCards(0);
		board.setLevel(0);
		board.deleteCards();
		board.generateRandomCards();
		board.clearClickedCards();
		Card.setActiveCards(0);

		// The time is refilled to maxProgress, which setMaxProgress may have changed, not to the
		// default.
		timeIndicator.setProgress(maxProgress);
		timeBar.setProgressColor(0, 1, 0, 1);

		score = 0;
		scoreText.setText(score.toString());

		// The superclass reset runs after this game's state is cleared.
		super.reset();
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		return new BaseAudioEntity[] { flipSound, pairFoundSound, nextLevelSound };
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {

	}

	@Override
	protected boolean isGameLost() {
		// Tested with <= because repeated float subtraction can step past zero instead of landing
		// on it.
		return timeIndicator.getProgress() <= 0;
	}

	private void onGameLost(final boolean updateUserPoints) {
		// The dialog is posted to the update thread rather than shown from the caller's thread.
		mainActivity.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				showResultDialog(score, updateUserPoints);

			}
		});
	}

	public void addScore(int add) {
		score += add;
		scoreText.setText(score.toString());
	}

	/**
	 * Refills the bar to the new maximum as well; the bar colour is left as it is until the next
	 * tick or load.
	 */
	public void setMaxProgress(float progress) {
		timeIndicator.setMaxProgress(progress);
		timeIndicator.setProgress(progress);
		maxProgress = progress;
	}

	public float getProgress() {
		return timeIndicator.getProgress();
	}

	@Override
	protected void clean() {

	}

	@Override
	public GameSave save() {
		MemorySave memorySave = new MemorySave();

		memorySave.level = board.getLevel();
		memorySave.score = score;
		memorySave.time = timeIndicator.getProgress();
		memorySave.texturesNumber = board.saveCardsTextures();
		memorySave.showedCards = board.saveShowedCards();

		return memorySave;
	}

	@Override
	public void load(GameSave gameSave) {
		// Any other save type is rejected with IllegalArgumentException.
		if (!(gameSave instanceof MemorySave))
			throw new IllegalArgumentException();
		MemorySave save = (MemorySave) gameSave;

		board.setLevel(save.level);
		score = save.score;
		scoreText.setText(score.toString());

		// The saved time is applied only when loadCards returns false; when it returns true the
		// indicator keeps its current value.
		if (!board.loadCards(save.texturesNumber, save.showedCards)) {
			timeIndicator.setProgress(save.time);
		}
		// Recolours the bar from whatever time is now set, using the same ratio as the timer tick.
		timeBar.setProgressColor(1.0f - timeIndicator.getProgress() / maxProgress, timeIndicator.getProgress() / maxProgress, 0, 1);
	}

	@Override
	public GameTag getTag() {
		return GameTag.MEMORY;
	}

	/**
	 * Returns the engine of the last scene created, shared through a static field.
	 */
	public static Engine getEngine() {
		return sharedEngine;
	}
}
