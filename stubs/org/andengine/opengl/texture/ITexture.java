package org.andengine.opengl.texture;

/**
 * Stand-in for the AndEngine 2D engine's texture interface: a texture of a given size that is never
 * uploaded anywhere (no OpenGL).
 */
public interface ITexture {
	public int getWidth();

	public int getHeight();

	public void load();

	public void setUpdateOnHardwareNeeded();
}
