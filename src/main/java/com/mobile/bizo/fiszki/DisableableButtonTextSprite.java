/*
 * A disabled-capable button that draws a centred text label on top of its single texture region.
 * The label starts empty and is kept within 90% of the button's width and 70% of its height.
 * setText and setTextColor change only the label.
 */
package com.mobile.bizo.fiszki;

import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class DisableableButtonTextSprite extends DisableableButtonSprite {
	private AligningLimitedText text;

	public DisableableButtonTextSprite(float pX, float pY, TextureRegion pTextureRegion, IFont pFont, float spacing, int charactersMaximum, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
		// Placed at the button's centre and aligned to it on both axes. charactersMaximum caps the
		// label length.
		text = new AligningLimitedText(getWidth() / 2, getHeight() / 2, pFont, spacing, "", charactersMaximum, HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		text.setMaxSize(getWidth() * 0.9f, getHeight() * 0.7f);
		attachChild(text);
	}

	public void setText(String newText) {
		text.setText(newText);
	}

	public void setTextColor(Color color) {
		text.setColor(color);
	}

}
