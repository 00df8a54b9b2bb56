package org.andengine.opengl.texture.atlas.buildable;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.ITextureAtlas.ITextureAtlasStateListener;
import org.andengine.opengl.texture.atlas.ITextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder.TextureAtlasBuilderException;

/**
 * Stand-in for the AndEngine 2D engine's buildable atlas: collects sources; build() has the builder
 * place all sources added since the last clear into the wrapped atlas, which then uploads again if it
 * is loaded (even when nothing was placed).
 */
public class BuildableTextureAtlas<S extends ITextureAtlasSource, T extends ITextureAtlas<S>> {
	protected final T mTextureAtlas;
	protected final List<S> mTextureAtlasSources = new ArrayList<S>();

	public BuildableTextureAtlas(final T pTextureAtlas) {
		this.mTextureAtlas = pTextureAtlas;
	}

	public void addTextureAtlasSource(final S pTextureAtlasSource) {
		this.mTextureAtlasSources.add(pTextureAtlasSource);
	}

	public BuildableTextureAtlas<S, T> build(final ITextureAtlasBuilder<S, T> pTextureAtlasBuilder) throws TextureAtlasBuilderException {
		this.mTextureAtlas.clearTextureAtlasSources();
		// The list is kept, so every build re-places all sources; AndEngine empties it after
		// building.
		pTextureAtlasBuilder.build(this.mTextureAtlas, this.mTextureAtlasSources);
		this.mTextureAtlas.setUpdateOnHardwareNeeded();
		return this;
	}

	public void clearTextureAtlasSources() {
		this.mTextureAtlasSources.clear();
		this.mTextureAtlas.clearTextureAtlasSources();
	}

	public void load() {
		this.mTextureAtlas.load();
	}

	public void setTextureAtlasStateListener(final ITextureAtlasStateListener<S> pTextureAtlasStateListener) {
		this.mTextureAtlas.setTextureAtlasStateListener(pTextureAtlasStateListener);
	}
}
