/*
 * Runs a quiz minigame in which four bombs, each carrying one answer, fall over four columns of
 * buildings while the player fires missiles from a central cannon at the bomb with the correct
 * answer. createScene builds the layered entities, walls, bombs, buildings and HUD bars, and
 * showNextQuestion assigns shuffled answers to lines, starts every bomb and resets the point
 * countdown. The physics contact listener is installed on the update thread in prestart and start.
 * It routes each collision through choose to a handler that scores the answer, explodes bombs or
 * buildings and calls onAnswer, which colours the lines and registers a timer for
 * checkHealthAndProceed. That method ends the game once average building health drops below the
 * limit, or otherwise shows the next question. The handlers and timers share per-question state:
 * answered, points, bombsDropped and lineWithCorrectAnswer.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.SensorManager;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AligningText;
import com.mobile.bizo.fiszki.AnimationsPool;
import com.mobile.bizo.fiszki.ContactMaker;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.Tag;
import com.mobile.bizo.fiszki.Wall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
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
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Acts as its own scene touch listener: touches that start near the cannon aim by dragging, and
 * taps elsewhere fire straight at the tapped point.
 */
public class BomberActivity extends LearningGameActivity implements IOnSceneTouchListener {
    /**
     * Walls sit just outside the 800-pixel-wide playfield. They are WALL_LENGTH*2 long, so a
     * missile flying off screen at any height still hits one.
     */
    private static final float WALL_THICKNESS = 100;
    private static final float WALL_LENGTH = 100000;
    private static final int LINES_COUNT = 4;
    /**
     * Per-line bomb start X, indexed by line id. The gap between entries 1 and 2 (300 px) also
     * bounds the question text width in createScene.
     */
    private static final float[] BOMBS_START_LEFT = new float[] { 90, 250, 550, 710 };
    private static final float[] BOMBS_START_BOTTOM = new float[] { 60, 30, 30, 60 };
    /**
     * Added as a fixed offset when placing the contact makers, on top of a fraction of each line's
     * drop distance.
     */
    private static final float BOMB_START_BOTTOM = 60;
    private static final Color BACKGROUND_COLOR = new Color(0.278f, 0.431f, 0.612f);
    private static final float RESULTS_FONT_SIZE = 28;
    /**
     * Ground level used for building placement, for the bombs' remaining fall distance and for
     * contact maker placement.
     */
    private static final float BOTTOM_BAR_Y = 464;
    /**
     * Missile launch point. It is also the zero of both aiming formulas: 12.5 * 32 = 400 and
     * 11.875 * 32 = 380.
     */
    private static final float MISSILE_START_X = 400;
    private static final float MISSILE_START_Y = 380;
    private static final float QUESTION_FONT_SIZE = 38;
    private static final Color POINTS_TEXT_COLOR = new Color(1.0f, 0.9f, 0.0f);
    private static final Color SCORE_TEXT_COLOR = new Color(0.67f, 0.67f, 0.56f);
    private static final Color DEFAULT_ANSWER_TEXT_COLOR = new Color(0.0f, 0.0f, 0.0f);
    private static final Color DEFAULT_ANSWER_BACKGROUND_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private static final Color GOOD_ANSWER_TEXT_COLOR = new Color(1.0f, 1.0f, 1.0f);
    private static final Color GOOD_ANSWER_BACKGROUND_COLOR = new Color(0.43f, 0.72f, 0.26f);
    private static final Color WRONG_ANSWER_TEXT_COLOR = DEFAULT_ANSWER_TEXT_COLOR;
    private static final Color WRONG_ANSWER_BACKGROUND_COLOR = new Color(0.75f, 0.16f, 0.17f);
    private static final Color CORRECTED_ANSWER_TEXT_COLOR = GOOD_ANSWER_TEXT_COLOR;
    private static final Color CORRECTED_ANSWER_BACKGROUND_COLOR = new Color(0.46f, 0.67f, 0.95f);
    private static final float ANSWERS_FONT_SIZE = 28;
    
    // Those layers don't have GUI elements:
    private static final int BACKGROUND_LAYER = 0;
    private static final int BUILDINGS_LAYER = 1;
    private static final int BOMBS_LAYER = 2;
    private static final int ANIMATIONS_LAYER = 3;
    // Those layers have GUI elements:
    private static final int HUD_LAYER = 4;
    private static final int CANNON_LAYER = 5;
    private static final int TEXTS_LAYER = 6;
    /**
     * Only a loop bound: createScene attaches children 0 to 6, so no entity exists at index 7.
     */
    private static final int SENTINEL_LAYER = 7;
    
    /**
     * Shared by both contact makers and all bombs.
     */
    private static final short BOMB_COLLISION_CATEGORY = 2;
    
    /**
     * The game is lost once the average building health over the four lines falls below this
     * value.
     */
    private static final float HEALTH_LIMIT = 0.25f;
    private static final float CANNON_Y = 315;
    
    /**
     * Only one city is listed, so every "length > 1" check below skips reloading building
     * textures.
     */
    private static final String[] CITIES_NAMES_IN_ASSETS = new String[] { "city0" };
    private static final Color CITY_STATUS_NORMAL_COLOR = new Color(0.588f, 0.502f, 0.357f);
    private static final Color CITY_STATUS_GAME_OVER_COLOR = new Color(0.647f, 0.267f, 0.125f);
    private static final float BOMB_EXPLOSION_SCALE = 64.0f / 48.0f;
    private static final float BUILDING_EXPLOSION_SCALE = 2;
    /**
     * Split evenly over the animation's tiles using long division. For example, 1500 ms over the
     * 28-tile (7x4) bomb explosion region gives 53 ms per frame.
     */
    private static final long BOMB_EXPLOSION_TIME_MS = 1500;
    /**
     * 2500 ms over the 42-tile (6x7) building explosion region gives 59 ms per frame.
     */
    private static final long BUILDING_EXPLOSION_TIME_MS = 2500;
    /**
     * Each line has 3 first-state images packed into buildings0TextureAtlas and 1 last-state image
     * packed into buildings1TextureAtlas, so each region list holds 4 regions.
     */
    private static final int BUILDINGS_FIRST_STATES_COUNT = 3;
    private static final int BUILDINGS_SECOND_STATES_COUNT = 1;

    /**
     * Background, clouds, level/extra bars, city status
     */
    private BuildableBitmapTextureAtlas backgroundAndBarsTextureAtlas;
    /**
     * Answers bars
     * Bomb, bomb trail and bomb fade
     * Missile
     * Cannon
     */
    private BuildableBitmapTextureAtlas objectsAndBombFadeTextureAtlas;
    /**
     * Bomb explosions
     */
    private BuildableBitmapTextureAtlas bombExplosionTextureAtlas;
    /**
     * First states of buildings
     */
    private BuildableBitmapTextureAtlas buildings0TextureAtlas;
    /**
     * Last states of buildings
     */
    private BuildableBitmapTextureAtlas buildings1TextureAtlas;
    /**
     * Missile fire
     * Building explosions
     */
    private BuildableBitmapTextureAtlas animationsTextureAtlas;
    
    /**
     * All lists should be fixed size (BUILDINGS_FIRST_STATES_COUNT + BUILDINGS_SECOND_STATES_COUNT)
     * for each city.
     */
    private List<List<TextureRegion>> buildingsRegionsLists = new ArrayList<List<TextureRegion>>();
    /**
     * Index into CITIES_NAMES_IN_ASSETS that selects the building image folder; it advances in
     * onNextLevel only when more than one city exists.
     */
    private int currentCityId;
    
