/*
 * A projectile sprite that a MoveXModifier flies horizontally. On every update it reports its
 * position to an OnPositionUpdate listener, and it reports again when the flight ends. It also
 * carries a type, an owning pool and an active flag, which WeaponsPool maintains. hide cancels the
 * flight and stops updates until the next launch.
 */
package com.mobile.bizo.fiszki.invaders;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class Weapon extends Sprite {

    enum WeaponType {
        PLAYER, ENEMY;
    }

    /**
     * The listener gets a position report on every update and one call when the flight completes.
     */
    interface OnPositionUpdate {

        void onCurrentPositionUpdate(Weapon weapon, float pX, float pY);

        void onFlyFinished(Weapon weapon);
    }

    private WeaponType type;
    private WeaponsPool pool;
    /**
     * The flag is true while the weapon is handed out by its pool and false after it is recycled.
     */
    private boolean active;
    private IEntityModifier flyModifier;
    private OnPositionUpdate positionListener;

    public Weapon(ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, WeaponType type) {
        super(0, 0, pTextureRegion, pVertexBufferObjectManager);

        this.type = type;
    }

    public void setPositionListener(OnPositionUpdate positionListener) {
        this.positionListener = positionListener;
    }

    public WeaponType getType() {
        return type;
    }

    public void setType(WeaponType type) {
        this.type = type;
    }

    public WeaponsPool getPool() {
        return pool;
    }

    public void setPool(WeaponsPool pool) {
        this.pool = pool;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void launch(float startX, float startY, float endX, float speedX) {
        // Updates must be switched back on here because hide() disables them, and without updates
        // the modifier would never advance.
        setIgnoreUpdate(false);
        setPosition(startX, startY);

        // Duration is distance over speed: flying from 150 to 800 at 300 px/s takes 650/300 ≈ 2.17
        // s. A speed of zero makes the duration infinite.
        float timeSeconds = Math.abs(startX - endX) / speedX;

        flyModifier = new MoveXModifier(timeSeconds, startX, endX, new IEntityModifier.IEntityModifierListener() {

            @Override
            public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
                // The weapon becomes visible only when the modifier actually starts.
                setVisible(true);
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
                // The field is cleared before the listener is notified, so if the listener calls
                // hide(), hide() does not try to unregister the finished modifier.
                flyModifier = null;
                if (positionListener != null)
                    positionListener.onFlyFinished(Weapon.this);
            }
        });
        registerEntityModifier(flyModifier);
    }

    public void hide() {
        // The guard leaves a weapon that isn't flying untouched, apart from hiding it.
        if (flyModifier != null) {
            unregisterEntityModifier(flyModifier);
            flyModifier = null;
        }

        setVisible(false);
        // Ignoring updates also stops onManagedUpdate, so hidden weapons send no more position
        // reports.
        setIgnoreUpdate(true);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        // Calling super first lets the modifier move the sprite before its position is reported.
        super.onManagedUpdate(pSecondsElapsed);
        if (positionListener != null) {
            positionListener.onCurrentPositionUpdate(this, getX(), getY());
        }
    }
}
