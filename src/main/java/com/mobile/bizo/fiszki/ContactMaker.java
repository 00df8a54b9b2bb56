/*
 * Pairs a scene shape with a static Box2D box body, so the shape can act as a collision or sensor
 * zone that is switched on and off. The body starts inactive. place, hide and show update the
 * active flag at once, but queue the body changes on the engine's update thread, so isActive can
 * report true before the body is live. The body's user data is a Tag holding this maker and the
 * game tag, so contact code can find the maker.
 */
package com.mobile.bizo.fiszki;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;

public class ContactMaker {
	private boolean active;
	private IAreaShape shape;
	private Engine engine;
	private IEntity parent;
	private PhysicsWorld physicsWorld;
	private Body body;
	private Object userData;

	public ContactMaker(IAreaShape shape, short maskBits, IEntity parent, Engine engine, PhysicsWorld physicsWorld, GameActivity.GameTag tag) {
		this(shape, maskBits, parent, engine, physicsWorld, tag, false);
	}

	public ContactMaker(IAreaShape shape, short maskBits, IEntity parent, Engine engine, PhysicsWorld physicsWorld, GameActivity.GameTag tag, boolean isSensor) {
		this.shape = shape;
		// Alpha 0 makes the shape invisible while it still defines the body's size and position.
		shape.setColor(1, 1, 0, 0);
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;
		create(maskBits, tag, isSensor);
	}

	private void create(short maskBits, GameActivity.GameTag tag, boolean sensor) {
		// Density 1, elasticity 0.5, friction 0.5.
		FixtureDef fixture = PhysicsFactory.createFixtureDef(1, 0.5f, 0.5f);
		// The mask decides which collision categories this fixture collides with.
		fixture.filter.maskBits = maskBits;
		// A sensor fixture reports contacts but produces no collision response.
		fixture.isSensor = sensor;
		body = PhysicsFactory.createBoxBody(physicsWorld, shape, BodyDef.BodyType.StaticBody, fixture);
		body.setActive(false);
		// The connector makes the shape follow the body on each physics step.
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(shape, body));
		body.setUserData(new Tag(this, tag));
		parent.attachChild(shape);
		active = false;
	}

	public void place(final float pX, final float pY) {
		active = true;
		// Example: with pX 100 and a shape width of 40, the body centre x is (100 + 20) / 32 =
		// 3.75 physics units, using the library's default ratio of 32.
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Moves the body's center to the shape's center, converted from pixels to physics units
				body.setTransform((pX + shape.getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, (pY + shape.getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, 0);
				body.setActive(true);
			}
		});
	}

	public void hide() {
		active = false;
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				body.setActive(false);
			}
		});
	}

	public void show() {
		active = true;
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				body.setActive(true);
			}
		});
	}

	public boolean isActive() {
		return active;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public IAreaShape getShape() {
		return shape;
	}
}
