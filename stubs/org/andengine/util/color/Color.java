package org.andengine.util.color;

/**
 * Stand-in for the AndEngine 2D engine's Color (no drawing): red, green, blue and alpha in 0..1.
 */
public class Color {
	public static final int WHITE_ABGR_PACKED_INT = 0xFFFFFFFF;

	public static final Color WHITE = new Color(1, 1, 1, 1);
	public static final Color BLACK = new Color(0, 0, 0, 1);
	public static final Color RED = new Color(1, 0, 0, 1);
	public static final Color GREEN = new Color(0, 1, 0, 1);
	public static final Color BLUE = new Color(0, 0, 1, 1);
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private float mRed;
	private float mGreen;
	private float mBlue;
	private float mAlpha;

	public Color(final float pRed, final float pGreen, final float pBlue) {
		this(pRed, pGreen, pBlue, 1);
	}

	public Color(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.set(pRed, pGreen, pBlue, pAlpha);
	}

	public float getRed() {
		return this.mRed;
	}

	public float getGreen() {
		return this.mGreen;
	}

	public float getBlue() {
		return this.mBlue;
	}

	public float getAlpha() {
		return this.mAlpha;
	}

	/**
	 * This stub stores only the four float channels, unlike AndEngine's Color, which also repacks
	 * them here into packed ABGR int and float forms.
	 */
	public void set(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
		this.mAlpha = pAlpha;
	}

	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	/** Sets this color to pColorA * pPercentageA + pColorB * pPercentageB, channel by channel. */
	public void mix(final Color pColorA, final float pPercentageA, final Color pColorB, final float pPercentageB) {
		this.set(pColorA.mRed * pPercentageA + pColorB.mRed * pPercentageB,
				pColorA.mGreen * pPercentageA + pColorB.mGreen * pPercentageB,
				pColorA.mBlue * pPercentageA + pColorB.mBlue * pPercentageB,
				pColorA.mAlpha * pPercentageA + pColorB.mAlpha * pPercentageB);
	}
}
