package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.BitmapFactory;

/**
 * Stand-in helper for the AndEngine 2D engine's bitmap atlas sources: name and decoded size of an image
 * (0x0 when it could not be decoded).
 */
public abstract class BaseBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final String mName;
	private final int mTextureWidth;
	private final int mTextureHeight;

	protected BaseBitmapTextureAtlasSource(final String pName, final BitmapFactory.Options pDecodedBounds) {
		this.mName = pName;
		this.mTextureWidth = Math.max(pDecodedBounds.outWidth, 0);
		this.mTextureHeight = Math.max(pDecodedBounds.outHeight, 0);
	}

	protected static BitmapFactory.Options boundsOptions() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		return options;
	}

	@Override
	public int getTextureWidth() {
		return this.mTextureWidth;
	}

	@Override
	public int getTextureHeight() {
		return this.mTextureHeight;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.mName + ")";
	}
}
