/*
 * A pool of animated sprites built from one tiled texture region. Each sprite is attached to the
 * parent once, when allocated, and is hidden rather than detached when recycled.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimationsPool extends AllRecyclableGenericPool<AnimatedSprite> {

	private TiledTextureRegion textureRegion;
	private VertexBufferObjectManager vboManager;
	private IEntity parent;
	private float scale;
	
	public AnimationsPool(TiledTextureRegion textureRegion, VertexBufferObjectManager vboManager, IEntity parent, float scale) {
		this.textureRegion = textureRegion;
		this.vboManager = vboManager;
		this.parent = parent;
		this.scale = scale;
	}
	
	@Override
	protected AnimatedSprite onAllocatePoolItem() {
		// Each sprite gets its own copy of the region instead of sharing one instance.
		AnimatedSprite reusableSprite = new AnimatedSprite(0, 0, textureRegion.deepCopy(), vboManager);
		reusableSprite.setVisible(false);
		// The scale center at the origin makes scaling grow from the top-left, so the position the
		// caller sets stays the top-left corner.
		reusableSprite.setScaleCenter(0, 0);
		reusableSprite.setScale(scale);
		parent.attachChild(reusableSprite);
		return reusableSprite;
	}
	
	@Override
   protected void onHandleRecycleItem(AnimatedSprite reusableSprite) {
		// Stops at tile 0 and skips updates, so idle hidden sprites do no animation work.
		reusableSprite.stopAnimation(0);
		reusableSprite.setIgnoreUpdate(true);
		reusableSprite.setVisible(false);
   }
	
	@Override
   protected void onHandleObtainItem(AnimatedSprite reusableSprite) {
		// Re-enables updates but leaves the sprite hidden; the caller must make it visible. super
		// records it as used.
		reusableSprite.setIgnoreUpdate(false);
		super.onHandleObtainItem(reusableSprite);
   }

}
