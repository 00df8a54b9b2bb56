/*
 * Represents one memory card as two sprites at the same spot, a touchable back and a hidden face,
 * both attached directly to the scene. Touching the back flips the card with two quarter-turn
 * rotations. Half a second after the face appears, the card reports to its Board, which either
 * keeps it up or calls changeToFirstSprite to turn it back. A static counter shared by all cards
 * limits how many can be turned up at once.
 */
package com.mobile.bizo.fiszki.memory;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class Card extends Entity {
	private final float ROTATION_SPEED = 0.25f;
	/**
	 * Set when the card is turned up, so repeated touches on it do nothing until it flips back.
	 */
	private boolean isTouched;
	/**
	 * Number of cards turned face up and not yet resolved, shared across all cards. Touches are
	 * ignored once it reaches 2, and Board zeroes it after a match.
	 */
	private static int activeCards;
	private Sprite firstSpr;
	private Sprite secondSpr;
	private Board board;
	private TextureRegion firstTextureRegion;
	private TextureRegion secondTextureRegion;
	private Scene gameScene;
	

	Card(float pX, float pY, TextureRegion pTextureFirst,
			TextureRegion pTextureSecond, Board pBoard,
			VertexBufferObjectManager pVertexBufferObjectManager, Scene gameScene) {
		super();

		board = pBoard;
		this.gameScene = gameScene;

		firstTextureRegion = pTextureFirst;
		secondTextureRegion = pTextureSecond;

		isTouched = false;

		firstSpr = create(pX, pY, firstTextureRegion,
				pVertexBufferObjectManager);
		gameScene.attachChild(firstSpr);
		// Only the back is a touch area, so a face-up card gets no touches.
		gameScene.registerTouchArea(firstSpr);

		secondSpr = create(pX, pY, secondTextureRegion,
				pVertexBufferObjectManager);
		secondSpr.setVisible(false);
		gameScene.attachChild(secondSpr);
	}
	
	private Sprite create(float pX, float pY, TextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		return new Sprite(pX, pY, pTextureRegion,
				pVertexBufferObjectManager) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionDown()) {
					if (activeCards < 2 && !isTouched) {
						// Sets the camera's near and far planes to -100 and 100, because the
						// Y-axis rotation moves sprite vertices off the z = 0 plane.
						MemoryActivity.getEngine().getCamera().setZClippingPlanes(-100, 100);

						changeToSecondSprite();
						isTouched = true;
					}
				}
				// Returns true even for ignored touches, so the event is consumed either way.
				return true;
			}
			
			// Rotates around the Y axis so the card appears to flip
			@Override
			protected void applyRotation(final GLState pGLState) {
				final float rotation = this.mRotation;

				if (rotation != 0) {
					final float rotationCenterX = this.mRotationCenterX;
					final float rotationCenterY = this.mRotationCenterY;

					pGLState.translateModelViewGLMatrixf(rotationCenterX,
							rotationCenterY, 0);
					pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
					pGLState.translateModelViewGLMatrixf(-rotationCenterX,
							-rotationCenterY, 0);
				}
			}
		};
	}

	public void deleteCard() {
			// Removal runs on the engine's update thread, so the sprites are detached and disposed
			// there rather than on the caller's thread.
			MemoryActivity.getEngine().runOnUpdateThread(new Runnable() { 
				 
			    @Override 
			    public void run() {
					deleteSprite(firstSpr);
					deleteSprite(secondSpr);
			    }
			}); 	

	};

	private void deleteSprite(Sprite spr){
		// Modifiers and handlers are cleared first so a pending flip callback or the informBoard
		// timer cannot fire on a detached sprite.
		spr.clearEntityModifiers();
		spr.clearUpdateHandlers();
		spr.detachSelf();
		gameScene.unregisterTouchArea(spr);
		if (spr.isDisposed() == false)
			spr.dispose();
	}
	
	public void changeToFirstSprite() {
		// Guarded so the counter never goes below zero, for example after Board has already zeroed
		// it.
		if (activeCards > 0) {
			activeCards--;
		}
		secondSpr.clearEntityModifiers();
		secondSpr.clearUpdateHandlers();

		// The face turns from 180 to 90 in 0.25 seconds, ending edge-on, and then the back turns
		// from 90 to 0, the reverse of changeToSecondSprite.
		secondSpr.registerEntityModifier(new RotationModifier(
				(float) ROTATION_SPEED, 180, 90, new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
						
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						secondSpr.setVisible(false);
						isTouched = false;
						firstSpr.setRotation(90);
						firstSpr.registerEntityModifier(new RotationModifier(
								(float) ROTATION_SPEED, 90, 0));
						firstSpr.setVisible(true);
					}
				}));
	}

	public void changeToSecondSprite() {
		activeCards++;
		firstSpr.clearEntityModifiers();
		firstSpr.clearUpdateHandlers();

		// The back turns from 0 to 90, then the face turns from 90 to 180. The board hears about
		// the card about 0.75 seconds after the touch: 0.25 for the first half plus the 0.5 second
		// timer.
		firstSpr.registerEntityModifier(new RotationModifier(
				(float) ROTATION_SPEED, 0, 90, new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
						
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						firstSpr.setVisible(false);
						secondSpr.setRotation(90);
						secondSpr.registerEntityModifier(new RotationModifier(
								(float) ROTATION_SPEED, 90, 180));

						// Reset so a timer reused from an earlier flip waits its full half second
						// again.
						informBoardTimer.reset();
						secondSpr.registerUpdateHandler(informBoardTimer);
						secondSpr.setVisible(true);
					}
				}));

			// The listener is told at the start of the flip, not after the animation.
			board.onCardFlipping(this);
	}

	final TimerHandler informBoardTimer = new TimerHandler(0.5f,
			new ITimerCallback() {
				public void onTimePassed(final TimerHandler pTimerHandler) {
					sendInfoToBoard();
				}
			});

	/**
	 * Shows the face instantly, without animation and without changing the active count, for
	 * restoring a saved board; isTouched keeps the card from being flipped.
	 */
	public void setSecond() {
		isTouched = true;
		secondSpr.setVisible(true);
		firstSpr.setVisible(false);
	}

	public void sendInfoToBoard() {
		board.informBoard(this);
	}
	
	public boolean isCardShowed(){
		return secondSpr.isVisible();
	}

	public TextureRegion getSecondTextureRegion() {
		return secondTextureRegion;
	}

	public static void setActiveCards(int activeCards) {
		Card.activeCards = activeCards;
	}
}
