/*
 * Holds one stage of a line's buildings: a sprite plus an invisible 50 px strip right below it,
 * and the strip, not the sprite, carries a static Box2D body. show attaches the sprite to the
 * parent if needed and activates the body at once. hide queues the detach and the deactivation on
 * the engine's update thread. The body's tag points back to this object, from which
 * getParentBuildings reaches the owning group.
 */
package com.mobile.bizo.fiszki.bomber;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Buildings extends Sprite {
	private Body body;	
	private Rectangle buildingBottom;
	private Engine engine;
	private IEntity parent;
	private PhysicsWorld physicsWorld;
	private DestroyableBuildings parentBuildings;
	
	public Buildings(float x, float y, ITextureRegion buildingRegion, VertexBufferObjectManager vertexBufferObjectManager, DestroyableBuildings parentBuildings, IEntity parent, Engine engine, PhysicsWorld physicsWorld) {
		super(x, y, buildingRegion, vertexBufferObjectManager);

		this.parentBuildings = parentBuildings;
		this.parent = parent;
		this.engine = engine;
		this.physicsWorld = physicsWorld;
		
		float height = 50;		
		// In the sprite's local coordinates, so the strip starts at the sprite's bottom edge and
		// spans its full width.
		buildingBottom = new Rectangle(0, this.getHeight(), this.getWidth(), height, vertexBufferObjectManager);
		// Fully transparent; it only sizes and places the physics body.
		buildingBottom.setColor(0,0,0,0);
		this.attachChild(buildingBottom);	
		this.create();
	}
	
	private void create() {	
		// Density 0 suits a static body, and the body starts inactive, so only a shown stage takes
		// part in collisions.
		final FixtureDef buildingBottomFixtureDef = PhysicsFactory.createFixtureDef(0,	 0.5f, 0.5f);		

		this.body = PhysicsFactory.createBoxBody(physicsWorld, this.buildingBottom, BodyDef.BodyType.StaticBody, buildingBottomFixtureDef);
		this.body.setActive(false);		
		
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this.buildingBottom, this.body));

		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));
	}
	
	public void show() {
		if(!this.hasParent()) {
			parent.attachChild(this);
		} 

		this.body.setActive(true);
	}
	
	/**
	 * Queued on the update thread; if the sprite is already detached, nothing changes, including
	 * the body's active state.
	 */
	public void hide() {
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				if(Buildings.this.hasParent()) {
					parent.detachChild(Buildings.this);
					body.setActive(false);
				}
			}
		});
	}

	public Body getBody() {
		return body;
	}

	public DestroyableBuildings getParentBuildings() {
		return parentBuildings;
	}

	
}
