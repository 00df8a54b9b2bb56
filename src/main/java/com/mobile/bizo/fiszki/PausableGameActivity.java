/*
 * Abstract AndEngine activity base that adds a pause menu, a fixed-landscape 800x480 camera, a
 * pausable physics world and banner ad views over the render surface. All pausing goes through
 * setPaused, which updates the local flag, the base class's mGamePaused, the physics world and the
 * engine together. onPauseGame, onResumeGame and onBackPressed use the pauseable flag (set by any
 * pause), restored and isPauseAvailable to choose between showing the pause dialog and a plain
 * resume or back. The pause dialog is built once in onCreateDialog and refreshed on every show in
 * onPrepareDialog from the label strings and isExtraGameLaunched. RESTART_DIALOG re-launches the
 * activity through restartIntent and then ends the process.
 */
package com.mobile.bizo.fiszki;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;
import com.mobile.bizo.common.Util;

import java.util.Locale;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.view.RenderSurfaceView;

public abstract class PausableGameActivity extends BaseGameActivity {
    /**
     * Ids for the managed showDialog/dismissDialog calls, handled in onCreateDialog and
     * onPrepareDialog.
     */
    protected static final int PAUSE_DIALOG = 129321;
    protected static final int RESTART_DIALOG = 129322;
    /**
     * When true, onResumeGame resumes directly instead of showing the pause dialog.
     */
    protected boolean restored;

    /**
     * These labels are copied onto the pause buttons each time the dialog is prepared, so they
     * must be assigned before it is shown.
     */
    protected String resumeString;
    protected String restartString;
    protected String skipString;
    protected String menuString;

    /**
     * Kept so that hidePauseDialog can check isShowing before dismissing.
     */
    protected Dialog pauseDialog;

    protected void onPauseResumeButtonClicked() {
        // Dismissing also runs the dialog's dismiss listener, which unpauses unless the activity
        // is finishing or suspended. The explicit setPaused(false) unpauses in any case.
        dismissDialog(PAUSE_DIALOG);;
        setPaused(false);
    }

    protected void onPauseRestartButtonClicked() {
        dismissDialog(PAUSE_DIALOG);;
        // The game is restarted while the engine is still stopped, so that it starts again on the
        // restarted state.
        onRestartGame();
        setPaused(false);
    }

    protected void onPauseSkipButtonClicked() {
        dismissDialog(PAUSE_DIALOG);;
        resumeLearningGame();
        setPaused(false);
    }

    protected void onPauseMenuButtonClicked() {
        dismissDialog(PAUSE_DIALOG);;
        // No setPaused(false) here; what happens next is up to onGameExit.
        onGameExit();
    }

    /**
     * Hooks supplied by subclasses: restart, extra-game detection, skipping back to learning,
     * whether pausing is allowed now, the rate dialog (true when it was shown) and exiting.
     */
    protected abstract void onRestartGame();
    protected abstract boolean isExtraGameLaunched();
    protected abstract void resumeLearningGame();
    protected abstract boolean isPauseAvailable();
    protected abstract boolean showRateDialogIfPossible(boolean finish);
    public abstract void onGameExit();

    private RelativeLayout resumeLayout;
    private TextFitTextView pauseResumeText;

    private RelativeLayout restartLayout;
    private TextFitTextView pauseRestartText;

    private RelativeLayout skipLayout;
    private TextFitTextView pauseSkipText;

    private RelativeLayout menuLayout;
    private TextFitTextView pauseMenuText;

    /**
     * Groups the four button labels in one TextFitTextViewAggr.
     */
    protected TextFitTextViewAggr pauseTextsAggr;
    /**
     * The spacer whose layout weight onPrepareDialog changes to match the visible buttons.
     */
    private View pauseSeparator1;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PAUSE_DIALOG:
                // The dialog size is given in 800x480 camera units and converted to pixels.
                // Example: a 1600x960 screen gives a width ratio of 0.5, so the width is 632 px
                // and the height is 714 px.
                int width = (int)(316 / getWidthRatio());
                int height = (int)(357 / getHeightRatio());

                RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.pause, null);

                // The four buttons share the same child ids, so each lookup runs on its own
                // sub-layout to reach that button's icon, label and background.
                resumeLayout = (RelativeLayout) layout.findViewById(R.id.pause_resume);
                ImageView resumeIcon = (ImageView) resumeLayout.findViewById(R.id.pause_button_icon);
                resumeIcon.setImageResource(R.drawable.pause_button_resume);
                pauseResumeText = (TextFitTextView) resumeLayout.findViewById(R.id.pause_button_text);
                pauseResumeText.setMaxLines(1);
                ImageButton resumeButton = (ImageButton) resumeLayout.findViewById(R.id.pause_button_bg);
                resumeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPauseResumeButtonClicked();
                    }
                });
                // Click sounds are turned off for the pause buttons.
                resumeButton.setSoundEffectsEnabled(false);

                restartLayout = (RelativeLayout) layout.findViewById(R.id.pause_restart);
                ImageView restartIcon = (ImageView) restartLayout.findViewById(R.id.pause_button_icon);
                restartIcon.setImageResource(R.drawable.pause_button_restart);
                pauseRestartText = (TextFitTextView) restartLayout.findViewById(R.id.pause_button_text);
                pauseRestartText.setMaxLines(1);
                ImageButton restartButton = (ImageButton) restartLayout.findViewById(R.id.pause_button_bg);
                restartButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPauseRestartButtonClicked();
                    }
                });
                restartButton.setSoundEffectsEnabled(false);

                skipLayout = (RelativeLayout) layout.findViewById(R.id.pause_skip);
                ImageView skipIcon = (ImageView) skipLayout.findViewById(R.id.pause_button_icon);
                skipIcon.setImageResource(R.drawable.pause_button_skip);
                pauseSkipText = (TextFitTextView) skipLayout.findViewById(R.id.pause_button_text);
                pauseSkipText.setMaxLines(1);
                ImageButton skipButton = (ImageButton) skipLayout.findViewById(R.id.pause_button_bg);
                skipButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPauseSkipButtonClicked();
                    }
                });
                skipButton.setSoundEffectsEnabled(false);

                menuLayout = (RelativeLayout) layout.findViewById(R.id.pause_menu);
                ImageView menuIcon = (ImageView) menuLayout.findViewById(R.id.pause_button_icon);
                menuIcon.setImageResource(R.drawable.pause_button_menu);
                pauseMenuText = (TextFitTextView) menuLayout.findViewById(R.id.pause_button_text);
                pauseMenuText.setMaxLines(1);
                ImageButton menuButton = (ImageButton) menuLayout.findViewById(R.id.pause_button_bg);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPauseMenuButtonClicked();
                    }
                });
                menuButton.setSoundEffectsEnabled(false);

                // The labels are left empty here; onPrepareDialog fills them on every show.
                pauseTextsAggr = new TextFitTextViewAggr(50);
                pauseTextsAggr.addView(pauseResumeText);
                pauseTextsAggr.addView(pauseRestartText);
                pauseTextsAggr.addView(pauseSkipText);
                pauseTextsAggr.addView(pauseMenuText);

                pauseSeparator1 = layout.findViewById(R.id.pause_separator1);

                this.pauseDialog = new Dialog(this);
                // A transparent window with no title, so that only the inflated layout's own
                // graphics appear.
                pauseDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Taps outside do not close the dialog. The back key can still cancel it, which
                // also goes through the dismiss listener.
                pauseDialog.setCanceledOnTouchOutside(false);
                pauseDialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
                // Every dismissal reaches this listener. onPauseGame sets gameSuspended before
                // calling hidePauseDialog, so the check below keeps the engine stopped in that
                // case.
                pauseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Avoids restarting the engine while the activity is shutting down or paused.
                        if (!isFinishing() && !gameSuspended) {
                            setPaused(false);
                        }
                    }
                });

                return pauseDialog;
            case RESTART_DIALOG:
                // The dialog has only a positive button, so the user can only close it by
                // restarting.
                return new AlertDialog.Builder(this)
                        .setTitle("Restart")
                        .setMessage("Application is unstable, it must be restarted.")
                        .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                // Relaunches the copied start intent one second later with a
                                // non-waking RTC alarm, then ends the process at once.
                                am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

                                System.exit(-1);
                            }
                        }).create();
        }
        // Any other id is left to the base implementation.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every display of the managed dialog, so labels and visibility always reflect
        // the current state.
        if (id == PAUSE_DIALOG) {
            pauseResumeText.setText(resumeString);
            pauseRestartText.setText(restartString);
            pauseSkipText.setText(skipString);
            pauseMenuText.setText(menuString);

            boolean extraGame = isExtraGameLaunched();

            // In an extra game only Resume and Skip are visible; otherwise Resume, Restart and
            // Menu are visible.
            restartLayout.setVisibility(extraGame ? View.GONE : View.VISIBLE);
            skipLayout.setVisibility(extraGame ? View.VISIBLE : View.GONE);
            menuLayout.setVisibility(extraGame ? View.GONE : View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pauseSeparator1.getLayoutParams();
            // The spacer weight is 39 with the two extra-game buttons and 9 with the three normal
            // ones.
            layoutParams.weight = extraGame ? 39f : 9f;
            pauseSeparator1.setLayoutParams(layoutParams);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    // ---------------------------------------------

    private Camera camera;

    /**
     * Null until onCreateScene has run.
     */
    public PausablePhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }

    public Camera getCamera() {
        return camera;
    }

    private PendingIntent restartIntent;
    private PausablePhysicsWorld physicsWorld;

    /**
     * Hook that runs before super.onCreate, that is, before the content view is set up.
     */
    protected void beforeOnSetContentView() {

    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Swaps the values so that width is always the longer side, to match LANDSCAPE_FIXED.
        // Example: 720x1280 becomes 1280x720.
        if(screenWidth < screenHeight) {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }

        beforeOnSetContentView();
        super.onCreate(pSavedInstanceState);

        // A copy of the starting intent with its flags, used later by the restart dialog to launch
        // the activity again.
        restartIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags() | Util.getPendingIntentMutabilityFlag(true));
    }

    // ----------------------------------------

    public static final int CAMERA_WIDTH = 800;
    public static final int CAMERA_HEIGHT = 480;

    protected int screenWidth;
    protected int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getWidthRatio() {
        // Camera units per screen pixel. Example: a 1280-pixel-wide screen gives 800/1280 = 0.625.
        return CAMERA_WIDTH / (float) screenWidth;
    }

    public float getHeightRatio() {
        return CAMERA_HEIGHT / (float) screenHeight;
    }

    public abstract Locale getCurrentLocale();

    @Override
    public EngineOptions onCreateEngineOptions() {
        camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
        // Full screen, fixed landscape, and the camera stretched to fill the whole surface.
        EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(), camera);

        engineOptions.getRenderOptions().setDithering(true);

        engineOptions.getAudioOptions().setNeedsMusic(true).setNeedsSound(true);
        engineOptions.getTouchOptions().setNeedsMultiTouch(true);

        return engineOptions;
    }

    protected MyEngine engine;

    @Override
    public Engine onCreateEngine(EngineOptions pEngineOptions) {
        // Kept in the engine field so that onSetContentView can use this engine as the renderer.
        engine = new MyEngine(pEngineOptions, this);
        engine.enableVibrator(this);

        return engine;
    }

    @Override
    protected void onSetContentView() {
        final FrameLayout frameLayout = new FrameLayout(this);
        final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        this.mRenderSurfaceView = new RenderSurfaceView(this);
        this.mRenderSurfaceView = new RenderSurfaceView(this);
        // 8-bit RGBA with a 24-bit depth buffer and no stencil, matching the RGBA_8888 format set
        // on the holder and the window.
        this.mRenderSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.mRenderSurfaceView.setRenderer(this.engine, this);
        this.mRenderSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        ViewGroup.MarginLayoutParams lp = BaseGameActivity.createSurfaceViewLayoutParams();
        final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(lp);

        // The surface is added first, so the two ad views added after it are drawn on top.
        frameLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);

        frameLayout.addView(AdManager.getBannerAd(), AdManager.getBannerAdLayoutParams());
        frameLayout.addView(AdManager.getSmartBannerAd(), AdManager.getSmartBannerAdLayoutParams());

        this.setContentView(frameLayout, frameLayoutLayoutParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Gives the window the same RGBA_8888 format as the render surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreateResources() {
    }

    @Override
    protected Scene onCreateScene() {

        // Creates a physics world with zero gravity and sleep disabled. This method returns no
        // scene itself.
        physicsWorld = new PausablePhysicsWorld(new Vector2(0, 0), false);

        return null;
    }

    // ---------------------------------------------

    private void registerRestart() {
        // Stored so that exceptions not handled below are still passed to the earlier handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger.e("PGA", "uncaught exception " + ex);
                // Only errors whose message contains "eglSwapBuffers" lead to the restart dialog.
                // The dialog is shown on the UI thread because the failing thread may be another
                // one.
                if(ex.getMessage() != null && ex.getMessage().contains("eglSwapBuffers")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(RESTART_DIALOG);
                        }
                    });
                } else {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
    }

    // ----------------------------------

    public void onStartEngine(){
    }

    public void onStopEngine(){
    }

    // ----------------------------------

    private boolean pause;
    private boolean pauseable;
    private boolean gameSuspended;

    protected void setPaused(boolean pause) {
		this.pause = pause;
		// Mirrors the flag into the base class's mGamePaused field.
		this.mGamePaused = pause;

		// The physics world does not exist until onCreateScene, so calls made earlier only update
		// the flags and the engine.
		if(physicsWorld != null) {
			physicsWorld.setPaused(this.pause);
		}

		if (mEngine != null) {
			if (pause) {
                // A pause marks the activity as pauseable, so later lifecycle pauses, resumes and
                // back presses use the pause-dialog path.
                pauseable = true;
                mEngine.stop();
			} else {
                mEngine.start();
			}
		}
	}
    public void hidePauseDialog() {
        if (pauseDialog != null && pauseDialog.isShowing()) {
            dismissDialog(PAUSE_DIALOG);
        }
    }
    public void showPauseDialog() {
        // Posted to the UI thread so that callers on other threads, such as the engine, can
        // request the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                showDialog(PAUSE_DIALOG);
            }
        });
    }

    public boolean isPaused() {
        return pause;
    }

    /**
     * Synchronized with onPauseGame. Example: coming back after a pause with pauseable true,
     * restored false and pausing available, the game stays stopped and shows the menu. Otherwise
     * the base resume runs, the game unpauses and any open dialog is closed.
     */
    public synchronized void onResumeGame() {
        gameSuspended = false;
        if (pauseable && !restored && isPauseAvailable()) {
            setPaused(true);
            showPauseDialog();
        } else {
            super.onResumeGame();
            setPaused(false);
            hidePauseDialog();
        }
    }

    public synchronized void onPauseGame() {
        gameSuspended = true;
        // If the activity was never pauseable, only the base pause runs.
        if (pauseable) {
            setPaused(true);
            hidePauseDialog();
        }

        super.onPauseGame();
    }

    @Override
    public void onBackPressed() {
        // Back opens the pause menu once pausing has happened. Otherwise the rate dialog is tried
        // first, and the default back action runs only if that dialog was not shown.
        if (pauseable) {
            setPaused(true);
            showDialog(PAUSE_DIALOG);
        } else if (!showRateDialogIfPossible(true)) {
            super.onBackPressed();
        }
    }

    public boolean isPauseable() {
        return pauseable;
    }

    public void setPauseable(boolean pauseable) {
        this.pauseable = pauseable;
    }
}
