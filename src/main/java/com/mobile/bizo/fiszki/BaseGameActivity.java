/*
 * Keeps one engine in step with the activity's lifecycle: mGameCreated and mGamePaused together
 * decide whether onSurfaceCreated, onResume or onPause starts or stops it, so start and stop run
 * only when the game's state changes. Subclasses supply the options, resources and scene through
 * the abstract hooks. The other methods pass through to the engine's managers and update thread,
 * or post toasts to the UI thread.
 */
package com.mobile.bizo.fiszki;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;

/**
 * Activity that runs one engine. onCreate makes the engine and the content view; the first time
 * the render surface is created, the resources, the scene and then onGameCreated follow. The
 * engine runs while the activity is resumed and the game is not paused.
 */
public abstract class BaseGameActivity extends AppLibraryActivity implements IRendererListener {

    /**
     * Set in onCreate; the getters and forwarding methods below dereference it, so they are usable
     * only after onCreate.
     */
    protected Engine mEngine;
    protected RenderSurfaceView mRenderSurfaceView;
    /**
     * True while the engine is stopped or not yet started; only onResumeGame clears it and only
     * onPauseGame sets it again after onCreate.
     */
    protected boolean mGamePaused;
    /**
     * Guards onSurfaceCreated so resources and the scene are built once, even when the render
     * surface is created again.
     */
    private boolean mGameCreated;

    public abstract EngineOptions onCreateEngineOptions();

    protected abstract void onCreateResources();

    protected abstract Scene onCreateScene();

    public Engine onCreateEngine(EngineOptions pEngineOptions) {
        return new Engine(pEngineOptions);
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // The game counts as paused until it has been created and the activity is resumed.
        mGamePaused = true;
        // The engine must exist before onSetContentView, which hands it to the surface view as its
        // renderer.
        mEngine = onCreateEngine(onCreateEngineOptions());
        onSetContentView();
    }

    protected void onSetContentView() {
        mRenderSurfaceView = new RenderSurfaceView(this);
        // The engine draws the frames and this activity hears the surface callbacks, which is how
        // onSurfaceCreated gets called.
        mRenderSurfaceView.setRenderer(mEngine, this);
        setContentView(mRenderSurfaceView, createSurfaceViewLayoutParams());
    }

    protected static FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    @Override
    public void onSurfaceCreated() {
        // A later surface creation skips this whole block, so resources are not loaded twice and
        // the scene is not replaced.
        if (!mGameCreated) {
            onCreateResources();
            mEngine.setScene(onCreateScene());
            // Set before onGameCreated and before the resume check, so an onResume arriving from
            // then on starts the game itself.
            mGameCreated = true;
            onGameCreated();

            // If the surface came before onResume, onResume starts the game instead.
            if (isResumed() && mGamePaused) {
                onResumeGame();
            }
        }
    }

    @Override
    public void onSurfaceChanged(int pWidth, int pHeight) {
    }

    public synchronized void onGameCreated() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the game is created this does nothing; onSurfaceCreated starts the engine once
        // the scene exists.
        if (mGameCreated && mGamePaused) {
            onResumeGame();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping only a created, running game means the engine is never stopped twice or before
        // it started.
        if (mGameCreated && !mGamePaused) {
            onPauseGame();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after the superclass teardown; the engine is not used by this class afterwards.
        mEngine.onDestroy();
    }

    /**
     * Synchronized on the activity like onPauseGame and onGameCreated, so the engine state and
     * mGamePaused change together for callers on other threads.
     */
    public synchronized void onResumeGame() {
        mEngine.start();
        mGamePaused = false;
    }

    public synchronized void onPauseGame() {
        mGamePaused = true;
        mEngine.stop();
    }

    public Engine getEngine() {
        return mEngine;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mEngine.getVertexBufferObjectManager();
    }

    public TextureManager getTextureManager() {
        return mEngine.getTextureManager();
    }

    public FontManager getFontManager() {
        return mEngine.getFontManager();
    }

    public ShaderProgramManager getShaderProgramManager() {
        return mEngine.getShaderProgramManager();
    }

    public SoundManager getSoundManager() {
        return mEngine.getSoundManager();
    }

    public MusicManager getMusicManager() {
        return mEngine.getMusicManager();
    }

    public void runOnUpdateThread(final Runnable pRunnable) {
        mEngine.runOnUpdateThread(pRunnable);
    }

    /**
     * The flag is passed straight to the engine, which decides what it means for a stopped engine.
     */
    public void runOnUpdateThread(final Runnable pRunnable, final boolean pOnlyWhenEngineRunning) {
        mEngine.runOnUpdateThread(pRunnable, pOnlyWhenEngineRunning);
    }

    public void toastOnUIThread(final String pText) {
        toastOnUIThread(pText, Toast.LENGTH_SHORT);
    }

    public void toastOnUIThread(final String pText, final int pDuration) {
        // Toasts must be made on the UI thread; posting there lets the update thread or any other
        // thread call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseGameActivity.this, pText, pDuration).show();
            }
        });
    }
}
