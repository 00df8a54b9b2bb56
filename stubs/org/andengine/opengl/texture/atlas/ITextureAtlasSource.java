package org.andengine.opengl.texture.atlas;

/**
 * Stand-in for the AndEngine 2D engine's texture atlas source: an image of known pixel size to be
 * placed in an atlas.
 */
public interface ITextureAtlasSource {
	public int getTextureWidth();

	public int getTextureHeight();
}
