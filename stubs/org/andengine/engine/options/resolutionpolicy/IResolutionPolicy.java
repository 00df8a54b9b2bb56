package org.andengine.engine.options.resolutionpolicy;

/**
 * Stand-in for the AndEngine 2D engine's IResolutionPolicy (no drawing).
 */
public interface IResolutionPolicy {
}
