/*
 * Pools snake pieces of one type and texture so pieces can be reused as the snake moves. Recycling
 * detaches a piece from the scene and resets its fading, and obtaining a piece turns its updates
 * back on.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

import com.mobile.bizo.fiszki.snake.SnakePart.SnakePartType;

public class SnakePartPool extends GenericPool<SnakePart> {

	protected SnakePartType type;

	protected TiledTextureRegion textureRegion;
	protected VertexBufferObjectManager vboManager;

	public SnakePartPool(TiledTextureRegion textureRegionBody, VertexBufferObjectManager vboManager, SnakePartType type) {
		this.textureRegion = textureRegionBody;
		this.vboManager = vboManager;
		this.type = type;
	}

	@Override
	protected SnakePart onAllocatePoolItem() {
		return new SnakePart(0, 0, 0, textureRegion, vboManager, type);
	}

	@Override
	protected void onHandleRecycleItem(final SnakePart part) {
		part.detachSelf();
		part.clear();
		// A recycled piece also stops receiving updates while it sits in the pool.
		part.setIgnoreUpdate(true);
		super.onHandleRecycleItem(part);
	}

	@Override
	protected void onHandleObtainItem(final SnakePart part) {
		// Turns updates back on, since recycling turned them off.
		part.setIgnoreUpdate(false);
		super.onHandleObtainItem(part);
	}

}
