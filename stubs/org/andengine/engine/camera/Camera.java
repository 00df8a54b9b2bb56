package org.andengine.engine.camera;

/**
 * Stand-in for the AndEngine 2D engine's Camera (no drawing): the scene rectangle shown on the
 * surface; touches are mapped from the surface into it.
 */
public class Camera {
	private final float mXMin;
	private final float mYMin;
	private final float mWidth;
	private final float mHeight;
	private float mZNear = -1;
	private float mZFar = 1;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mXMin = pX;
		this.mYMin = pY;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getXMin() {
		return this.mXMin;
	}

	public float getYMin() {
		return this.mYMin;
	}

	public float getWidth() {
		return this.mWidth;
	}

	public float getHeight() {
		return this.mHeight;
	}

	/**
	 * These are only stored here, while AndEngine uses them for its projection.
	 */
	public void setZClippingPlanes(final float pNearZ, final float pFarZ) {
		this.mZNear = pNearZ;
		this.mZFar = pFarZ;
	}
}
