/*
 * Drives one enemy ship that carries an answer text and a laser. thrust resets the ship and runs a
 * four-stage horizontal flight: a fast approach that clears isThrusting when done, then three
 * slower legs, each of which notifies the checkpoint listener when it finishes. moveVertically
 * shifts the ship along Y on its own, and fireLaser halts all movement before firing from the
 * ship's position. Each frame the laser is re-centred on the ship's height, so a vertical move
 * carries an active beam with it. The ship can vanish in two ways: hideWhenHit plays the inherited
 * hit animation, while hideWithAnimation plays a disappear sprite and fades the ship out.
 */
package com.mobile.bizo.fiszki.invaders;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.util.Arrays;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.IModifier;

public class EnemySpaceship extends Spaceship {
	/**
	 * Twenty-four frames of 50 ms each, so the hit animation lasts 1.2 seconds.
	 */
	private static final long[] HIT_ANIMATION_DURATIONS = new long[24];
	static {
		Arrays.fill(HIT_ANIMATION_DURATIONS, 50);
	}

	private int lineId;

	private AligningLimitedText answerText;

	private boolean isThrusting;

	private Laser laser;
	private AnimatedSprite disappearAnimation;

	protected MoveXModifier thrustModifier;
	protected MoveXModifier firstCheckpointModifier;
	protected MoveXModifier secondCheckpointModifier;
	protected MoveXModifier endModifier;
	protected SequenceEntityModifier moveXModifier;

	protected MoveYModifier moveYModifier;

	protected OnCheckpointReachedListener listener;

	/**
	 * Cleared by each thrust call and otherwise changed only through setHit.
	 */
	private boolean isHit;

