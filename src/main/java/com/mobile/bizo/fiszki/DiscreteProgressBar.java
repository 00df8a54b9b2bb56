/*
 * Draws a progress bar as a row, column or diagonal of separate item sprites, showing as many
 * filled items as the progress fraction covers. The constructor places each filled (primary)
 * sprite, hidden, over an optional empty (secondary) sprite at the same spot, and updateProgress
 * later swaps their visibility. A transparent background rectangle sized to the whole bar serves
 * as a colorable frame, and the stored width and height give the center used for flipping.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class DiscreteProgressBar extends IProgressEntity {
	private List<Sprite> primaryItems = new ArrayList<Sprite>();
	/**
	 * Stays null when no inactive regions are given; updateProgress checks for that before
	 * touching it.
	 */
	private List<Sprite> secondaryItems = null;
	private Rectangle background;
	private float width;
	private float height;
	private int itemsCount;

	public DiscreteProgressBar(float x, float y, float itemWidth, float itemHeight, int itemsCount, TextureRegion[] itemRegions, TextureRegion[] inactiveItemRegions, VertexBufferObjectManager pVertexBufferObject) {
		setPosition(x,y);
		
		this.itemsCount = itemsCount;
		
		// Placed 2 units up and left of the first item; its size is set after the loop with 4
		// added to each extent, so it frames the bar with a 2-unit margin on every side.
		background = new Rectangle(-2, -2, 4, 4, pVertexBufferObject);
		background.setColor(Color.TRANSPARENT);
		attachChild(background);
		
		if(inactiveItemRegions != null) {
			secondaryItems = new ArrayList<Sprite>();
		}
		
		float newX = 0;
		float newY = 0;
		int primaryRegionsIndex = 0;
		int secondaryRegionsIndex = 0;
		// Each step moves by both itemWidth and itemHeight, so a zero for one of them keeps items
		// in a single row or column, and two nonzero values give a diagonal. Regions are reused
		// cyclically: with 3 regions and 5 items, the items use regions 0, 1, 2, 0, 1.
		for(int i = 0; i<itemsCount; i++) {
			Sprite primaryItem = new Sprite(newX, newY, itemRegions[primaryRegionsIndex], pVertexBufferObject);
			// Every item starts empty: primaries hidden, secondaries shown.
			primaryItem.setVisible(false);
			attachChild(primaryItem);
			primaryItems.add(primaryItem);
			
			if(inactiveItemRegions != null) {
				Sprite secondaryItem = new Sprite(newX, newY, inactiveItemRegions[secondaryRegionsIndex], pVertexBufferObject);
				secondaryItem.setVisible(true);
				attachChild(secondaryItem);
				secondaryItems.add(secondaryItem);
				
				secondaryRegionsIndex++;
				secondaryRegionsIndex %= inactiveItemRegions.length;
			}
			
			newX += itemWidth;
			newY += itemHeight;
			
			primaryRegionsIndex++;
			primaryRegionsIndex %= itemRegions.length;
		}
		
		// On a stepped axis the extent is the stepped total, e.g. 5 items of width 20 give 100; on
		// the axis with a zero step the first region's size is used instead.
		width = itemWidth == 0 ? itemRegions[0].getWidth() : newX; // support for vertical progress bars (itemWidth == 0)
		height = itemHeight == 0 ? itemRegions[0].getHeight() : newY; // support for horizontal progress bars (itemHeight == 0)
		
		background.setSize(width + 4, height + 4);
	}

	public DiscreteProgressBar(float x, float y, float itemWidth, float itemHeight, int itemsCount, TextureRegion pItemRegion,TextureRegion pInactiveItemRegion, VertexBufferObjectManager pVertexBufferObject) {
		this(x, y, itemWidth, itemHeight, itemsCount, new TextureRegion[] {pItemRegion}, pInactiveItemRegion == null ? null : new TextureRegion[] {pInactiveItemRegion}, pVertexBufferObject);
	}

	@Override
	public void updateProgress(float percent) {
		// Percent is a 0..1 fraction and is rounded, not truncated: 0.45 with 10 items gives 4.5,
		// rounded to 5, so items 0 to 4 show filled.
		int activeItemsCount = Math.round(percent * itemsCount);
		for(int i = 0; i<itemsCount; i++) {
			boolean isActiveItem = activeItemsCount > i;
			primaryItems.get(i).setVisible(isActiveItem);
			
			if(secondaryItems != null) {
				secondaryItems.get(i).setVisible(!isActiveItem);
			}
		}
	}

	public void setFlippedHorizontal(boolean pFlippedHorizontalEnabled) {
		// Scaling by -1 around the bar's center mirrors it in place instead of around its origin.
		setScaleCenterX(width / 2.0f);
		setScaleX(pFlippedHorizontalEnabled ? -1 : 1);
	}
	
	public void setFlippedVertical(boolean pFlippedVerticalEnabled) {
		setScaleCenterY(height / 2.0f);
		setScaleY(pFlippedVerticalEnabled ? -1 : 1);
	}
	
	public void setBackgroundColor(final Color color)
	{
		background.setColor(color);
	}
}
