package org.andengine.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.andengine.engine.Engine;

/**
 * Stand-in for the AndEngine 2D engine's RenderSurfaceView (no drawing): a GLSurfaceView that never
 * gets a GL renderer or thread. setRenderer keeps the engine and the listener; once the view is
 * attached to a window it calls, on the main thread, onSurfaceCreated() and onSurfaceChanged() with its
 * size, and again onSurfaceChanged() on every size change. Its size goes to the engine for touch
 * mapping, and its touch events go to the engine.
 */
public class RenderSurfaceView extends GLSurfaceView {
	private Engine mEngine;
	private IRendererListener mRendererListener;
	private boolean mSurfaceCreated;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public void setRenderer(final Engine pEngine, final IRendererListener pRendererListener) {
		this.mEngine = pEngine;
		this.mRendererListener = pRendererListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.post(new Runnable() {
			@Override
			public void run() {
				if(!RenderSurfaceView.this.isAttachedToWindow() || RenderSurfaceView.this.mSurfaceCreated || RenderSurfaceView.this.mRendererListener == null) {
					return;
				}
				RenderSurfaceView.this.mSurfaceCreated = true;
				RenderSurfaceView.this.mRendererListener.onSurfaceCreated();
				RenderSurfaceView.this.onSurfaceSize(RenderSurfaceView.this.getWidth(), RenderSurfaceView.this.getHeight());
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		this.mSurfaceCreated = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if(this.mSurfaceCreated) {
			this.onSurfaceSize(pWidth, pHeight);
		}
	}

	private void onSurfaceSize(final int pWidth, final int pHeight) {
		if(this.mEngine != null) {
			this.mEngine.setSurfaceSize(pWidth, pHeight);
		}
		this.mRendererListener.onSurfaceChanged(pWidth, pHeight);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		return (this.mEngine != null) && this.mEngine.onTouch(this, pMotionEvent);
	}

	/* No GL thread: the surface and lifecycle calls GLSurfaceView forwards to it are dropped. */

	@Override
	public void surfaceCreated(final SurfaceHolder pHolder) {
	}

	@Override
	public void surfaceChanged(final SurfaceHolder pHolder, final int pFormat, final int pWidth, final int pHeight) {
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder pHolder) {
	}

	@Override
	public void surfaceRedrawNeeded(final SurfaceHolder pHolder) {
	}

	@Override
	public void surfaceRedrawNeededAsync(final SurfaceHolder pHolder, final Runnable pFinishDrawing) {
		pFinishDrawing.run();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
