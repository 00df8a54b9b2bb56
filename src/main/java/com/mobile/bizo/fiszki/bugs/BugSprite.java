/*
 * Animated bug sprite carrying its type, speed, sign and killed and special flags. Two hidden
 * overlay animations are attached at its centre. onEat plays the plus overlay for eatable types or
 * the minus one otherwise, and relays start, per-frame progress and finish to a listener. clean
 * resets the state to its defaults, and save and load copy part of it into a Serializable snapshot
 * and back.
 */
package com.mobile.bizo.fiszki.bugs;

import java.io.Serializable;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Animated sprite representing a single bug
 * */
public class BugSprite extends AnimatedSprite {

    /**
     * There are 16 per-frame durations in milliseconds totalling 1000. animate uses one entry per
     * frame, so the plus and minus regions need 16 tiles.
     */
    private long[] PLUS_MINUS_ANIMATION_DURATIONS = new long[]{10, 20, 30, 40, 50, 60, 70, 80, 80, 80, 80, 80, 80, 80, 80, 80};

    private AnimatedSprite plusAnimation;
    private AnimatedSprite minusAnimation;

    public interface OnBugEatListener {
        void onEat(BugSprite bug, float progress);

        void onEatStart(BugSprite bug);

        void onEatFinish(BugSprite bug);
    }

    /**
     * eatable picks the overlay and the isEatable result; cockroaches carry negative base points.
     */
    public enum BugType {
        RED_COCKROACH(false, -20),
        BLUE_COCKROACH(false, -20),
        ORANGE_LADYBIRD(true, 20),
        RED_LADYBIRD(true, 20),
        RED_BUTTERFLY(true, 10),
        BLUE_BUTTERFLY(true, 10);

        final boolean eatable;
        final int basePoints;

        BugType(boolean eatable, int basePoints) {
            this.eatable = eatable;
            this.basePoints = basePoints;
        }
    }

    private boolean killed;
    private int speed = 1;
    private int sign;
    private BugType type;
    private boolean special;
    private BugsPool bugsPool;

    public BugSprite(float pX, float pY, ITiledTextureRegion pTextureRegion, VertexBufferObjectManager vertexBufferObjectManager, TiledTextureRegion plusRegion,
                     TiledTextureRegion minusRegion, BugType type, BugsPool bugsPool) {
        super(pX, pY, pTextureRegion, vertexBufferObjectManager);

        this.type = type;
        this.bugsPool = bugsPool;

        createAnimations(plusRegion, minusRegion, vertexBufferObjectManager);
    }

    private void createAnimations(TiledTextureRegion plusRegion, TiledTextureRegion minusRegion, VertexBufferObjectManager vertexBufferObjectManager) {
        // Offsets of half the size difference centre the overlay on the bug.
        plusAnimation = new AnimatedSprite((getWidth() - plusRegion.getWidth()) / 2f, (getHeight() - plusRegion.getHeight()) / 2f, plusRegion, vertexBufferObjectManager);
        plusAnimation.setVisible(false);
        attachChild(plusAnimation);

        minusAnimation = new AnimatedSprite((getWidth() - minusRegion.getWidth()) / 2f, (getHeight() - minusRegion.getHeight()) / 2f, minusRegion, vertexBufferObjectManager);
        minusAnimation.setVisible(false);
        attachChild(minusAnimation);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public boolean isEatable() {
        return type.eatable;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public int getSign() {
        return sign;
    }

    public boolean isKilled() {
        return killed;
    }

    public void setKilled(boolean killed) {
        this.killed = killed;
    }

    public BugType getType() {
        return type;
    }

    public BugsPool getBugsPool() {
        return bugsPool;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    /**
     * Resetting to frame 0 and hiding both overlays lets a new onEat start clean.
     */
    private void cleanAnimations() {
        plusAnimation.stopAnimation(0);
        plusAnimation.setVisible(false);

        minusAnimation.stopAnimation(0);
        minusAnimation.setVisible(false);
    }

    /**
     * Stops the bug's own animation, then plays one overlay once (no loop).
     */
    public void onEat(final OnBugEatListener listener) {
        stopAnimation();
        cleanAnimations();

        final AnimatedSprite animation = isEatable() ? plusAnimation : minusAnimation;
        animation.setVisible(true);

        animation.animate(PLUS_MINUS_ANIMATION_DURATIONS, false, new IAnimationListener() {

            @Override
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                listener.onEatStart(BugSprite.this);
            }

            @Override
            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

            }

            @Override
            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                // Progress is the new frame index over the tile count. Frame 8 of 16 gives 0.5;
                // the last frame gives 15/16, so this never reports 1. onEatFinish marks the end.
                listener.onEat(BugSprite.this, (float) pNewFrameIndex / pAnimatedSprite.getTileCount());
            }

            @Override
            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                listener.onEatFinish(BugSprite.this);
            }
        });

    }

    /**
     * Restores speed 1, sign 0, not special, not killed, full alpha and no modifiers or
     * animations, matching a newly built sprite apart from position and visibility.
     */
    public void clean() {
        clearEntityModifiers();

        setSpeed(1);
        setSign(0);
        setSpecial(false);
        setKilled(false);

        cleanAnimations();
        stopAnimation();
        setAlpha(1f);
    }

    /**
     * The snapshot holds position, type, motion values, flags and visibility.
     */
    static class BugSave implements Serializable {
        final float posX;
        final float posY;
        final BugType type;
        final int speed;
        final int sign;
        boolean killed;
        final boolean special;

        private boolean visible;

        public BugSave(float posX, float posY, BugType type, int speed, int sign, boolean killed, boolean special, boolean visible) {
            this.posX = posX;
            this.posY = posY;
            this.type = type;
            this.speed = speed;
            this.sign = sign;
            this.killed = killed;
            this.special = special;
            this.visible = visible;
        }
    }

    public BugSave save() {
        return new BugSave(getX(), getY(), getType(), speed, sign, killed, special, isVisible());
    }

    /**
     * Restores position, sign, speed, killed and visibility. The receiver keeps its own type and
     * special flag, so the caller must pick a sprite whose type matches loadSave.type.
     */
    public void load(BugSave loadSave) {
        setPosition(loadSave.posX, loadSave.posY);
        sign = loadSave.sign;
        speed = loadSave.speed;
        killed = loadSave.killed;
        setVisible(loadSave.visible);
    }
}
