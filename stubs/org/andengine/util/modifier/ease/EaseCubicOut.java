package org.andengine.util.modifier.ease;

/**
 * Stand-in for the AndEngine 2D engine's EaseCubicOut (no drawing): the Penner easing formula.
 */
public class EaseCubicOut implements IEaseFunction {
	private static final EaseCubicOut INSTANCE = new EaseCubicOut();

	public static EaseCubicOut getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float p = pSecondsElapsed / pDuration - 1;
		return p * p * p + 1;
	}
}
