package org.andengine.opengl.view;

/**
 * Stand-in for the AndEngine 2D engine's IRendererListener (no drawing, no GL thread): told on the
 * main thread when the RenderSurfaceView's surface exists and when its size (pixels) is known or
 * changes.
 */
public interface IRendererListener {
	/**
	 * AndEngine passes a GLState here; this stub passes none.
	 */
	public void onSurfaceCreated();

	public void onSurfaceChanged(final int pWidth, final int pHeight);
}
