/*
 * The base for every ship: a TiledSprite that remembers where it was created and owns a hidden
 * hit-animation child. shoot launches a Weapon horizontally from the edge the direction's sign
 * selects. startHitAnimation plays tiles 0 to 23 once and fades the hull over the later frames. At
 * the end it hides both the effect and the ship, and it forwards each event to an optional caller
 * listener.
 */
package com.mobile.bizo.fiszki.invaders;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

public abstract class Spaceship extends TiledSprite {

    /**
     * These hold the constructor position, which resetPosition restores.
     */
    protected float startX, startY;
    protected AnimatedSprite hitAnimation;

    public Spaceship(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, TiledTextureRegion hitTiledRegion) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);

        startX = pX;
        startY = pY;

        // The hit effect is centred on the ship and then shifted 20 px left.
        hitAnimation = new AnimatedSprite((getWidth() - hitTiledRegion.getWidth()) / 2 - 20, (getHeight() - hitTiledRegion.getHeight()) / 2,
                hitTiledRegion, pVertexBufferObjectManager);
        hitAnimation.setVisible(false);
        attachChild(hitAnimation);
    }

    public void shoot(Weapon weapon, float direction) {
        // A negative direction fires from the left edge, any other from the right. The weapon is
        // centred on that edge and vertically on the ship.
        float startWeaponX = direction < 0 ? getX() : (getX() + getWidth());
        startWeaponX -= weapon.getWidth() / 2.f;

        // The shot flies until it is fully off the left side (x = -width) or reaches x=800, at
        // speed |direction|. For example, a ship at x=100, 60 wide, with a 20-wide weapon and
        // direction 300 starts the shot at 150.
        float endWeaponX = direction < 0 ? -weapon.getWidth() : 800;
        weapon.launch(startWeaponX, getY() + getHeight() / 2.f - weapon.getHeight() / 2.f, endWeaponX, Math.abs(direction));
    }

    public void resetPosition() {
        setPosition(startX, startY);
    }

    protected void hideHitAnimation() {
        hitAnimation.stopAnimation();
        hitAnimation.setVisible(false);
    }

    protected void startHitAnimation(final long[] pFrameDurations, final AnimatedSprite.IAnimationListener listener) {
        // Resetting to tile 0 makes a repeated hit start from the first frame.
        hitAnimation.setCurrentTileIndex(0);

        // The frames 0 to 23 play without looping, so pFrameDurations should hold one entry per
        // frame.
        hitAnimation.animate(pFrameDurations, 0, 23, false, new AnimatedSprite.IAnimationListener() {

            public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount) {
                pAnimatedSprite.setVisible(true);
                if (listener != null) {
                    listener.onAnimationStarted(pAnimatedSprite, pInitialLoopCount);
                }
            }

            public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount) {
                if (listener != null) {
                    listener.onAnimationLoopFinished(pAnimatedSprite, pRemainingLoopCount, pInitialLoopCount);
                }
            }

            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
                // The divisor uses integer division (24/2 = 12), so alpha = (20 - frame)/12,
                // clamped to 0..1. Frames up to 8 stay opaque, frame 14 gives 0.5, and frames from
                // 20 on are invisible.
                float alpha = MathUtils.bringToBounds(0, 1, (pFrameDurations.length - 4f - pNewFrameIndex) / (pFrameDurations.length / 2));
                Spaceship.this.setAlpha(alpha);
                if (listener != null) {
                    listener.onAnimationFrameChanged(pAnimatedSprite, pOldFrameIndex, pNewFrameIndex);
                }
            }

            public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                pAnimatedSprite.setVisible(false);
                // The ship stays hidden after a hit unless the forwarded listener makes it visible
                // again.
                Spaceship.this.setVisible(false);
                if (listener != null) {
                    listener.onAnimationFinished(pAnimatedSprite);
                }
            }

        });
    }

    public void hide() {
        setVisible(false);
    }
}
