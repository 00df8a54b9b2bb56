package org.andengine.opengl.texture.atlas.bitmap.source;

import org.andengine.opengl.texture.atlas.ITextureAtlasSource;

/**
 * Stand-in for the AndEngine 2D engine's bitmap atlas source: an image whose size is read from its
 * header (decode bounds only; no pixels are kept).
 */
public interface IBitmapTextureAtlasSource extends ITextureAtlasSource {
}
