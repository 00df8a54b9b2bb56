package org.andengine.util.adt.transformation;

/**
 * Stand-in for the AndEngine 2D engine's Transformation (no drawing): a 2D affine transform,
 * x' = a*x + c*y + tx, y' = b*x + d*y + ty; rotations are in degrees, clockwise with y down.
 */
public class Transformation {
	private float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;

	public Transformation postTranslate(final float pX, final float pY) {
		this.tx += pX;
		this.ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		this.a *= pScaleX;
		this.c *= pScaleX;
		this.tx *= pScaleX;
		this.b *= pScaleY;
		this.d *= pScaleY;
		this.ty *= pScaleY;
		return this;
	}

	public Transformation postRotate(final float pDegrees) {
		final double radians = Math.toRadians(pDegrees);
		final float cos = (float) Math.cos(radians);
		final float sin = (float) Math.sin(radians);
		return this.postConcat(cos, sin, -sin, cos, 0, 0);
	}

	/** Applies this transformation first, then pTransformation. */
	public Transformation postConcat(final Transformation pTransformation) {
		final Transformation t = pTransformation;
		return this.postConcat(t.a, t.b, t.c, t.d, t.tx, t.ty);
	}

	private Transformation postConcat(final float pA, final float pB, final float pC, final float pD, final float pTX, final float pTY) {
		final float a = pA * this.a + pC * this.b;
		final float b = pB * this.a + pD * this.b;
		final float c = pA * this.c + pC * this.d;
		final float d = pB * this.c + pD * this.d;
		final float tx = pA * this.tx + pC * this.ty + pTX;
		final float ty = pB * this.tx + pD * this.ty + pTY;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
		return this;
	}

	/** A transformation that cannot be inverted (a scale of 0) maps every point to NaN. */
	public Transformation invert() {
		final float det = this.a * this.d - this.b * this.c;
		final float a = this.d / det;
		final float b = -this.b / det;
		final float c = -this.c / det;
		final float d = this.a / det;
		final float tx = -(a * this.tx + c * this.ty);
		final float ty = -(b * this.tx + d * this.ty);
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
		return this;
	}

	/** Transforms the (x, y) pairs of pVertices in place. */
	public void transform(final float[] pVertices) {
		for(int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i];
			final float y = pVertices[i + 1];
			pVertices[i] = this.a * x + this.c * y + this.tx;
			pVertices[i + 1] = this.b * x + this.d * y + this.ty;
		}
	}
}
