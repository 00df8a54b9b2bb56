/*
 * Builds an invisible static Box2D box matching this rectangle's bounds and attaches the rectangle
 * to the given parent, all during construction. The body's user data holds a Tag pairing this wall
 * with the given GameTag. The active flag is only stored and returned here.
 */
package com.mobile.bizo.fiszki;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Wall extends Rectangle {

	private Engine engine;
	private PhysicsWorld physicsWorld;
	private boolean isActive;

	private Body body;

	private IEntity parent;

	public Wall(float pX, float pY, float pWidth, float pHeight,
			VertexBufferObjectManager pRectangleVertexBufferObjectManager,
			IEntity parent, Engine engine, PhysicsWorld physicsWorld,
			GameActivity.GameTag tag) {
		super(pX, pY, pWidth, pHeight, pRectangleVertexBufferObjectManager);

		this.engine = engine;
		this.physicsWorld = physicsWorld;
		this.parent = parent;

		create(tag);
	}

	private void create(GameActivity.GameTag tag) {
		// Density 1, elasticity 0 so nothing bounces off it, friction 0.5.
		FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(
				1.0f, 0.0f,
				0.5f);
		body = PhysicsFactory.createBoxBody(physicsWorld, this,
				BodyDef.BodyType.StaticBody, wallFixtureDef);
		// Links the rectangle to its body in the physics world; a static body stays where the
		// rectangle was created.
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, body));
		body.setUserData(new Tag(this, tag));

		// The wall only acts through collisions, so it is never drawn.
		this.setVisible(false);
		parent.attachChild(this);
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public Body getBody() {
		return body;
	}

}
