/*
 * Keeps a group of text-fitting views at one shared text size that can only shrink. Each view
 * reports its fitted size to the shared listener. Any report below the current size lowers the
 * size and applies it to every view in the group.
 */
package com.mobile.bizo.widget;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper which creates a aggregator on TextFitViews
 */
public class TextFitAggr {
	
	public static final float DEFAULT_TEXT_SIZE = 50f;
	
	private Set<ITextFitView> views = new HashSet<ITextFitView>();
	private float textSize;
	private OnTextSizeChangedListener listener = new OnTextSizeChangedListener() {
		@Override
		public void onChange(float newSize) {
			// Larger sizes are ignored, so the group settles on the smallest size any member
			// needed.
			if(newSize < textSize) {
				setMaxTextSize(newSize);
			}
		}
	};
	
	public TextFitAggr(float maxSize) {
		this.textSize = maxSize;
	}
	
	public TextFitAggr() {
		this(DEFAULT_TEXT_SIZE);
	}
	
	public void addView(ITextFitView view) {
		// The set ignores duplicate views; a view added after the size has shrunk starts at the
		// shrunk size.
		views.add(view);
		view.setMaxSize(textSize);
		view.setOnTextSizeChangedListener(listener);
	}
	
	public void addViews(ITextFitView... views) {
		for(ITextFitView v : views) addView(v);
	}
	
	public void setMaxTextSize(float maxTextSize) {
		this.textSize = maxTextSize;
		for(ITextFitView v : views) {
			v.setMaxSize(textSize);
			v.setTextSize(textSize);
		}
	}
}
