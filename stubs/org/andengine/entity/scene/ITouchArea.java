package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for the AndEngine 2D engine's ITouchArea (no drawing): contains() takes scene
 * coordinates; onAreaTouched() gets the point in the area's local coordinates and returns true to
 * consume the event.
 */
public interface ITouchArea {
	public boolean contains(final float pX, final float pY);

	public float[] convertSceneToLocalCoordinates(final float pX, final float pY);

	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY);

	public interface ITouchAreaMatcher {
		public boolean matches(final ITouchArea pTouchArea);
	}
}
