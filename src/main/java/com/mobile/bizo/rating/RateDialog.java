/*
 * Alert dialog whose body is an inflated layout with a message text view and a rating bar, exposed
 * through getters so the owning activity can set the message and read the chosen rating; both
 * getters return null until onCreate has run.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class RateDialog extends AlertDialog {

	private TextView messageTextView;
	private RatingBar ratingBar;
	
	protected RateDialog(Context context) {
		super(context);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rate_dialog, null);
		
		messageTextView = (TextView) linearLayout.findViewById(R.id.rate_text);
		ratingBar = (RatingBar) linearLayout.findViewById(R.id.rate_rating);
		
		// The view and the no-title feature are set before super.onCreate, because AlertDialog
		// builds its content inside onCreate.
		setView(linearLayout);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
	}
	
	public TextView getMessageTextView() {
		return messageTextView;
	}
	
	public RatingBar getRatingBar() {
		return ratingBar;
	}
}
