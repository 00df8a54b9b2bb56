package org.andengine.engine;

import java.util.ArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.controller.ITouchController;
import org.andengine.input.touch.controller.ITouchEventCallback;
import org.andengine.input.touch.controller.MultiTouchController;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Stand-in for the AndEngine 2D engine's Engine (no drawing, no update thread). While started it ticks
 * on the main Looper: a Handler message every TICK_MILLISECONDS that measures the time since the
 * previous tick (SystemClock.uptimeMillis) and calls onUpdate(nanoseconds), which runs, in order, the
 * touch controller (queued touch events reach the scene), the runOnUpdateThread queue, the engine's
 * update handlers and the scene's update. Runnables posted with pOnlyWhenEngineRunning false run on
 * the same Looper even while the engine is stopped. Touches (surface pixels) are mapped onto the
 * camera (the surface is stretched over it) before they reach the scene.
 */
public class Engine implements ITouchEventCallback, View.OnTouchListener {
	public static final long TICK_MILLISECONDS = 16;

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final ShaderProgramManager mShaderProgramManager = new ShaderProgramManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final MusicManager mMusicManager = new MusicManager();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ITouchController mTouchController;
	private Scene mScene;
	private Vibrator mVibrator;
	private volatile boolean mRunning;
	private long mLastTick;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if(!Engine.this.mRunning) {
				return;
			}
			final long now = SystemClock.uptimeMillis();
			final long elapsed = now - Engine.this.mLastTick;
			Engine.this.mLastTick = now;
			try {
				// Elapsed time comes in whole milliseconds, so a 16 ms gap arrives as 16,000,000
				// ns; AndEngine's Engine measures its ticks with System.nanoTime instead.
				Engine.this.onUpdate(elapsed * 1000000L);
			} catch(final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if(Engine.this.mRunning) {
				Engine.this.mHandler.removeCallbacks(this);
				Engine.this.mHandler.postDelayed(this, TICK_MILLISECONDS);
			}
		}
	};

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
		this.mCamera = pEngineOptions.getCamera();
		this.setTouchController(new MultiTouchController());
	}

	public synchronized void start() {
		if(!this.mRunning) {
			this.mRunning = true;
			this.mLastTick = SystemClock.uptimeMillis();
			this.mHandler.removeCallbacks(this.mTick);
			this.mHandler.postDelayed(this.mTick, TICK_MILLISECONDS);
		}
	}

	public synchronized void stop() {
		if(this.mRunning) {
			this.mRunning = false;
			this.mHandler.removeCallbacks(this.mTick);
		}
	}

	public void onDestroy() {
		// Only stops the ticking; AndEngine's onDestroy also ends its update thread and has its
		// managers release what they hold.
		this.stop();
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public ShaderProgramManager getShaderProgramManager() {
		return this.mShaderProgramManager;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}

	public ITouchController getTouchController() {
		return this.mTouchController;
	}

	public void setTouchController(final ITouchController pTouchController) {
		this.mTouchController = pTouchController;
		this.mTouchController.setTouchEventCallback(this);
	}

	public boolean enableVibrator(final Context pContext) {
		this.mVibrator = (Vibrator) pContext.getSystemService(Context.VIBRATOR_SERVICE);
		return this.mVibrator != null;
	}

	public void vibrate(final long pMilliseconds) throws IllegalStateException {
		if(this.mVibrator == null) {
			throw new IllegalStateException("You need to enable the Vibrator before you can use it!");
		}
		this.mVibrator.vibrate(pMilliseconds);
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.runOnUpdateThread(pRunnable, true);
	}

	/** With pOnlyWhenEngineRunning the runnable waits for the next update of the running engine. */
	public void runOnUpdateThread(final Runnable pRunnable, final boolean pOnlyWhenEngineRunning) {
		if(pOnlyWhenEngineRunning) {
			synchronized(this.mUpdateThreadRunnables) {
				this.mUpdateThreadRunnables.add(pRunnable);
			}
		} else {
			this.mHandler.post(pRunnable);
		}
	}

	/** Called by the RenderSurfaceView with its size in pixels. */
	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mSurfaceWidth = pSurfaceWidth;
		this.mSurfaceHeight = pSurfaceHeight;
	}

	@Override
	public boolean onTouch(final View pView, final MotionEvent pSurfaceMotionEvent) {
		if(this.mRunning) {
			this.mTouchController.onHandleMotionEvent(pSurfaceMotionEvent);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final TouchEvent pSurfaceTouchEvent) {
		final Scene scene = this.mScene;
		if(scene == null) {
			return false;
		}
		final float scaleX = (this.mSurfaceWidth > 0) ? this.mCamera.getWidth() / this.mSurfaceWidth : 1;
		final float scaleY = (this.mSurfaceHeight > 0) ? this.mCamera.getHeight() / this.mSurfaceHeight : 1;
		final TouchEvent sceneTouchEvent = new TouchEvent(this.mCamera.getXMin() + pSurfaceTouchEvent.getX() * scaleX, this.mCamera.getYMin() + pSurfaceTouchEvent.getY() * scaleY, pSurfaceTouchEvent.getAction(), pSurfaceTouchEvent.getPointerID());
		// The scene gets the touch directly; AndEngine's Engine first offers it to the camera's
		// HUD and passes it to the scene only when the HUD does not handle it.
		return scene.onSceneTouchEvent(sceneTouchEvent);
	}

	public void onUpdate(final long pNanosecondsElapsed) throws InterruptedException {
		final float secondsElapsed = pNanosecondsElapsed / 1000000000f;
		this.mTouchController.onUpdate(secondsElapsed);
		final Runnable[] runnables;
		synchronized(this.mUpdateThreadRunnables) {
			runnables = this.mUpdateThreadRunnables.toArray(new Runnable[this.mUpdateThreadRunnables.size()]);
			this.mUpdateThreadRunnables.clear();
		}
		for(final Runnable runnable : runnables) {
			runnable.run();
		}
		for(final IUpdateHandler updateHandler : this.mUpdateHandlers.toArray(new IUpdateHandler[this.mUpdateHandlers.size()])) {
			if(this.mUpdateHandlers.contains(updateHandler)) {
				updateHandler.onUpdate(secondsElapsed);
			}
		}
		this.onUpdateScene(secondsElapsed);
	}

	protected void onUpdateScene(final float pSecondsElapsed) {
		if(this.mScene != null) {
			this.mScene.onUpdate(pSecondsElapsed);
		}
	}
}
