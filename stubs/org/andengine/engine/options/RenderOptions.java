package org.andengine.engine.options;

/**
 * Stand-in for the AndEngine 2D engine's RenderOptions (no drawing): the settings are only kept.
 */
public class RenderOptions {
	private boolean mDithering;

	public RenderOptions setDithering(final boolean pDithering) {
		this.mDithering = pDithering;
		return this;
	}
}
