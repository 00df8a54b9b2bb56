/*
 * Runs the Blocks game inside the shared GameActivity framework: it loads textures and sounds,
 * builds a scene whose first child holds the left panel, score, a draining time bar and the Board,
 * and drives play from a 0.01-second repeating timer. Score, time indicator, click timer and drain
 * speed are static, so BlockSave and other code reach them through the class rather than an
 * instance. loadResources has to run before createScene, and createScene before reset, load or
 * save, because those methods use the objects it creates. The game is lost once the time indicator
 * reaches zero.
 */
package com.mobile.bizo.fiszki.blocks;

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
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

/**
 * BlocksActivity is content for Blocks Game
 */
public class BlocksActivity extends GameActivity {

    // layer for HUD in scene
    static private final int HUD_LAYER = 0;
    static private final float SCORE_FONT_SIZE = 30.0f;

    // values for timeBar
    private final int MAX_PROGRESS = 50;
    private ContinuousProgressBar timeBar;
    private static ProgressIndicator timeIndicator;

    private BuildableBitmapTextureAtlas hudTextureAtlas;

    /**
     * Static and set only in createScene, reset or load, so addScore and getScore need createScene
     * to have run before them.
     */
    private static Integer score;
    private static Integer lastScore;
    private static AligningLimitedText scoreText;

    // amount the progress bar decreases per 0.01 of second
    private static float timeSpeed = 0.01f;
    /**
     * Seconds counted by the timer since the last resetClickTime call; at 3 or more the board's
     * blocks are shown once.
     */
    private static float lastClickTime;

    // HUD
    private Sprite hudLeftPanel;
    private TextureRegion leftPanelTextureRegion;
    private TextureRegion boardTextureRegion;
    private TextureRegion blockHorTextureRegion;
    private TextureRegion blockVerTextureRegion;
    private List<TextureRegion> normalBlocksTextures;

    // board with blocks
    private Board board;

    /**
     * Stops the timer from calling onGameLost again on every later tick while progress stays at or
     * below zero.
     */
    private boolean gameOver;
    private Sound goodSound;
    private Sound wrongSound;


    public BlocksActivity(MainActivity mainActivity) {
        super(mainActivity);
    }

