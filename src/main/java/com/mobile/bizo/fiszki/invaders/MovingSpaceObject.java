/*
 * Sends a sprite on a single straight, spinning pass. move picks a random start point and duration
 * within the configured ranges, shifts the sprite by the fixed distances while rotating it, and
 * hides it at the end. isMoving marks a pass in progress, and clean cancels one. move does not
 * check isMoving itself, so callers such as FlowingSpace check it before starting a pass.
 */
package com.mobile.bizo.fiszki.invaders;

import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class MovingSpaceObject extends Sprite {

	private float minX;
	private float minY;
	private float maxX;
	private float maxY;

	private float distanceX;
	private float distanceY;

	private float minDuration;
	private float maxDuration;

	private float rotationPerSecond;

	private boolean isMoving;

	private Random random;

	public MovingSpaceObject(float minX, float maxX, float minY, float maxY, float distanceX, float distanceY, float minDuration, float maxDuration, float rotationPerSecond,
			ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(minX, minY, pTextureRegion, pVertexBufferObjectManager);

		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		
		this.distanceX = distanceX;
		this.distanceY = distanceY;
		
		this.minDuration = minDuration;
		this.maxDuration = maxDuration;

		this.rotationPerSecond = rotationPerSecond;
		
		random = new Random();
		
		// Spins about the sprite's centre; the sprite starts hidden at (minX, minY).
		setRotationCenter(getWidth()/2, getHeight()/2);
		setVisible(false);
	}

	public void move() {
		float startX = random.nextFloat() * (maxX-minX) + minX;
		float startY = random.nextFloat() * (maxY-minY) + minY;
		// Each value is uniform between its minimum and maximum; for example, durations of 3 to 5
		// give a value in [3, 5).
		float animDuration = random.nextFloat() * (maxDuration-minDuration) + minDuration;

		setPosition(startX, startY);
		setVisible(true);
		isMoving = true;
		// The start point is drawn fresh each pass, while the travel offsets stay the same for
		// every pass.
		registerEntityModifier(new ParallelEntityModifier(new MoveModifier(animDuration, startX, startX + distanceX, startY, startY + distanceY, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				isMoving = false;
				setVisible(false);
			}
		}), new RotationModifier(animDuration, getRotation(), getRotation() + rotationPerSecond * animDuration)));
	}

	public void clean() {
		// Removing all modifiers mid-pass means the finish listener never runs, so the flag and
		// visibility are reset here instead.
		clearEntityModifiers();
		isMoving = false;
		setVisible(false);
	}

	public boolean isMoving() {
		return isMoving;
	}

}
