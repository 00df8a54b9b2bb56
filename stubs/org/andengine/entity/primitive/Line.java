package org.andengine.entity.primitive;

import org.andengine.entity.shape.IShape;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.algorithm.collision.RectangularShapeCollisionChecker;

/**
 * Stand-in for the AndEngine 2D engine's Line (no drawing): a segment from (x1, y1), the entity's
 * position, to (x2, y2), both in parent coordinates. It contains no point; it collides with the
 * rectangular shapes it crosses.
 */
public class Line extends Shape {
	protected float mX2;
	protected float mY2;
	protected float mLineWidth;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, pVertexBufferObjectManager);
		this.mX2 = pX2;
		this.mY2 = pY2;
		this.mLineWidth = pLineWidth;
	}

	/** Moves the whole line so that it starts at (pX, pY). */
	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX2 += pX - this.mX;
		this.mY2 += pY - this.mY;
		super.setPosition(pX, pY);
	}

	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		super.setPosition(pX1, pY1);
		this.mX2 = pX2;
		this.mY2 = pY2;
	}

	/** Both ends in scene coordinates: x1, y1, x2, y2. */
	public float[] getSceneVertices() {
		final float[] vertices = new float[] {0, 0, this.mX2 - this.mX, this.mY2 - this.mY};
		this.getLocalToSceneTransformation().transform(vertices);
		return vertices;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return false;
	}

	@Override
	public boolean collidesWith(final IShape pOtherShape) {
		// Another Line always gives false here, unlike AndEngine's Line, which tests whether the
		// two lines cross.
		return (pOtherShape instanceof RectangularShape) && RectangularShapeCollisionChecker.checkCollision((RectangularShape) pOtherShape, this);
	}
}
