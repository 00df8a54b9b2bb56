package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.math.MathUtils;

import com.mobile.bizo.applibrary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Util {
	/**
	 * Converts DPs to pixels.
	 * 
	 * @param context
	 * @param dp to convert
	 * @return dp value in px
	 */
	public static float pxFromDp(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * metrics.density;
	}

	/**
	 * Converts pixels to DPs.
	 * 
	 * @param context
	 * @param px to convert
	 * @return px value in dp
	 */
	public static float dpFromPx(Context context, float px) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return px / metrics.density;
	}

	/**
	 * Returns the base 2 logarithm: {@code log2(i) = log(i) / log(2)}
	 */
	public static double log2(double i) {
		return Math.log(i) / Math.log(2);
	}

	public static void adjustCompoundDrawablesSize(final TextView tv, final float heightMult, final float paddingHeightMult) {
		tv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				int drawablesHeight = (int) (tv.getHeight() * heightMult);

				Drawable[] drawables = tv.getCompoundDrawables();
				if (drawables != null) {
					for (Drawable d : drawables) {
						if (d != null) {
							// Keeps the drawable's aspect ratio; a drawable with no intrinsic
							// height is treated as square.
							float ratio = d.getIntrinsicHeight() > 0 ? (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight() : 1f;
							int drawableWidth = (int) (drawablesHeight * ratio);
							d.setBounds(0, 0, drawableWidth, drawablesHeight);
						}
					}
					// Bounds take effect only once the drawables are set again, in left, top,
					// right, bottom order.
					tv.setCompoundDrawables(drawables.length > 0 ? drawables[0] : null, drawables.length > 1 ? drawables[1] : null,
							drawables.length > 2 ? drawables[2] : null, drawables.length > 3 ? drawables[3] : null);
				}

				tv.setCompoundDrawablePadding((int) (drawablesHeight * paddingHeightMult));

				// Runs once: the listener removes itself after the first pre-draw, even if the
				// height was still 0.
				tv.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	/**
	 * Calls {@link #adjustTextSize(TextView, float, Float, Float)} without min and max values
	 * 
	 * @param tv
	 * @param heightMult
	 *            - multiplier which times text view height will determine the factual text size
	 */
	public static void adjustTextSize(TextView tv, final float heightMult) {
		adjustTextSize(tv, heightMult, null, null);
	}

	/**
	 * Makes text size proportional to text view height.
	 * 
	 * @param tv
	 * @param heightMult
	 *            - multiplier which times text view height will determine the factual text size
	 * @param min
	 *            - optional parameter used to determine min text size
	 * @param max
	 *            - optional parameter used to determine max text size
	 */
	public static void adjustTextSize(final TextView tv, final float heightMult, Float min, Float max) {
		final float minSize = min != null ? min : 0f;
		// Stands in for "no upper bound" when max is null.
		final float maxSize = max != null ? max : Integer.MAX_VALUE;
		tv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				final int h = tv.getHeight();
				// Example: a 100 px tall view with heightMult 0.5 gets 50 px text, then clamped to
				// [minSize, maxSize].
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MathUtils.clamp(h * heightMult, minSize, maxSize));
				// A zero height means layout has not happened yet, so the listener stays
				// registered and tries again on the next draw.
				if (h > 0) {
					tv.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
	}

	/**
	 * Converts TextView text to uppercase using the default locale.
	 * 
	 * @param tv
	 */
	public static void toUpperCase(TextView tv) {
		String text = tv.getText() != null ? tv.getText().toString() : null;
		tv.setText(toUpperCase(text));
	}

	/**
	 * Converts String to uppercase using the default locale.
	 * 
	 * @param text
	 */
	public static String toUpperCase(String text) {
		return text != null ? text.toUpperCase(Locale.getDefault()) : text;
	}

	/**
	 * @return true if app's process importance is {@link ActivityManager.RunningAppProcessInfo#IMPORTANCE_FOREGROUND} or
	 *         {@link ActivityManager.RunningAppProcessInfo#IMPORTANCE_VISIBLE} false otherwise
	 */
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * Generates random alphanumeric String
	 * 
	 * @param size
	 *            of generated String
	 * @return
	 */
	public static String getRandomString(int size) {
		char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < size; i++) {
			sb.append(chars[random.nextInt(chars.length)]);
		}
		return sb.toString();
	}

	/**
	 * @param context
	 * @return app name
	 */
	public static String getAppName(Context context) {
		ApplicationInfo ai = context.getApplicationInfo();
		int stringId = ai.labelRes;
		// With no label resource the app label is the non-localized label.
		return stringId == 0 ? ai.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * @param context
	 * @return app version code
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 signals that the version code could not be read.
			return -1;
		}
	}

	/**
	 * @param context
	 * @return true if the current process name equals the app's package name
	 */
	public static boolean isMainProcess(Context context) {
		// Is false when the process name cannot be found, because getProcessName returns null
		// then.
		return context.getPackageName().equals(getProcessName(context));
	}

	/**
	 * @param context
	 * @return process name if available or null otherwise
	 */
	public static String getProcessName(Context context) {

		int pid = android.os.Process.myPid();
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
			if (list != null) {
				for (ActivityManager.RunningAppProcessInfo process : list) {
					if (process.pid == pid) {
						return process.processName;
					}
				}
			}
		}

		return null;
	}

	/**
	 * @param context
	 * @param packageName
	 * @return true if package with provided name is installed in device
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param context
	 * @return true if app was installed from Google Play and App Installer was recognized properly
	 */
	public static boolean isAppInstalledFromGooglePlay(Context context) {
		// Installer package names counted as Google Play.
		List<String> installedAppsFromGooglePlay = new ArrayList<String>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
		String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installerPackage != null && installedAppsFromGooglePlay.contains(installerPackage);
	}

	/**
	 * @param context
	 * @return true if current orientation is landscape
	 */
	public static boolean isCurrentOrientationLandscape(Context context) {
		// A missing is_landscape resource counts as not landscape.
		try {
			return context.getResources().getBoolean(R.bool.is_landscape);
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * @param context
	 * @return true if current orientation is portrait
	 */
	public static boolean isCurrentOrientationPortrait(Context context) {
		// A missing resource also yields false here, so both orientation checks can be false
		// together.
		try {
			return !context.getResources().getBoolean(R.bool.is_landscape);
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Makes the AlertDialog buttons' container match its parent's width.
	 * 
	 * @param dialog
	 * 
	 * @return true if a button container was found, false otherwise
	 * 
	 */
	public static boolean fixAlertDialogButtonsPosition(AlertDialog dialog) {
		// The buttons' container is found through the first existing button: positive, then
		// negative, then neutral.
		View firstLineButtonContainer = null;
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null) {
			firstLineButtonContainer = (View) b.getParent();
		}
		if (firstLineButtonContainer == null) {
			b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (b != null) {
				firstLineButtonContainer = (View) b.getParent();
			}
		}
		if (firstLineButtonContainer == null) {
			b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (b != null) {
				firstLineButtonContainer = (View) b.getParent();
			}
		}

		if (firstLineButtonContainer != null) {
			final View container = firstLineButtonContainer;
			container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					// Layout params may still be null before layout, so the listener stays until
					// they exist.
					ViewGroup.LayoutParams lp = container.getLayoutParams();
					if (lp != null) {
						lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
						container.setLayoutParams(lp);
						container.getViewTreeObserver().removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Makes the dialog's "textSpacerNoTitle" and "textSpacerNoButtons" spacers visible, if present.
	 * 
	 * @param dialog
	 */
	public static void fixAlertDialogMaterialSpacings(AlertDialog dialog) {
		int spacerId = dialog.getContext().getResources().getIdentifier("textSpacerNoTitle", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, so the lookup is skipped.
		if (spacerId > 0) {
			View spacer = dialog.findViewById(spacerId);
			if (spacer != null) {
				spacer.setVisibility(View.VISIBLE);
			}
		}
		spacerId = dialog.getContext().getResources().getIdentifier("textSpacerNoButtons", "id", "android");
		if (spacerId > 0) {
			View spacer = dialog.findViewById(spacerId);
			if (spacer != null) {
				spacer.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * XOR and Base64 encoding/decoding methods
	 */
	public static String encodeXOR(String message, String xorKey) {
		// getBytes uses the platform default charset, and decodeXOR must use the same one to get
		// the text back.
		return base64Encode(xorWithKey(message.getBytes(), xorKey.getBytes()));
	}

	public static String decodeXOR(String message, String xorKey) {
		return new String(xorWithKey(base64Decode(message), xorKey.getBytes()));
	}

	/**
	 * The key repeats across the message: byte i uses key[i % key.length]. An empty key throws
	 * ArithmeticException.
	 */
	private static byte[] xorWithKey(byte[] a, byte[] key) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key[i % key.length]);
		}
		return out;
	}

	private static byte[] base64Decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	private static String base64Encode(byte[] bytes) {
		// Base64.DEFAULT adds line breaks to long output.
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}

	public static void setOnMultiClickProtectedListener(View view, final View.OnClickListener listenerProtected) {
		setOnMultiClickProtectedListener(view, listenerProtected, 500);
	}

	public static void setOnMultiClickProtectedListener(View view, final View.OnClickListener listenerProtected, final int interval) {
		view.setOnClickListener(new View.OnClickListener() {
			// One timestamp per listener, so the throttle applies to each view separately.
			long lastClickTime = 0;

			@Override
			public void onClick(View view) {
				// Ignore clicks arriving within interval ms of the last handled one
				if (SystemClock.elapsedRealtime() - lastClickTime < interval) {
					return;
				}
				if (listenerProtected != null) {
					listenerProtected.onClick(view);
					// The time is recorded after the handler finishes, so a slow handler pushes
					// the window later; a null listener never starts a window.
					lastClickTime = SystemClock.elapsedRealtime();
				}
			}
		});
	}

	public static int getPendingIntentMutabilityFlag(boolean isMutable) {
		// FLAG_IMMUTABLE is used from M up to before S. From S on, FLAG_MUTABLE or FLAG_IMMUTABLE
		// is returned according to isMutable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return isMutable ? 0 : PendingIntent.FLAG_IMMUTABLE;
		else return isMutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
	}
}
