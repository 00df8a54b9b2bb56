package org.andengine.extension.physics.box2d.util.constants;

/**
 * Stand-in for the AndEngine Box2D extension's constants: pixels per Box2D metre.
 */
public interface PhysicsConstants {
	public static final float PIXEL_TO_METER_RATIO_DEFAULT = 32.0f;
}
