/*
 * A pool of Weapon sprites that all share one texture, one type and one listener. Each newly
 * allocated weapon is linked to this pool, starts hidden and inactive, and is attached to the
 * parent entity once. Recycling deactivates and hides a weapon, and obtaining marks it active
 * again.
 */
package com.mobile.bizo.fiszki.invaders;

import com.mobile.bizo.fiszki.AllRecyclableGenericPool;

import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class WeaponsPool extends AllRecyclableGenericPool<Weapon> {

    private IEntity parent;
    private ITextureRegion textureRegion;
    private VertexBufferObjectManager vboManager;
    private Weapon.WeaponType weaponType;
    private Weapon.OnPositionUpdate listener;

    public WeaponsPool(ITextureRegion textureRegion, VertexBufferObjectManager vboManager, IEntity parent, Weapon.WeaponType weaponType,
            Weapon.OnPositionUpdate listener) {
        super();
        this.textureRegion = textureRegion;
        this.vboManager = vboManager;
        this.parent = parent;
        this.weaponType = weaponType;
        this.listener = listener;
    }

    @Override
    protected Weapon onAllocatePoolItem() {
        // Every weapon the pool creates shares the texture, type and listener given to the
        // constructor.
        Weapon letter = new Weapon(textureRegion, vboManager, weaponType);
        letter.setPool(this);
        letter.setPositionListener(listener);
        // Running the recycle handling on a new weapon makes it start hidden, inactive and not
        // updating before its first obtain.
        onHandleRecycleItem(letter);
        // The weapon is attached only at allocation. Recycled weapons stay attached to the parent
        // and are just hidden.
        parent.attachChild(letter);
        return letter;
    }

    @Override
    protected void onHandleRecycleItem(Weapon weapon) {
        weapon.setActive(false);
        weapon.hide();
    }

    @Override
    protected void onHandleObtainItem(Weapon weapon) {
        // Activation happens here, but making the weapon visible is left to launch().
        weapon.setActive(true);
        super.onHandleObtainItem(weapon);
    }
}
