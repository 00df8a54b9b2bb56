/*
 * Scrolls a seamless background, made of two copies of one texture, leftward in a loop, and at
 * random intervals launches one of the given floating objects across it. startFlowing always stops
 * first, so repeated starts never stack modifiers or timers. stopFlowing also halts and hides
 * every floating object.
 */
package com.mobile.bizo.fiszki.invaders;

import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class FlowingSpace extends Entity {

	private Sprite[] space = new Sprite[2];
	private MoveXModifier[] moveModifiers = new MoveXModifier[2];
	private MovingSpaceObject[] movingObjects;
	private TimerHandler moveObjectTimerHandler;
	private Random random;

	public FlowingSpace(float posX, float posY, float loopDuration, ITextureRegion tr, VertexBufferObjectManager vbom, MovingSpaceObject[] movingObjects) {
		super(posX, posY);

		this.movingObjects = movingObjects;

		float accumulatedWidth = 0f;
		for (int i = 0; i < space.length; ++i) {
			space[i] = new Sprite(accumulatedWidth, 0, tr, vbom);
			space[i].setScaleCenter(0, 0);
			space[i].setScale(1.09f);
			// Each copy moves left by its own scaled width per loop. With a scaled width of 1000,
			// the first copy goes from 0 to -1000 and the second from 998 to -2, so at loop end
			// the second sits where the first began and the restart shows no jump.
			moveModifiers[i] = new MoveXModifier(loopDuration, accumulatedWidth, accumulatedWidth - space[i].getWidthScaled());
			attachChild(space[i]);
			// The 2-pixel overlap keeps a gap from showing between the copies.
			accumulatedWidth += space[i].getWidthScaled()-2;
		}
		for (MovingSpaceObject mso : movingObjects) {
			attachChild(mso);
		}
		random = new Random();
		// The first launch comes 5 seconds after the handler is registered.
		moveObjectTimerHandler = new TimerHandler(5f, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Requires a non-empty movingObjects, since nextInt(0) throws. If the randomly
				// chosen object is already in flight, nothing launches on this tick.
				MovingSpaceObject mso = movingObjects[random.nextInt(movingObjects.length)];
				if (!mso.isMoving()) {
					mso.move();
				}
				// The next wait is uniform in [2, 8) seconds.
				pTimerHandler.setTimerSeconds(random.nextFloat() * 6f + 2f);
				pTimerHandler.reset();
			}
		});
	}

	public void startFlowing() {
		stopFlowing();
		for (int i = 0; i < space.length; ++i) {
			space[i].registerEntityModifier(new LoopEntityModifier(moveModifiers[i]));
		}
		registerUpdateHandler(moveObjectTimerHandler);
	}

	public void stopFlowing() {
		unregisterUpdateHandler(moveObjectTimerHandler);
		for (MovingSpaceObject mso : movingObjects) {
			mso.clean();
		}
		for (int i = 0; i < space.length; ++i) {
			space[i].clearEntityModifiers();
		}
	}

}
