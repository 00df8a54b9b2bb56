/*
 * TextView that refits its text size whenever its text or size changes, up to maxSize and
 * maxLines. It can fit the height only, and a lock keeps the current size. Fitting is delegated to
 * TextFitView, and the result goes to whatever listener was set, such as a TextFitAggr's.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;

/**
 * TextView whose text will be resized (if text is too long/height is too big) to fit its bounds
 */
public class TextFitTextView extends TextView implements ITextFitView  {
	public interface OnTextSizeChanged {
		void onChange(float newSize);
	}
	
	protected float maxSize = 50;
	/**
	 * The default line limit is 100, much looser than the buttons' single line.
	 */
	protected int maxLines = 100;
	protected boolean fitOnlyHeight = false;
	protected boolean sizeLocked;
	protected TextFitView.OnTextSizeChangedListener listener;
	protected boolean outlineEnabled;

	public TextFitTextView(Context context) {
		super(context);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public boolean isFitOnlyHeight() {
		return fitOnlyHeight;
	}

	/**
	 * These setters do not refit; the new value applies at the next text or size change.
	 */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
	}

	public boolean isSizeLocked() {
		return sizeLocked;
	}

	public void setSizeLocked(boolean sizeLocked) {
		this.sizeLocked = sizeLocked;
	}

	public boolean isOutlineEnabled() {
		return outlineEnabled;
	}

	public void setOutlineEnabled(boolean outlineEnabled) {
		this.outlineEnabled = outlineEnabled;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		fitTextInView();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fitTextInView();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected void fitTextInView() {
		// While locked, text and size changes keep the current text size and the listener is not
		// called.
		if(!isSizeLocked()) {
			TextFitView.fitTextInView(this, maxSize, maxLines, fitOnlyHeight, listener);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With the outline flag set, the full TextView drawing runs five times on the same canvas.
		if(isOutlineEnabled()) {
			// FIXME: find better solution?
			for(int i=0; i<5; ++i) {
				super.onDraw(canvas);
			}
		}
		else {
			super.onDraw(canvas);
		}
	}
}
