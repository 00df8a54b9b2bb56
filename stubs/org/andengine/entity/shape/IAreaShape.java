package org.andengine.entity.shape;

/**
 * Stand-in for the AndEngine 2D engine's IAreaShape (no drawing): a shape with an unscaled width and
 * height.
 */
public interface IAreaShape extends IShape {
	public float getWidth();

	public float getHeight();

	public float getWidthScaled();

	public float getHeightScaled();
}
