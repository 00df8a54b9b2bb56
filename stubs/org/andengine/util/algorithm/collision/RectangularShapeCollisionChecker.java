package org.andengine.util.algorithm.collision;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.shape.RectangularShape;

/**
 * Stand-in for the AndEngine 2D engine's RectangularShapeCollisionChecker (no drawing): shapes are
 * compared by their corners in scene coordinates, so parents, position, rotation and scale count.
 * Two outlines collide when an edge of one crosses an edge of the other or one holds a corner of the
 * other.
 */
public class RectangularShapeCollisionChecker {
	public static boolean checkCollision(final RectangularShape pRectangularShapeA, final RectangularShape pRectangularShapeB) {
		return checkCollision(getSceneVertices(pRectangularShapeA), getSceneVertices(pRectangularShapeB));
	}

	public static boolean checkCollision(final RectangularShape pRectangularShape, final Line pLine) {
		return checkCollision(getSceneVertices(pRectangularShape), pLine.getSceneVertices());
	}

	public static float[] getSceneVertices(final RectangularShape pRectangularShape) {
		final float w = pRectangularShape.getWidth();
		final float h = pRectangularShape.getHeight();
		final float[] vertices = new float[] {0, 0, w, 0, w, h, 0, h};
		pRectangularShape.getLocalToSceneTransformation().transform(vertices);
		return vertices;
	}

	/** Each array holds the (x, y) corners of a closed outline; two points make a segment. */
	private static boolean checkCollision(final float[] pVerticesA, final float[] pVerticesB) {
		final int countA = pVerticesA.length / 2;
		final int countB = pVerticesB.length / 2;
		for(int i = 0; i < countA; i++) {
			final int i2 = (i + 1) % countA;
			for(int j = 0; j < countB; j++) {
				final int j2 = (j + 1) % countB;
				if(segmentsIntersect(pVerticesA[2 * i], pVerticesA[2 * i + 1], pVerticesA[2 * i2], pVerticesA[2 * i2 + 1],
						pVerticesB[2 * j], pVerticesB[2 * j + 1], pVerticesB[2 * j2], pVerticesB[2 * j2 + 1])) {
					return true;
				}
			}
		}
		return contains(pVerticesA, pVerticesB[0], pVerticesB[1]) || contains(pVerticesB, pVerticesA[0], pVerticesA[1]);
	}

	private static boolean segmentsIntersect(final float pX1, final float pY1, final float pX2, final float pY2, final float pX3, final float pY3, final float pX4, final float pY4) {
		final float d1 = cross(pX3, pY3, pX4, pY4, pX1, pY1);
		final float d2 = cross(pX3, pY3, pX4, pY4, pX2, pY2);
		final float d3 = cross(pX1, pY1, pX2, pY2, pX3, pY3);
		final float d4 = cross(pX1, pY1, pX2, pY2, pX4, pY4);
		if(((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return true;
		}
		return (d1 == 0 && onSegment(pX3, pY3, pX4, pY4, pX1, pY1))
				|| (d2 == 0 && onSegment(pX3, pY3, pX4, pY4, pX2, pY2))
				|| (d3 == 0 && onSegment(pX1, pY1, pX2, pY2, pX3, pY3))
				|| (d4 == 0 && onSegment(pX1, pY1, pX2, pY2, pX4, pY4));
	}

	private static float cross(final float pAX, final float pAY, final float pBX, final float pBY, final float pX, final float pY) {
		return (pBX - pAX) * (pY - pAY) - (pBY - pAY) * (pX - pAX);
	}

	private static boolean onSegment(final float pAX, final float pAY, final float pBX, final float pBY, final float pX, final float pY) {
		return Math.min(pAX, pBX) <= pX && pX <= Math.max(pAX, pBX) && Math.min(pAY, pBY) <= pY && pY <= Math.max(pAY, pBY);
	}

	/** Point in a convex outline of at least three corners (same side of every edge). */
	private static boolean contains(final float[] pVertices, final float pX, final float pY) {
		final int count = pVertices.length / 2;
		if(count < 3) {
			return false;
		}
		boolean positive = false;
		boolean negative = false;
		for(int i = 0; i < count; i++) {
			final int i2 = (i + 1) % count;
			final float side = cross(pVertices[2 * i], pVertices[2 * i + 1], pVertices[2 * i2], pVertices[2 * i2 + 1], pX, pY);
			positive |= side > 0;
			negative |= side < 0;
		}
		return !(positive && negative) && (positive || negative);
	}
}
