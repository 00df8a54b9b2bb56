package org.andengine.entity.scene.background;

/**
 * Stand-in for the AndEngine 2D engine's IBackground (no drawing: a background is never painted).
 */
public interface IBackground {
}
