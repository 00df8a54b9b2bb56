/*
 * A pickup sprite that flies left from its launch point, spinning, until it is fully past the left
 * edge, and then hides itself. The isFlying flag tracks launch and hide, and getSave captures the
 * flag with the position in a Serializable snapshot. On every update it reports its position to an
 * optional listener. The pool number is fixed at construction and only returned.
 */
package com.mobile.bizo.fiszki.invaders;

import java.io.Serializable;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class WeaponUpgrade extends Sprite {

    interface OnPositionUpdate {

        void onCurrentPositionUpdate(float pX, float pY);
    }

    /**
     * The snapshot holds the flying flag and position as final fields, fixed when it is created.
     */
    static class WeaponUpgradeSave implements Serializable {

        final boolean isFlying;
        final float x, y;

        public WeaponUpgradeSave(boolean isFlying, float x, float y) {
            super();
            this.isFlying = isFlying;
            this.x = x;
            this.y = y;
        }
    }

    private boolean isFlying;
    private int weaponPoolNumber;
    private IEntityModifier flyModifier;
    private OnPositionUpdate positionListener;

    public boolean isFlying() {
        return isFlying;
    }

    public WeaponUpgrade(ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, int weaponPoolNumber) {
        super(0, 0, pTextureRegion, pVertexBufferObjectManager);
        this.weaponPoolNumber = weaponPoolNumber;
        // The upgrade starts hidden, not updating and not flying until launch is called.
        hide();
    }

    public int getWeaponPoolNumber() {
        return weaponPoolNumber;
    }

    public void setPositionListener(OnPositionUpdate positionListener) {
        this.positionListener = positionListener;
    }

    public void launch(float startX, float startY, float speedX) {
        isFlying = true;
        setIgnoreUpdate(false);
        setPosition(startX, startY);

        // The distance to x = -width is startX + width. For example, startX 800, width 40 and
        // speed 200 give 840/200 = 4.2 s.
        float timeSeconds = (getWidth() + startX) / speedX;

        // The rotation and the movement share one duration, so the parallel modifier ends, and
        // hides the upgrade, as it leaves the screen.
        flyModifier = new ParallelEntityModifier(new IEntityModifier.IEntityModifierListener() {

            @Override
            public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
                setVisible(true);
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
                // The field is cleared first so that the hide() call below skips unregistering the
                // finished modifier.
                flyModifier = null;
                hide();
            }
        }, new RotationByModifier(timeSeconds, 360f / 4f * timeSeconds), new MoveXModifier(timeSeconds, startX, -getWidth()));

        registerEntityModifier(flyModifier);
    }

    public void hide() {
        if (flyModifier != null) {
            unregisterEntityModifier(flyModifier);
            flyModifier = null;
        }

        setVisible(false);
        setIgnoreUpdate(true);
        // Every hide clears the flag, whether the flight was cancelled or finished, so getSave
        // records false afterwards.
        isFlying = false;
    }

    public WeaponUpgradeSave getSave() {
        return new WeaponUpgradeSave(isFlying, getX(), getY());
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        // The position is read after super has applied this frame's modifiers.
        if (positionListener != null) {
            positionListener.onCurrentPositionUpdate(getX(), getY());
        }
    }
}
