/*
 * Draws a texture sprite over an invisible rectangle that serves as its touch region, with insets
 * letting the tappable area differ from the drawn image.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class HUDElement extends Entity {

	private Sprite element;
	private Rectangle touchArea;
	
	public HUDElement(float posX, float posY, ITextureRegion tr, RectF insets, VertexBufferObjectManager vbom) {
		super(posX, posY);
		
		// For example, a 100-pixel-wide texture with left inset 10 and right inset 5 gives a
		// rectangle at x 10 that is 95 wide.
		touchArea = new Rectangle(insets.left, insets.top, tr.getWidth() - insets.left + insets.right, tr.getHeight() - insets.top + insets.bottom, vbom);
		touchArea.setColor(Color.TRANSPARENT);
		attachChild(touchArea);
		
		element = new Sprite(0, 0, tr, vbom);
		attachChild(element);
	}
	
	public ITouchArea getTouchArea(){
		return touchArea;
	}
}
