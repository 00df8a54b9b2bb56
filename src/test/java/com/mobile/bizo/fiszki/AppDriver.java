package com.mobile.bizo.fiszki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.mobile.bizo.common.AppLibraryApp;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test support: plays Android's part for MainActivity under Robolectric (start, time, touch) and reads the screen. */
public class AppDriver {
	public final ActivityController<MainActivity> controller;
	public MainActivity activity;

	static {
		// The maker's servers are this machine's loopback, where nothing answers unless a test starts a stand-in there
		// (a test that does sets these itself first).
		if (AppLibraryApp.HOMECLOUD_IP.equals("appserver.example")) AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:1";
		if (AppLibraryApp.MINTHOST_IP.equals("203.0.113.10")) AppLibraryApp.MINTHOST_IP = "127.0.0.1:1";
	}

	public AppDriver() {
		this(MainActivity.class);
	}

	/** Starts the given activity class (MainActivity or a test's subclass of it) from the launcher intent. */
	@SuppressWarnings("unchecked")
	public AppDriver(Class<? extends MainActivity> activityClass) {
		// The host's media framework: every sound file plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = (ActivityController<MainActivity>) Robolectric.buildActivity(activityClass, launcher).setup();
		activity = controller.get();
	}

	/** Android recreates the activity (as after a configuration change): its state goes to a new instance. */
	public AppDriver recreate() {
		controller.recreate();
		activity = controller.get();
		return this;
	}

	public AppDriver run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return this;
	}

	public Scene scene() {
		Scene scene = activity.getEngine().getScene();
		// Follows child scenes down to the deepest, which is the one on top.
		while (scene != null && scene.getChildScene() != null) {
			scene = scene.getChildScene();
		}
		return scene;
	}

	/** Texts of the visible entities of the current scene and its child scenes. */
	public List<String> sceneTexts() {
		List<String> texts = new ArrayList<String>();
		for (Scene scene = activity.getEngine().getScene(); scene != null; scene = scene.getChildScene()) {
			collect(scene, texts, null);
		}
		return texts;
	}

	public Text findText(String text) {
		List<Text> found = new ArrayList<Text>();
		for (Scene scene = activity.getEngine().getScene(); scene != null; scene = scene.getChildScene()) {
			collect(scene, new ArrayList<String>(), found);
		}
		for (Text t : found) {
			if (t.getText().toString().equals(text)) return t;
		}
		throw new AssertionError("no text '" + text + "' in " + sceneTexts());
	}

	private static void collect(IEntity entity, List<String> texts, List<Text> found) {
		if (!((Entity) entity).isVisible()) return;
		if (entity instanceof Text) {
			texts.add(((Text) entity).getText().toString());
			if (found != null) found.add((Text) entity);
		}
		// Children are read until getChildByIndex throws. An invisible entity hides its whole
		// subtree.
		for (int i = 0; ; i++) {
			IEntity child;
			try {
				child = entity.getChildByIndex(i);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			collect(child, texts, found);
		}
	}

	/** Taps the centre of an entity through the render view, as a finger would. */
	public AppDriver tap(IEntity entity) {
		float[] c = entity.getSceneCenterCoordinates();
		return tap(c[0], c[1]);
	}

	public AppDriver tapText(String text) {
		return tap(findText(text));
	}

	/** Taps a point given in camera (800x480) coordinates, at a person's pace: threads the tap starts get time to run. */
	public AppDriver tap(float x, float y) {
		// The 200 ms looper run and the 30 ms real sleep let work started by the tap run. run(0)
		// then handles whatever that work posted back to the main thread.
		touch(MotionEvent.ACTION_DOWN, x, y).touch(MotionEvent.ACTION_UP, x, y).run(200);
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return run(0);
	}

	/** Sends one touch event (MotionEvent.ACTION_DOWN, _MOVE, _UP) at a point in camera coordinates. */
	public AppDriver touch(int action, float x, float y) {
		View view = activity.mRenderSurfaceView;
		long now = SystemClock.uptimeMillis();
		// Camera coordinates are 800x480; they are scaled to the view's size. On a 1600-pixel-wide
		// view, x = 400 becomes 800.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth() / 800f, y * view.getHeight() / 480f, 0));
		return run(50);
	}

	/** The dialog on top: the last shown that is still showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched from the end, so the newest dialog still showing wins. Returns null when none
		// is showing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** Texts of the open dialog (title, message, list items and buttons). */
	public List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		Dialog dialog = dialog();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		// TextViews with empty text are left out, so unset titles or messages don't appear in the
		// list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
