/*
 * Sets up a transparent, single-line button labelled with the privacy-policy string, with a tinted
 * icon on its left, that opens the app's privacy-policy URL when tapped. All setup is in init,
 * which every constructor calls after the TextFitButton constructor. As a result, the fixed
 * relative padding set here replaces any padding read from layout attributes.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.widget.TextFitView.RelPadding;

/**
 * Button to display link to page with privacy policy<br/>
 * <br/>
 * Following custom attributes are defined for this widget:<br/>
 * contentColor - content color
 */
public class PrivacyPolicyButton extends TextFitButton {
	protected boolean initDone = false;
	
	protected Bitmap iconBitmap;
	
	public PrivacyPolicyButton(Context context) {
		super(context);
		init(null);
	}
	
	public PrivacyPolicyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public PrivacyPolicyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	protected void init(AttributeSet attrs) {
		// initDone limits init to one run per instance.
		if(!initDone) {			
			setBackgroundColor(Color.argb(0, 0, 0, 0));
			setRelPadding(new RelPadding(0.25f, 0.1f, 0.05f, 0.1f));
			// This calls TextFitButton's override, which sets the line limit used when fitting the
			// text.
			setMaxLines(1);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			int contentColor = 0xffffffff;
			if(attrs != null) {
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyPolicyButton);
				// Only contentColor is read from the attributes; it tints both the text and the
				// icon, and defaults to opaque white.
				contentColor = a.getColor(R.styleable.PrivacyPolicyButton_contentColor, 0xffffffff);
			}
			
			setTextColor(contentColor);
			setText(R.string.privacy_policy);
			
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_policy);
			// The icon box is given as fractions of the view: x from 0.025 to 0.225 of the width,
			// and y from 0.1 to 0.9 of the height.
			setIcon(iconBitmap, new RectF(0.025f, 0.1f, 0.775f, 0.1f), ScaleToFit.CENTER);
			
			// Each icon channel is scaled by the matching channel of the content colour, so white
			// icon pixels take on that colour. With 0xff0080ff, a white pixel becomes red 0, green
			// 128, blue 255.
			float[] colorMatrix = new float[] {	
					Color.red(contentColor) / 255.0f, 0.0f, 0.0f, 0.0f, 0.0f,
					0.0f, Color.green(contentColor) / 255.0f, 0.0f, 0.0f, 0.0f,
					0.0f, 0.0f, Color.blue(contentColor) / 255.0f, 0.0f, 0.0f,
					0.0f, 0.0f, 0.0f, Color.alpha(contentColor) / 255.0f, 0.0f
			};
			setIconColorFilter(new ColorMatrix(colorMatrix));

			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The application object must be an AppLibraryApp, or this cast throws on
					// click.
					AppLibraryApp app = (AppLibraryApp) getContext().getApplicationContext();
					NetHelper.showPage(getContext(), app.getPrivacyPolicyUrl());					
				}
			});
			
			initDone = true;
		}
	}
}
