/*
 * Button sprite whose hit test uses a separate transparent child rectangle instead of the sprite's
 * own bounds, so the touch area can be grown or shrunk around the button.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

/**
 * ButtonSprite extended by clickable area. Click area is always rectangular.
 * 
 */
public class ExtendedButtonSprite extends ButtonSprite {

	/**
	 * A child of the button, so its position is relative to the button's top-left; it has zero
	 * size until setClickArea is called.
	 */
	private Rectangle clickArea;

	public ExtendedButtonSprite(float pX, float pY, ITextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener onClickListener) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager, onClickListener);
		initClickArea();
	}

	public ExtendedButtonSprite(float pX, float pY, ITiledTextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener onClickListener) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager, onClickListener);
		initClickArea();
	}

	private void initClickArea() {
		clickArea = new Rectangle(0, 0, 0, 0, getVertexBufferObjectManager());
		clickArea.setColor(Color.TRANSPARENT);
		attachChild(clickArea);
	}

	/**
	 * Sets clickable area in relative position: left, up is negative, right, down is positive.
	 * 
	 * <br/><br/>Standard button size: 100x100, and:<br/>
	 * setClickArea ( -20, -20, 20, 20 );<br/>
	 * gives: 140x140 area. <br/><br/>
	 * 
	 */
	public void setClickArea(float relativeLeft, float relativeUp, float relativeRight, float relativeDown) {
		clickArea.setPosition(relativeLeft, relativeUp);

		// Adds the right and down extensions and subtracts the left and up ones: an 80x40 button
		// with (-10, 0, 10, 0) gets a 100x40 area starting 10 units to its left.
		float width = getWidth() + relativeRight - relativeLeft;
		float height = getHeight() + relativeDown - relativeUp;
		clickArea.setSize(width, height);
	}

	@Override
	public boolean contains(float pX, float pY) {
		// A hidden button never reports a hit, whatever its click area.
		if (!isVisible()) {
			return false;
		}

		// Hit-testing is delegated entirely to the click area, so space outside the sprite can
		// count and parts of the sprite outside the area do not.
		return clickArea.contains(pX, pY);
	}
}
