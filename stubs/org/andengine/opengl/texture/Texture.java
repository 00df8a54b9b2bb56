package org.andengine.opengl.texture;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AndEngine 2D engine's texture: no OpenGL. After load(), and after every change of a
 * loaded texture, the "upload" runs on the next pass of the main looper (the thread the engine ticks
 * on): the subclass's hook, then the state listener's onLoadedToHardware. Changes within one pass make
 * one upload.
 */
public abstract class Texture implements ITexture {
	protected final int mWidth;
	protected final int mHeight;
	protected ITextureStateListener mTextureStateListener;
	private boolean mLoaded;
	private boolean mUpdatePending;

	protected Texture(final int pWidth, final int pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public void load() {
		this.mLoaded = true;
		this.setUpdateOnHardwareNeeded();
	}

	@Override
	public void setUpdateOnHardwareNeeded() {
		if (this.mLoaded && !this.mUpdatePending) {
			this.mUpdatePending = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Texture.this.mUpdatePending = false;
					Texture.this.writeTextureToHardware();
					if (Texture.this.mTextureStateListener != null) {
						Texture.this.mTextureStateListener.onLoadedToHardware(Texture.this);
					}
				}
			});
		}
	}

	protected abstract void writeTextureToHardware();
}
