/*
 * The character maximum is kept but never checked, so text of any length is accepted, while
 * AndEngine's Text throws an OutOfCharactersException when the text needs more characters than
 * that maximum.
 */
package org.andengine.entity.text;

import java.util.ArrayList;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Stand-in for the AndEngine 2D engine's Text (no drawing): its width is that of the widest line
 * (the font's glyph advances) and its height the number of lines times the font's line height.
 */
public class Text extends RectangularShape {
	private final IFont mFont;
	private final int mCharactersMaximum;
	private CharSequence mText = "";
	private AutoWrap mAutoWrap = AutoWrap.NONE;
	private float mAutoWrapWidth;

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final int pCharactersMaximum, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0, pVertexBufferObjectManager);
		this.mFont = pFont;
		this.mCharactersMaximum = pCharactersMaximum;
		this.mText = pText;
		this.updateSize();
		this.setRotationCenter(this.mWidth * 0.5f, this.mHeight * 0.5f);
		this.setScaleCenter(this.mWidth * 0.5f, this.mHeight * 0.5f);
	}

	public CharSequence getText() {
		return this.mText;
	}

	public void setText(final CharSequence pText) {
		this.mText = pText;
		this.updateSize();
	}

	public void setAutoWrap(final AutoWrap pAutoWrap) {
		this.mAutoWrap = pAutoWrap;
		this.updateSize();
	}

	public void setAutoWrapWidth(final float pAutoWrapWidth) {
		this.mAutoWrapWidth = pAutoWrapWidth;
		this.updateSize();
	}

	private void updateSize() {
		final ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
		for(final String line : this.mText.toString().split("\n", -1)) {
			if(this.mAutoWrap == AutoWrap.WORDS) {
				this.wrapWords(line, lines);
			} else {
				lines.add(line);
			}
		}
		float width = 0;
		for(final CharSequence line : lines) {
			width = Math.max(width, this.mFont.getTextWidth(line));
		}
		this.mWidth = width;
		this.mHeight = lines.size() * this.mFont.getLineHeight();
	}

	private void wrapWords(final String pLine, final ArrayList<CharSequence> pLines) {
		String current = null;
		for(final String word : pLine.split(" ")) {
			if(current == null) {
				current = word;
			} else if(this.mFont.getTextWidth(current + " " + word) <= this.mAutoWrapWidth) {
				current = current + " " + word;
			} else {
				pLines.add(current);
				current = word;
			}
		}
		pLines.add((current == null) ? "" : current);
	}
}
