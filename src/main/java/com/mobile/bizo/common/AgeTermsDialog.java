/*
 * Shows a full-screen dialog that cannot be cancelled, where the user picks one of three age
 * options and then accepts or rejects terms text built from the app's GDPR message and
 * personalized-data strings. onCreate sets the layout, restores the chosen age from saved state,
 * then sets up the age options, the terms text and the two buttons. The selected age is the shared
 * state: option clicks write it, the info button and the accept/reject handlers read it, and
 * onSaveInstanceState saves its enum name. Accept and reject reach the callback only once an age
 * is chosen; otherwise a toast is shown and the ages container is marked selected.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.widget.TextFitAggr;
import com.mobile.bizo.widget.TextFitTextView;

/**
 * Dialog with (basic) age categories and (basic) terms accepting.
 */
public class AgeTermsDialog extends Dialog {

	/**
	 * Bundle key for the chosen age's enum name; an empty string is stored when no age is chosen.
	 */
	protected static final String SELECTED_AGE_SAVE_KEY = "selectedAge";

	protected AgeTermsCallback callback;
	
	protected ImageView ageTermsInfoButton;
	/**
	 * Last toast this dialog showed; it is cancelled before a new one is shown, so repeated taps
	 * replace the message instead of queueing toasts.
	 */
	protected Toast previousToast;
	
	protected CheckedTextView ageAdultTV;
	protected CheckedTextView ageTeenTV;
	protected CheckedTextView ageChildTV;
	protected ViewGroup agesContainer;
	
	protected TextView termsTV;
	
	protected TextFitTextView acceptTV;
	protected TextFitTextView rejectTV;

	/**
	 * Stays null until an age option is tapped or a valid name is restored in onCreate.
	 */
	protected AppLibraryActivity.UserAge selectedAge;
	
	public AgeTermsDialog(Context context) {
		super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
	}

	public AgeTermsCallback getCallback() {
		return callback;
	}
	
	public void setCallback(AgeTermsCallback callback) {
		this.callback = callback;
	}
	
	public int getLayoutId() {
		return R.layout.age_terms_dialog;
	}

	public AppLibraryActivity.UserAge getSelectedAge() {
		return selectedAge;
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle result = super.onSaveInstanceState();

		// With no age chosen this stores "", and on restore UserAge.valueOf("") throws
		// IllegalArgumentException, which onCreate catches, so the age stays null.
		result.putString(SELECTED_AGE_SAVE_KEY, selectedAge != null ? selectedAge.name() : "");

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());
		
		// Back presses and outside touches cannot close the dialog, so the user can leave only
		// through the accept or reject buttons.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// The age is restored before the init methods run, so any handler that runs later sees the
		// restored value.
		if(savedInstanceState != null) {
			try {
                selectedAge = AppLibraryActivity.UserAge.valueOf(savedInstanceState.getString(SELECTED_AGE_SAVE_KEY, ""));
			} catch(IllegalArgumentException exception) {

			}
		}
		
