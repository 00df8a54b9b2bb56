/*
 * Draws a horizontal slider from a background sprite, an optional filling sprite and a tiled
 * indicator, and lets touches drag it. A ProgressIndicator drives it in both directions. It calls
 * updateProgress with a 0..1 fraction to move the indicator and stretch the filling. A touch turns
 * the local x position into a value and passes it to progressIndicator.setProgress, which then
 * calls updateProgress in turn. Only one pointer is tracked at a time.
 */
package com.mobile.bizo.fiszki;

import android.graphics.RectF;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ProgressBar extends IProgressEntity implements ITouchArea
{
	public static final float DISABLED_ALPHA = 0.6f;

	protected Sprite background;
	protected Sprite filling;
	protected TiledSprite indicator;

	protected RectF touchRect;

	private float[] coordinates = new float[2];

	protected boolean roundToInt;
	
	protected int touchPointerID = -1;
	protected boolean isEnabled = true;

	public ProgressBar(float pX, float pY, TextureRegion background, TextureRegion filling, TiledTextureRegion bar, VertexBufferObjectManager vboManager)
	{
		super(pX, pY);

		this.background = new Sprite(0, 0, background, vboManager);
		this.attachChild(this.background);

		if (filling != null)
		{
			// The filling is centred vertically in the background. Its scale centre sits on the
			// left edge, so setScaleX(progress) grows it rightwards from x = 0.
			this.filling = new Sprite(0, (background.getHeight() - filling.getHeight()) / 2f, filling, vboManager);
			this.filling.setScaleCenter(0, filling.getHeight() / 2f);
			this.attachChild(this.filling);
		}

		indicator = new TiledSprite(0, (background.getHeight() - bar.getHeight(0)) / 2f, bar, vboManager);
		this.attachChild(indicator);

		// The hit area extends half an indicator beyond every edge of the background, so the
		// indicator stays grabbable when it sits at 0 or 1.
		touchRect = new RectF(-indicator.getWidth() / 2f, -indicator.getHeight() / 2f, this.background.getWidth() + indicator.getWidth() / 2f, this.background.getHeight() + indicator.getHeight() / 2f);
		// roundToInt is still false here, so this call does not read progressIndicator.
		updateProgress(0);
	}

	public void setFillingOffset(float x, float y)
	{
		if (filling != null)
		{
			filling.setPosition(x, y);
		}
	}

	public Sprite getIndicator()
	{
		return indicator;
	}

	@Override
	public void updateProgress(float progress)
	{
		if (roundToInt)
		{
			// Snaps the fraction down to a whole step of maxProgress. With a max of 100, 0.237
			// gives (int) 23.7 = 23, which becomes 0.23.
			progress = ((int) (progress * progressIndicator.getMaxProgress())) / (float) progressIndicator.getMaxProgress();
		}

		if (filling != null)
		{
			filling.setScaleX(progress);
		}
		// Centres the indicator over the progress point. With a 200-wide background, a 20-wide
		// indicator and progress 0.5, x = 100 - 10 = 90.
		indicator.setX(progress * background.getWidth() - indicator.getWidth() / 2f);
	}

	@Override
	public boolean contains(float pX, float pY)
	{
		coordinates[0] = pX;
		coordinates[1] = pY;
		// Converts the scene point to this entity's local space in place, reusing the coordinates
		// array, before testing it against touchRect.
		getSceneToLocalTransformation().transform(coordinates);

		return touchRect.contains(coordinates[0], coordinates[1]);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
	{
		if (isEnabled)
		{
	    	int pointerID = pSceneTouchEvent.getPointerID();
	    	// An up or cancel from the tracked pointer ends tracking and still applies its final
	    	// position. An up from any other pointer is ignored.
	    	if (pointerID == touchPointerID && (pSceneTouchEvent.isActionCancel() || pSceneTouchEvent.isActionUp()))
	    	{
	    		// end tracking this touch
	    		touchPointerID = -1;
	    		updateProgressOnTouch(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY); 
	    	}
	    	else if (pSceneTouchEvent.isActionDown() || pSceneTouchEvent.isActionMove())
	    	{
	    		// A down or move from a second pointer is ignored while another pointer is
	    		// tracked.
	    		if (touchPointerID == -1 || touchPointerID == pointerID)
	    		{
	    			// start or continue tracking this touch
		        	touchPointerID = pointerID;
		        	updateProgressOnTouch(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
	    		}
	    	}
	    	// While enabled, every event reaching this area is reported as handled, including
	    	// ignored ones.
	    	return true;
		}

		return false;
	}

	private void updateProgressOnTouch(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
	{
		// Clamps the local x fraction to 0..1 and scales it to maxProgress. With a 200-wide
		// background, x = 250 gives 1.25, which is clamped to 1, so the value is set to the
		// maximum.
		float progress = Math.max(0, Math.min(1, pTouchAreaLocalX / background.getWidth()));
		progressIndicator.setProgress(progress * progressIndicator.getMaxProgress());
	}
	
	public boolean isTouched()
	{
		return touchPointerID != -1;
	}

	public void setEnabled(boolean enabled)
	{
		isEnabled = enabled;
		
		float alpha = enabled ? 1f : DISABLED_ALPHA;
		background.setAlpha(alpha);
		if (filling != null)
		{
			filling.setAlpha(alpha);
		}
		if (indicator.getTileCount() > 1)
		{
			// The first tile shows the enabled look and the second the disabled one. Single-tile
			// indicators keep their tile.
			indicator.setCurrentTileIndex(enabled == true ? 0 : 1);
		}
	}
	
	public boolean isRoundToInt()
	{
		return roundToInt;
	}
	
	public void setRoundToInt(boolean roundToInt)
	{
		this.roundToInt = roundToInt;
	}
}
