/*
 * Pairs an arrow sprite with a text label that can sit above, below, left or right of the arrow's
 * center, or on it. The entity starts hidden, and Tutorial places the sprite through getArrow()
 * before calling showLabel(), which measures from the sprite's current position.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class TutorialTextArrow extends Entity {
	
	private Sprite arrow;
	private AligningLimitedText label;
	
	public TutorialTextArrow(float centerX, float centerY, ITextureRegion arrowTexture, Font textFont, float textFontScale, VertexBufferObjectManager vboManager) {
		super(centerX, centerY);
		
		arrow = new Sprite(0, 0, arrowTexture, vboManager);
		this.attachChild(arrow);
		
		label = new AligningLimitedText(0, 0, textFont, textFontScale, " ", 30, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		
		this.setVisible(false);
		this.attachChild(label);
	}
	
	public void showLabel(String text, VerticalAlign placement) {
		label.setText(text);
		
		// The anchor starts at the arrow's center and placements other than the two handled leave
		// the label there.
		float anchorX = arrow.getX() + arrow.getWidthScaled() / 2;
		float anchorY = arrow.getY() + arrow.getHeightScaled() / 2;
		
		if (placement == VerticalAlign.TOP) {
			// Shifts by half the arrow, half the label and a 10-unit gap: an arrow 40 high with a
			// label 20 high moves it 40 up.
			anchorY -= arrow.getHeightScaled() / 2 + label.getHeightScaled() / 2 + 10;
		}
		else if (placement == VerticalAlign.BOTTOM) {
			anchorY += arrow.getHeightScaled() / 2 + label.getHeightScaled() / 2 + 10;
		}
		label.setConstantPos(anchorX, anchorY);
		label.setVisible(true);
	}
	
	public void showLabel(String text, HorizontalAlign placement) {
		label.setText(text);
		
		float anchorX = arrow.getX() + arrow.getWidthScaled() / 2;
		float anchorY = arrow.getY() + arrow.getHeightScaled() / 2;
		
		if (placement == HorizontalAlign.LEFT) {
			// Same rule sideways: an arrow 60 wide with a label 80 wide shifts it 30 + 40 + 10 =
			// 80 left.
			anchorX -= arrow.getWidthScaled() / 2 + label.getWidthScaled() / 2 + 10;
		}
		else if (placement == HorizontalAlign.RIGHT) {
			anchorX += arrow.getWidthScaled() / 2 + label.getWidthScaled() / 2 + 10;
		}
		label.setConstantPos(anchorX, anchorY);
		label.setVisible(true);
	}
	
	public void hideLabel() {
		// Resets to a single space rather than an empty string.
		label.setText(" ");
		label.setVisible(false);
	}
	
	public Sprite getArrow() {
		return arrow;
	}
	
	public AligningLimitedText getLabel() {
		return label;
	}

}
