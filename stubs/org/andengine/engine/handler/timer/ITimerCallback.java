package org.andengine.engine.handler.timer;

/**
 * Stand-in for the AndEngine 2D engine's ITimerCallback (no drawing).
 */
public interface ITimerCallback {
	public void onTimePassed(final TimerHandler pTimerHandler);
}
