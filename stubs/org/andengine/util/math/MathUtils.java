package org.andengine.util.math;

/**
 * Stand-in for the AndEngine 2D engine's MathUtils (no drawing).
 */
public class MathUtils {
	public static float atan2(final float pY, final float pX) {
		return (float) Math.atan2(pY, pX);
	}

	public static float radToDeg(final float pRad) {
		return (float) Math.toDegrees(pRad);
	}

	public static float bringToBounds(final float pMinValue, final float pMaxValue, final float pValue) {
		return Math.max(pMinValue, Math.min(pMaxValue, pValue));
	}
}
