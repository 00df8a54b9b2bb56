/*
 * Draws one row of the info menu: a left-aligned label and a right-aligned value, both
 * bottom-aligned at 67% of the row height, above a thin underline at 80% of it. One color is
 * applied to all three parts.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Class representing entry in info menu. This entry hold text (label) on the left and some value on the right. 
 * At the bottom there's underline under entry. 
 */
public class InfoEntry extends Entity {
	private AligningLimitedText labelText;
	private AligningLimitedText valueText;
	private Rectangle underline;
	
	public InfoEntry(float x, float y, float width, float height, Font font, Color color, VertexBufferObjectManager vertexBufferObjectManager) {
		super(x, y);
		
		labelText = new AligningLimitedText(0, height * 0.67f, font, 2.0f, "", 100, HorizontalAlign.LEFT, VerticalAlign.BOTTOM, vertexBufferObjectManager);
		// The label may use 70% of the width from the left edge. The value is anchored at the
		// right edge and limited to 20%, so with width 500 the label spans up to 350 and the value
		// starts no earlier than 400.
		labelText.setMaxSize(width * 0.7f, height * 0.65f);
		attachChild(labelText);
		
		valueText = new AligningLimitedText(width, height * 0.67f, font, 2.0f, "", 100, HorizontalAlign.RIGHT, VerticalAlign.BOTTOM, vertexBufferObjectManager);
		valueText.setMaxSize(width * 0.2f, height * 0.65f);
		attachChild(valueText);
		
		// The underline is height / 15 thick, so a row 30 high gets a 2-high line at y 24.
		underline = new Rectangle(0, height * 0.8f, width, height / 15.0f, vertexBufferObjectManager);
		attachChild(underline);
		
		setColor(color);
	}
	
	public void setLabelText(String text) {
		labelText.setText(text);
	}
	
	public void setValueText(String text) {
		valueText.setText(text);
	}
	
	/**
	 * Sets both label and value
	 */
	public void setEntryText(String labelText, String valueText) {
		setLabelText(labelText);
		setValueText(valueText);
	}
	
	/**
	 * Recolors only the three children and does not call the superclass method.
	 */
	@Override
	public void setColor(Color color) {
		labelText.setColor(color);
		valueText.setColor(color);
		underline.setColor(color);
	}
}
