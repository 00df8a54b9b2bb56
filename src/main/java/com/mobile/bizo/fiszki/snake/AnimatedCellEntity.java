package com.mobile.bizo.fiszki.snake;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * An animated sprite of one cell's size that stands on a board cell of a layer; the cell (x, y)
 * is drawn at (x * width, y * height) in its parent.
 */
public abstract class AnimatedCellEntity extends AnimatedSprite implements ICellEntity {

	protected int mCellX;
	protected int mCellY;
	protected int layer;

	public AnimatedCellEntity(int pCellX, int pCellY, int pWidth, int pHeight, int pLayer, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		// The pixel position is cell times cell size; with 32x32 cells, cell (3, 2) is drawn at
		// (96, 64).
		super(pCellX * pWidth, pCellY * pHeight, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
		this.mCellX = pCellX;
		this.mCellY = pCellY;
		this.layer = pLayer;
	}

	public int getCellX() {
		return mCellX;
	}

	public int getCellY() {
		return mCellY;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Takes both cell and layer from the other entity, so this one then stands where it does.
	 */
	public void setCell(ICellEntity cellEntityObj) {
		setCell(cellEntityObj.getCellX(), cellEntityObj.getCellY(), cellEntityObj.getLayer());
	}

	public void setCell(int x, int y, int layer) {
		this.mCellX = x;
		this.mCellY = y;
		this.layer = layer;
		// Uses the current width and height, so a resized sprite is placed on a grid of its new
		// size.
		setPosition(x * getWidth(), y * getHeight());
	}

	public boolean isInSameCell(ICellEntity obj) {
		// Entities on different layers never share a cell, even at the same x and y.
		return obj.getLayer() == layer && obj.getCellX() == mCellX && obj.getCellY() == mCellY;
	}
}
