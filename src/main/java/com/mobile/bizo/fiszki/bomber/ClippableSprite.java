/*
 * Draws a sprite only inside a rectangle, using the OpenGL scissor test. The rectangle is given in
 * the sprite's own coordinates through setClippedArea; at draw time it is moved by the sprite's
 * offset within the scene and scaled by the screen ratios into window pixels. Until setClippedArea
 * is called the area has zero size, so nothing is drawn.
 */
package com.mobile.bizo.fiszki.bomber;

import android.graphics.PointF;
import android.opengl.GLES20;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ClippableSprite extends Sprite {
	private float clipX;
	private float clipY;
	private float clipWidth;
	private float clipHeight;
	private float screenRatioX;
	private float screenRatioY;

	public ClippableSprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, float screenRatioX, float screenRatioY) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);

		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;

	}

	public void setClippedArea(float clipX, float clipY, float clipWidth, float clipHeight) {
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
	}

	/**
	 * Adds only x and y offsets, so scaling or rotation of ancestors is not taken into account.
	 */
	private PointF localToGlobal(IEntity localEntity) {
		IEntity currentBuilding = localEntity;
		PointF p = new PointF(currentBuilding.getX(), currentBuilding.getY());
		currentBuilding = currentBuilding.getParent();
		
		// sums the offsets of all ancestors except the root
		while(currentBuilding != null) {
			IEntity parent = currentBuilding.getParent();
			if(parent == null) {
				break;
			}
			p.x += currentBuilding.getX();
			p.y += currentBuilding.getY();
			currentBuilding = parent;
		}
		
		return p;
	}
	
	@Override
	protected void onManagedDraw(GLState pGLState, Camera pCamera) {
		
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		PointF pos = localToGlobal(this);

		// scissor box origin is bottom-left, so the y axis is flipped
		GLES20.glScissor(Math.round((pos.x + clipX) * screenRatioX), Math.round((480 - (pos.y + clipY + clipHeight)) * screenRatioY), 
				Math.round(clipWidth * screenRatioX), Math.round(clipHeight * screenRatioY));

		// Example: a sprite at (100, 50) with clip (0, 0, 200, 100) and ratios of 2 gives a box at
		// x 200, y (480 - 150) * 2 = 660, sized 400 by 200. The test is disabled after drawing so
		// later entities are not clipped.
		super.onManagedDraw(pGLState, pCamera);

		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}
