/*
 * Keeps a group of TextFitTextViews at one shared text size. Any view that has to shrink lowers
 * the size and maximum of all of them, and the size only goes down until reset.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.TextFitTextView.OnTextSizeChanged;
import java.util.HashSet;

public class TextFitTextViewAggr implements TextFitTextView.OnTextSizeChanged {

  private float textSize;
  private HashSet<TextFitTextView> views = new HashSet<TextFitTextView>();
  private OnTextSizeChanged listener;

  public TextFitTextViewAggr(float startTextSize) {
    this.textSize = startTextSize;
  }

  public void addView(TextFitTextView v) {
    views.add(v);
    v.setMaxSize(textSize);
    v.setOnTextSizeListener(this);
  }

  public void reset(float newTextSize) {
    // One above the new size, so the onChange call below passes its less-than check and pushes the
    // size to every view: reset(20) stores 21, then onChange(20) sets 20.
    this.textSize = newTextSize + 1;
    onChange(newTextSize); // start the check loop
  }

  public void setOnTextSizeListener(OnTextSizeChanged listener) {
    this.listener = listener;
  }

  @Override
  public void onChange(float newSize) {
    if (newSize < textSize) {
      textSize = newSize;

      for (TextFitTextView v : views) {
        v.setMaxSize(newSize);
        v.setTextSize(textSize);
      }
    }
    
    OnTextSizeChanged listener = this.listener;
    if (listener != null) {
      // The outer listener hears every report, even ones that did not lower the shared size.
      listener.onChange(newSize);
    }
  }
}
