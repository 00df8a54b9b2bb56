package org.andengine.opengl.texture.region;

/**
 * Stand-in for the AndEngine 2D engine's texture region: position and size in its texture (nothing is
 * drawn, so only the size matters: it is the size of the image the region was made from).
 */
public class TextureRegion implements ITextureRegion {
	protected float mTextureX;
	protected float mTextureY;
	protected float mTextureWidth;
	protected float mTextureHeight;

	public TextureRegion(final float pTextureX, final float pTextureY, final float pTextureWidth, final float pTextureHeight) {
		this.setTexturePosition(pTextureX, pTextureY);
		this.setTextureSize(pTextureWidth, pTextureHeight);
	}

	@Override
	public float getWidth() {
		return this.mTextureWidth;
	}

	@Override
	public float getHeight() {
		return this.mTextureHeight;
	}

	public void setTexturePosition(final float pTextureX, final float pTextureY) {
		this.mTextureX = pTextureX;
		this.mTextureY = pTextureY;
	}

	public void setTextureSize(final float pTextureWidth, final float pTextureHeight) {
		this.mTextureWidth = pTextureWidth;
		this.mTextureHeight = pTextureHeight;
	}

	@Override
	public TextureRegion deepCopy() {
		return new TextureRegion(this.mTextureX, this.mTextureY, this.mTextureWidth, this.mTextureHeight);
	}
}
