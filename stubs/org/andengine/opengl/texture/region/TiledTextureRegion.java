package org.andengine.opengl.texture.region;

/**
 * Stand-in for the AndEngine 2D engine's tiled texture region: one region per tile, indexed row by
 * row; getWidth()/getHeight() are those of tile 0.
 */
public class TiledTextureRegion implements ITiledTextureRegion {
	protected final TextureRegion[] mTextureRegions;

	public TiledTextureRegion(final TextureRegion... pTextureRegions) {
		this.mTextureRegions = pTextureRegions;
	}

	/** Splits the pixel rectangle (x, y, width, height) of a texture into columns x rows tiles. */
	public static TiledTextureRegion create(final int pTextureX, final int pTextureY, final int pTextureWidth, final int pTextureHeight, final int pTileColumns, final int pTileRows) {
		final TextureRegion[] regions = new TextureRegion[pTileColumns * pTileRows];
		final float tileWidth = pTextureWidth / pTileColumns;
		final float tileHeight = pTextureHeight / pTileRows;
		for (int row = 0; row < pTileRows; row++) {
			for (int column = 0; column < pTileColumns; column++) {
				regions[row * pTileColumns + column] = new TextureRegion(pTextureX + column * tileWidth, pTextureY + row * tileHeight, tileWidth, tileHeight);
			}
		}
		return new TiledTextureRegion(regions);
	}

	@Override
	public int getTileCount() {
		return this.mTextureRegions.length;
	}

	@Override
	public ITextureRegion getTextureRegion(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex];
	}

	@Override
	public float getWidth() {
		// This stub has no current tile index, so getWidth() and getHeight() always report tile 0,
		// unlike AndEngine's TiledTextureRegion, which reports the tile its current tile index
		// selects.
		return this.getWidth(0);
	}

	@Override
	public float getHeight() {
		return this.getHeight(0);
	}

	@Override
	public float getWidth(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex].getWidth();
	}

	@Override
	public float getHeight(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex].getHeight();
	}

	public void setTexturePosition(final int pTileIndex, final float pTextureX, final float pTextureY) {
		this.mTextureRegions[pTileIndex].setTexturePosition(pTextureX, pTextureY);
	}

	public void setTextureSize(final int pTileIndex, final float pTextureWidth, final float pTextureHeight) {
		this.mTextureRegions[pTileIndex].setTextureSize(pTextureWidth, pTextureHeight);
	}

	@Override
	public TiledTextureRegion deepCopy() {
		final TextureRegion[] regions = new TextureRegion[this.mTextureRegions.length];
		for (int i = 0; i < regions.length; i++) {
			regions[i] = this.mTextureRegions[i].deepCopy();
		}
		return new TiledTextureRegion(regions);
	}
}
