/*
 * TextView that lowers its text size in whole sp steps from a maximum until the text fits the
 * padded height, 95% of the padded width and a line limit. Fitting runs on every text change and
 * size change. When the chosen size differs from the maximum, a registered OnTextSizeChanged
 * listener receives it, which lets TextFitTextViewAggr keep several views at one size.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextFitTextView extends TextView {

  /**
   * Starting size in sp for each fit; 50 unless set.
   */
  private float maxSize = 50f;
  private int maxLines = 100;
  private OnTextSizeChanged listener;

  public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TextFitTextView(Context context) {
    super(context);
  }

  public TextFitTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMaxSize(float size) {
    maxSize = size;
  }
  
  public void setOnTextSizeListener(OnTextSizeChanged listener) {
    this.listener = listener;
  }

  @Override
  public void setMaxLines(int maxLines) {
    // Kept for the fitting loop; the default is 100.
    this.maxLines = maxLines;
  }
  
  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after) {
    fitTextInView(this, maxSize);
    super.onTextChanged(text, start, before, after);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    fitTextInView(this, maxSize);
    super.onSizeChanged(w, h, oldw, oldh);
  }

  // Scale text down to fit view (if needed)
  private void fitTextInView(TextView view, float maxTextSize) {
    // Determine the ideal font size to fit within view
    int targetHeight = getHeight() - getPaddingTop() - getPaddingBottom();
    int targetWidth = (int) (0.95f * (getWidth() - getPaddingLeft() - getPaddingRight()));

    // Before layout the padded height is 0 or less, so nothing is fitted; the onSizeChanged call
    // fits the text once the view has a size.
    if (targetHeight > 0) {
      // Starts one above the maximum because the loop decrements before measuring, so the first
      // size tried is the maximum itself.
      float currentTextSize = maxTextSize + 1;
      // A fresh paint with default settings is used for measuring, not the view's own paint.
      TextPaint textPaint = new TextPaint();
      StaticLayout staticLayout;
      // Example: with maximum 20 and text that first fits at 17, the loop tries 20, 19, 18 and 17,
      // then stops with 17.
      do {
        currentTextSize--;
        // Sizes are in sp, converted to pixels for the measuring paint to match the sp unit of
        // setTextSize(float) below.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentTextSize, getResources()
            .getDisplayMetrics()));

        staticLayout = new StaticLayout(getText(), textPaint, targetWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
            true);
      } while (staticLayout.getHeight() > targetHeight || staticLayout.getLineCount() > maxLines);

      view.setTextSize(currentTextSize); // Set the most fitting size

      OnTextSizeChanged listener = this.listener;
      // Fires only when the text had to shrink; fitting at the maximum stays silent.
      if (listener != null && currentTextSize != maxTextSize) {
        listener.onChange(currentTextSize);
      }
    }
  }

  public static interface OnTextSizeChanged {
    public void onChange(float newSize);
  }
}
