package org.andengine.entity.sprite;

import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Stand-in for the AndEngine 2D engine's ButtonSprite (no drawing). Tiles 0, 1 and 2 show the normal,
 * pressed and disabled states (a missing tile shows the normal one). It consumes every touch:
 * ACTION_DOWN presses it; ACTION_CANCEL or a touch outside it releases it; ACTION_UP while pressed
 * releases it and clicks. A disabled button neither presses nor clicks.
 */
public class ButtonSprite extends TiledSprite {
	private boolean mEnabled = true;
	private State mState = State.NORMAL;
	private OnClickListener mOnClickListener;

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pNormalTextureRegion, pVertexBufferObjectManager, (OnClickListener) null);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		this(pX, pY, new Tiles(pNormalTextureRegion), pVertexBufferObjectManager, pOnClickListener);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final ITextureRegion pPressedTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pVertexBufferObjectManager, (OnClickListener) null);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final ITextureRegion pPressedTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		this(pX, pY, new Tiles(pNormalTextureRegion, pPressedTextureRegion), pVertexBufferObjectManager, pOnClickListener);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final ITextureRegion pPressedTextureRegion, final ITextureRegion pDisabledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pDisabledTextureRegion, pVertexBufferObjectManager, null);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final ITextureRegion pPressedTextureRegion, final ITextureRegion pDisabledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		this(pX, pY, new Tiles(pNormalTextureRegion, pPressedTextureRegion, pDisabledTextureRegion), pVertexBufferObjectManager, pOnClickListener);
	}

	public ButtonSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, null);
	}

	public ButtonSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
		this.mOnClickListener = pOnClickListener;
		this.changeState(State.NORMAL);
	}

	public boolean isEnabled() {
		return this.mEnabled;
	}

	public void setEnabled(final boolean pEnabled) {
		this.mEnabled = pEnabled;
		if(pEnabled && this.mState == State.DISABLED) {
			this.changeState(State.NORMAL);
		} else if(!pEnabled) {
			this.changeState(State.DISABLED);
		}
	}

	public void setOnClickListener(final OnClickListener pOnClickListener) {
		this.mOnClickListener = pOnClickListener;
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		if(!this.isEnabled()) {
			this.changeState(State.DISABLED);
		} else if(pSceneTouchEvent.isActionDown()) {
			this.changeState(State.PRESSED);
		} else if(pSceneTouchEvent.isActionCancel() || !this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
			this.changeState(State.NORMAL);
		} else if(pSceneTouchEvent.isActionUp() && this.mState == State.PRESSED) {
			this.changeState(State.NORMAL);
			if(this.mOnClickListener != null) {
				this.mOnClickListener.onClick(this, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		}
		return true;
	}

	private void changeState(final State pState) {
		this.mState = pState;
		this.setCurrentTileIndex((pState.mTileIndex < this.getTileCount()) ? pState.mTileIndex : State.NORMAL.mTileIndex);
	}

	private enum State {
		NORMAL(0), PRESSED(1), DISABLED(2);

		private final int mTileIndex;

		private State(final int pTileIndex) {
			this.mTileIndex = pTileIndex;
		}
	}

	public interface OnClickListener {
		public void onClick(final ButtonSprite pButtonSprite, final float pTouchAreaLocalX, final float pTouchAreaLocalY);
	}

	/** The separately given state regions as the tiles of one region. */
	private static class Tiles implements ITiledTextureRegion {
		private final ITextureRegion[] mTextureRegions;

		Tiles(final ITextureRegion... pTextureRegions) {
			this.mTextureRegions = pTextureRegions;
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

		@Override
		public Tiles deepCopy() {
			final ITextureRegion[] copies = new ITextureRegion[this.mTextureRegions.length];
			for(int i = 0; i < copies.length; i++) {
				copies[i] = this.mTextureRegions[i].deepCopy();
			}
			return new Tiles(copies);
		}
	}
}
