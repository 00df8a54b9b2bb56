package org.andengine.util.modifier.ease;

/**
 * Stand-in for the AndEngine 2D engine's EaseLinear (no drawing): progress proportional to time.
 */
public class EaseLinear implements IEaseFunction {
	private static final EaseLinear INSTANCE = new EaseLinear();

	public static EaseLinear getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		return pSecondsElapsed / pDuration;
	}
}