    private TextureRegion backgroundTextureRegion;
    private TextureRegion cloudsTextureRegion;
    private TextureRegion answersBar0TextureRegion;
    private TextureRegion answersBar1TextureRegion;
    private TextureRegion answersBar2TextureRegion;
    private TextureRegion answersBar3TextureRegion;
    private TextureRegion levelPlaceTextureRegion;
    private TextureRegion levelBarPlaceTextureRegion;
    private TextureRegion levelBarIndicatorTextureRegion;
    private TextureRegion levelBarFillingTextureRegion;
    private TextureRegion extraBarPlaceTextureRegion;
    private TextureRegion extraBarIndicatorTextureRegion;
    private TextureRegion extraBarFillingTextureRegion;
    private TextureRegion cityStatusTextureRegion;
    private TextureRegion bombTextureRegion;
    private TextureRegion missileTextureRegion;
    private TextureRegion answersBarGlowCorrectTextureRegion;
    private TextureRegion answersBarGlowWrongTextureRegion;
    private TiledTextureRegion bombExplosionTextureRegion;
    private TiledTextureRegion buildingExplosionTextureRegion;
    private TextureRegion cannonBottomTextureRegion;
    private TextureRegion cannonTopTextureRegion;
    private TextureRegion cannonIndCenterTextureRegion;
    private TextureRegion cannonIndDirTextureRegion;
    private TextureRegion cannonIndDiscTextureRegion;
    private TextureRegion bombTrailTextureRegion;
    private TiledTextureRegion bombFadeTextureRegion;
    private TiledTextureRegion missileFireTextureRegion;

    private Sprite background;
    private FlowingClouds clouds;

    /**
     * Count of bombs that have hit buildings during the current question; showNextQuestion resets
     * it to 0.
     */
    private int bombsDropped;
    /**
     * One entry per column, filled in createScene; indexed by the line id that bombs and buildings
     * also carry.
     */
    private CityLine[] lines = new CityLine[LINES_COUNT];
    
    private AligningLimitedText questionText;
    private AligningText pointsText;

    private Sound successExplosionSound;
    private Sound failExplosionSound;
    private Sound buildingExplosionSound;
    
    /**
     * Points still available for the current question. It starts at the level maximum, drops by
     * one per timer tick, and updatePoints applies it to the score.
     */
    private int points;
    private ProgressIndicator levelBar;
    private AligningLimitedText levelText;
    private Sprite levelPlace;
    private ProgressIndicator extraGameBar;
    
    private ProgressIndicator cityStatusIndicator;
    private ContinuousProgressBar cityStatusBar;
    private Sprite cityStatusBackground;
    
    private Cannon cannon;
    /**
     * Touch zone around the cannon's indicator disc: the disc plus 10 px on each side. A touch
     * down inside it starts drag aiming instead of a direct shot.
     */
    private RectF cannonRect;
    
    private AnimationsPool bombExplosionsPool;
    private AnimationsPool buildingExplosionsPool;

    private Sprite answersBarGlowCorrect;
    private Sprite answersBarGlowWrong;
    
    private Line answersLine;
    /**
     * Set by showNextQuestion to the line whose shuffled answer equals the correct answer;
     * compared with the hit bomb's line id to judge a shot.
     */
    private int lineWithCorrectAnswer;
    
    /**
     * One-shot timer created by onAnswer; reset and onGameLost unregister it so no stale
     * next-question callback fires.
     */
    private TimerHandler nextQuestionTimerHandler;
    
    /**
     * Only bottomWall is set active in createScene; the missile-wall handler shows an explosion
     * only for an active wall.
     */
    private Wall leftWall;
    private Wall rightWall;
    private Wall topWall;
    private Wall bottomWall;
    
    /**
     * Pointer currently dragging the cannon, or -1 when none is. While it is not -1, every touch
     * event goes through the cannon branch of onSceneTouchEvent.
     */
    private int missileTouchPointerID = -1;
    
    /**
     * Placed on two of the three wrong-answer lines each question; a bomb touching one is sped up
     * and the maker hides itself.
     */
    private ContactMaker firstContactMaker;
    private ContactMaker secondContactMaker;
    
    private PointTextsPool pointTextsPool;
    
    private boolean answered; // answer already given during the current question
    
    /**
     * Repeating timer that takes one point off per tick while the question is unanswered; its
     * interval is reset per question.
     */
    private TimerHandler decreasingPointsTimerHandler;
    
    private Sound missileLaunchSound;

