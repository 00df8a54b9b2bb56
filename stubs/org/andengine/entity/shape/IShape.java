package org.andengine.entity.shape;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;

/**
 * Stand-in for the AndEngine 2D engine's IShape (no drawing): an entity that can be touched and
 * collide.
 */
public interface IShape extends IEntity, ITouchArea {
	public boolean collidesWith(final IShape pOtherShape);
}
