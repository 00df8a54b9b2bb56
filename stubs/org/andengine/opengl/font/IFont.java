package org.andengine.opengl.font;

/**
 * Stand-in for the AndEngine 2D engine's font interface: what text layout needs, the height of one
 * line and the width of a line of text (sum of glyph advances), in pixels.
 */
public interface IFont {
	public float getLineHeight();

	public float getTextWidth(final CharSequence pText);
}
