package org.andengine.opengl.texture.atlas.bitmap.source;

import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Stand-in for the AndEngine 2D engine's asset bitmap source: the size of an image in the assets. A
 * missing or unreadable asset is logged and has size 0x0 (its load is reported failed on upload).
 */
public class AssetBitmapTextureAtlasSource extends BaseBitmapTextureAtlasSource {
	private AssetBitmapTextureAtlasSource(final String pAssetPath, final BitmapFactory.Options pDecodedBounds) {
		super(pAssetPath, pDecodedBounds);
	}

	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath) {
		final BitmapFactory.Options options = boundsOptions();
		try (InputStream in = pAssetManager.open(pAssetPath)) {
			BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed loading bitmap asset: " + pAssetPath, e);
		}
		return new AssetBitmapTextureAtlasSource(pAssetPath, options);
	}
}
