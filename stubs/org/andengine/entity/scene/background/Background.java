package org.andengine.entity.scene.background;

import org.andengine.util.color.Color;

/**
 * Stand-in for the AndEngine 2D engine's Background (no drawing): only keeps its colour.
 */
public class Background implements IBackground {
	private final Color mColor = new Color(0, 0, 0, 1);

	public Background(final Color pColor) {
		this(pColor.getRed(), pColor.getGreen(), pColor.getBlue());
	}

	public Background(final float pRed, final float pGreen, final float pBlue) {
		this.mColor.set(pRed, pGreen, pBlue, 1);
	}
}
