/*
 * Image view that tints its drawable with a color state list, taken from the tintColor attribute
 * or set in code, and picks a new color from that list whenever the drawable state changes.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mobile.bizo.applibrary.R;

public class TintableImageView extends ImageView {
    protected ColorStateList tint;

    public TintableImageView(Context context) {
        // No attributes are read here, so tint starts null and no filter is applied.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TintableImageView, defStyle, 0);

        tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);

        a.recycle();

        if (tint != null) {
            updateTintColor();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list needs a new color; a single color was already applied in init.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }

    /**
     * Stores the list so later state changes reuse it; color 0 is used when no state matches.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        final int color = tint.getColorForState(getDrawableState(), 0);
        super.setColorFilter(color);
    }

    private void updateTintColor() {
        final int color = tint.getColorForState(getDrawableState(), 0);
        // Calls the inherited int overload, not setColorFilter(ColorStateList), so tint is not
        // reassigned.
        setColorFilter(color);
    }
}
