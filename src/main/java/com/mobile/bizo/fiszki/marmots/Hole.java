/*
 * Animated hole sprite that opens by playing its tiles once from tile 0 and closes by shrinking
 * and fading through one reused pair of scale and alpha modifiers. Tile 0 is taken as the closed
 * state.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Hole extends AnimatedSprite
{
	private ScaleModifier hideScaleModifier = new ScaleModifier(1, 1, 0);
	private AlphaModifier hideAlphaModifier = new AlphaModifier(1, 1, 0);
	private ParallelEntityModifier hideModifier = new ParallelEntityModifier(hideScaleModifier, hideAlphaModifier);

	public Hole(float x, float y, ITiledTextureRegion tiledTextureRegion, VertexBufferObjectManager vertexBufferObjectManager)
	{
		super(x, y, tiledTextureRegion, vertexBufferObjectManager);
		// Lets the finished modifier remove itself, so hide can register it again next time.
		hideModifier.setAutoUnregisterWhenFinished(true);
	}

	/**
	 * Any tile past 0 counts as open, including a hole that is still opening.
	 */
	public boolean isShowed()
	{
		return getCurrentTileIndex() > 0;
	}

	public void show(float duration, IAnimationListener listener)
	{
		// Stops any fade still running and restores the scale and alpha that hide left at 0.
		unregisterEntityModifier(hideModifier);
		setCurrentTileIndex(0);
		setScale(1);
		setAlpha(1);
		// Each frame gets duration*1000/tiles ms; e.g. 0.5 s with 5 tiles gives 100 ms each, and
		// the listener is told when the animation ends.
		animate((long) (duration * 1000 / getTileCount()), false, listener);
	}

	public void hide(float duration)
	{
		// Both modifiers are reset to the new duration, going from 1 to 0, and the parallel
		// wrapper is reset so it can run again.
		hideScaleModifier.reset(duration, 1, 0);
		hideAlphaModifier.reset(duration, 1, 0);
		hideModifier.reset();
		registerEntityModifier(hideModifier);
	};

	public void hideInstantly()
	{
		unregisterEntityModifier(hideModifier);
		// Returning to tile 0 makes isShowed false; scale and alpha are left as they are until
		// show restores them.
		stopAnimation(0);
	}
}
