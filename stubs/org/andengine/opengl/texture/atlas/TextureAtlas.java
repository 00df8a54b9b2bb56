package org.andengine.opengl.texture.atlas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.Texture;

/**
 * Stand-in for the AndEngine 2D engine's texture atlas: keeps its sources (a source must lie inside the
 * atlas). On upload each source is reported loaded, or failed when its image could not be decoded.
 */
public abstract class TextureAtlas<T extends ITextureAtlasSource> extends Texture implements ITextureAtlas<T> {
	protected final List<T> mTextureAtlasSources = new ArrayList<T>();
	private ITextureAtlasStateListener<T> mTextureAtlasStateListener;

	protected TextureAtlas(final int pWidth, final int pHeight) {
		super(pWidth, pHeight);
	}

	@Override
	public void addTextureAtlasSource(final T pTextureAtlasSource, final int pTextureX, final int pTextureY) {
		if (pTextureX < 0 || pTextureY < 0 || pTextureX + pTextureAtlasSource.getTextureWidth() > this.mWidth || pTextureY + pTextureAtlasSource.getTextureHeight() > this.mHeight) {
			throw new IllegalArgumentException(pTextureAtlasSource + " does not fit at (" + pTextureX + "," + pTextureY + ") in a " + this.mWidth + "x" + this.mHeight + " atlas");
		}
		// The position is only checked; the library also stores it on the source.
		this.mTextureAtlasSources.add(pTextureAtlasSource);
		this.setUpdateOnHardwareNeeded();
	}

	@Override
	public void clearTextureAtlasSources() {
		this.mTextureAtlasSources.clear();
	}

	@Override
	public void setTextureAtlasStateListener(final ITextureAtlasStateListener<T> pTextureAtlasStateListener) {
		this.mTextureAtlasStateListener = pTextureAtlasStateListener;
		this.mTextureStateListener = pTextureAtlasStateListener;
	}

	@Override
	protected void writeTextureToHardware() {
		final ITextureAtlasStateListener<T> listener = this.mTextureAtlasStateListener;
		if (listener == null) {
			return;
		}
		for (final T source : new ArrayList<T>(this.mTextureAtlasSources)) {
			// No bitmap is decoded: positive size counts as loaded, where the library reports
			// failure when decoding fails.
			if (source.getTextureWidth() > 0 && source.getTextureHeight() > 0) {
				listener.onTextureAtlasSourceLoaded(this, source);
			} else {
				listener.onTextureAtlasSourceLoadExeption(this, source, new IOException("Could not decode " + source));
			}
		}
	}
}
