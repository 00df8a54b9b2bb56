/*
 * Shows a fixed-size box with a translucent brown background and a line of text centred in it.
 * setText replaces the text while the box stays the same.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.AligningText;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class QuestionText extends Entity {
	
	private AligningText text;
	private Rectangle rectangle;
	private float width, height;

	public QuestionText(float x, float y, float width, float height, IFont font, float textSize, VertexBufferObjectManager vertexBufferObjectManager) {
		setPosition(x, y);
		
		this.width = width;
		this.height = height;
		
		// The background is attached before the text so the text draws over it.
		createBackground(vertexBufferObjectManager);
		
		// The text is placed at the box centre with centre alignment on both axes. It starts as a
		// single space until setText is called.
		text = new AligningText(width / 2f, height / 2f, font, textSize, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		attachChild(text);
	}
	
	private void createBackground(VertexBufferObjectManager vertexBufferObjectManager) {
		rectangle = new Rectangle(0, 0, width, height, vertexBufferObjectManager);
		// Alpha 0.75 leaves the scene behind partly visible.
		rectangle.setColor(0.54f, 0.25f, 0.08f, 0.75f);
		
		attachChild(rectangle);
	}
	
	public void setText(String text) {
		this.text.setText(text);	
	}
}