	public EnemySpaceship(int lineId, float posX, float posY, ITiledTextureRegion spaceshipTexture, Laser laser, AligningLimitedText answerText, VertexBufferObjectManager vbom,
			TiledTextureRegion disappearRegion, TiledTextureRegion hitTextureRegion, OnCheckpointReachedListener listener) {
		super(posX, posY, spaceshipTexture, vbom, hitTextureRegion);

		this.lineId = lineId;
		this.laser = laser;
		this.answerText = answerText;

		// As a child, the text moves with the ship and its X is an offset from the ship's
		// position, which the target computation in thrust relies on.
		attachChild(answerText);

		// Sits at the ship's origin and stays hidden until hideWithAnimation starts it.
		disappearAnimation = new AnimatedSprite(0, 0, disappearRegion, vbom);
		disappearAnimation.setVisible(false);
		attachChild(disappearAnimation);

		thrustModifier = new MoveXModifier(1f, 1f, 1f, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// Only the fast approach counts as thrusting; the three slower legs that follow
				// run with isThrusting false.
				isThrusting = false;
			}
		});
		firstCheckpointModifier = new MoveXModifier(1f, 1f, 1f, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				listener.onFirstCheckpointReached(EnemySpaceship.this);
			}
		});
		secondCheckpointModifier = new MoveXModifier(1f, 1f, 1f, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				listener.onSecondCheckpointReached(EnemySpaceship.this);
			}
		});
		endModifier = new MoveXModifier(1f, 1f, 1f, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				listener.onEndReached(EnemySpaceship.this);
			}
		});
		// The stages run strictly one after another, so the second checkpoint and end callbacks
		// fire only if the earlier stages finish.
		moveXModifier = new SequenceEntityModifier(thrustModifier, firstCheckpointModifier, secondCheckpointModifier, endModifier);
		moveYModifier = new MoveYModifier(1f, 1f, 1f);
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public AligningLimitedText getAnswerText() {
		return answerText;
	}

	public Laser getLaser() {
		return laser;
	}

	public boolean isThrusting() {
		return isThrusting;
	}

	public void setListener(OnCheckpointReachedListener listener) {
		this.listener = listener;
	}

	public float thrust(float reactorPosX, float thrustSpeed, float flyingSpeed, float firstCheckpointX, float secondCheckpointX, float endX) {
		resetPosition();
		
		isThrusting = true;
		isHit = false;
		hideAnimations();
		
		// The text's centre is at ship X plus text X plus half the text width, so solving for ship
		// X puts that centre on reactorPosX; for example, reactor 400 with the text at offset 20
		// and 100 wide gives targetX 330.
		float targetX = reactorPosX - answerText.getWidthScaled()/2 - answerText.getX();
		
		// Each duration is distance over speed along a path toward smaller X; for example, startX
		// 800 to targetX 330 at thrustSpeed 470 takes 1 s. A duration comes out negative if a
		// point lies to the right of the one before it.
		float timeOfThrust = (startX - targetX) / thrustSpeed;
		float timeToFirstCheckpoint = (targetX - firstCheckpointX) / flyingSpeed;
		float timeToSecondCheckpoint = (firstCheckpointX - secondCheckpointX) / flyingSpeed;
		float timeToEnd = (secondCheckpointX - endX) / flyingSpeed;

		// The sequence is reset before its stages so the run restarts from the thrust stage; the
		// stage resets then load this run's durations and endpoints.
		moveXModifier.reset();
		thrustModifier.reset(timeOfThrust, startX, targetX);
		firstCheckpointModifier.reset(timeToFirstCheckpoint, targetX, firstCheckpointX);
		secondCheckpointModifier.reset(timeToSecondCheckpoint, firstCheckpointX, secondCheckpointX);
		endModifier.reset(timeToEnd, secondCheckpointX, endX);

		registerEntityModifier(moveXModifier);
		
		setVisible(true);
		setAlpha(1f);
		answerText.setVisible(true);

		// Total flight time from start to end, for example 1 + 2 + 1.5 + 0.5 giving 4 seconds.
		return Math.abs(timeOfThrust+timeToFirstCheckpoint+timeToSecondCheckpoint+timeToEnd);
	}

	private void hideAnimations() {
		disappearAnimation.stopAnimation();
		disappearAnimation.setVisible(false);
		hideHitAnimation();
	}
	
	public void fireLaser() {
		// Halting first freezes the ship, so the beam starts where the ship actually stands.
		stop();
		laser.fire(getX(), getY());
	}

	public void hideLaser() {
		laser.hide();
	}

	public void hideAnswer() {
		answerText.setVisible(false);
	}

	public float moveVertically(float target, float speed) {
		// Time is distance over speed; for example, Y 100 to 300 at speed 400 takes 0.5 s. The
		// single moveYModifier is reused, so each call overwrites the previous move's settings.
		float time = Math.abs((getY() - target)/speed);
		moveYModifier.reset(time, getY(), target);
		registerEntityModifier(moveYModifier);
		
		return time;
	}

	@Override
	public void resetPosition() {
		// Stopping before the inherited reset keeps running modifiers from moving the ship again
		// after it is repositioned.
		stop();
		super.resetPosition();
	}

	public void stop() {
		// The check skips a sequence that has already run to its end, while the Y modifier is
		// removed unconditionally; isThrusting is cleared in case the stop lands mid-approach.
		if (!moveXModifier.isFinished()) {
			unregisterEntityModifier(moveXModifier);
		}
		unregisterEntityModifier(moveYModifier);
		isThrusting = false;
	}

	public void hideWhenHit() {
		// The answer text is hidden only when the hit animation ends, so it stays readable for the
		// whole 1.2 seconds.
		startHitAnimation(HIT_ANIMATION_DURATIONS, new AnimatedSprite.IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				answerText.setVisible(false);
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}
		});
	}

	public void hideWithAnimation() {
		// The running check keeps a second call from restarting a fade that is already in
		// progress.
		if (!disappearAnimation.isAnimationRunning()) {
			disappearAnimation.setCurrentTileIndex(0);
			// Plays once at 100 ms per frame, without looping.
			disappearAnimation.animate(100, false, new AnimatedSprite.IAnimationListener() {
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
					pAnimatedSprite.setVisible(true);
					answerText.setVisible(false);
				}

				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
				}

				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
					// bringToBounds clamps the frame value between 0 and the current alpha, so
					// alpha never rises and only the last four frames fade it. With 10 tiles,
					// frame 5 gives 1 (kept at the current alpha), frame 7 gives 0.5 and frame 9
					// gives 0.
					float newAlpha = MathUtils.bringToBounds(0f, getAlpha(), (pAnimatedSprite.getTileCount()-1-pNewFrameIndex)/4f);
					setAlpha(newAlpha);
				}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					pAnimatedSprite.setVisible(false);
					// Hides the whole ship, which isHidden then reports.
					setVisible(false);
				}
			});
		}
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		// Passes the ship's vertical centre, so an active beam follows moveVertically. This runs
		// before super, which applies this frame's modifiers.
		laser.updateY(getY()+getHeight()/2);
		super.onManagedUpdate(pSecondsElapsed);
	}

	public boolean isHit() {
		return isHit;
	}

	public void setHit(boolean isHit) {
		this.isHit = isHit;
	}

	public boolean isHidden() {
		return !isVisible();
	}

	interface OnCheckpointReachedListener {
		void onFirstCheckpointReached(EnemySpaceship enemySpaceship);

		void onSecondCheckpointReached(EnemySpaceship enemySpaceship);

		void onEndReached(EnemySpaceship enemySpaceship);
	}
}
