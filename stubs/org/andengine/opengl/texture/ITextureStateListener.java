package org.andengine.opengl.texture;

/**
 * Stand-in for the AndEngine 2D engine's texture state listener.
 */
public interface ITextureStateListener {
	public void onLoadedToHardware(final ITexture pTexture);

	public void onUnloadedFromHardware(final ITexture pTexture);
}
