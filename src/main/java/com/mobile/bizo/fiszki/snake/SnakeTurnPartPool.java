/*
 * Pool that reuses SnakeTurnPart sprites, all built from one shared texture region, vertex buffer
 * manager and part type. Recycled parts are detached, cleared and frozen, and obtained parts
 * resume updating.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

public class SnakeTurnPartPool extends GenericPool<SnakeTurnPart> {
	protected TiledTextureRegion textureRegion;
	protected VertexBufferObjectManager vboManager;
	protected SnakePart.SnakePartType type;
	
	public SnakeTurnPartPool(TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, SnakePart.SnakePartType type) {
		super();
		this.textureRegion = pTiledTextureRegion;
		this.vboManager = pVertexBufferObjectManager;
		this.type = type;
	}

	@Override
	protected SnakeTurnPart onAllocatePoolItem() {
		return new SnakeTurnPart(0, 0, 0, textureRegion, vboManager, type);
	}
	
	@Override
	protected void onHandleRecycleItem(final SnakeTurnPart pItem) {
		// Detaching first takes the idle part out of its parent so it is no longer drawn, and
		// ignoring updates stops it running update handlers until it is obtained again.
		pItem.detachSelf();
		pItem.clear();
		pItem.setIgnoreUpdate(true);
		super.onHandleRecycleItem(pItem);
	}
	
	@Override
	protected void onHandleObtainItem(final SnakeTurnPart pItem) {
		// This undoes the freeze from recycling, so a reused part animates and updates like a new
		// one.
		pItem.setIgnoreUpdate(false);
		super.onHandleObtainItem(pItem);
	}
}
