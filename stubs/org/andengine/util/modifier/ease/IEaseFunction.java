package org.andengine.util.modifier.ease;

/**
 * Stand-in for the AndEngine 2D engine's IEaseFunction (no drawing): maps elapsed time to the
 * fraction of the change done.
 */
public interface IEaseFunction {
	public float getPercentage(final float pSecondsElapsed, final float pDuration);
}
