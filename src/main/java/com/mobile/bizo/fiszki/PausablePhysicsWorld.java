/*
 * A physics world whose onUpdate skips the simulation step while the paused flag set through
 * setPaused is true, so bodies freeze with the game.
 */
package com.mobile.bizo.fiszki;

import com.badlogic.gdx.math.Vector2;

import org.andengine.extension.physics.box2d.PhysicsWorld;

public class PausablePhysicsWorld extends PhysicsWorld{
	private boolean paused;
	
	public PausablePhysicsWorld(final Vector2 pGravity, final boolean pAllowSleep) {
		super(pGravity, pAllowSleep);
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		// Time that passes while paused is dropped, not made up later.
		if(!paused) {
			super.onUpdate(pSecondsElapsed);
		}
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
}
