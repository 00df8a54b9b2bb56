/*
 * Shows a full-width, non-focusable popup at the bottom centre of the activity's content view,
 * with a message and a dismiss button. Pressing the button saves a true flag under the popup's key
 * in a private preferences file. showIfNotHiddenPreviously checks that flag, so a dismissed popup
 * stays hidden across launches. The constructor sizes the window from the display metrics and
 * takes its anchor from the content view. Showing is posted to the anchor's queue, so the popup
 * appears only after the calling code returns.
 */
package com.mobile.bizo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;

import java.lang.reflect.InvocationTargetException;

public class InfoPopup {
	/**
	 * Separate keys let several popups share one preferences file while keeping their own hidden
	 * flags; the one-argument constructor uses this key.
	 */
	public static final String DEFAULT_PREFS_HIDDEN_KEY = "defaultPopupHidden";

	private static final String PREFERENCES_NAME = "InfoPopupPreferences";

	private static final int SHOW_DELAY_MS = 500;
	private static final int MAX_SHOW_RETRY_COUNT = 3;

	protected SharedPreferences preferences;
	protected String hiddenKeyInPrefs;

	protected PopupWindow window;
	protected TextFitTextView textView;
	protected TextFitButton dismissButton;

	protected View popupView;
	protected Point windowSize;
	protected View anchorView;
	protected Point navBarSize;

	public InfoPopup(Activity activity) {
		this(activity, DEFAULT_PREFS_HIDDEN_KEY);
	}

	public InfoPopup(Activity activity, String hiddenKeyInPrefs) {
		preferences = activity.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		this.hiddenKeyInPrefs = hiddenKeyInPrefs;

		// Computed once here; it is (0, 0) when no bar is detected.
		navBarSize = getNavigationBarSize(activity);

		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		float heightRatio;
		// A height-to-width ratio above 1 counts as portrait. A 1080x1920 screen gives a 384 px
		// tall popup and a 1920x1080 one gives 162 px; both span the full width.
		if(height / (float) width > 1f) { // portrait
			heightRatio = 0.2f;
		} else { // landscape
			heightRatio = 0.15f;
		}

		windowSize = new Point(width, (int) (height * heightRatio));
		popupView = activity.getLayoutInflater().inflate(R.layout.info_popup, null);
		// The last argument false makes the popup non-focusable, so the activity underneath keeps
		// key input.
		window = new PopupWindow(popupView, windowSize.x, windowSize.y, false);
		textView = (TextFitTextView) popupView.findViewById(R.id.info_text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		setDefaultText();
		dismissButton = (TextFitButton) popupView.findViewById(R.id.info_dismiss);
		setDefaultDismissText();
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is saved before dismissing, so later showIfNotHiddenPreviously calls
				// stay silent even after the activity is recreated.
				setHidden(true);
				dismiss();
			}
		});

		anchorView = activity.findViewById(android.R.id.content);
	}

	public void setSize(int width, int height) {
		windowSize.set(width, height);
		window.setWidth(width);
		window.setHeight(height);

		// A showing popup is closed and shown again so the new width and height take effect;
		// because show is posted, the re-show completes asynchronously.
		if(window.isShowing()) {
			// TODO find better solution
			dismiss();
			show();
			anchorView.postInvalidate();
		}
	}

	public void setDefaultText() {
		setText(R.string.info_popup_message);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public void setDefaultDismissText() {
		setDismissText(android.R.string.ok);
	}

	public void setDismissText(int resId) {
		dismissButton.setText(resId);
	}

	/**
	 * Returns true when a show was requested, not when the popup is already visible on screen.
	 */
	public boolean showIfNotHiddenPreviously() {
		if(!isHidden()) {
			show();
			return true;
		}

		return false;
	}

	public void show() {
		// Posting defers showAtLocation to the anchor's message queue instead of running it inside
		// the caller, for example during onCreate.
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				window.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				Log.i("test","anchorView post");
			}
		});
	}

	protected void showDelayed(final long delay, final int retryNumber) {
		anchorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				window.showAsDropDown(anchorView, 0, -windowSize.y - 1);
				if(window.isAboveAnchor() && retryNumber < MAX_SHOW_RETRY_COUNT) {
					// popup was placed above the anchor, show it again after a delay
					dismiss();
					showDelayed(SHOW_DELAY_MS, retryNumber + 1);
				}
			}
		}, delay);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	protected boolean isHidden() {
		return preferences.getBoolean(hiddenKeyInPrefs, false);
	}

	protected void setHidden(boolean hidden) {
		// apply changes the in-memory value at once and writes it to disk in the background.
		preferences.edit().putBoolean(hiddenKeyInPrefs, hidden).apply();
	}

	protected Point getNavigationBarSize(Context context) {
		// The bar size is the gap between the app's usable size and the real screen size. Example:
		// usable 1080x1794 against real 1080x1920 gives a bottom bar of (1080, 126). Width is
		// checked first, so a side bar is reported if both dimensions differ.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Point appUsableSize = getAppUsableScreenSize(context);
			Point realScreenSize = getRealScreenSize(context);

			// navigation bar on the right
			if (appUsableSize.x < realScreenSize.x) {
				return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
			}

			// navigation bar at the bottom
			if (appUsableSize.y < realScreenSize.y) {
				return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
			}
		}
		// navigation bar is not present
		return new Point();
	}

	private Point getAppUsableScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	private Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		// API 17 and up use getRealSize, and API 14 to 16 read the raw size through reflection;
		// below that the size stays (0, 0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			}
		}
		return size;
	}

}
