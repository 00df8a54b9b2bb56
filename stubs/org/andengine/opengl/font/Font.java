package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Stand-in for the AndEngine 2D engine's font: no glyph texture is drawn; an android.graphics.Paint
 * with the font's typeface and size gives glyph advances and the line height.
 */
public class Font implements IFont {
	private final Paint mPaint;

	public Font(final Typeface pTypeface, final float pSize, final boolean pAntiAlias) {
		this.mPaint = new Paint();
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
	}

	/** No glyph texture here: letters need no preparing. */
	public void prepareLetters(final char... pCharacters) {
	}

	/** No OpenGL: there is nothing to upload. */
	public void load() {
	}

	@Override
	public float getLineHeight() {
		final Paint.FontMetrics metrics = this.mPaint.getFontMetrics();
		return metrics.descent - metrics.ascent;
	}

	@Override
	public float getTextWidth(final CharSequence pText) {
		return this.mPaint.measureText(pText, 0, pText.length());
	}
}
