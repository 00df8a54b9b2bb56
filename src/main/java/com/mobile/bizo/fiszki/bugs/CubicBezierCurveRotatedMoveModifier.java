/*
 * Moves an entity along a cubic Bezier curve over a fixed duration and turns it to face the way it
 * is moving. Each update turns elapsed time into an eased fraction and evaluates the curve at that
 * fraction. It then sets the rotation from the entity's previous position toward the new point,
 * and only after that moves the entity there. The entity's starting position is never read, so the
 * path begins at the first control point wherever the entity was.
 */
package com.mobile.bizo.fiszki.bugs;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DurationEntityModifier;
import org.andengine.entity.shape.Shape;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public class CubicBezierCurveRotatedMoveModifier extends DurationEntityModifier {
	private final float mX1, mY1, mX2, mY2, mX3, mY3, mX4, mY4;
	private final IEaseFunction mEaseFunction;

	public CubicBezierCurveRotatedMoveModifier(final float pDuration,
			final float pX1, final float pY1,
			final float pX2, final float pY2,
			final float pX3, final float pY3,
			final float pX4, final float pY4) {

		this(pDuration, pX1, pY1, pX2, pY2, pX3, pY3, pX4, pY4, null, EaseLinear.getInstance());
	}

	public CubicBezierCurveRotatedMoveModifier(final float pDuration,
			final float pX1, final float pY1,
			final float pX2, final float pY2,
			final float pX3, final float pY3,
			final float pX4, final float pY4,
			final IEaseFunction pEaseFunction) {

		this(pDuration, pX1, pY1, pX2, pY2, pX3, pY3, pX4, pY4, null, pEaseFunction);
	}

	public CubicBezierCurveRotatedMoveModifier(final float pDuration,
			final float pX1, final float pY1,
			final float pX2, final float pY2,
			final float pX3, final float pY3,
			final float pX4, final float pY4,
			final IEntityModifierListener pEntityModifierListener) {

		this(pDuration, pX1, pY1, pX2, pY2, pX3, pY3, pX4, pY4, pEntityModifierListener, EaseLinear.getInstance());
	}

	public CubicBezierCurveRotatedMoveModifier(final float pDuration,
																	final float pX1, final float pY1,
																	final float pX2, final float pY2,
																	final float pX3, final float pY3,
																	final float pX4, final float pY4,
																	final IEntityModifierListener pEntityModifierListener,
																	final IEaseFunction pEaseFunction) {

		super(pDuration, pEntityModifierListener);
		this.mX1 = pX1;
		this.mY1 = pY1;
		this.mX2 = pX2;
		this.mY2 = pY2;
		this.mX3 = pX3;
		this.mY3 = pY3;
		this.mX4 = pX4;
		this.mY4 = pY4;
		this.mEaseFunction = pEaseFunction;
	}

	/**
	 * The copy keeps the duration, the eight coordinates and the ease function, but it is built
	 * without a listener.
	 */
	@Override
	public CubicBezierCurveRotatedMoveModifier deepCopy() {
		return new CubicBezierCurveRotatedMoveModifier(this.mDuration,
				this.mX1, this.mY1, this.mX2, this.mY2, this.mX3, this.mY3, this.mX4, this.mY4, // x,y's
				this.mEaseFunction);
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final IEntity pItem) {
		// Eased fraction from 0 to 1. With EaseLinear, 1 second into a 4-second duration gives
		// 0.25.
		final float percentageDone = this.mEaseFunction.getPercentage(this.getSecondsElapsed(), this.mDuration);

		final float oneMinusPercentageDone = 1 - percentageDone;
		final float bezierPercentageSquared = percentageDone * percentageDone;
		final float oneMinusPercentageDoneSquared = oneMinusPercentageDone * oneMinusPercentageDone;

		// Bernstein form with weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3. At t = 0.5 these
		// are 1/8, 3/8, 3/8 and 1/8, so x points 0, 100, 200 and 300 give 0 + 37.5 + 75 + 37.5 =
		// 150.
		final float bezierDX = oneMinusPercentageDoneSquared * oneMinusPercentageDone * this.mX1 + 3 * oneMinusPercentageDoneSquared * percentageDone * this.mX2 + 3 * oneMinusPercentageDone * bezierPercentageSquared * this.mX3 + bezierPercentageSquared * percentageDone * this.mX4;
		final float bezierDY = oneMinusPercentageDoneSquared * oneMinusPercentageDone * this.mY1 + 3 * oneMinusPercentageDoneSquared * percentageDone * this.mY2 + 3 * oneMinusPercentageDone * bezierPercentageSquared * this.mY3 + bezierPercentageSquared * percentageDone * this.mY4;

		// The modified entity must be a Shape, or this cast throws ClassCastException.
		Shape entityShape = (Shape) pItem;

		// Rotation is computed before setPosition, so getX and getY still hold the previous
		// frame's point and the angle follows the step just taken. Moving from (0,0) to (10,0)
		// gives atan2(-10, 0) = -90 degrees, plus 90 is 0. Moving to (0,10) gives 0 plus 90 = 90.
		entityShape.setRotation(angleAxisToVectorDegrees(-entityShape.getX(), entityShape.getY(), -bezierDX, bezierDY) + 90);

		pItem.setPosition(bezierDX, bezierDY);
	}

	/**
	 * Angle in degrees of the vector from (x1,y1) to (x2,y2). The x difference is passed as
	 * atan2's first argument, so the angle is measured from the y axis rather than the x axis.
	 */
	public static float angleAxisToVectorDegrees(float x1, float y1, float x2, float y2) {
		return MathUtils.radToDeg(MathUtils.atan2(x2 - x1, y2 - y1));
	}

}