		initAgeUI(savedInstanceState);
		initTerms(savedInstanceState);
		initAcceptRejectButtons(savedInstanceState);
	}
	
	protected void initAgeUI(Bundle savedInstanceState) {
		ageTermsInfoButton = (ImageView) findViewById(R.id.ageterms_age_info);
		ageTermsInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When no age is chosen yet, the hint about choosing one is appended after a
				// space.
				String infoText = getContext().getString(R.string.ageterms_age_info);
				if(!isAgeSelected()) {
					infoText += " " + getContext().getString(R.string.ageterms_age_none_selected);
				}
				
				if(previousToast != null) {
					previousToast.cancel();
				}
				
				previousToast = Toast.makeText(getContext(), infoText, Toast.LENGTH_LONG);
				previousToast.show();
			}
		});
		
		agesContainer = (ViewGroup) findViewById(R.id.ageterms_ages_container);
        // Each option binds one view id to one UserAge value that becomes selectedAge when that
        // view is tapped.
        ageAdultTV = initAgeOption(R.id.ageterms_age_adult, AppLibraryActivity.UserAge._18_AND_MORE);
        ageTeenTV = initAgeOption(R.id.ageterms_age_teen, AppLibraryActivity.UserAge._12_15);
        ageChildTV = initAgeOption(R.id.ageterms_age_child, AppLibraryActivity.UserAge._7_11);
	}
	
	protected CheckedTextView initAgeOption(int optionId, final AppLibraryActivity.UserAge age) {
		final CheckedTextView optionTV = (CheckedTextView) findViewById(optionId);
		
		Util.adjustTextSize(optionTV, 0.55f);
		
		optionTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Single choice: the tapped option is checked and the other two are unchecked; all
				// three fields are set by initAgeUI before any click can arrive.
				for(CheckedTextView agOpt: new CheckedTextView[] {ageAdultTV, ageTeenTV, ageChildTV}) {
					agOpt.setChecked(agOpt == optionTV);
				}
				
				selectedAge = age;
				
				// Clears the highlight that showNoAgeSelectedToastIfNecessary puts on the
				// container.
				agesContainer.setSelected(false);
			}
		});
		
		return optionTV;
	}

	protected boolean isAgeSelected() {
		return selectedAge != null;
	}
	
	protected void initTerms(Bundle savedInstanceState) {
		// The application context must be an AppLibraryApp, or this cast throws
		// ClassCastException.
		AppLibraryApp app = (AppLibraryApp) getContext().getApplicationContext();

		termsTV = (TextView) findViewById(R.id.ageterms_terms);
		
		Util.adjustTextSize(termsTV, app.getAgeTermsTextHeightMult());
		
		Spanned gdprMessage = Html.fromHtml(app.getGDPRMessage());
		String adPolicyUrl = app.getGDPRAdPolicyUrl();
		// The three personalized-data parts and the ad policy URL are formatted into the base
		// string, then parsed as HTML so its markup and links become spans.
		Spanned gdprPersonalizedData = Html.fromHtml(getContext().getString(R.string.gdpr_personalized_data_base,
				getContext().getString(R.string.gdpr_personalized_data_1),
				getContext().getString(R.string.gdpr_personalized_data_2),
				getContext().getString(R.string.gdpr_personalized_data_3),
				adPolicyUrl));
		
		// TextUtils.concat keeps the spans of both parts, with a blank line between them;
		// LinkMovementMethod makes the links tappable.
		termsTV.setText(TextUtils.concat(gdprMessage, "\n\n", gdprPersonalizedData));
		termsTV.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	protected void initAcceptRejectButtons(Bundle savedInstanceState) {
		acceptTV = (TextFitTextView) findViewById(R.id.ageterms_accept);
		acceptTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(showNoAgeSelectedToastIfNecessary()) {
					return;
				}
				
				if(callback != null) { 
					callback.onTermsAccepted(AgeTermsDialog.this);
				}
			}
		});
		
		rejectTV = (TextFitTextView) findViewById(R.id.ageterms_reject);
		rejectTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(showNoAgeSelectedToastIfNecessary()) {
					return;
				}
				
				if(callback != null) {
					callback.onTermsRejected(AgeTermsDialog.this);
				}
			}
		});
		
		new TextFitAggr().addViews(acceptTV, rejectTV);
	}
	
	/**
	 * Returns true after showing a short toast and highlighting the ages container when no age is
	 * chosen, so the caller returns without calling the callback; returns false otherwise.
	 */
	protected boolean showNoAgeSelectedToastIfNecessary() {
		if(!isAgeSelected()) {
			if(previousToast != null) {
				previousToast.cancel();
			}
			
			previousToast = Toast.makeText(getContext(), R.string.ageterms_age_none_selected, Toast.LENGTH_SHORT);
			previousToast.show();
			
			agesContainer.setSelected(true);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Neither handler closes the dialog, so the callback receives the dialog and can read
	 * getSelectedAge and close it.
	 */
	public static interface AgeTermsCallback {
		public void onTermsAccepted(AgeTermsDialog dialog);
				
		public void onTermsRejected(AgeTermsDialog dialog);
	}
}
