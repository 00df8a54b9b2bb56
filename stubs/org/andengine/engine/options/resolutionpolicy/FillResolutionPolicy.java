package org.andengine.engine.options.resolutionpolicy;

/**
 * Stand-in for the AndEngine 2D engine's FillResolutionPolicy (no drawing): the surface fills the
 * whole view and the camera is stretched over it (the engine maps touches accordingly).
 */
public class FillResolutionPolicy implements IResolutionPolicy {
}
