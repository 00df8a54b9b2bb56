package org.andengine.input.touch.detector;

import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for the AndEngine 2D engine's BaseDetector (no drawing): a gesture detector fed with touch
 * events, either as a scene touch listener or by hand.
 */
public abstract class BaseDetector implements IOnSceneTouchListener {
	public abstract void reset();

	protected abstract boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent);

	@Override
	public boolean onSceneTouchEvent(final Scene pScene, final TouchEvent pSceneTouchEvent) {
		return this.onTouchEvent(pSceneTouchEvent);
	}

	/**
	 * Always forwards in this stub; AndEngine's detector can be disabled, and then it returns
	 * false.
	 */
	public final boolean onTouchEvent(final TouchEvent pSceneTouchEvent) {
		return this.onManagedTouchEvent(pSceneTouchEvent);
	}
}
