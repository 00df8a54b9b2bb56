/*
 * Draws one memory card as a face-down sprite and a face sprite with a word, and flips between
 * them with a turn about the vertical axis. A click flips it face up, fills its question through
 * the Board, and 0.5 s after the flip ends, calls Board.informBoard, which may flip it back with
 * changeToFirstSprite. The static activeCards count, shared by all cards, stops a third card from
 * being turned while two are pending. CardInfo is the serializable part: pair id, side and
 * question, which the Board saves and reloads.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.data.Question;

import java.io.Serializable;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class Card extends Entity {
	
	/**
	 * Two infos form a pair when their ids match and exactly one of them is a translation; the
	 * question is kept here so that it is saved with the layout.
	 */
	public static class CardInfo implements Serializable {
		final int id;
		final boolean isTranslation;
		private Question question;
		
		public CardInfo(int id, boolean isTranslation) {
			super();
			this.id = id;
			this.isTranslation = isTranslation;
		}
		
		public boolean isPairedWith(CardInfo card) {
			return id == card.id && isTranslation != card.isTranslation;
		}

		public Question getQuestion() {
			return question;
		}

		public void setQuestion(Question question) {
			this.question = question;
		}
	}
	
	/**
	 * Seconds for each half of a flip; a full flip takes two halves, 0 to 90 and 90 to 180
	 * degrees.
	 */
	private static final float ROTATION_SPEED = 0.25f;
	
	private Sprite firstSpr;
	private Sprite secondSpr;
	private ClickableRectangle clickArea;
	
	private boolean isTouched;
	private AligningLimitedText wordText;
	
	private CardInfo info;
	private Question question;
	
	private static final Color TRANSLATION_TEXT_COLOR = Color.WHITE;
	private static final Color QUESTION_TEXT_COLOR = new Color(0.17f, 0.24f, 0.59f, 1f);
	
	private Scene gameScene;
	
	/**
	 * Cards turned face up and not yet resolved, shared by all cards; clicks are ignored from 2
	 * on.
	 */
	private static int activeCards = 0;
	
	/**
	 * Created without auto-reset, so it fires once; changeToSecondSprite resets it before each
	 * use.
	 */
	final TimerHandler informBoardTimer = new TimerHandler(0.5f, new ITimerCallback() {

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			sendInfoToBoard();
		}
	});
	
	private Board board;

	public Card(float pX, float pY, TextureRegion firstSprReg, TiledTextureRegion secondSprReg, Board board, IFont font, VertexBufferObjectManager pVBOM, Scene gameScene, CardInfo info) {
		super(pX, pY);
		
		this.board = board;
		this.gameScene = gameScene;
		
		this.isTouched = false;
		
		this.info = info;
		
		firstSpr = create(0, 0, firstSprReg, pVBOM);
		attachChild(firstSpr);
		
		// Tile 1 is the face for translation cards and tile 0 the face for the other side.
		secondSpr = create(0, 0, secondSprReg.getTextureRegion(isTranslation() ? 1 : 0), pVBOM);
		secondSpr.setVisible(false);
		attachChild(secondSpr);
		
		wordText = new AligningLimitedText(secondSpr.getWidth() / 2, secondSpr.getHeight() / 2, font, 2, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVBOM) {
			@Override
			protected void applyRotation(GLState pGLState) {
				final float rotation = mRotation;

				if (rotation != 0) {
					final float rotationCenterX = mRotationCenterX;
					final float rotationCenterY = mRotationCenterY;

					pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
					// Turns about the Y axis instead of the default Z axis, so the text follows
					// its parent's flip.
					pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
					pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
				}
			};
		};
		wordText.setMaxSize(secondSpr.getWidth() * 0.85f, secondSpr.getHeight() * 0.8f);
		wordText.setColor(isTranslation() ? TRANSLATION_TEXT_COLOR : QUESTION_TEXT_COLOR);
		secondSpr.attachChild(wordText);
		
		
		clickArea = new ClickableRectangle(firstSpr.getX(), firstSpr.getY(), firstSpr.getWidth(), firstSpr.getHeight(), pVBOM, new ClickableRectangle.OnClickListener() {
			
			@Override
			public void onClick(ClickableRectangle rec, float pX, float pY) {
				
				
				
				// Blocks a card already face up or flipping, and any click while two cards await
				// comparison.
				if (activeCards >= 2 || isTouched)
					return;
				
				// Widens the depth range so that sprites turned about the Y axis are not cut off
				// while they are edge-on.
				PairsActivity.getEngine().getCamera().setZClippingPlanes(-100.0f, 100.0f);
				changeToSecondSprite();
				isTouched = true;
			}
		});
		
		attachChild(clickArea);
		gameScene.registerTouchArea(clickArea);
	}
	
	private Sprite create(float x, float y, ITextureRegion textureRegion, VertexBufferObjectManager pVBOM) {
		return new Sprite(x, y, textureRegion, pVBOM) {
			@Override
			protected void applyRotation(GLState pGLState) {
				final float rotation = mRotation;

				if (rotation != 0) {
					final float rotationCenterX = mRotationCenterX;
					final float rotationCenterY = mRotationCenterY;

					pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
					// Rotation about the Y axis makes the flip look like a card turning over, not
					// spinning flat.
					pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
					pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
				}
			};
		};
	}
	
	/**
	 * Removal runs on the engine's update thread so the scene is not changed in the middle of an
	 * update.
	 */
	public void deleteCard() {
		PairsActivity.getEngine().runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				deleteEntity(firstSpr);
				deleteEntity(secondSpr);
				deleteEntity(wordText);
				gameScene.unregisterTouchArea(clickArea);
			}
		});
	}
	
	/**
	 * Modifiers and handlers are cleared first, so no pending flip step or informBoardTimer call
	 * runs on a detached sprite.
	 */
	private void deleteEntity(Entity entity) {
		entity.clearEntityModifiers();
		entity.clearUpdateHandlers();
		entity.detachSelf();
		if(!entity.isDisposed())
			entity.dispose();
	}
	
	public void changeToFirstSprite() {
		// Kept at zero or above when a card is flipped back.
		if(activeCards > 0) activeCards -= 1;
		
		secondSpr.clearEntityModifiers();
		secondSpr.clearUpdateHandlers();
		secondSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 180, 90,  new IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				secondSpr.setVisible(false);
				// Cleared only after the turn back ends, so the card cannot be clicked again
				// mid-flip.
				isTouched = false;

				firstSpr.setRotation(90);
				firstSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 90, 0));
				firstSpr.setVisible(true);
			}
		}));
	}
	
	public void changeToSecondSprite() {
		activeCards += 1;
		// Fills the question on first reveal only; loadCards sets questions beforehand, so
		// restored cards skip this.
		if(question == null) {
			board.fillPairedCardsWithQuestion(this);
		}
		firstSpr.clearEntityModifiers();
		firstSpr.clearUpdateHandlers();
		firstSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 0, 90,  new IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				firstSpr.setVisible(false);

				secondSpr.setRotation(90);
				secondSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 90, 180));
				// The timer runs on the face sprite, so clearing that sprite's update handlers in
				// changeToFirstSprite or deleteEntity stops a pending informBoard call.
				informBoardTimer.reset();
				secondSpr.registerUpdateHandler(informBoardTimer);
				secondSpr.setVisible(true);
			}
		}));
		
		board.onCardFlipping(this);
	}
	
	/**
	 * Shows the face at once, with no animation, no change to activeCards and no informBoard call;
	 * used when restoring a board.
	 */
	public void setSecond() {
		isTouched = true;
		secondSpr.setRotation(180);
		secondSpr.setVisible(true);
		firstSpr.setVisible(false);
	}

	public void sendInfoToBoard() {
		board.informBoard(this);
	}
	
	public boolean isCardShowed() {
		return secondSpr.isVisible();
	}
	
	public boolean isTranslation() {
		return info.isTranslation;
	}
	
	public int getId() {
		return info.id;
	}
	
	public CardInfo getInfo() {
		return info;
	}
	
	public Question getQuestion() {
		return question;
	}
	
	/**
	 * The question must not be null. A translation card shows getQuestion and the other card shows
	 * getCorrectAnswer. Turning the text 180 degrees about Y cancels the face sprite's 180-degree
	 * turn, so the word reads the right way.
	 */
	public void setQuestion(Question question) {
		this.question = question;
		getInfo().setQuestion(question);
		wordText.setText(isTranslation() ? question.getQuestion() : question.getCorrectAnswer());
		wordText.setRotation(180f);
	}
	
	public static void setActiveCards(int count) {
		activeCards = count;
	}
	
	public boolean isPairedWithOtherCard(Card card) {
		return this.getInfo().isPairedWith(card.getInfo());
	}
}