    /**
     * All handlers run from preSolve. Each starts by disabling the contact where needed, so the
     * bodies pass through each other instead of bouncing.
     */
    private ContactListener contactListener = new ContactListener() {
        // A bomb is counted only while active and is stopped at once, so each bomb can hit
        // buildings only once. The third hit in one question, with no answer given yet, fails the
        // question: points drop to 0, onAnswer(-1) reveals the correct line, and the remaining
        // bombs are sped up.
        private void onBombBuildingContact(Contact contact, final Bomb bomb, final Buildings buildings) {
            if (bomb.isActive()) {
                startBuildingExplosion(buildings);
                bomb.stopFalling(true);
                ++bombsDropped;
                // bombsDropped > 2 means this is at least the third landing. Setting answered
                // first makes later missile hits and this handler's hiding step ignore the
                // question.
                if (bombsDropped > 2 && !answered) { // third bomb has dropped, question failed
                    BomberActivity.this.answered = true;
                    updatePoints(false, false, bomb);
                    onAnswer(-1, true);
                    
                    for (CityLine line : lines) {
                        line.getBomb().changeFallingSpeed(getFallingSpeedFactor());
                    }
                }
                
                // While the question is still open, the answer of a line whose bomb has landed
                // disappears, which narrows the choices left.
                if (!answered) {
                    lines[bomb.getLineId()].getAnswerText().setVisible(false);
                }
            }
        }

        // Missiles pass through buildings. A positive y velocity means the missile is moving down
        // the screen (scene y grows downward, and launches use a negative y), so only a missile
        // falling back onto a building explodes it.
        private void onMissileBuildingContact(Contact contact, final Missile missile, final Buildings buildings) {
            contact.setEnabled(false);
            if (missile.getBody().getLinearVelocity().y > 0) {
                if (missile.isFired()) {
                    startBuildingExplosion(buildings);
                    missile.hide();
                }
            }
        }

        // Scores a shot at a bomb. It is ignored during the tutorial, after an answer, or if the
        // missile isn't fired, so only the first valid hit per question counts.
        private void onMissileBombContact(Contact contact, final Missile missile, final Bomb bomb) {
            contact.setEnabled(false);
            if (!answered && missile.isFired() && !isTutorialShown) {
                answered = true;
                final boolean correctAnswer = bomb.getLineId() == lineWithCorrectAnswer;

                firstContactMaker.hide();
                secondContactMaker.hide();
                // Only the hit bomb explodes. A correct hit stops it; a wrong hit speeds it up, so
                // it reaches its building. Every other still-active bomb stops in place and fades.
                for (CityLine line : lines) {
                    Bomb lineBomb = line.getBomb();
                    if (lineBomb.getLineId() == bomb.getLineId()) {
                        startBombExplosion(lineBomb.getX() + lineBomb.getWidth() / 2, lineBomb.getY() + lineBomb.getHeight()
                                / 2);
                        if (!correctAnswer) {
                            playSound(failExplosionSound);
                            lineBomb.changeFallingSpeed(getFallingSpeedFactor());
                        } else {
                            playSound(successExplosionSound);
                            lineBomb.stopFalling(true);
                        }
                    } else {
                        if (lineBomb.isActive()) {
                            lineBomb.stopFalling(false);
                            lineBomb.fade();
                        }
                    }
                }

                // Extra game progress grows only on correct answers. Filling the bar sets
                // launchExtraGame through the listener installed in createScene.
                if (correctAnswer) {
                    extraGameBar.changeProgress(getExtraGameProgressGain());
                }
                
                float levelGain = getLevelProgressGain();
                // The combo score is skipped for a correct answer that would fill the level bar.
                // For example, with progress 0.9, gain 0.2 and maximum 1, 1.1 is not below 1, so
                // updateCombo is not called for that hit.
                if (!correctAnswer || levelBar.getProgress() + levelGain < levelBar.getMaxProgress()) {
                    score += updateCombo(correctAnswer, points, getMaxPointsForLevel(level));
                    setScore();
                }
                // No next-question timer is set when an extra game is about to launch.
                onAnswer(bomb.getLineId(), !launchExtraGame);
                missile.hide();
                if (correctAnswer) {
                    // The level gain is applied after onAnswer. If it fills the bar, the listener
                    // calls onNextLevel, which raises the level and resets the bar to 0.
                    levelBar.changeProgress(getLevelProgressGain());
                }
                // A correct hit keeps the remaining points; a wrong hit turns them negative (see
                // updatePoints).
                updatePoints(correctAnswer, true, bomb);
                // The launch flag set when the extra bar filled is consumed here: the bar is
                // emptied, the flag cleared, and the level's extra-game points are both passed to
                // the delayed launch and added to the score.
                if (launchExtraGame) {
                    extraGameBar.setProgress(0);
                    launchExtraGame = false;
                    final int extraGamePoints = getExtraGamePointsForLevel(level);
                    launchExtraGameDelayed(extraGamePoints);
                    score += extraGamePoints;
                    setScore();
                }
            }
        }

        // The missile passes through the cannon and explodes only when it falls back onto it. The
        // explosion sits at the first manifold point, converted from metres to pixels.
        private void onMissileCannonContact(Contact contact, final Missile missile, final Cannon cannon) {
            contact.setEnabled(false);
            if (missile.getBody().getLinearVelocity().y > 0) {
                if (missile.isFired()) {
                    // Manifold points are in physics metres; multiplying by 32 gives scene pixels.
                    // Note scl changes the vector in place.
                    Vector2 position = contact.getWorldManifold().getPoints()[0].scl(PIXEL_TO_METER_RATIO_DEFAULT);
                    startBombExplosion(position.x, position.y);
                    missile.hide();
                }
            }
        }

        // Any missile touching a wall is hidden, so missiles never linger off screen. The
        // explosion effect appears only when the wall is active.
        private void onMissileWallContact(Contact contact, final Missile missile, final Wall wall) {
            contact.setEnabled(false);
            if (wall.isActive()) {
                if (missile.isFired()) {
                    Vector2 position = contact.getWorldManifold().getPoints()[0].scl(PIXEL_TO_METER_RATIO_DEFAULT);
                    startBombExplosion(position.x, position.y);
                }
            }
            missile.hide();
        }

        // Speeds up a bomb crossing a visible maker. Hiding the maker first makes each maker act
        // once per question.
        private void onBombContactMakerContact(Contact contact, final Bomb bomb, final ContactMaker maker) {
            contact.setEnabled(false);
            if (maker.isActive()) {
                maker.hide();
                bomb.changeFallingSpeed(getFallingSpeedFactor());
            }
        }

        // Tries objAO as the bomb or missile. If no pair matches, it calls itself once with the
        // objects swapped, so the order Box2D reports them in does not matter. For example,
        // (Buildings, Bomb) fails the first pass and reaches onBombBuildingContact on the second.
        // The swap flag stops a second retry, so pairs such as two bombs fall through both passes
        // untouched.
        private void choose(Contact contact, Object objAO, Object objBO, boolean swap) {
            boolean first = objAO instanceof Bomb;
            boolean second = objAO instanceof Missile;
            if (first && objBO instanceof Buildings) {
                onBombBuildingContact(contact, (Bomb) objAO, (Buildings) objBO);
            } else if (second && objBO instanceof Buildings) {
                onMissileBuildingContact(contact, (Missile) objAO, (Buildings) objBO);
            } else if (second && objBO instanceof Bomb) {
                onMissileBombContact(contact, (Missile) objAO, (Bomb) objBO);
            } else if (second && objBO instanceof Cannon) {
                onMissileCannonContact(contact, (Missile) objAO, (Cannon) objBO);
            } else if (second && objBO instanceof Wall) {
                onMissileWallContact(contact, (Missile) objAO, (Wall) objBO);
            } else if (first && objBO instanceof ContactMaker) {
                onBombContactMakerContact(contact, (Bomb) objAO, (ContactMaker) objBO);
            } else if (!swap) {
                choose(contact, objBO, objAO, true);
            }
        }

        public void beginContact(Contact contact) {
        }

        public void endContact(Contact contact) {
        }

        // Runs before the collision response, so setEnabled(false) in a handler can cancel the
        // physical reaction for this step. Assumes every body in the world carries a Tag as user
        // data.
        public void preSolve(Contact contact, Manifold oldManifold) {
            Object objA = ((Tag) contact.getFixtureA().getBody().getUserData()).obj;
            Object objB = ((Tag) contact.getFixtureB().getBody().getUserData()).obj;
            choose(contact, objA, objB, false);
        }

        public void postSolve(Contact contact, ContactImpulse impulse) {
        }
    };

    /**
     * Creates one empty region list per line; loadBuildingsTextures later clears and refills these
     * same lists in place.
     */
    public BomberActivity(MainActivity activity) {
        super(activity);
        for (int i = 0; i < LINES_COUNT; ++i)
            buildingsRegionsLists.add(new ArrayList<TextureRegion>());
    }

    /**
     * Bomb fall velocity grows by 0.25 per level from 0.8: level 1 gives 0.8, level 2 gives 1.05,
     * level 5 gives 1.8. Levels below 1 are clamped to 0.8.
     */
    private float getBombsVelocityYForLevel(int level) {
        return 0.8f + Math.max(0, level - 1) * 0.25f;
    }

    @Override
    public GameTag getTag() {
        return GameTag.BOMBER;
    }
    
