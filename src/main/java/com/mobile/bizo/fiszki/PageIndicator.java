package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A row of tiled indicators centered on (x, y), with exactly one shown as selected.
 */
public class PageIndicator extends Entity {

	private TiledSprite[] indicators;
	private int currentPage;

	/**
	 * Creates PageIndicator for given number of pages.
	 * @param x the horizontal center of the PageIndicator
	 * @param y the vertical center of the PageIndicator
	 * @param numOfPages number of supported pages
	 * @param indicatorMargin margins between indicators
	 * @param indicatorRegions tiled region of a single indicator (tile 0 - unselected, tile 1 - selected)
	 * @param vbo vertex buffer object manager used by the indicator sprites
	 */
	public PageIndicator(float x, float y, int numOfPages, float indicatorMargin, TiledTextureRegion indicatorRegions, VertexBufferObjectManager vbo) {
		indicators = new TiledSprite[numOfPages];
		
		float xPos = 0;
		for (int i = 0; i < indicators.length; i++) {
			TiledSprite indicator = new TiledSprite(xPos, 0, indicatorRegions, vbo);
			indicators[i] = indicator;
			attachChild(indicator);			
			// The margin is added after every indicator, including the last one.
			xPos += indicator.getWidth() + indicatorMargin;
		}

		// The trailing margin is taken off before centering. E.g. 3 indicators 20 wide with margin
		// 10 give xPos 90, a width of 80, and a left edge at x-40.
		setPosition(x - (xPos - indicatorMargin)/2, y - indicatorRegions.getHeight()/2);
		// The first page starts selected, so numOfPages must be at least 1 or this throws.
		selectPage(0);
	}
	
	/**
	 * Selects given page
	 * @param pageNumber starting from zero
	 */
	public void selectPage(int pageNumber){
		if(pageNumber < 0 || pageNumber >= indicators.length){
			throw new IndexOutOfBoundsException("Given pageNumber=" + pageNumber + " is out of bounds");
		}
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setCurrentTileIndex(0);
		}
		
		indicators[pageNumber].setCurrentTileIndex(1);
		
		currentPage = pageNumber;
	}
	
	public void selectPreviousPage(){
		// Moving past either end is ignored here, while selectPage throws on an out-of-range page.
		if(currentPage > 0){
			selectPage(currentPage - 1);
		}
	}
	
	public void selectNextPage(){
		if(currentPage < indicators.length - 1){
			selectPage(currentPage + 1);
		}
	}
	
}
