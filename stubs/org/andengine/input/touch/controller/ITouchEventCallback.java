package org.andengine.input.touch.controller;

import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for the AndEngine 2D engine's ITouchEventCallback (no drawing): receives the touch events
 * a touch controller delivers (in surface coordinates).
 */
public interface ITouchEventCallback {
	public boolean onTouchEvent(final TouchEvent pSurfaceTouchEvent);
}
