package org.andengine.opengl.texture.region;

/**
 * Stand-in for the AndEngine 2D engine's tiled texture region: a grid of equal tiles, indexed row by
 * row; the region's own size is the size of one tile.
 */
public interface ITiledTextureRegion extends ITextureRegion {
	public int getTileCount();

	public ITextureRegion getTextureRegion(final int pTileIndex);

	public float getWidth(final int pTileIndex);

	public float getHeight(final int pTileIndex);

	@Override
	public ITiledTextureRegion deepCopy();
}
