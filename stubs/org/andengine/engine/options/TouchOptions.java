package org.andengine.engine.options;

/**
 * Stand-in for the AndEngine 2D engine's TouchOptions (no drawing): the settings are only kept.
 */
public class TouchOptions {
	private boolean mNeedsMultiTouch;

	public TouchOptions setNeedsMultiTouch(final boolean pNeedsMultiTouch) {
		this.mNeedsMultiTouch = pNeedsMultiTouch;
		return this;
	}
}
