package com.mobile.bizo.fiszki;

import org.andengine.entity.shape.IShape;
import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A filled polygon given by its vertices, relative to its position (x, y). The menus only draw it:
 * it collides with nothing.
 */
public class Polygon extends Shape {

	/**
	 * Parallel arrays of the same length, in local coordinates. They are kept as given, so the
	 * caller's later changes reshape the polygon.
	 */
	private final float[] verticesX;
	private final float[] verticesY;

	public Polygon(float pX, float pY, float[] pVerticesX, float[] pVerticesY, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pVertexBufferObjectManager);
		this.verticesX = pVerticesX;
		this.verticesY = pVerticesY;
	}

	/**
	 * Even-odd test: a ray from the point crosses the edges an odd number of times when inside.
	 */
	@Override
	public boolean contains(float pX, float pY) {
		final float[] local = convertSceneToLocalCoordinates(pX, pY);
		boolean inside = false;
		// j trails i by one and starts at the last vertex, so the closing edge from last to first
		// is tested too. Empty arrays give false.
		for (int i = 0, j = verticesX.length - 1; i < verticesX.length; j = i++) {
			// The first test rules out horizontal edges, so the division below never has a zero
			// denominator.
			if ((verticesY[i] > local[1]) != (verticesY[j] > local[1])
					&& local[0] < verticesX[i] + (verticesX[j] - verticesX[i]) * (local[1] - verticesY[i]) / (verticesY[j] - verticesY[i])) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public boolean collidesWith(IShape pOtherShape) {
		return false;
	}
}
