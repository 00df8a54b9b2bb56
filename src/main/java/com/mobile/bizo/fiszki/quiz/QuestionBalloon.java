/*
 * Question bubble made of a rectangle sized to the text, with a pointer sprite on one side, placed
 * so the pointer's tip sits on a given point. showQuestion lays out the text, then the rectangle,
 * then the pointer, then the whole entity, and arms the balloon. onAnswer, accepted once per
 * showQuestion, turns the rectangle green or red and lays a coloured pointer over the grey one.
 * hide only makes the balloon invisible.
 */
package com.mobile.bizo.fiszki.quiz;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class QuestionBalloon extends Entity {
	private static final Color DEFAULT_COLOR = new Color(0.42f, 0.42f, 0.42f, 1);
	private static final Color GOOD_COLOR = new Color(0.435f, 0.816f, 0.2f, 1);
	private static final Color WRONG_COLOR = new Color(0.847f, 0.184f, 0.086f, 1);
	/**
	 * All layout is centred on this local point, and the entity position is then shifted so it
	 * lands where the caller asks.
	 */
	private static final float TEXT_CENTER_X = 100;
	private static final float TEXT_CENTER_Y = 100;
	
	private Rectangle rectangle;
	private Sprite questionPointer;
	private Sprite goodQuestionPointer;
	private Sprite wrongQuestionPointer;
	private AligningLimitedText questionText;
	private boolean answered;
	
	public QuestionBalloon(float pX, float pY,
			TextureRegion pointer, TextureRegion goodPointer, TextureRegion wrongPointer,
			Font font, float fontSize, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		
		// showQuestion replaces the initial width of 200. The height is the pointer's, so the
		// pointer and the rectangle line up at top and bottom.
		this.rectangle = new Rectangle(0, 0, 200, pointer.getHeight(), pVertexBufferObjectManager);
		this.attachChild(this.rectangle);
		
		this.questionPointer = new Sprite(0, 0, pointer, pVertexBufferObjectManager);
		this.attachChild(this.questionPointer);
		// Attached after the grey pointer, so the coloured variants draw over it.
		this.goodQuestionPointer = new Sprite(0, 0, goodPointer, pVertexBufferObjectManager);
		this.attachChild(this.goodQuestionPointer);
		this.wrongQuestionPointer = new Sprite(0, 0, wrongPointer, pVertexBufferObjectManager);
		this.attachChild(this.wrongQuestionPointer);
		
		this.questionText = new AligningLimitedText(TEXT_CENTER_X, TEXT_CENTER_Y, font, fontSize, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		this.questionText.setMaxWidth(200);
		this.questionText.setMaxHeight(pointer.getHeight() * 0.9f);
		this.questionText.setColor(Color.WHITE);
		this.attachChild(this.questionText);
		
		this.hide();
		// Ignores onAnswer until a question is shown.
		answered = true;
	}
	
	public void showQuestion(String question, float questionX, float questionY, boolean pointerOnRightTile) {
		this.goodQuestionPointer.setVisible(false);
		this.wrongQuestionPointer.setVisible(false);
		// The text is set first because the rectangle width is taken from its scaled width.
		this.questionText.setText(question);
		this.rectangle.setColor(DEFAULT_COLOR);
		// This adds 15 px of padding on each side: text 120 wide gives a 150-wide rectangle at x =
		// 100 - 75 = 25.
		this.rectangle.setWidth(this.questionText.getWidthScaled() + 30);
		this.rectangle.setPosition(TEXT_CENTER_X - this.rectangle.getWidth() / 2, TEXT_CENTER_Y - this.rectangle.getHeight() / 2);
		
		// The pointer goes on the side facing the tile: left of the rectangle and flipped, or
		// right of it and unflipped.
		if(pointerOnRightTile) {
			this.questionPointer.setPosition(this.rectangle.getX() - this.questionPointer.getWidth(), this.rectangle.getY());
			this.questionPointer.setFlippedHorizontal(true);
		}
		else {
			this.questionPointer.setPosition(this.rectangle.getX() + this.rectangle.getWidth(), this.rectangle.getY());
			this.questionPointer.setFlippedHorizontal(false);
		}
		
		// Moves the entity so the pointer's outer edge touches (questionX, questionY) at the
		// pointer's mid-height. Continuing the example with a 40-wide pointer on the right, the
		// pointer x is 175 and its outer edge 215, so the entity x is questionX - 215. Vertically,
		// pointerY + height/2 equals 100, so the entity y is questionY - 100.
		this.setPosition(questionX - (pointerOnRightTile ? this.questionPointer.getX() : (this.questionPointer.getX() + this.questionPointer.getWidth())),
				questionY - (this.questionPointer.getY() + this.questionPointer.getHeight() / 2));
		
		this.answered = false;
		this.setVisible(true);
	}
	
	public void hide() {
		this.setVisible(false);
	}
	
	public void onAnswer(final boolean good) {
		if(!answered) {
			answered = true;
			
			if(good) {
				rectangle.setColor(GOOD_COLOR);
				// Copies the position and flip of the grey pointer so the overlay covers it
				// exactly.
				goodQuestionPointer.setPosition(questionPointer);
				goodQuestionPointer.setFlippedHorizontal(questionPointer.isFlippedHorizontal());
				goodQuestionPointer.setVisible(true);
			}
			else {
				rectangle.setColor(WRONG_COLOR);
				wrongQuestionPointer.setPosition(questionPointer);
				wrongQuestionPointer.setFlippedHorizontal(questionPointer.isFlippedHorizontal());
				wrongQuestionPointer.setVisible(true);
			}
		}
	}
}
