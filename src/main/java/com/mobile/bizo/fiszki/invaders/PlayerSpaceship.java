/*
 * The player's ship, which extends the base ship with three things: an animated engine sprite
 * behind the hull, an empty layer behind that, and vertical movement limited to the band from y=43
 * to a bottom edge of 307. Each move reuses one MoveYModifier, re-timed at SPEED_Y. A hit plays
 * the base class's 24-frame hit animation, with the engine's alpha following the hull's. After
 * that, both blink through a fade-out/fade-in loop. God mode is just a flag kept for callers, and
 * getPosRectangle refills one shared RectF for collision checks.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import java.util.Arrays;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class PlayerSpaceship extends Spaceship {

    /**
     * Speed in pixels per second, used to turn the remaining distance into a modifier duration.
     */
    public static final float SPEED_Y = 160f;

    protected enum MOVE_STATE {

        UP, DOWN, STOP
    };
    private AnimatedSprite spaceshipEngine;
    private Entity underlyingLayer;
    protected MOVE_STATE moveState;
    protected MoveYModifier moveModifier;
    private boolean godModeEnabled;
    private IEntityModifier fadingEntityModifier;
    private RectF posRectangle = new RectF();

    public PlayerSpaceship(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, ITiledTextureRegion engineTiledTextureRegion,
            VertexBufferObjectManager pVertexBufferObjectManager, TiledTextureRegion hitTiledRegion) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, hitTiledRegion);

        // The engine sits 8 px left of the hull's origin and is centred vertically on the hull.
        spaceshipEngine = new AnimatedSprite(-8, (getHeight() - engineTiledTextureRegion.getHeight()) / 2, engineTiledTextureRegion, pVertexBufferObjectManager);

        // The engine (-1) and the layer (-2) both get negative z-indices, so they sort ahead of
        // any children added later.
        spaceshipEngine.setZIndex(-1);
        spaceshipEngine.animate(100);
        attachChild(spaceshipEngine);

        underlyingLayer = new Entity();
        underlyingLayer.setZIndex(-2);
        attachChild(underlyingLayer);

        // The z-indices only take effect in the child order once the children are sorted, so this
        // call must follow both attachChild calls.
        sortChildren();

        // reset() in moveUp and moveDown replaces these arguments before each registration, so
        // this one instance serves every move.
        moveModifier = new MoveYModifier(1, 1, 1);
        moveState = MOVE_STATE.STOP;
    }

    public Entity getUnderlyingLayer() {
        return underlyingLayer;
    }

    // ==============================
    // movement
    // ==============================
    public void moveUp() {
        // The guard returns early when the ship is already at or above the top limit of 43.
        if (moveState != MOVE_STATE.UP) {
            if (getY() > 43) {
                // Unregistering first keeps the shared modifier from being registered twice when
                // the direction changes mid-move.
                stopMoving();
                // Duration is distance over speed: from y=203 the ship needs (203-43)/160 = 1 s to
                // reach y=43.
                moveModifier.reset((getY() - 43) / SPEED_Y, getY(), 43);
                registerEntityModifier(moveModifier);
            }
        }
    }

    public void moveDown() {
        if (moveState != MOVE_STATE.DOWN) {
            // The limit applies to the bottom edge, using the scaled height.
            if (getY() + getHeightScaled() < 307) {
                stopMoving();
                // With y=100 and a scaled height of 47, the bottom edge is at 147, so the glide
                // lasts (307-147)/160 = 1 s and ends at y=260.
                moveModifier.reset((307 - (getY() + getHeightScaled())) / SPEED_Y, getY(), 307 - (getHeightScaled()));
                registerEntityModifier(moveModifier);
            }
        }
    }

    /**
     * The ship stops wherever the modifier left it, with no snapping to a limit.
     */
    public void stopMoving() {
        unregisterEntityModifier(moveModifier);
    }

    public void setGodMode(boolean isGodModeEnabled) {
        this.godModeEnabled = isGodModeEnabled;
    }

    public boolean isGodModeEnabled() {
        return godModeEnabled;
    }

    // ============================
    // hit animation
    // ============================
    public void onHit(float timeSeconds, int repeats) {

        // One blink cycle lasts 1 s and repeats `repeats` times. It is built here but registered
        // only when the hit animation finishes.
        fadingEntityModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(0.5f), new FadeInModifier(0.5f)), repeats);

        long[] pFrameDurations = new long[24];
        // The total time is split evenly over 24 frames, and the long cast truncates: 2 s gives 83
        // ms per frame, about 1.99 s in all.
        Arrays.fill(pFrameDurations, (long) (timeSeconds * 1000 / 24));

        startHitAnimation(pFrameDurations, new AnimatedSprite.IAnimationListener() {
            public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount) {
            }

            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
                // The base listener sets the hull's alpha on each frame, and copying it here makes
                // the engine fade along with the hull.
                spaceshipEngine.setAlpha(getAlpha());
            }

            public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount) {
            }

            public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                // The base class hides the ship just before calling this listener, so the ship
                // reappears here and the blink loop starts.
                PlayerSpaceship.this.setVisible(true);
                registerModifier(fadingEntityModifier);
            }
        });
    }

    private void registerModifier(IEntityModifier modifier) {
        registerEntityModifier(modifier);
        // The engine gets its own deepCopy, so hull and engine each run a separate modifier
        // instance.
        spaceshipEngine.registerEntityModifier(modifier.deepCopy());
    }

    /**
     * Returns the ship to a plain state after a hit: the hit animation is stopped, the blink loop
     * is removed, and the ship is shown again at full alpha.
     */
    public void clean() {
        hideHitAnimation();
        unregisterEntityModifier(fadingEntityModifier);
        spaceshipEngine.unregisterEntityModifier(fadingEntityModifier);
        setAlpha(1.0f);
        setVisible(true);
    }

    // ===================================================================
    // rectangle for collision
    // ===================================================================
    public RectF getPosRectangle() {
        // The bounds use the unscaled size, and the same RectF is returned on every call, so a
        // caller that keeps it must copy it.
        posRectangle.left = getX();
        posRectangle.right = posRectangle.left + getWidth();
        posRectangle.top = getY();
        posRectangle.bottom = posRectangle.top + getHeight();
        return posRectangle;
    }

    @Override
    public void resetPosition() {
        // Stopping first keeps a running move from pulling the ship away from its start position.
        stopMoving();
        super.resetPosition();
    }
}
