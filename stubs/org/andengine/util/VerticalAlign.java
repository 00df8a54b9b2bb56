package org.andengine.util;

/**
 * Stand-in for the AndEngine 2D engine's VerticalAlign (no drawing).
 */
public enum VerticalAlign {
	TOP, CENTER, BOTTOM;
}
