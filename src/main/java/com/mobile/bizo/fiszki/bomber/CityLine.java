/*
 * Groups what belongs to one line of the board under a shared line id and hands it out through
 * getters. The constructor adds a transparent rectangle matching the answers bar part to that
 * part's parent, so the part must already be attached. setAnswerColors later recolours the answer
 * text and fills that rectangle.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.color.Color;

//single line with destroyable buildings, bomb that is falling downwards, answer text and its background
public class CityLine {
	private int lineId;
	private Bomb bomb;
	private DestroyableBuildings buildings;
	private AligningLimitedText answerText;
	private Rectangle answerBackground;
	private Sprite answersBarPart;
	/**
	 * Where the bomb starts on this line, kept for callers that restart it.
	 */
	private float bombStartX;
	private float bombStartY;

	public CityLine(int lineId, Bomb bomb, DestroyableBuildings buildings, AligningLimitedText answerText, Sprite answersBarPart, float bombStartX, float bombStartY) {
		this.lineId = lineId;
		this.bomb = bomb;
		this.buildings = buildings;
		this.answerText = answerText;
		this.answersBarPart = answersBarPart;
		answerBackground = new Rectangle(answersBarPart.getX(), answersBarPart.getY(), answersBarPart.getWidth(), answersBarPart.getHeight(), answersBarPart.getVertexBufferObjectManager());
		// Invisible until setAnswerColors gives it a colour.
		answerBackground.setColor(0, 0, 0, 0);
		answersBarPart.getParent().attachChild(answerBackground);
		
		this.bombStartX = bombStartX;
		this.bombStartY = bombStartY;
	}
	
	public int getLineId() {
		return lineId;
	}

	public Bomb getBomb() {
		return bomb;
	}

	public DestroyableBuildings getBuildings() {
		return buildings;
	}

	public AligningLimitedText getAnswerText() {
		return answerText;
	}

	public float getBombStartX() {
		return bombStartX;
	}

	public float getBombStartY() {
		return bombStartY;
	}
	
	public void setAnswerColors(Color textColor, Color color) {
		answerText.setColor(textColor);
		answerBackground.setColor(color);
	}
}
