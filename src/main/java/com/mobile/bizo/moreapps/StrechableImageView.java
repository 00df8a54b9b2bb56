/*
 * ImageView whose height follows its measured width and the drawable's aspect ratio, enlarged by a
 * factor of 1.2.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

class StrechableImageView extends ImageView {
	private Drawable drawable;

	public StrechableImageView(Context context) {
		super(context);
	}

	public StrechableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrechableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (drawable != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Width 800 with a 400x100 drawable gives 1.2 * 800 * 100 / 400 = 240; with no
			// drawable, normal ImageView measuring applies.
			int height = (int) ((1.2f * width * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
