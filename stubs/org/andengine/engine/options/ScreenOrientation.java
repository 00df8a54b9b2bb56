package org.andengine.engine.options;

/**
 * Stand-in for the AndEngine 2D engine's ScreenOrientation (no drawing).
 */
public enum ScreenOrientation {
	/**
	 * AndEngine also has portrait and sensor orientations.
	 */
	LANDSCAPE_FIXED;
}
