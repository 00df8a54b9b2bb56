/*
 * Draws a platform sprite with a filling sprite over it. updateProgress shows only the bottom part
 * of the filling, in proportion to a fraction. It starts at 0, so nothing of the filling is shown
 * until the first update.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.IProgressEntity;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Progressometer extends IProgressEntity {

	private ClippableSprite filling;
	private Sprite place;
	private Sprite indicator;

	public Progressometer(float x, float y, ITextureRegion platformRegion, ITextureRegion indicatorRegion, ITextureRegion fillingRegion,
			HorizontalAlign align, VertexBufferObjectManager vertexBufferObjectManager, float parentScaleX, float parentScaleY) {
		super(x, y);

		place = new Sprite(0, 0, platformRegion, vertexBufferObjectManager);
		attachChild(place);

		// The reciprocals of the parent scale factors are handed to ClippableSprite along with the
		// region.
		filling = new ClippableSprite(0, 0, fillingRegion, vertexBufferObjectManager, 1f / parentScaleX, 1f / parentScaleY);
		attachChild(filling);

		updateProgress(0);
	}

	@Override
	public void updateProgress(float progressFraction) {
		// The height is rounded to whole units. For a height of 200 and progress 0.25, clipHeight
		// is 50, so the area starts at y=150 and is 50 high: the bottom quarter.
		float clipHeight = Math.round(progressFraction * filling.getHeight());
		filling.setClippedArea(0, filling.getHeight() - clipHeight, filling.getWidth(), clipHeight);
	}
}