    private void loadBuildingsTextures(int cityId, boolean loadFiles) {
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bomber/");
        buildings0TextureAtlas.clearTextureAtlasSources();
        buildings1TextureAtlas.clearTextureAtlasSources();
        
        for (int buildingLine = 0; buildingLine < LINES_COUNT; ++buildingLine) {
            List<TextureRegion> regions = buildingsRegionsLists.get(buildingLine);
            regions.clear();
            for (int state = 0; state < BUILDINGS_FIRST_STATES_COUNT; ++state) {
                regions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildings0TextureAtlas,
                        assets, CITIES_NAMES_IN_ASSETS[cityId] + "/" + buildingLine + "_" + state + ".png"));
            }
            for (int state = BUILDINGS_FIRST_STATES_COUNT;
                    state < BUILDINGS_FIRST_STATES_COUNT + BUILDINGS_SECOND_STATES_COUNT; ++state) {
                regions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildings1TextureAtlas,
                        assets, CITIES_NAMES_IN_ASSETS[cityId] + "/" + buildingLine + "_" + state + ".png"));
            }
        }
        
        if (loadFiles) {
            try {
                buildings0TextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
                buildings1TextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
            } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }
    }

    /**
     * Takes six atlases from the shared pool, defines every region and sound, then delegates to
     * the superclass. The indices passed to the pool keep the atlases distinct within each size
     * class.
     */
    @Override
    public void loadResources(boolean lostContext) {
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bomber/");
        objectsAndBombFadeTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(2);
        backgroundAndBarsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
        bombExplosionTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
        buildings0TextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
        buildings1TextureAtlas = mainActivity.getTextureAtlasesPool().obtainSmallAtlas(0);
        animationsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);

        // The building atlases are rebuilt here only when the GL context was lost, the same
        // condition used for the other atlases below.
        loadBuildingsTextures(currentCityId, lostContext);
        
        backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "background.png");
        cloudsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "clouds.png");
        levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "level_place.png");
        levelBarPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "level_bar_place.png");
        levelBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "level_bar_indicator.png");
        levelBarFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "level_bar_filling.png");
        extraBarPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "extra_bar_place.png");
        extraBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "extra_bar_indicator.png");
        extraBarFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "extra_bar_filling.png");
        cityStatusTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                backgroundAndBarsTextureAtlas, assets, "city_status.png");

        // Assuming that this and next regions have the same dimensions:
        answersBar0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar0.png");
        answersBar1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar1.png");
        answersBar2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar2.png");
        answersBar3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar3.png");
        bombTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "bomb.png");
        missileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "missile.png");
        cannonBottomTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "cannon_bottom.png");
        cannonTopTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "cannon_top.png");
        cannonIndCenterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "cannon_ind_center.png");
        cannonIndDirTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "cannon_ind_dir.png");
        cannonIndDiscTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "cannon_ind_disc.png");
        bombTrailTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "bomb_trail.png");
        answersBarGlowCorrectTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar_glow_correct.png");
        answersBarGlowWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "answers_bar_glow_wrong.png");

        // Tiled regions split their image into columns x rows frames: bomb fade 19x1, bomb
        // explosion 7x4 = 28, missile fire 2x8 = 16, building explosion 6x7 = 42.
        bombFadeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
                objectsAndBombFadeTextureAtlas, assets, "bomb_fade.png", 19, 1);
        bombExplosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
                bombExplosionTextureAtlas, assets, "bomb_explosion.png", 7, 4);
        missileFireTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
                animationsTextureAtlas, assets, "missile_fire.png", 2, 8);
        buildingExplosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
                animationsTextureAtlas, assets, "building_explosion.png", 6, 7);
                
        // Atlases are built only when lostContext is true. A build failure is logged and loading
        // continues.
        if (lostContext) {
            try {
                objectsAndBombFadeTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(
                        1, 1, 1));
                backgroundAndBarsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(
                        1, 1, 1));   
                bombExplosionTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(
                        1, 1, 1));
                animationsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(
                        1, 1, 1));
            } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }

        // A sound that fails to load is logged and its field keeps its previous value; the
        // remaining sounds in the try block are then skipped.
        SoundFactory.setAssetBasePath("sfx/bomber/");
        try {
            successExplosionSound = SoundFactory.createSoundFromAsset(engine
                    .getSoundManager(), mainActivity, "success_bomber.ogg");
            failExplosionSound = SoundFactory.createSoundFromAsset(engine
                    .getSoundManager(), mainActivity, "fail_bomber.ogg");
            buildingExplosionSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(),
                    mainActivity, "building_explosion.ogg");
            missileLaunchSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(),
                    mainActivity, "missile_launch.ogg");
        } catch (IOException e) {
            Debug.e(e);
        }
        super.loadResources(lostContext);
    }

    /**
     * Reloads building textures before a restart only when more than one city exists, which the
     * single-entry city list never satisfies.
     */
    @Override
    protected void onRestartBeforeStart() {
        if (CITIES_NAMES_IN_ASSETS.length > 1)
            loadBuildingsTextures(currentCityId, true);
    }

    /**
     * The listener is installed on the engine's update thread, where the physics world is stepped,
     * rather than on the calling thread.
     */
    @Override
    protected void prestart() {
        super.prestart();
        mainActivity.runOnUpdateThread(new Runnable() {
            public void run() {
                physicsWorld.setContactListener(contactListener);
            }
        });
    }
    
    /**
     * Sets the listener again and then, on the same update thread, asks the first question, or
     * ends the game at once if the loaded city is already too damaged.
     */
    @Override
    public void start() {
        super.start();
        mainActivity.runOnUpdateThread(new Runnable() {
            public void run() {
                physicsWorld.setContactListener(contactListener);
                checkHealthAndProceed(false);
            }
        });
    }
    
    /**
     * Halts every bomb and the cloud motion so nothing keeps moving after the game stops.
     */
    @Override
    protected void clean() {
        for (CityLine line : lines) {
            line.getBomb().stopFalling(true);
        }
        clouds.stopFlowing();
    }
    
    @Override
    public void cleanResources() {
        super.cleanResources();
        clean();
    }
    
    /**
     * Restores a fresh game: buildings, answer colours, explosions, bars, cannon and the counters
     * level, points and score. It then delegates to the superclass.
     */
    @Override
    public void reset() {
        currentCityId = 0;
        
        for (CityLine line : lines) {
            line.getBuildings().resetBuildings();
            line.setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
            line.getAnswerText().setVisible(false);
            line.getBomb().stopFading();
        }
        
        bombExplosionsPool.recycleAllItems();
        buildingExplosionsPool.recycleAllItems();
        // Drops any pending next-question timer so it cannot fire into the new game.
        gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
        clouds.startFlowing();
        hideAnswersBarGlow();
        extraGameBar.setProgress(0);
        levelBar.setProgress(0);
        // Called after the buildings are reset, so the status bar reflects full health.
        updateCityStatus();
        cannon.clean();
        
        level = 1;
        points = 0;
        score = 0;
        setLevel();
        setScore();
        setPoints();
        questionText.setText("");
        missileTouchPointerID = -1;
        pointTextsPool.recycleAllItems();
        
        super.reset();
    }

    /**
     * Snapshot of progress: city, per-line building state, level, score and both bar values.
     */
    private static class BomberSave extends GameSave {
        private int currentCityId;
        private int[] currentBuildingsState = new int[LINES_COUNT];
        private int level;
        private int score;
        private float levelProgress;
        private float extraGameProgress;
    }
    
    @Override
    public GameSave save() {
        BomberSave save = new BomberSave();
        save.currentCityId = currentCityId;
        save.level = level;
        save.score = score;
        save.levelProgress = levelBar.getProgress();
        save.extraGameProgress = extraGameBar.getProgress();
        for (int i = 0; i < LINES_COUNT; ++i)
            save.currentBuildingsState[i] = lines[i].getBuildings().getCurrentBuildingsNumber();
        return save;
    }
    
    @Override
    public void load(GameSave save) {
        // Only saves made by this class are accepted; any other GameSave type throws.
        if (!(save instanceof BomberSave)) {
            throw new IllegalArgumentException();
        }
        
        BomberSave bomberSave = (BomberSave)save;
        currentCityId = bomberSave.currentCityId;
        if (bomberSave.isLoadTextures())
            loadBuildingsTextures(currentCityId, true);
        level = bomberSave.level;
        score = bomberSave.score;
        setLevel();
        setScore();
        levelBar.setProgress(bomberSave.levelProgress);
        extraGameBar.setProgress(bomberSave.extraGameProgress);
        for (int i = 0; i < LINES_COUNT; ++i) {
            lines[i].getBuildings().setCurrentBuildingsNumber(bomberSave.currentBuildingsState[i]);
        }
        // Runs after the building states are restored, so the status bar and its game-over colour
        // match the loaded health.
        updateCityStatus();
    }

    /**
     * Builds the whole scene once. It creates the empty layer entities first, so every later
     * object can attach to a layer by index; the physics world and the points timer are registered
     * last.
     */
    public Scene createScene() {
        gameScene = new Scene();
        gameScene.setBackground(new Background(BACKGROUND_COLOR));
        gameScene.setOnSceneTouchListener(this);
        gameScene.setTouchAreaBindingOnActionMoveEnabled(true);
        gameScene.setTouchAreaBindingOnActionDownEnabled(true);

        // Attaches seven empty entities, indices 0 to 6, to serve as the layers.
        for (int i = BACKGROUND_LAYER; i < SENTINEL_LAYER; ++i)
            gameScene.attachChild(new Entity());

        // Bottom-aligned so the background's lower edge sits at y 480.
        background = new Sprite(0, 480 - backgroundTextureRegion.getHeight(), backgroundTextureRegion,
                vboManager);
        gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(background);
        
        // Clouds start 10 px below the answer bars; answer bar 0's height stands in for all four
        // bars throughout this method.
        clouds = new FlowingClouds(0, answersBar0TextureRegion.getHeight() + 10, 20, cloudsTextureRegion, vboManager);
        clouds.startFlowing();
        gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(clouds);

        // The left wall spans x from -missileWidth-100 to -missileWidth, so a missile is fully off
        // screen before touching it.
        leftWall = new Wall(-missileTextureRegion.getWidth() - WALL_THICKNESS, -WALL_LENGTH,
                WALL_THICKNESS, WALL_LENGTH * 2, vboManager, gameScene.getChildByIndex(BUILDINGS_LAYER),
                engine, physicsWorld, getTag());
        // The right wall starts one missile width past the 800-pixel edge.
        rightWall = new Wall(missileTextureRegion.getWidth() + 800, -WALL_LENGTH, WALL_THICKNESS,
                WALL_LENGTH * 2, vboManager, gameScene.getChildByIndex(BUILDINGS_LAYER), engine,
                physicsWorld, getTag());
        topWall = new Wall(-WALL_LENGTH, -missileTextureRegion.getHeight() - WALL_THICKNESS,
                WALL_LENGTH * 2, WALL_THICKNESS, vboManager, gameScene.getChildByIndex(BUILDINGS_LAYER),
                engine, physicsWorld, getTag());
        // The bottom wall's top is at y 474, 10 px below BOTTOM_BAR_Y, and this is the only wall
        // made active.
        bottomWall = new Wall(-WALL_LENGTH, 474, WALL_LENGTH * 2, WALL_THICKNESS, vboManager,
                gameScene.getChildByIndex(BUILDINGS_LAYER), engine, physicsWorld, getTag());
        bottomWall.setActive(true);

        // Each maker is 200 x 48, one column wide (800 / 4).
        firstContactMaker = new ContactMaker(new Rectangle(0, 0, 200, 48, vboManager), BOMB_COLLISION_CATEGORY,
                gameScene.getChildByIndex(BOMBS_LAYER), engine, physicsWorld, getTag());
        secondContactMaker = new ContactMaker(new Rectangle(0, 0, 200, 48, vboManager), BOMB_COLLISION_CATEGORY,
                gameScene.getChildByIndex(BOMBS_LAYER), engine, physicsWorld, getTag());
        bombExplosionsPool = new AnimationsPool(bombExplosionTextureRegion, vboManager, gameScene.getChildByIndex(ANIMATIONS_LAYER),
                BOMB_EXPLOSION_SCALE);
        buildingExplosionsPool = new AnimationsPool(buildingExplosionTextureRegion, vboManager, gameScene.getChildByIndex(ANIMATIONS_LAYER),
                BUILDING_EXPLOSION_SCALE);
        
        DestroyableBuildings[] destroyableBuildings = new DestroyableBuildings[LINES_COUNT];
        Bomb[] bombs = new Bomb[LINES_COUNT];
        // Integer arithmetic gives 800 / 4 / 2 = 100, so column centres are 100, 300, 500 and 700.
        // Buildings are centred on them using the width of their first state.
        float lineX = 800 / LINES_COUNT / 2;
        for (int i = 0; i < LINES_COUNT; ++i) {
            destroyableBuildings[i] = new DestroyableBuildings(i, lineX - buildingsRegionsLists.get(i).get(0).getWidth() / 2, BOTTOM_BAR_Y,
                    buildingsRegionsLists.get(i), vboManager, gameScene.getChildByIndex(BUILDINGS_LAYER),
                    engine, physicsWorld);
            // Bombs are created at y 30 on the column centre; startFalling later moves them to
            // their CityLine start positions.
            bombs[i] = new Bomb(i, lineX, 30, bombTextureRegion, bombTrailTextureRegion,
                    bombFadeTextureRegion.deepCopy(), vboManager, BOMB_COLLISION_CATEGORY, gameScene.getChildByIndex(BOMBS_LAYER),
                    engine, physicsWorld);
            lineX += getLineWidth();
        }
        
        // Centred on x 400 at y 370, widened by 10 px per side: left edge = 400 - discWidth/2 -
        // 10, width = discWidth + 20.
        float cannonRectLeft = 800.0f / 2 - cannonIndDiscTextureRegion.getWidth() / 2 - 10;
        float cannonRectTop = 370;
        cannonRect = new RectF(cannonRectLeft, cannonRectTop, cannonRectLeft + cannonIndDiscTextureRegion.getWidth() + 20, cannonRectTop + cannonIndDiscTextureRegion.getHeight() + 20);
        
        cannon = new Cannon(800.0f / 2 - cannonBottomTextureRegion.getWidth() / 2, CANNON_Y,
                MISSILE_START_X, MISSILE_START_Y,
                cannonBottomTextureRegion, cannonTopTextureRegion,
                missileTextureRegion, missileFireTextureRegion,
                vboManager, gameScene.getChildByIndex(CANNON_LAYER), engine, physicsWorld);
        cannon.setIndicator(cannonIndCenterTextureRegion, cannonIndDirTextureRegion, cannonIndDiscTextureRegion, vboManager);
        
        Font f = mainActivity.getFont();
        // Question centred at x 400, 30 px below the bars. It may shrink to half scale to fit a
        // width of 300 px minus one bomb width.
        questionText = new AligningLimitedText(800 / 2, answersBar0TextureRegion.getHeight() + 30, f,
                0.95f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
        questionText.setMaxWidth(BOMBS_START_LEFT[2] - BOMBS_START_LEFT[1] - bombTextureRegion.getWidth());
        questionText.setMaxHeight(QUESTION_FONT_SIZE + 2);
        // Minimum acceptable question text size:
        questionText.setMinScale(0.5f);
        gameScene.getChildByIndex(TEXTS_LAYER).attachChild(questionText);
        
        Sprite[] regionsSprites = new Sprite[LINES_COUNT];
        TextureRegion[] answersBarsTextureRegions = new TextureRegion[] { answersBar0TextureRegion,
                answersBar1TextureRegion, answersBar2TextureRegion, answersBar3TextureRegion };
        float x = 0;
        // Answer bars are placed side by side at x 0, 200, 400 and 600.
        for (int i = 0; i < LINES_COUNT; ++i) {
            regionsSprites[i] = new Sprite(x, 0, answersBarsTextureRegions[i], vboManager);
            gameScene.getChildByIndex(HUD_LAYER).attachChild(regionsSprites[i]);            
            x += getLineWidth();
        }
        
        AligningLimitedText[] answersTexts = new AligningLimitedText[LINES_COUNT];
        // Answer texts are centred on x 100, 300, 500 and 700, limited to 180 px wide and 80% of
        // the bar height, and hidden until a question is shown.
        float textX = 800.0f / LINES_COUNT / 2;
        for (int i = 0; i < LINES_COUNT; ++i) {
            answersTexts[i] = new AligningLimitedText(textX, answersBar0TextureRegion.getHeight() / 2, f,
                    0.7f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
            answersTexts[i].setMaxWidth(getLineWidth() - 20);
            answersTexts[i].setMaxHeight(answersBar0TextureRegion.getHeight() * 0.8f);
            answersTexts[i].setColor(Color.BLACK);
            answersTexts[i].setVisible(false);
            gameScene.getChildByIndex(TEXTS_LAYER).attachChild(answersTexts[i]);
            textX += getLineWidth();
        }
        for (int i = 0; i < LINES_COUNT; ++i)
            lines[i] = new CityLine(i, bombs[i], destroyableBuildings[i], answersTexts[i], regionsSprites[i], BOMBS_START_LEFT[i], BOMBS_START_BOTTOM[i] - bombTextureRegion.getHeight());
        
        // Y of the bars' bottom edge; the glow sprites, the black divider line and the progress
        // bars are positioned from it.
        float answerBarY = regionsSprites[0].getY() + regionsSprites[0].getHeight();
        // Both glows are centred horizontally, doubled in size and hidden until onAnswer shows the
        // one matching the result.
        answersBarGlowCorrect = new Sprite((800 - answersBarGlowCorrectTextureRegion.getWidth()) / 2,
                answerBarY + answersBarGlowCorrectTextureRegion.getHeight() / 2, answersBarGlowCorrectTextureRegion, vboManager);
        answersBarGlowCorrect.setScale(2);
        gameScene.getChildByIndex(BUILDINGS_LAYER).attachChild(answersBarGlowCorrect);
        answersBarGlowWrong = new Sprite((800 - answersBarGlowWrongTextureRegion.getWidth()) / 2,
                answerBarY + answersBarGlowWrongTextureRegion.getHeight() / 2, answersBarGlowWrongTextureRegion, vboManager);
        answersBarGlowWrong.setScale(2);
        gameScene.getChildByIndex(BUILDINGS_LAYER).attachChild(answersBarGlowWrong);
        hideAnswersBarGlow();

        answersLine = new Line(0, answerBarY, 800, answerBarY, 3, vboManager);
        answersLine.setColor(0, 0, 0, 1);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(answersLine);
        
        // Score and points sit half a question-height below the question's maximum height.
        float textPY = questionText.getY() + questionText.getMaxHeight() * 1.5f;

        // The score is right-aligned to x 400 and the points are left-aligned slightly right of
        // it, so the two read as one line.
        scoreText = new AligningText(800.0f / 2, textPY, f, 0.7f, " ", 10,
                HorizontalAlign.RIGHT, VerticalAlign.TOP, vboManager);
        scoreText.setColor(SCORE_TEXT_COLOR);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
        pointsText = new AligningText(800.0f / 2 + questionText.getMaxWidth() / 10, textPY, f, 0.7f, " ", 10,
                HorizontalAlign.LEFT, VerticalAlign.TOP, vboManager);
        pointsText.setColor(POINTS_TEXT_COLOR);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);
        pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(TEXTS_LAYER),
                f, 0.7f, vboManager, mainActivity);
        
        Progressometer bar = new Progressometer(0, answerBarY + 10, extraBarPlaceTextureRegion,
                extraBarIndicatorTextureRegion, extraBarFillingTextureRegion, HorizontalAlign.LEFT,
                vboManager, mainActivity.getWidthRatio(), mainActivity.getHeightRatio());
        extraGameBar = new ProgressIndicator(bar, engine, gameScene);
        // One tenth of the per-second loss is passed together with 0.1. Filling the bar only sets
        // launchExtraGame; the launch itself waits for the next correct missile hit.
        extraGameBar.setChangingRate(getExtraGameProgressLossPerSecond() / 10, 0.1f);
        extraGameBar.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            public void onProgressFilled() {
                BomberActivity.this.launchExtraGame = true;
            }

            public void onProgressChanged(float newProgress) {
            }
        });
        gameScene.getChildByIndex(HUD_LAYER).attachChild(bar);
        
        // The level bar is right-aligned to the screen edge at the same height as the extra bar.
        bar = new Progressometer(800 - levelBarPlaceTextureRegion.getWidth(), bar.getY(), levelBarPlaceTextureRegion,
                levelBarIndicatorTextureRegion, levelBarFillingTextureRegion, HorizontalAlign.RIGHT,
                vboManager, mainActivity.getWidthRatio(), mainActivity.getHeightRatio());
        levelBar = new ProgressIndicator(bar, engine, gameScene);
        levelBar.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            public void onProgressFilled() {
                // Filling the level bar advances the level.
                onNextLevel();
            }

            public void onProgressChanged(float newProgress) {
            }
        });
        gameScene.getChildByIndex(HUD_LAYER).attachChild(bar);
        
        // The level badge sits 5 px under the level bar, and the level number is centred in it at
        // up to 70% x 50% of its size.
        levelPlace = new Sprite(800 - levelPlaceTextureRegion.getWidth(), bar.getY() + levelBarPlaceTextureRegion.getHeight() + 5, levelPlaceTextureRegion, vboManager);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(levelPlace);
        levelText = new AligningLimitedText(levelPlace.getX() + levelPlace.getWidth() / 2,
                levelPlace.getY() + levelPlace.getHeight() / 2, f,
                2f, "", 3, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
        levelText.setMaxWidth(levelPlace.getWidth() * 0.7f);
        levelText.setMaxHeight(levelPlace.getHeight() * 0.5f);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(levelText);
        
        // The status bar is 22 x 113, inset 5,3 inside its frame. With a maximum of 1,
        // setProgress(1 - health) shows the destroyed fraction. The bar is attached before the
        // frame, so the frame draws over it.
        cityStatusBackground = new Sprite(0, bar.getY() + extraBarPlaceTextureRegion.getHeight() + 20, cityStatusTextureRegion, vboManager);
        cityStatusBar = new ContinuousProgressBar(cityStatusBackground.getX() + 5, cityStatusBackground.getY() + 3, 22, 113,
                this.vboManager, false);
        cityStatusBar.setProgressColor(CITY_STATUS_NORMAL_COLOR);
        cityStatusIndicator = new ProgressIndicator(cityStatusBar, engine, gameScene);
        cityStatusIndicator.setMaxProgress(1);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(cityStatusBar);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(cityStatusBackground);

        // Registering the physics world as an update handler steps it with the scene.
        gameScene.registerUpdateHandler(physicsWorld);
        // The 60 s interval is only an initial value; showNextQuestion sets the real one. Points
        // never go below 0 and stop dropping once the question is answered.
        decreasingPointsTimerHandler = new TimerHandler(60.0f, true, new ITimerCallback() {
            public void onTimePassed(TimerHandler pTimerHandler) {
                if (!answered) {
                    points = Math.max(0, points - 1);
                    setPoints();
                }
            }
        });
        gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
        return gameScene;
    }

    @Override
    protected String getMusicFilename() {
        // Reuses the music of the INVADERS game: its tag name in lower case plus ".ogg".
        return GameTag.INVADERS.toString().toLowerCase() + ".ogg";
    }

    private void setLevel() {
        levelText.setText(String.valueOf(level));
    }

    private void setPoints() {
        // Positive values get a plus sign: 5 shows "+5", while 0 and -5 show as "0" and "-5".
        pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
    }

    private float getFallingSpeedFactor() {
        // Chosen so that velocity times this factor is always 8. At level 1 the factor is 8 / 0.8
        // = 10, and at level 2 it is 8 / 1.05 ≈ 7.6.
        return 8.0f / getBombsVelocityYForLevel(level);
    }
    
    /**
     * Seconds the given line's bomb still needs to reach ground at the sped-up speed. For example,
     * a bomb whose bottom is at y 300 has (464 - 300) / 32 = 5.125 m left, and 5.125 / 8 ≈ 0.64 s.
     */
    private float getFallingTime(int lineId) {
        Bomb firstBomb = lines[lineId].getBomb();
        float currentDistance = (BOTTOM_BAR_Y - firstBomb.getY() - firstBomb.getHeight()) / PIXEL_TO_METER_RATIO_DEFAULT;
        float currentSpeed = getBombsVelocityYForLevel(level) * getFallingSpeedFactor();
        return currentDistance / currentSpeed;
    }
    
    private void updatePoints(boolean isCorrect, boolean byMissile, Bomb bomb) {
        points = isCorrect ? points : ((byMissile) ? -points : 0);
        setPoints();
        score = Math.max(0, score + points);
        setScore();
        if (points != 0) {
            float x = bomb.getX()
                    + bomb.getWidth()
                    / 2
                    + (bomb.getLineId() < LINES_COUNT / 2. ? 1 : -1)
                    * (bomb.getWidth() * 2);
            pointTextsPool.showPointsText(x, bomb.getY() + bomb.getHeight(), points);
        }
    }

    /**
     * Takes a pooled sprite, centres it on (x, y), plays it once and returns it to the pool when
     * the animation ends.
     */
    private void startBombExplosion(float x, float y) {
        final AnimatedSprite explosion = bombExplosionsPool.obtainPoolItem();
        explosion.setPosition(x - explosion.getWidthScaled() / 2, y - explosion.getHeightScaled() / 2);
        explosion.setVisible(true);
        explosion.animate(BOMB_EXPLOSION_TIME_MS / explosion.getTileCount(), false,
                new AnimatedSprite.IAnimationListener() {
                    public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                        bombExplosionsPool.recyclePoolItem(pAnimatedSprite);
                    }

                    public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
                            int pOldFrameIndex, int pNewFrameIndex) {
                    }

                    public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
                            int pRemainingLoopCount, int pInitialLoopCount) {
                    }

                    public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
                            int pInitialLoopCount) {
                    }
                });
    }

    /**
     * Shows damage as 1 - health and switches the bar colour once the game is lost.
     */
    private void updateCityStatus() {
        cityStatusIndicator.setProgress(1f - getHealth());
        if (isGameLost())
            cityStatusBar.setProgressColor(CITY_STATUS_GAME_OVER_COLOR);
        else
            cityStatusBar.setProgressColor(CITY_STATUS_NORMAL_COLOR);
    }
    
    /**
     * Plays the sound, vibrates, and places the explosion centred on the buildings with its bottom
     * on their bottom edge. Damage is applied during the animation, not at once.
     */
    private void startBuildingExplosion(final Buildings buildings) {
        playSound(buildingExplosionSound);
        mainActivity.vibrate();
        
        final AnimatedSprite explosion = buildingExplosionsPool.obtainPoolItem();
        explosion.setPosition(buildings.getX() + buildings.getWidth() / 2 - explosion.getWidthScaled() / 2,
                buildings.getY() + buildings.getHeight() - explosion.getHeightScaled());
        explosion.setVisible(true);
        explosion.animate(BUILDING_EXPLOSION_TIME_MS / explosion.getTileCount(), false,
                new AnimatedSprite.IAnimationListener() {
                    boolean destroyed = false;
                    
                    public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                        buildingExplosionsPool.recyclePoolItem(pAnimatedSprite);
                    }

                    public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
                            int pOldFrameIndex, int pNewFrameIndex) {
                        // Destroys the buildings once, on the first frame past 66% of the
                        // animation; with 42 tiles that is frame 28 (28/42 ≈ 0.667, while 27/42 ≈
                        // 0.643). Skipped while the tutorial is shown, so tutorial shots cause no
                        // damage.
                        if (!isTutorialShown && destroyed == false && pNewFrameIndex / (float)pAnimatedSprite.getTileCount() > 0.66f) {
                            destroyed = true;
                            buildings.getParentBuildings().destroyBuildings();
                            updateCityStatus();
                        }
                    }

                    public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
                            int pRemainingLoopCount, int pInitialLoopCount) {
                    }

                    public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
                            int pInitialLoopCount) {
                    }
                });
        
    }

    private void hideAnswersBarGlow() {
        answersBarGlowCorrect.setVisible(false);
        answersBarGlowWrong.setVisible(false);
    }
    
    /**
     * Average of the four lines' health. For example, 1, 1, 0 and 0 gives 0.5, still above
     * HEALTH_LIMIT.
     */
    private float getHealth() {
        float sum = 0;
        for (CityLine line : lines)
            sum += line.getBuildings().getHealth();
        return sum / lines.length;
    }
    
    /**
     * Decides between game over and the next question. fromTimer is passed on to the result
     * dialog.
     */
    private void checkHealthAndProceed(boolean fromTimer) { // fromTimer: called by the next-question timer
        if (isGameLost()) {
            onGameLost(fromTimer);
        } else {
            showNextQuestion();
        }
    }
    
    private void placeBombContactMakers(int excludingId) {
        List<Integer> lineIds = new ArrayList<Integer>();
        for (int i = 0; i < LINES_COUNT; ++i) lineIds.add(i);
        lineIds.remove((Integer) excludingId);
        Collections.shuffle(lineIds);
        float firstY = BOTTOM_BAR_Y - BOMBS_START_BOTTOM[lineIds.get(0)];
        float secondY = BOTTOM_BAR_Y - BOMBS_START_BOTTOM[lineIds.get(1)];
        firstContactMaker.place(800 * lineIds.get(0) / LINES_COUNT, BOMB_START_BOTTOM + firstY * 0.35f);
        firstContactMaker.setUserData(lineIds.get(0));
        secondContactMaker.place(800 * lineIds.get(1) / LINES_COUNT, BOMB_START_BOTTOM + secondY * 0.65f);
        secondContactMaker.setUserData(lineIds.get(1));
    }

    /**
     * Colours the lines after a question ends. answeredLineId is -1 when bombs landed and no line
     * was chosen, and the correct line then gets the corrected colours. Only the correct line
     * records the repetition result. Unchosen wrong answers are hidden.
     */
    private void onAnswer(int answeredLineId, boolean setTimer) {
        for (int line = 0; line < LINES_COUNT; ++line) {
            if (line == lineWithCorrectAnswer) {
                if (line == answeredLineId) {
                    lines[line].setAnswerColors(GOOD_ANSWER_TEXT_COLOR,
                            GOOD_ANSWER_BACKGROUND_COLOR);
                    answersBarGlowCorrect.setVisible(true);
                    updateRepetitionInDB(currentQuestion, true);
                } else {
                    lines[line].setAnswerColors(CORRECTED_ANSWER_TEXT_COLOR,
                            CORRECTED_ANSWER_BACKGROUND_COLOR);
                    updateRepetitionInDB(currentQuestion, false);
                }
            } else {
                if (line == answeredLineId) {
                    lines[line].setAnswerColors(WRONG_ANSWER_TEXT_COLOR,
                            WRONG_ANSWER_BACKGROUND_COLOR);
                    answersBarGlowWrong.setVisible(true);
                } else {
                    lines[line].getAnswerText().setVisible(false);
                }
            }
        }

        // The delay before the next question is 1.5 s for a correct hit. For a miss it is the
        // remaining fall time of the wrong bomb, or 0.2 s with no line chosen, plus 2.5 s for the
        // building explosion. Another 0.5 s is added in every case, so a failed question waits 0.2
        // + 2.5 + 0.5 = 3.2 s.
        if (setTimer) {
            float returnTimer;
            if (lineWithCorrectAnswer == answeredLineId) {
                returnTimer = Math.max(BOMB_EXPLOSION_TIME_MS, BOMB_EXPLOSION_TIME_MS) / 1000.0f;
            } else {
                returnTimer = (answeredLineId >= 0 ? getFallingTime(answeredLineId) : 0.2f);
                returnTimer += BUILDING_EXPLOSION_TIME_MS / 1000.0f;
            }

            nextQuestionTimerHandler = new TimerHandler(returnTimer + 0.5f, new ITimerCallback() {
                public void onTimePassed(TimerHandler pTimerHandler) {
                    checkHealthAndProceed(true);
                }
            });
            gameScene.registerUpdateHandler(nextQuestionTimerHandler);
        }
    }

    /**
     * Clears the question and all answers before the superclass starts the extra game.
     */
    @Override
    protected void launchExtraGame(int extraGamePoints) {
        questionText.setText("");
        for (CityLine line : lines) {
            line.getAnswerText().setVisible(false);
            line.setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
        }
        super.launchExtraGame(extraGamePoints);
    }
    
    @Override
    protected boolean isGameLost() {
        return getHealth() < HEALTH_LIMIT;
    }

    /**
     * Cancels any queued next question before showing the result dialog with the final score.
     */
    private void onGameLost(boolean fromTimer) {
        gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
        showResultDialog(score, fromTimer);
    }

    /**
     * Raises the level, adds the level-up bonus to the score, switches city only when more than
     * one exists, and empties the level bar.
     */
    private void onNextLevel() {
        ++level;
        setLevel();
        int diff = getLevelUpPoints(level);
        showLevelUpText(diff);
        score += diff;
        setScore();

        if (CITIES_NAMES_IN_ASSETS.length > 1) {
            currentCityId = (currentCityId + 1) % CITIES_NAMES_IN_ASSETS.length;
            loadBuildingsTextures(currentCityId, true);
        }
        levelBar.setProgress(0);
    }
    
    /**
     * Loads a question, writes the shuffled answers onto the four lines and records which line
     * holds the correct one, then restarts every bomb. The contact makers must be placed before
     * getFullTimeOfQuestion, which reads their line ids.
     */
    private void showNextQuestion() {
        currentQuestion = getQuestion();
        questionText.setText(currentQuestion.getQuestion());
        List<String> shuffledAnswers = currentQuestion.getShuffledAnswers();
        for (int line = 0; line < LINES_COUNT; ++line) {
            if (shuffledAnswers.get(line).equals(currentQuestion.getCorrectAnswer()))
                lineWithCorrectAnswer = line;
            lines[line].setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
            lines[line].getAnswerText().setText(shuffledAnswers.get(line));
            lines[line].getAnswerText().setVisible(true);
            getLineWidth();
        }
        
        bombsDropped = 0;
        // The question starts at full points, and the countdown lowers them from there.
        points = getMaxPointsForLevel(level);
        placeBombContactMakers(lineWithCorrectAnswer);
        setPoints();
        hideAnswersBarGlow();
        
        float timeOnCorrectAnswer = getFullTimeOfQuestion();
        // Interval of one point drop, so that over the full question time points fall by max -
        // min. For example, 15 s with max 10 and min 4 gives 2.5 s per point.
        float pointTimerSec = (timeOnCorrectAnswer)
                / (getMaxPointsForLevel(level) - getMinPointsForLevel(level));

        for (int line = 0; line < LINES_COUNT; ++line) {
            lines[line].getBomb().startFalling(lines[line].getBombStartX(), lines[line].getBombStartY(),
                    getBombsVelocityYForLevel(level));
            getLineWidth();
        }
        
        // Restarts the points countdown with the new interval; answered is cleared last, which
        // reopens the question to the contact handlers.
        decreasingPointsTimerHandler.setTimerSeconds(pointTimerSec);
        decreasingPointsTimerHandler.reset();
        answered = false;
    }
    
    /**
     * A touch down inside cannonRect, with no pointer tracked and the cannon active, captures that
     * pointer. From then on its events turn the cannon wherever they are, and its release fires by
     * drag aiming. A touch down outside the rect fires straight at that point. Every event is
     * consumed.
     */
    public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
        if (missileTouchPointerID != -1 || cannonRect.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
            if (missileTouchPointerID == -1 && pSceneTouchEvent.isActionDown() && cannon.isActive()) {
                missileTouchPointerID = pSceneTouchEvent.getPointerID();
            } else if (pSceneTouchEvent.isActionUp() && pSceneTouchEvent.getPointerID() == missileTouchPointerID) {
                startMissilePrimaryAiming(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());      
                // Cleared before the update check below, so the releasing pointer no longer turns
                // the cannon.
                missileTouchPointerID = -1;
            }
            if (missileTouchPointerID == pSceneTouchEvent.getPointerID()) {
                cannon.update(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
            }            
        } else if (pSceneTouchEvent.isActionDown() && cannon.isActive()) {
            startMissileSecondaryAiming(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
        }
        return true;
    }

    /**
     * Launches a missile aimed by the point where the touch started at the cannon was released.
     */
    private void startMissilePrimaryAiming(float xTouch, float yTouch) {
        playSound(missileLaunchSound);
        // Works like a slingshot: the missile flies away from the release point. vx = 6 * (400 -
        // x) / 32, so releasing at x 336 gives +12.
        float angleY = 12.5f - xTouch / PIXEL_TO_METER_RATIO_DEFAULT;
        // Releases at or above the launch point are treated as 1 px below it, so the vertical
        // speed is always negative (upward): at least 8 * (11.875 - 381/32) = -0.25.
        if (yTouch < MISSILE_START_Y + 1)
            yTouch = MISSILE_START_Y + 1;
        // 11.875 * 32 = 380 = MISSILE_START_Y. For example, releasing at y 444 gives 11.875 -
        // 13.875 = -2, so vy = -16.
        float angleYPhysics = 11.875f - yTouch / PIXEL_TO_METER_RATIO_DEFAULT;
        cannon.launchMissile(6.0f * angleY, 8.0f
                * angleYPhysics);
    }

    /**
     * Launches a missile towards the point touched outside the cannon area.
     */
    private void startMissileSecondaryAiming(float xTouch, float yTouch) {
        playSound(missileLaunchSound);
        // Despite its name, this is the height in metres from the launch point up to the touch, at
        // least 0.1.
        float fallingTime = Math.max(0.1f, (MISSILE_START_Y - yTouch) / PIXEL_TO_METER_RATIO_DEFAULT);
        // The upward speed whose apex lies at that height under Earth gravity, sqrt(2 * g * h).
        // For a touch at (464, 60), h = 10 m and v ≈ 14.0.
        float velocity = (float) Math.sqrt(2 * fallingTime * SensorManager.GRAVITY_EARTH);
        // Horizontal distance divided by the time to apex (v / g), so the apex lands on the touch.
        // In the same example, dx = 2 m, t ≈ 1.43 s and vx ≈ 1.40.
        float velocityX = (xTouch - MISSILE_START_X) / PIXEL_TO_METER_RATIO_DEFAULT
                * SensorManager.GRAVITY_EARTH
                / velocity;
        float angle = 0;
        if (velocityX != 0) {
            // The cannon is turned by atan(vx / v), about 0.1 for the example, and stays at 0 for
            // a touch straight above.
            angle = (float) Math.atan(velocityX / velocity);
        }
        cannon.update(angle);
        cannon.launchMissile(velocityX, -velocity);
    }

    /**
     * @return falling time of the second farthest bomb among the lines without contact makers.
     */
    private float getFullTimeOfQuestion() {
        List<Integer> currentBombsY = new ArrayList<Integer>();
        for (int i = 0; i < LINES_COUNT; ++i) {
            currentBombsY.add(i);
        }
        currentBombsY.remove((Integer) firstContactMaker.getUserData());
        currentBombsY.remove((Integer) secondContactMaker.getUserData());
        
        for (int i = 0; i < currentBombsY.size(); ++i) {
            currentBombsY.set(i, (int) (BOTTOM_BAR_Y - BOMBS_START_BOTTOM[currentBombsY.get(i)]));
        }
        Collections.sort(currentBombsY);
        return currentBombsY.get(currentBombsY.size() - 2) / PIXEL_TO_METER_RATIO_DEFAULT
                / getBombsVelocityYForLevel(level);
    }

    /**
     * Four tutorial steps run in order. They share shootCoordinates, so the shot in step three
     * uses the last point the animated finger reached in step two.
     */
    @Override
    protected List<Runnable> getTutorialConfigs() {
        List<Runnable> configs = new ArrayList<Runnable>();
        final PointF shootCoordinates = new PointF();
        // intro
        configs.add(new Runnable() {
            public void run() {
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber0"));
            }
        });
        configs.add(new Runnable() {
            public void run() {
                final AnimatedSprite touch = mainActivity.getTutorial().getTouch(10);
                mainActivity.getTutorial()
                        .clean()
                        .setText(mainActivity.getString("tutorial_bomber1"))
                        .setTouchPos(10, MISSILE_START_X,
                                MISSILE_START_Y + 60)
                        .registerTimerHandler(new TimerHandler(0.1f, true, new ITimerCallback() {
                            // The finger moves 4 px every 0.1 s, turning the cannon to follow it.
                            // It reverses once its centre is more than 80 px from x 400.
                            private float diffX = 4;

                            public void onTimePassed(TimerHandler pTimerHandler) {
                                touch.setX(touch.getX() + diffX);
                                shootCoordinates.set(touch.getX() + touch.getWidthScaled() / 2, touch.getY()
                                        + touch.getHeightScaled() / 2);
                                cannon.update(shootCoordinates.x, shootCoordinates.y);
                                if (Math.abs(MISSILE_START_X - touch.getX() - touch.getWidthScaled() / 2) > 80) {
                                    diffX *= -1;
                                }
                            }
                        }));
            }
        });
        configs.add(new Runnable() {
            public void run() {
                // Fires with the same drag aiming as a real release at the recorded point; the
                // contact handlers ignore scoring and damage while the tutorial is shown.
                startMissilePrimaryAiming(shootCoordinates.x, shootCoordinates.y);
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber2"))
                        .setArrowPos(0, MISSILE_START_X, MISSILE_START_Y - 300,
                                60);
            }
        });
        configs.add(new Runnable() {
            public void run() {
                // Two arrows at x 80 and 720 on y 160 point toward the outer columns.
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber3"))
                        .setArrowPos(0, 80, 160, 45)
                        .setArrowPos(1, 720, 160, 135);
            }
        });
        return configs;
    }

    @Override
    protected void onTutorialEnded() {
        super.onTutorialEnded();
        // Resets the cannon after the tutorial shots.
        cannon.clean();        
    }

    @Override
    protected BaseAudioEntity[] getSounds() {
        // Returns the superclass sounds followed by the four sounds of this game, in a new array.
        List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(
                Arrays.asList(super.getSounds()));
        sounds.addAll(Arrays.asList(new BaseAudioEntity[] { successExplosionSound,
                buildingExplosionSound, missileLaunchSound, failExplosionSound }));
        return sounds.toArray(new BaseAudioEntity[] {});
    }

    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
        // Only delegates to the superclass.
        super.onLanguageChanged(oldLanguage, newLanguage);
    }

    private float getLineWidth() {
        // Each of the four columns is 200 px wide.
        return 800.0f / LINES_COUNT;
    }  
}
