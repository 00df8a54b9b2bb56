package org.andengine.opengl.texture.region;

/**
 * Stand-in for the AndEngine 2D engine's texture region: a rectangle of a texture whose size is the
 * size of the image placed there (no OpenGL, no pixels).
 */
public interface ITextureRegion {
	public float getWidth();

	public float getHeight();

	public ITextureRegion deepCopy();
}