    /**
     * loading graphics and sounds
     */
    @Override
    public void loadResources(boolean force) {
        // loading graphics
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/blocks/");
        hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(
                HUD_LAYER);
        leftPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory
                .createFromAsset(hudTextureAtlas, assets, "left_panel.png");
        boardTextureRegion = BitmapTextureAtlasTextureRegionFactory
                .createFromAsset(hudTextureAtlas, assets, "board.png");

        blockHorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block_horizontal.png");

        blockVerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block_vertical.png");

        // Five textures for normal blocks, passed to Board as a list in this order: block.png
        // first, block5.png last.
        normalBlocksTextures = new ArrayList<TextureRegion>();
        normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block.png"));
        normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block2.png"));
        normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block3.png"));
        normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block4.png"));
        normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                hudTextureAtlas, assets, "block5.png"));

        // if necessary call build() on atlas
        if (force) {
            try {
                hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(
                        1, 1, 1));
            } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }
        SoundFactory.setAssetBasePath("sfx/blocks/");
        // A failure is only logged, so either sound can stay null and is still returned by
        // getSounds.
        try {
            goodSound = SoundFactory.createSoundFromAsset(
                    mainActivity.getSoundManager(), mainActivity, "good.ogg");

            wrongSound = SoundFactory.createSoundFromAsset(
                    mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
        } catch (IOException e) {
            Debug.e(e);
        }

        // call supers
        super.loadResources(force);
    }

    /**
     * Creating scene
     */
    @Override
    public Scene createScene() {
        gameScene = new Scene();
        gameScene.setBackground(new Background(1, 1, 1));
        // This empty entity is child index 0, which is HUD_LAYER; every HUD element is attached
        // through getChildByIndex(HUD_LAYER), so it must be the first child added.
        gameScene.attachChild(new Entity());

        hudLeftPanel = new Sprite(0, 0, leftPanelTextureRegion, vboManager);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(hudLeftPanel);


        score = 0;
        lastScore = score;
        // The score text holds at most 10 characters and is centred.
        scoreText = new AligningLimitedText(58f, 75f, mainActivity.getFont(), 0.75f, "",
                10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);

        scoreText.setColor(0.57f, 0.57f, 0.57f);

        scoreText.setText(score.toString());
        gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);


        timeBar = new ContinuousProgressBar(43f, 117f, 32f, 346f, vboManager);
        timeBar.setBorderColor(0, 0, 0, 0);

        // Progress runs from 0 to MAX_PROGRESS (50) and starts full.
        timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
        timeIndicator.setMaxProgress(MAX_PROGRESS);
        timeIndicator.setProgress(MAX_PROGRESS);
        timeBar.setProgressColor(0, 1, 0, 1);

        gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);
        // Each tick with no tutorial or tap-to-start overlay drains timeSpeed from the bar. At
        // 0.01 a full bar of 50 needs 5000 ticks, about 50 seconds; at the 0.02 set by reset it
        // needs about 25 seconds.
        gameScene.registerUpdateHandler(new TimerHandler(0.01f, true,
                new ITimerCallback() {

                    @Override
                    public void onTimePassed(TimerHandler pTimerHandler) {
                        // called every 0.01 of second to change time indicator
                        if (!isTutorialShown && !isTapToStartShown) {
                            timeIndicator.changeProgress(-timeSpeed);

                            //setting progress color
                            timeBar.setProgressColor(1 - timeIndicator.getProgress() / MAX_PROGRESS,
                                    timeIndicator.getProgress() / MAX_PROGRESS, 0, 1);

                            lastClickTime += 0.01f;
                            // The board's shown flag makes showBlocks run only once until reset
                            // clears the flag.
                            if (lastClickTime >= 3 && !board.isBlockShowed()) {
                                board.showBlocks();
                                board.setBlockShowed(true);
                            }
                            if (isGameLost() && !gameOver) {
                                onGameLost(true);
                            }
                        }
                    }
                }));

        // creating board
        board = new Board(116, 0, boardTextureRegion, normalBlocksTextures, blockVerTextureRegion,
                blockHorTextureRegion, timeIndicator, vboManager, gameScene);
        // Each answer stops the other sound first, so the good and wrong sounds never play over
        // each other.
        board.setOnBlockTouchedListener(new Board.OnBlockTouchedListener() {
            @Override
            public void onBlockTouched(boolean correctAnswer) {
                //playing sounds according to good and wrong answers
                if (correctAnswer) {
                    mainActivity.stopSound(wrongSound);
                    mainActivity.playSound(goodSound);

                } else {
                    mainActivity.stopSound(goodSound);
                    mainActivity.playSound(wrongSound);
                }
            }
        });
        // The board is added after the panel, score and bar, so it is drawn after them, at x 116.
        gameScene.getChildByIndex(HUD_LAYER).attachChild(board);
        // Blocks are generated only after the board is attached and its listener is set.
        board.generateBlocks();

        return gameScene;
    }

    @Override
    protected String getMusicFilename() {
        // The music name is the lower-cased QUIZ tag name followed by .ogg, so Blocks shares its
        // track with that game.
        return GameTag.QUIZ.toString().toLowerCase() + ".ogg";
    }

    /**
     * timeSpeed rises by 0.01 each time the score moves into a new block of 500. For example,
     * lastScore 480 plus 30 gives 510; 480/500 is 0 and 510/500 is 1, so the speed rises and
     * lastScore becomes 510. One addition that crosses several multiples still raises it only
     * once.
     */
    public static void addScore(int value) {
        score += value;
        scoreText.setText(score.toString());
        if (lastScore/500 < score/500) {
            timeSpeed += 0.01f;
            lastScore = score;
        }
        // Past 1500 points the Board texture limit rises from the 4 set in reset to 5.
        if (score>1500) {
            Board.setTextureMaxNumber(5);
        }
    }

    /**
     * Only stores the value; callers such as load refresh scoreText themselves.
     */
    public static void setScore(Integer score) {
        BlocksActivity.score = score;
    }

    public static Integer getScore() {
        return score;
    }

    public static ProgressIndicator getTimeIndicator() {
        return timeIndicator;
    }

    public static void resetClickTime() {
        lastClickTime = 0;
    }

    @Override
    protected void prestart() {
        super.prestart();
    }

    /**
     * A restored game whose time has already run out goes straight to the result dialog, without
     * the counting shown when time runs out during play.
     */
    @Override
    public void start() {
        super.start();
        if (isGameLost())
            onGameLost(false);
    }

    @Override
    public void reset() {
        // setting progressIndicator to full
        timeIndicator.setProgress(MAX_PROGRESS);
        timeBar.setProgressColor(0, 1, 0, 1);

        gameOver = false;
        // The texture limit drops back to 4 before generateBlocks, so the new blocks are built
        // under it.
        Board.setTextureMaxNumber(4);

        // deleting and generating new blocks
        board.deleteBlocks();
        board.generateBlocks();
        board.setBlockShowed(false);

        // resetting score and click time
        score = 0;
        lastScore = score;
        scoreText.setText(score.toString());
        resetClickTime();
        // Drain speed restarts at 0.02, not the 0.01 the field starts with, so a reset game drains
        // twice as fast as the first one.
        timeSpeed = 0.02f;

        // The parent reset runs last, after all of this game's state is restored.
        super.reset();
    }

    @Override
    protected boolean isGameLost() {
        return timeIndicator.getProgress() <= 0;
    }

    /**
     * gameOver is set at once, and the dialog is posted to the update thread instead of being
     * shown from inside the timer callback.
     */
    private void onGameLost(final boolean showCounting) {
        gameOver = true;
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                showResultDialog(score, showCounting);
            }
        });
    }

    @Override
    public GameSave save() {
        return new BlockSave();
    }

    @Override
    public void load(GameSave save) {
        // Any other save type is rejected before anything is changed.
        if (!(save instanceof BlockSave))
            throw new IllegalArgumentException();
        BlockSave bs = (BlockSave) save;
        setScore(bs.getScore());
        scoreText.setText(score.toString());
        timeIndicator.setProgress(bs.getTime());
        // Block colours come back through Board's static state, in the list-of-lists form that
        // saveTextureNumbers produced.
        Board.loadColorNumbers(bs.getColorNumber());
    }

    @Override
    public GameTag getTag() {
        return GameTag.BLOCKS;
    }

    @Override
    protected BaseAudioEntity[] getSounds() {
        return new BaseAudioEntity[] { goodSound, wrongSound };
    }

    @Override
    protected void clean() {
    }

    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
    }

    /**
     * The tutorial has a single step that clears the tutorial and shows the tutorial_blocks0 text.
     */
    @Override
    protected List<Runnable> getTutorialConfigs() {
        List<Runnable> result = new ArrayList<Runnable>();

        result.add(new Runnable() {
            @Override
            public void run() {
                mainActivity.getTutorial().clean()
                        .setText(mainActivity.getString("tutorial_blocks0"));
            }
        });

        return result;
    }

    /**
     * Snapshot of the static game state, taken when the object is constructed: score, remaining
     * time and Board's texture numbers. Constructing one before createScene has run fails, because
     * getTimeIndicator would still be null.
     */
    static public class BlockSave extends GameSave {
        /**
         * Fixed serial version, so saves written with these fields can be read back by this class.
         */
        private static final long serialVersionUID = 1L;
        private int score;
        private float time;
        private List<List<Integer>> colorNumber;

        public BlockSave() {
            score = BlocksActivity.getScore();
            time = getTimeIndicator().getProgress();
            colorNumber = Board.saveTextureNumbers();
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public float getTime() {
            return time;
        }

        public void setTime(float time) {
            this.time = time;
        }

        public List<List<Integer>> getColorNumber() {
            return colorNumber;
        }

        public void setColorNumber(List<List<Integer>> colorNumber) {
            this.colorNumber = colorNumber;
        }


    }
}
