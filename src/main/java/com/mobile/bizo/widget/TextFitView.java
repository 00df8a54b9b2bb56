/*
 * Sizes and pads text views so their text fits their bounds. setPaddingFromRelPadding turns
 * fractions of a base width and height into pixel padding, using a RelPadding that
 * fromAttributeSet can read from layout attributes. fitTextInView binary-searches text sizes in
 * sp, lays the text out with StaticLayout at each candidate, and applies the largest size that
 * fits both the height and the line limit. It reports that size through OnTextSizeChangedListener
 * when it differs from the requested maximum. ITextFitView declares setters for a text size, a
 * maximum size and that listener.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class TextFitView {
    public interface ITextFitView {
        public void setTextSize(float sizeInSp);
        public void setMaxSize(float maxSize);
        public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener);
    }

    /**
     * Notifies about view textSize changes.
     */
    public interface OnTextSizeChangedListener {

        /** @param newTextSize New text size in scaled pixels (sp). */
        public void onChange(float newTextSize);

    }

    /**
     * Plain old value object to specify all possible view padding parts (relative to view size).
     */
    public static class RelPadding {

        /** Padding for all parts of the view relative to view size. */
        public final Float relPadding;

        /** Left view padding relative to view width. */
        public final Float relPaddingLeft;

        /** Top view padding relative to view height. */
        public final Float relPaddingTop;

        /** Right view padding relative to view width. */
        public final Float relPaddingRight;

        /** Bottom view padding relative to view height. */
        public final Float relPaddingBottom;

        public RelPadding(float relPadding) {
            this(relPadding, null, null, null, null);
        }

        public RelPadding(float relPaddingLeft, float relPaddingTop, float relPaddingRight, float relPaddingBottom) {
            this(null, relPaddingLeft, relPaddingTop, relPaddingRight, relPaddingBottom);
        }

        /**
         * Any part may be null; setPaddingFromRelPadding gives each side its own value first, then
         * relPadding, then 0.
         */
        public RelPadding(Float relPadding, Float relPaddingLeft, Float relPaddingTop, Float relPaddingRight, Float relPaddingBottom) {
            super();

            this.relPadding = relPadding;
            this.relPaddingLeft = relPaddingLeft;
            this.relPaddingTop = relPaddingTop;
            this.relPaddingRight = relPaddingRight;
            this.relPaddingBottom = relPaddingBottom;
        }

        /**
         * Reads the TextFitButton styleable. An attribute absent from the XML stays null so the
         * fallback applies, and the TypedArray is recycled only after all five reads.
         */
        public static RelPadding fromAttributeSet(Context context, AttributeSet attrs) {
            TypedArray attrsArr = context.obtainStyledAttributes(attrs, R.styleable.TextFitButton);

            RelPadding result = new RelPadding(
                    getRelPadding(attrsArr, R.styleable.TextFitButton_textRelPadding),
                    getRelPadding(attrsArr, R.styleable.TextFitButton_textRelPaddingLeft),
                    getRelPadding(attrsArr, R.styleable.TextFitButton_textRelPaddingTop),
                    getRelPadding(attrsArr, R.styleable.TextFitButton_textRelPaddingRight),
                    getRelPadding(attrsArr, R.styleable.TextFitButton_textRelPaddingBottom));
            
            attrsArr.recycle();
            
            return result;
        }
        
        /**
         * hasValue separates an unset attribute from an explicit 0, which getFloat alone could not
         * do.
         */
        private static Float getRelPadding(TypedArray attrsArr, int attrId) {
            if (attrsArr.hasValue(attrId)) {
                return attrsArr.getFloat(attrId, 0);
            } else {
                return null;
            }
        }
    }

    /**
     * A null relPadding keeps the view's current padding on every side. Otherwise left and right
     * scale baseWidth, top and bottom scale baseHeight, and each result is truncated to int: with
     * baseWidth 200, relPadding 0.1 and no left value, left padding is (int)(200 * 0.1) = 20.
     */
    public static void setPaddingFromRelPadding(View view, int baseWidth, int baseHeight, RelPadding relPadding) {
        float defaultRelPadding = (relPadding == null || relPadding.relPadding == null ) ? 0 : relPadding.relPadding;
        
        int leftPadding = (relPadding == null) ? view.getPaddingLeft() : (int) (baseWidth * (relPadding.relPaddingLeft != null ? relPadding.relPaddingLeft : defaultRelPadding));
        int topPadding = (relPadding == null) ? view.getPaddingTop() : (int) (baseHeight * (relPadding.relPaddingTop != null ? relPadding.relPaddingTop : defaultRelPadding));
        int rightPadding = (relPadding == null) ? view.getPaddingRight() : (int) (baseWidth * (relPadding.relPaddingRight != null ? relPadding.relPaddingRight : defaultRelPadding));
        int bottomPadding = (relPadding == null) ? view.getPaddingBottom() : (int) (baseHeight * (relPadding.relPaddingBottom != null ? relPadding.relPaddingBottom : defaultRelPadding));
        
        view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public static void fitTextInView(TextView view, float maxSize, int maxLines, OnTextSizeChangedListener listener) {
        fitTextInView(view, null, null, maxSize, maxLines, false, listener);
    }

    public static void fitTextInView(TextView view, float maxSize, int maxLines, boolean ignoreMaxLinesLimit, OnTextSizeChangedListener listener) {
        fitTextInView(view, null, null, maxSize, maxLines, ignoreMaxLinesLimit, listener);
    }

    public static void fitTextInView(TextView view, Integer height, Integer width, float maxSize, int maxLines, boolean ignoreMaxLinesLimit, OnTextSizeChangedListener listener) {
        // Uses the view's current text; a null height or width is later taken from the view's
        // laid-out size.
        fitTextInView(view, view.getText().toString(), height, width, maxSize, maxLines, ignoreMaxLinesLimit, listener);
    }

    public static void fitTextInView(TextView view, String text, Integer height, Integer width, float maxSize, int maxLines, boolean ignoreMaxLinesLimit, OnTextSizeChangedListener listener) {
        // By default only 95% of the available width is used for the text

        if (height == null) {
            // This is the height inside the vertical padding. Before layout getHeight returns 0,
            // so the value is not positive and the search is skipped.
            height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        }

        if (width == null) {
            // For a view 220 px wide with 10 px padding on each side, width is (int)(200 * 0.95) =
            // 190.
            width = (int) ((view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * 0.95f);
        }

        float initialMaxSize = maxSize;
        // This is the lower bound of the search; when no larger candidate fits, minSize stays 1.
        float minSize = 1;

        if (height > 0 && width > 0) {
            float step = 0.1f;

            @SuppressWarnings("deprecation")
            TextPaint paint = new TextPaint();
            paint.setTypeface(view.getTypeface());

            // Binary search for the largest size that still fits
            while ((Math.abs(maxSize - minSize) > step)) {
                // ceil makes candidates whole sp values. A fit raises minSize to the candidate and
                // a miss drops maxSize to one below it, so the gap shrinks until it is no larger
                // than step. Example: maxSize 20 and minSize 1 try 11 first.
                float currentSize = (float) Math.ceil((maxSize + minSize) / 2);

                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentSize, view.getResources().getDisplayMetrics()));

                StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                int lineCount = layout.getLineCount();
                // getLineTop at the line count, capped at maxLines, gives the height of those
                // lines, so lines past maxLines add no height; with ignoreMaxLinesLimit set, only
                // this height decides a fit.
                float layoutHeight = layout.getLineTop(Math.min(lineCount, maxLines));
                if (layoutHeight > height || (!ignoreMaxLinesLimit && lineCount > maxLines)) {
                    maxSize = Math.max(currentSize - 1, minSize);
                } else {
                    minSize = Math.min(currentSize, maxSize);
                }
            }

            // TextView.setTextSize(float) takes sp, the same unit the search used.
            view.setTextSize(minSize);
        } else {
            // Without a positive area nothing is measured or applied. Making the sizes equal also
            // suppresses the listener call below.
            minSize = maxSize;
        }

        // The listener fires only when the fitted size differs from the requested maximum, so text
        // that already fits at maxSize reports nothing.
        if (listener != null && initialMaxSize != minSize) {
            listener.onChange(minSize);
        }
    }
}
