package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.extension.physics.box2d.util.constants.PhysicsConstants;

/**
 * Stand-in for the AndEngine Box2D extension's physics connector: after each world step it puts the
 * shape where its body is (top-left = body position in pixels minus half the shape's size) and turns
 * it to the body's angle in degrees.
 */
public class PhysicsConnector implements IUpdateHandler {
	protected final IAreaShape mShape;
	protected final Body mBody;
	protected final float mShapeHalfBaseWidth;
	protected final float mShapeHalfBaseHeight;

	public PhysicsConnector(final IAreaShape pAreaShape, final Body pBody) {
		this.mShape = pAreaShape;
		this.mBody = pBody;
		this.mShapeHalfBaseWidth = pAreaShape.getWidth() * 0.5f;
		this.mShapeHalfBaseHeight = pAreaShape.getHeight() * 0.5f;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final Vector2 position = this.mBody.getPosition();
		final float ratio = PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;
		this.mShape.setPosition(position.x * ratio - this.mShapeHalfBaseWidth, position.y * ratio - this.mShapeHalfBaseHeight);
		this.mShape.setRotation(MathUtils.radiansToDegrees * this.mBody.getAngle());
	}

	@Override
	public void reset() {
	}
}
