/*
 * Quiz answer button that shows an answer string centred on its face and, once the answer is
 * judged, overlays one of three marker sprites and recolours the text. showAnswer resets the
 * button for a new question and arms it, and onAnswer acts only while the button is armed.
 * onAnswer picks the marker from whether the answer is correct and whether the player chose it.
 */
package com.mobile.bizo.fiszki.quiz;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class AnswerButton extends ButtonSprite {
	private Sprite goodAnswer;
	private Sprite wrongAnswer;
	private Sprite correctedAnswer;
	/**
	 * Attached after the three markers, so it is drawn above them.
	 */
	private AligningLimitedText answerText;
	private boolean answered;
	
	public AnswerButton(float pX, float pY, ITextureRegion pNormalTextureRegion, ITextureRegion pPressedTextureRegion,
			TextureRegion goodAnswer, TextureRegion wrongAnswer, TextureRegion correctedAnswer,
			Font font, float fontSize, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pNormalTextureRegion, pPressedTextureRegion, pVertexBufferObjectManager);
		
		this.goodAnswer = new Sprite(0, 0, goodAnswer, pVertexBufferObjectManager);
		this.attachChild(this.goodAnswer);
		this.wrongAnswer = new Sprite(0, 0, wrongAnswer, pVertexBufferObjectManager);
		this.attachChild(this.wrongAnswer);
		this.correctedAnswer = new Sprite(0, 0, correctedAnswer, pVertexBufferObjectManager);
		this.attachChild(this.correctedAnswer);
		
		// Text is limited to 90% of the button width and 80% of its height, so a 200×100 button
		// allows at most 180×80.
		this.answerText = new AligningLimitedText(getWidth() / 2, getHeight() / 2, font, fontSize, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		this.answerText.setMaxWidth(getWidth() * 0.9f);
		this.answerText.setMaxHeight(getHeight() * 0.8f);
		this.attachChild(this.answerText);
		
		this.hideAnswer();
		// hideAnswer goes through showAnswer, which clears answered, so setting it true here keeps
		// onAnswer from reacting before the first showAnswer.
		answered = true;
	}
	
	public void showAnswer(String answer) {
		this.goodAnswer.setVisible(false);
		this.wrongAnswer.setVisible(false);
		this.correctedAnswer.setVisible(false);
		this.answerText.setColor(QuizActivity.DEFAULT_ANSWER_TEXT_COLOR);
		this.answerText.setText(answer);
		this.setVisible(true);
		this.answered = false;
	}
	
	public void hideAnswer() {
		this.showAnswer("");
		this.setVisible(false);
	}
	
	/**
	 * Correct and chosen shows the good marker, correct but not chosen shows the corrected marker,
	 * wrong and chosen shows the wrong marker, and a wrong answer nobody chose is hidden.
	 */
	public void onAnswer(final boolean good, final boolean selected) {
		if(!answered) {
			answered = true;
			
			if(good) {
				if(selected) {
					goodAnswer.setVisible(true);
					answerText.setColor(QuizActivity.GOOD_ANSWER_TEXT_COLOR);
				}
				else {
					correctedAnswer.setVisible(true);
					answerText.setColor(QuizActivity.CORRECTED_ANSWER_TEXT_COLOR);
				}
			}
			else if(selected) {
				wrongAnswer.setVisible(true);
				answerText.setColor(QuizActivity.WRONG_ANSWER_TEXT_COLOR);
			}
			else {
				hideAnswer();
			}
		}
	}
}
