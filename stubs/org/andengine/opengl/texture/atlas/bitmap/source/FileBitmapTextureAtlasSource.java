package org.andengine.opengl.texture.atlas.bitmap.source;

import java.io.File;

import android.graphics.BitmapFactory;

/**
 * Stand-in for the AndEngine 2D engine's file bitmap source: the size of an image file (0x0 when it
 * cannot be decoded; its load is then reported failed on upload).
 */
public class FileBitmapTextureAtlasSource extends BaseBitmapTextureAtlasSource {
	private FileBitmapTextureAtlasSource(final File pFile, final BitmapFactory.Options pDecodedBounds) {
		super(pFile.getPath(), pDecodedBounds);
	}

	public static FileBitmapTextureAtlasSource create(final File pFile) {
		final BitmapFactory.Options options = boundsOptions();
		BitmapFactory.decodeFile(pFile.getPath(), options);
		return new FileBitmapTextureAtlasSource(pFile, options);
	}
}
