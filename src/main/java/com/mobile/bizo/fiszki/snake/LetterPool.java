/*
 * Pools Letter objects that share one set of textures, font and FreeCells. Obtained letters resume
 * updating; recycled letters are hidden and stop updating.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AllRecyclableGenericPool;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class LetterPool extends AllRecyclableGenericPool<Letter> {
	private Font font;
	private boolean freeCellsDuringRecycle;
	private VertexBufferObjectManager vboManager;
	private TiledTextureRegion lettersTextureRegion;
	private TiledTextureRegion animationTextureRegion;
	private FreeCells freeCells;

	public LetterPool(TiledTextureRegion lettersTextureRegion, TiledTextureRegion animationTextureRegion, Font font, VertexBufferObjectManager vboManager, FreeCells freeCells) {
		this.lettersTextureRegion = lettersTextureRegion;
		this.animationTextureRegion = animationTextureRegion;
		this.font = font;
		this.vboManager = vboManager;
		this.freeCells = freeCells;
	}

	@Override
	protected Letter onAllocatePoolItem()
	{
		// New letters start at column 0, row 0, layer 0 with the default 42 by 42 size.
		return new Letter(0, 0, 0, lettersTextureRegion, animationTextureRegion, font, vboManager);
	}

	@Override
	protected void onHandleObtainItem(Letter letter)
	{
		letter.setIgnoreUpdate(false);
		super.onHandleObtainItem(letter);
	}

	@Override
	protected void onHandleRecycleItem(Letter letter)
	{
		// A single recycle releases the letter's cell through hide(FreeCells); during
		// recycleAllItems the flag is set, so letters are only hidden and their cells stay
		// claimed.
		if(freeCellsDuringRecycle) {
			letter.hide();
		} else {
			letter.hide(freeCells);
		}
		// Stopping updates also halts any pending timer from hideLater.
		letter.setIgnoreUpdate(true);
		super.onHandleRecycleItem(letter);
	}
	
	@Override
	public synchronized void recycleAllItems() {
		freeCellsDuringRecycle = true;
		super.recycleAllItems();
		freeCellsDuringRecycle = false;
	}
}
