package org.andengine.util;

/**
 * Stand-in for the AndEngine 2D engine's HorizontalAlign (no drawing).
 */
public enum HorizontalAlign {
	LEFT, CENTER, RIGHT;
}
