/*
 * Scrolls a cloud strip made of two copies of one texture placed side by side. Each copy moves
 * right by one texture width, and startFlowing loops that move forever, so the strip repeats with
 * no gap. The speed argument is passed to MoveXModifier as its duration, so it is the number of
 * seconds per cycle.
 */
package com.mobile.bizo.fiszki.bomber;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Custom, endlessly scrolling clouds
 * */
public class FlowingClouds extends Entity {

	private Sprite[] clouds = new Sprite[2];
	private MoveXModifier[] moveModifiers = new MoveXModifier[2];

	public FlowingClouds(float x, float y, float speed, ITextureRegion cloudRegion, VertexBufferObjectManager vertexBufferObjectManager) {
		super(x, y);
		// The first copy starts one width to the left. For a width of 100, the copies sit at -100
		// and 0 and slide to 0 and 100, then jump back.
		float start = -cloudRegion.getWidth();
		for (int i = 0; i < clouds.length; i++) {
			clouds[i] = new Sprite(start, 0, cloudRegion, vertexBufferObjectManager);
			moveModifiers[i] = new MoveXModifier(speed, start, start + cloudRegion.getWidth());

			attachChild(clouds[i]);
			start += cloudRegion.getWidth();
		}
	}

	public void startFlowing() {
		// Clearing first keeps repeated calls from stacking a second loop on each sprite.
		stopFlowing();
		for (int i = 0; i < clouds.length; i++) {
			clouds[i].registerEntityModifier(new LoopEntityModifier(moveModifiers[i]));
		}
	}

	public void stopFlowing() {
		for (int i = 0; i < clouds.length; i++) {
			clouds[i].clearEntityModifiers();
		}
	}
}
