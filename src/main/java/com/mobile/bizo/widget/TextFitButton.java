/*
 * Button that shrinks its text to fit, with padding given as fractions of its size and an optional
 * bitmap icon drawn over its content. On each size change it converts the relative padding to
 * pixel padding through TextFitView, then refits the text. Text changes also trigger a refit,
 * capped at maxSize and maxLines, and the result goes to the listener. The icon, its relative box,
 * scale mode and colour filter are stored in fields and used in onDraw.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;
import com.mobile.bizo.widget.TextFitView.RelPadding;

/**
 * Button whose text will be resized (if text is too long/height is too big) to fit its bounds<br/>
 * Custom attributes defined for this view:<br/>
 * ... - {@link RelPadding#fromAttributeSet(android.content.Context, android.util.AttributeSet)}<br/>
 */
public class TextFitButton extends Button implements ITextFitView  {
	private float maxSize = 50;
	private int maxLines = 1;
	private RelPadding relPadding;
	private OnTextSizeChangedListener listener;

	private Bitmap iconBitmap;
	private RectF iconRelPadding;
	private Matrix.ScaleToFit scaleToFit;
	private Matrix iconDrawMatrix = new Matrix();
	private RectF iconDrawSrcRect = new RectF();
	private RectF iconDrawDstRect = new RectF();
	private Paint iconPaint = new Paint();
	
	public TextFitButton(Context context) {
		super(context);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readRelPaddingFromAttrs(context, attrs);
	}

	public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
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

	/**
	 * Sets relative padding
	 */
	public void setRelPadding(RelPadding relPadding) {
		this.relPadding = relPadding;

		/**
		 * If view is made visible in the first time we should force layout update (when this button appears on the
		 * top screen)
		 */
		int w = getWidth();
		int h = getHeight();
		// Before the first layout the size is 0, so the padding is applied later in onSizeChanged.
		if(w > 0 && h > 0) {
			TextFitView.setPaddingFromRelPadding(this, w, h, relPadding);
			fitTextInView();
		}
	}

	@Override
	public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		fitTextInView();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Padding is set first so the fit that follows runs with it in place.
		TextFitView.setPaddingFromRelPadding(this, w, h, relPadding);
		fitTextInView();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private void fitTextInView() {
		TextFitView.fitTextInView(this, maxSize, maxLines, listener);
	}
	
	public void setIcon(Bitmap bitmap, RectF relPadding, ScaleToFit scaleToFit) {
		this.iconBitmap = bitmap;
		this.iconRelPadding = relPadding;
		this.scaleToFit = scaleToFit;
		invalidate();
	}
	
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	
	public void setIconColorFilter(ColorMatrix colorMatrix) {
		iconPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		invalidate();
	}
	
	public void clearIcon(boolean recycle) {
		// keep a reference, setIcon clears the field
		Bitmap bitmap = iconBitmap;
		if(bitmap != null) {
			setIcon(null, null, null);
			// Recycling happens only after the icon is detached, and only when requested, because
			// the caller may still be using the bitmap.
			if(recycle) {
				bitmap.recycle();
			}
		}
	} 
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// The icon is drawn after super, so it sits on top of the background and text. It is
		// skipped unless the bitmap, box and scale mode are all set.
		if(iconBitmap != null && iconRelPadding != null && scaleToFit != null) {
			iconDrawSrcRect.set(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
			// Box edges are fractions of the view, truncated to whole pixels. On a 200x100 button,
			// (0.025, 0.1, 0.775, 0.1) gives (5, 10, 45, 90).
			iconDrawDstRect.set((int)(iconRelPadding.left * getWidth()),
						(int)(iconRelPadding.top * getHeight()),
						(int)((1.0f - iconRelPadding.right) * getWidth()),
						(int)((1.0f - iconRelPadding.bottom) * getHeight()));
			
			// Maps the whole bitmap into the box using the given ScaleToFit mode; CENTER, for
			// example, keeps the aspect ratio and centres the image.
			iconDrawMatrix.setRectToRect(iconDrawSrcRect, iconDrawDstRect, scaleToFit);
			iconPaint.setAntiAlias(true);
			canvas.drawBitmap(iconBitmap, iconDrawMatrix, iconPaint);
		}
	}
}
