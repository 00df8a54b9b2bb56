package org.andengine.opengl.texture;

/**
 * Stand-in for the AndEngine 2D engine's texture filtering options: no OpenGL, so an option is only a
 * name.
 */
public class TextureOptions {
	public static final TextureOptions BILINEAR = new TextureOptions();
}
