package org.andengine.engine.handler;

/**
 * Stand-in for the AndEngine 2D engine's IUpdateHandler (no drawing): called with the seconds since
 * the previous engine tick.
 */
public interface IUpdateHandler {
	public void onUpdate(final float pSecondsElapsed);

	public void reset();
}
