/*
 * Shows progress as several sprites laid side by side, filling them from left to right. The fill
 * width is progress times the total width: parts wholly inside it are drawn at full size, the part
 * where it ends is scaled down in X, and later parts are scaled to zero.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.IProgressEntity;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MultiPartsProgressBar extends IProgressEntity {
	private List<Sprite> parts = new ArrayList<Sprite>();
	private float width = 0;

	public MultiPartsProgressBar(float x, float y, VertexBufferObjectManager pVBOM, TextureRegion... regions) {
		super(x, y);
		
		for(TextureRegion region : regions) {
			Sprite sprite = new Sprite(width, 0, region, pVBOM);
			// Scaling from the left edge keeps each part's left side fixed as it shrinks.
			sprite.setScaleCenter(0, sprite.getHeight() / 2);
			parts.add(sprite);
			attachChild(sprite);
			
			width += sprite.getWidth();
		}
		
		updateProgress(0);
	}
	
	@Override
	public void updateProgress(float progress) {
		// Progress is a fraction; with parts 100 and 50 wide, 0.5 gives 75, so the first part
		// scales to 0.75 and the second to 0.
		float maxProgressWidth = width * progress;
		
		for(Sprite part : parts) {
			if(part.getWidth() < maxProgressWidth) {
				part.setScaleX(1);
				maxProgressWidth -= part.getWidth();
			} else {
				part.setScaleX(maxProgressWidth / part.getWidth());
				maxProgressWidth = 0;
			}
		}
	}

}
