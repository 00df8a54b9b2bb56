/*
 * Pools bug sprites of a single BugType, building each one from the pool's shared texture regions
 * and vertex buffer manager. A sprite is hidden and cleaned both when it is handed out and when it
 * is returned, so callers receive an invisible, reset sprite either way.
 */
package com.mobile.bizo.fiszki.bugs;

import com.mobile.bizo.fiszki.AllRecyclableGenericPool;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class BugsPool extends AllRecyclableGenericPool<BugSprite> {

	private TiledTextureRegion bugTextureRegion;
	private TiledTextureRegion plusAnimationTextureRegion;
	private TiledTextureRegion minusAnimationTextureRegion;

	private VertexBufferObjectManager vboManager;

	private BugSprite.BugType type;

	public BugsPool(TiledTextureRegion bugTextureRegion, TiledTextureRegion plusAnimationTextureRegion, TiledTextureRegion minusAnimationTextureRegion, VertexBufferObjectManager vboManager, BugSprite.BugType type) {
		this.bugTextureRegion = bugTextureRegion;
		this.plusAnimationTextureRegion = plusAnimationTextureRegion;
		this.minusAnimationTextureRegion = minusAnimationTextureRegion;
		this.vboManager = vboManager;
		this.type = type;
	}

	public BugSprite.BugType getType() {
		return type;
	}

	@Override
	protected BugSprite onAllocatePoolItem() {
		// Each sprite gets its own deep copies of the three regions, so tile changes on one sprite
		// do not show on another. The sprite is also given this pool.
		return new BugSprite(0f, 0f, bugTextureRegion.deepCopy(), vboManager, plusAnimationTextureRegion.deepCopy(), minusAnimationTextureRegion.deepCopy(), type, this);
	}

	@Override
	protected void onHandleObtainItem(BugSprite pItem) {
		pItem.setVisible(false);
		pItem.clean();
		super.onHandleObtainItem(pItem);
	}

	@Override
	protected void onHandleRecycleItem(BugSprite pItem) {
		pItem.setVisible(false);
		pItem.clean();
	}

}
