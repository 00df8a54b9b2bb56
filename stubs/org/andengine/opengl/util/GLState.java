package org.andengine.opengl.util;

/**
 * Stand-in for the AndEngine 2D engine's OpenGL state: nothing is drawn, so the matrix calls that
 * drawing overrides make are inert.
 */
public class GLState {
	private final float[] mModelViewProjectionGLMatrix = new float[16];

	public float[] getModelViewProjectionGLMatrix() {
		return this.mModelViewProjectionGLMatrix;
	}

	/**
	 * Ignored here; AndEngine translates the model-view matrix.
	 */
	public void translateModelViewGLMatrixf(final float pX, final float pY, final float pZ) {
	}

	public void rotateModelViewGLMatrixf(final float pAngle, final float pX, final float pY, final float pZ) {
	}
}
