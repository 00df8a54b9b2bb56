/*
 * Pairs a sprite with a Box2D dynamic box body. The construction step creates the body inactive
 * and hidden and attaches the sprite to the given parent. show and hide switch visibility and body
 * activity on the engine update thread. Each frame, onManagedUpdate optionally applies a gravity
 * force and clamps the body angle.
 */
package com.mobile.bizo.fiszki.bomber;

import android.hardware.SensorManager;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Missile extends Sprite {

	private PhysicsWorld physicsWorld;

	private Body body;

	private boolean fired;
	private boolean gravityEnabled;

	private IEntity parent;

	private Engine engine;

	public Missile(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager vertexBufferObjectManager, IEntity parent,
			Engine engine, PhysicsWorld physicsWorld) {
		super(pX, pY, pTextureRegion, vertexBufferObjectManager);

		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;

		create();
	}

	public Body getBody() {
		return body;
	}

	public void show() {
		// The fired flag changes at once, but visibility and activity change later on the update
		// thread, so isFired can briefly lead what is on screen.
		fired = true;

		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				setVisible(true);
				body.setActive(true);
			}
		});
	}

	public void hide() {
		fired = false;

		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				setVisible(false);

				body.setLinearVelocity(0f, 0f);
				body.setActive(false);
			}
		}, false);
	}

	public void setGravity(boolean enabled) {
		this.gravityEnabled = enabled;
	}

	public boolean isFired() {
		return fired;
	}

	private void create() {
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1f, 0.5f, 0.5f);
		// The box is sized from this sprite, and the PhysicsConnector registered below moves the
		// sprite to follow the body.
		body = PhysicsFactory.createBoxBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, fixtureDef);
		body.setActive(false);

		setVisible(false);

		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, body));

		// The Tag stored as user data lets code that receives only the Body find this sprite and
		// its game type.
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));

		setGravity(true);
		fired = false;

		parent.attachChild(this);
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		if (gravityEnabled) {
			// The force is mass times standard Earth gravity along +y. It acts at the world
			// centre, so it adds no torque.
			body.applyForce(0f, body.getMass() * SensorManager.GRAVITY_EARTH, body.getWorldCenter().x, body.getWorldCenter().y, true);
		}

		// Rewrites the angle clamped to [-π, π], so the stored rotation stays within one turn
		// either way.
		body.setTransform(body.getPosition(), Math.min(MathUtils.PI, Math.max(-MathUtils.PI, body.getAngle())));

		super.onManagedUpdate(pSecondsElapsed);
	}
}
