/*
 * Shows the same banner list as MoreAppsActivity inside a Fragment, reusing its static helpers for
 * the downloaded and default data and the same 80 or 50 percent banner width. The title may be set
 * at any time through setTitleText; it is stored and applied once the view exists and the fragment
 * is attached, which onCreateView also triggers.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

public class MoreAppsFragment extends Fragment {

	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	/**
	 * Null means the upper-cased menu_more string resource is shown instead.
	 */
	protected String titleText;

	protected LinearLayout mainLayout;
	protected LinearLayout bannersLayout;
	protected TextFitTextView titleTextView;

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		updateTitleText();
	}
	
	/**
	 * Does nothing before onCreateView has found the title view or while the fragment is detached,
	 * since getString needs an attached fragment; onCreateView calls it again, so a title set
	 * earlier still appears.
	 */
	private synchronized void updateTitleText() {
		if(titleTextView != null && isAdded()) {
			String titleText = this.titleText;
			if(titleText == null) {
				titleText = getString(R.string.menu_more).toUpperCase(Locale.getDefault());
			}
			titleTextView.setText(titleText);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.more_apps, container, false);

		titleTextView = (TextFitTextView) root.findViewById(R.id.more_apps_title);
		updateTitleText();

		bannersLayout = (LinearLayout) root.findViewById(R.id.more_apps_bannersLayout);

		List<AppData> moreAppsData = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());
		List<? extends AppData> dataList = moreAppsData != null && !moreAppsData.isEmpty() ? moreAppsData : MoreAppsActivity
				.createDefaultMoreAppsData(getActivity());

		int percentageWidth;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			percentageWidth = LANDSCAPE_PERCENTAGE_WIDTH;
		} else {
			percentageWidth = PORTRAIT_PERCENTAGE_WIDTH;
		}

		for (final AppData appData : dataList) {
			LinearLayout innerLayout = new LinearLayout(getActivity());
			bannersLayout.addView(innerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setGravity(Gravity.CENTER);
			innerLayout.setWeightSum(100);

			final StrechableImageView bannerImageView = new StrechableImageView(getActivity());
			innerLayout.addView(bannerImageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, percentageWidth));
			bannerImageView.setImageDrawable(appData.getBannerDrawable(getActivity().getApplicationContext()));
			bannerImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(appData.getLink());
				}
			});
		}

		return root;
	}

	private void showPage(String address) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(address));
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		// Started only when some activity resolves the link, avoiding ActivityNotFoundException;
		// otherwise the tap does nothing.
		if (list.size() > 0) {
			startActivity(intent);
		}
	}

}
