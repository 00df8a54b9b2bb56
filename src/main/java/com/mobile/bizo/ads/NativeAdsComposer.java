/*
 * Builds a clickable View for one NativeAdData from the native_ad_layout resource, sized to the
 * given width and height, and opens the ad's link when tapped. The icon and button text depend on
 * whether the ad is a Play Store app or an external link. The description is filled only when
 * there is no image.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.widget.TextFitTextView;

public class NativeAdsComposer {

    public View composeAd(final Context c, final NativeAdData ad, int width, int height) {
        View view = LayoutInflater.from(c).inflate(R.layout.native_ad_layout, null);

        View container = view.findViewById(R.id.native_container);
        // Overwrites the container's layout params from the inflated layout with the requested
        // size; the root itself is inflated without a parent.
        container.getLayoutParams().width = width;
        container.getLayoutParams().height = height;
        container.setBackgroundColor(Color.WHITE);

        TextView tView = (TextView) view.findViewById(R.id.native_title);
        tView.setTextColor(Color.BLACK);
        tView.setText(ad.getText(c));

        ImageView iView = (ImageView) view.findViewById(R.id.native_icon);
        // The icon is shown only in app mode; external-link ads hide the icon view and clear its
        // drawable.
        if (ad.isValidApp()) {
            iView.setVisibility(View.VISIBLE);
            iView.setImageDrawable(ad.getIconDrawable(c));
        } else {
            iView.setVisibility(View.GONE);
            iView.setImageDrawable(null);
        }

        tView = (TextView) view.findViewById(R.id.native_button);
        tView.setTextColor(Color.WHITE);
        tView.setText(ad.isValidApp() ? R.string.native_ad_button : R.string.native_ad_button_external);

        Drawable imageDrawable = ad.getImageDrawable(c);

        iView = (ImageView) view.findViewById(R.id.native_image);
        iView.setImageDrawable(imageDrawable);

        // Image and description are alternatives: the description view is filled only when
        // getImageDrawable returns null, and its text size is capped at 24.
        if (imageDrawable == null) {
            TextFitTextView dView = (TextFitTextView) view.findViewById(R.id.native_description);
            dView.setMaxSize(24);
            dView.setTextColor(Color.BLACK);
            dView.setText(ad.getDescription(c));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(c, ad);
            }
        });

        return view;
    }

    protected boolean handleClick(Context c, NativeAdData ad) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink()));

        // Starts the intent only when some activity can handle the link; otherwise it returns
        // false without starting anything.
        if (c.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            c.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }
}
