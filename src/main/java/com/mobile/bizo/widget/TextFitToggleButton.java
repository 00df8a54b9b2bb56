/*
 * ToggleButton version of the text-fitting button. Relative padding read from layout attributes
 * becomes pixel padding on each size change. The text is refit to at most maxSize and maxLines on
 * each text or size change, with the result sent to the listener. It has no icon support and no
 * setter for the relative padding.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;
import com.mobile.bizo.widget.TextFitView.RelPadding;

/**
 * Button whose text will be resized (if text is too long/height is too big) to fit its bounds<br/>
 * Custom attributes defined for this view:<br/>
 * ... - {@link RelPadding#fromAttributeSet(android.content.Context, android.util.AttributeSet)}<br/>
 */
public class TextFitToggleButton extends ToggleButton implements ITextFitView  {
	private float maxSize = 50;
	private int maxLines = 1;
	private RelPadding relPadding;
	private OnTextSizeChangedListener listener;
	
	public TextFitToggleButton(Context context) {
		// Without attributes, relPadding stays null and is passed to TextFitView as null.
		super(context);
	}

	public TextFitToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readRelPaddingFromAttrs(context, attrs);
	}

	public TextFitToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readRelPaddingFromAttrs(context, attrs);
	}
	
	private void readRelPaddingFromAttrs(Context context, AttributeSet attrs) {
		this.relPadding = RelPadding.fromAttributeSet(context, attrs);
	}

	@Override
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}
	
	@Override
	public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// ToggleButton swaps its text when its checked state changes, so this also refits on each
		// toggle.
		fitTextInView();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		TextFitView.setPaddingFromRelPadding(this, w, h, relPadding);
		fitTextInView();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private void fitTextInView() {
		TextFitView.fitTextInView(this, maxSize, maxLines, listener);
	}
}
