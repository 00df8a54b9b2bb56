/*
 * Draws an enemy laser as a start flash, a pulsing beam that grows leftward from the firing point,
 * and a contact flash where the beam is cut short. fire starts the growth, setContactMode clips
 * the beam at a collision X and setNormalMode resumes growth, while mode keeps each switch from
 * repeating. getPosRectangle reports the beam's visible extent, and updateY keeps all three parts
 * centred on a moving ship.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Laser extends Entity {
	private static enum Mode {
		NORMAL, CONTACT
	}

	public static final long FIRE_DURATION_MS = 1000;

	private RectF posRectangle = new RectF();
	
	private Sprite beam;
	private AnimatedSprite beamStart;
	private AnimatedSprite beamContact;

	private ScaleModifier beamScaleModifier;
	private LoopEntityModifier beamPulsationModifier;

	private Mode mode = Mode.NORMAL;

	public Laser(ITextureRegion beamTR, ITiledTextureRegion beamStartTR, ITiledTextureRegion beamContactTR, VertexBufferObjectManager vbom) {
		super();

		beam = new Sprite(0, 0, beamTR, vbom);
		// The beam is rotated half a turn about its centre, and scaling keeps local X 0 fixed. As
		// a result the beam's right end stays put and scaling shortens it from the left, which
		// getPosRectangle assumes.
		beam.setRotationCenter(beam.getWidth()/2, beam.getHeight()/2);
		beam.setRotation(180f);
		beam.setScaleCenter(0, beam.getHeight()/2);
		beam.setVisible(false);
		attachChild(beam);

		beamStart = new AnimatedSprite(0, 0, beamStartTR, vbom);
		beamStart.setVisible(false);
		attachChild(beamStart);
		
		beamContact = new AnimatedSprite(0, 0, beamContactTR, vbom);
		beamContact.setVisible(false);
		attachChild(beamContact);
	
		beamScaleModifier = new ScaleModifier(1f, 0f, 1f, 1f, 1f);
		// Alpha dips from 1 to 0.7 and back every 0.4 s for as long as the beam shows.
		beamPulsationModifier = new LoopEntityModifier(new SequenceEntityModifier(new AlphaModifier(0.2f, 1f, 0.7f), new AlphaModifier(0.2f, 0.7f, 1f))); 
	}

	public boolean isActive() {
		return beam.isVisible();
	}

	public void fire(float enemyPosX, float enemyPosY) {
		beamStart.setPosition(enemyPosX - beamStart.getWidth(), enemyPosY);
		beamStart.setCurrentTileIndex(0);
		beamStart.setVisible(true);
		beamStart.animate(50, false);
		// The beam's right end lands 10 pixels left of the firing X, vertically centred on the
		// start flash.
		beam.setPosition(enemyPosX - beam.getWidth() - 10, enemyPosY + beamStart.getHeight()/2 - beam.getHeight()/2);
		beam.setScaleX(0);
		// The beam grows from zero to full length in one second, matching FIRE_DURATION_MS.
		beamScaleModifier.reset(1f, 0, 1, 1f, 1f);
		beam.registerEntityModifier(beamScaleModifier);
		beamPulsationModifier.reset();
		beam.registerEntityModifier(beamPulsationModifier);
		beam.setVisible(true);

		mode = Mode.NORMAL;
	}

	public void setNormalMode() {
		if (mode != Mode.NORMAL) {
			// Regrowth takes one second times the current scale, for example 0.6 s from scale 0.6.
			// At scale 0 nothing is registered.
			float scaleDuration = FIRE_DURATION_MS/1000f*beam.getScaleX();
			if (scaleDuration > 0) {
				beamScaleModifier.reset(scaleDuration, beam.getScaleX(), 1f, 1f, 1f);
				beam.registerEntityModifier(beamScaleModifier);
			}
			beamContact.setVisible(false);
			beamContact.stopAnimation(0);
			mode = Mode.NORMAL;
		}
	}

	public void setContactMode(float collisionX, float collisionY) {
		if (mode != Mode.CONTACT) {
			beam.unregisterEntityModifier(beamScaleModifier);
			// Cuts the beam so its left edge sits at collisionX: beam X 100 and width 500 with a
			// collision at 300 give scale 0.6 and a left edge at 300.
			beam.setScaleX((beam.getX()+beam.getWidth() - collisionX)/beam.getWidth());
			// The contact flash loops at 40 ms per frame until setNormalMode stops it.
			beamContact.animate(40);
			RectF rect = getPosRectangle();
			beamContact.setPosition(rect.left, (rect.top + rect.bottom)/2 - beamContact.getHeight()/2);
			beamContact.setVisible(true);
			mode = Mode.CONTACT;
		}
	}

	public void hide() {
		beamStart.setVisible(false);
		beam.unregisterEntityModifier(beamPulsationModifier);
		// Hiding the beam makes isActive false, which halts updateY until the next fire.
		beam.setVisible(false);
		beamContact.setVisible(false);
	}

	public void updateY(float newY) {
		if (isActive()) {
			beamStart.setY(newY - beamStart.getHeight()/2);
			beam.setY(newY - beam.getHeight()/2);
			beamContact.setY(newY - beamContact.getHeight()/2);
		}
	}
	
	/**
	 * Returns one shared RectF that each call overwrites.
	 */
	public RectF getPosRectangle() {
		posRectangle.right = beam.getX() + beam.getWidth();
		posRectangle.left = posRectangle.right - beam.getWidth()*beam.getScaleX();
		posRectangle.top = beam.getY();
		posRectangle.bottom = posRectangle.top + beam.getHeight();
		return posRectangle;
	}
}
