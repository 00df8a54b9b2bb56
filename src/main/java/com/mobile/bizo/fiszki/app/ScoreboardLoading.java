/*
 * Semi-transparent dark overlay with a centered sprite that spins one full turn per second,
 * looping while shown. It starts hidden. start shows it and restarts the spin, and stop halts the
 * spin and hides it.
 */
package com.mobile.bizo.fiszki.app;

import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ScoreboardLoading extends Rectangle {

	private Sprite loadingAnimation;
	
	private RotationModifier rotationModifier;
	private LoopEntityModifier loopModifier;

	public ScoreboardLoading(float x, float y, float width, float height, ITextureRegion loadingAnimationTexture, VertexBufferObjectManager vboManager) {
		super(x, y, width, height, vboManager);
		setColor(0.2f, 0.2f, 0.2f, 0.5f);

		loadingAnimation = new Sprite((width - loadingAnimationTexture.getWidth()) / 2, (height - loadingAnimationTexture.getHeight()) / 2, loadingAnimationTexture, vboManager);
		attachChild(loadingAnimation);
		
		rotationModifier = new RotationModifier(1.0f, 0, 360);
		loopModifier = new LoopEntityModifier(rotationModifier);

		setVisible(false);
	}
	
	public void start() {
		// Unregistering before re-registering keeps repeated start calls from attaching the loop
		// twice. The reset makes the spin begin again from 0 degrees.
		loadingAnimation.unregisterEntityModifier(loopModifier);
		loopModifier.reset();
		loadingAnimation.registerEntityModifier(loopModifier);
		
		setVisible(true);
	}
	
	public void stop() {
		loadingAnimation.unregisterEntityModifier(loopModifier);
		
		setVisible(false);
	}
}
