package com.mobile.bizo.rating;

/**
 * Hears the rating picked in the rate dialog.
 */
public interface OnRateListener {
	/**
	 * rate is the rating picked in the dialog, delivered together with the dialog's finishActivity
	 * flag.
	 */
	void onRate(int rate, boolean finishActivity);
}
