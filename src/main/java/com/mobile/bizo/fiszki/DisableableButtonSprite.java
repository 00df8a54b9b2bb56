/*
 * A ButtonSprite that, by default, does not react to touches while disabled. Its constructors pass
 * their arguments unchanged to the matching ButtonSprite constructors, which cover normal, pressed
 * and disabled texture regions, a tiled region, and the variants with or without a click listener.
 * The only added behaviour is the touch guard. Setting handleTouchWhenDisabled to true restores
 * the base handling for a disabled button, which then receives its touch events again.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class DisableableButtonSprite extends ButtonSprite {
	/**
	 * Default false: touches on a disabled button are not handled.
	 */
	private boolean handleTouchWhenDisabled = false;
	
	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, ITextureRegion pPressedTextureRegion, ITextureRegion pDisabledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
		super(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pDisabledTextureRegion, pVertexBufferObjectManager, pOnClickListener);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, ITextureRegion pPressedTextureRegion, ITextureRegion pDisabledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pDisabledTextureRegion, pVertexBufferObjectManager);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, ITextureRegion pPressedTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager,
			OnClickListener pOnClickListener) {
		super(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pVertexBufferObjectManager, pOnClickListener);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, ITextureRegion pPressedTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pVertexBufferObjectManager);
	}

	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
		super(pX, pY, pNormalTextureRegion, pVertexBufferObjectManager, pOnClickListener);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITextureRegion pNormalTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pNormalTextureRegion, pVertexBufferObjectManager);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, pOnClickListener);
	}
	
	public DisableableButtonSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}
	
	/**
	 * Returning false reports the touch as not handled. AndEngine can then pass it on to other
	 * touch areas instead of the button taking it.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// An enabled button always takes the base path. A disabled one does so only when the flag
		// is set.
		if(!isEnabled() && !handleTouchWhenDisabled) {
			return false;
		}
		
		return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
	}

	public boolean isHandleTouchWhenDisabled() {
		return handleTouchWhenDisabled;
	}

	public void setHandleTouchWhenDisabled(boolean handleTouchWhenDisabled) {
		this.handleTouchWhenDisabled = handleTouchWhenDisabled;
	}
}
