/*
 * Builds ACTION_SEND intents aimed at particular sharing apps and hands each back only when some
 * activity can handle it, otherwise null. Each public getShareTo method picks a preferred package,
 * a fallback package, a MIME type and whether to add the email extra, then delegates to the
 * private eight-argument getShareIntent. getShareOptions calls five of these in a fixed order and
 * keeps only the non-null intents, pairing each with a drawable resource. getOtherShareOption
 * wraps a generic intent with its own drawable.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.applibrary.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

	private ShareHelper() {
	};

	public static final String MIME_IMAGE_TYPE = "image/png";
	public static final String MIME_VIDEO_TYPE = "video/*";

	public static final String PACKAGE_INSTAGRAM_APP = "com.instagram.android";
	public static final String PACKAGE_FACEBOOK_APP = "com.facebook.katana";
	public static final String PACKAGE_MAIL_APP = "com.android.mail";
	public static final String PACKAGE_GOOGLE_TALK_APP = "com.google.android.talk";
	public static final String PACKAGE_GOOGLE_PLUS_APP = "com.google.android.apps.plus";
	public static final String PACKAGE_GOOGLE_GMAIL_APP = "com.google.android.gm";
	public static final String PACKAGE_MMS_APP = "com.android.mms";

	public static final String PACKAGE_YOUTUBE_APP = "com.google.android.youtube";

	public static final String PACKAGE_TIKTOK_MUSICALLY = "com.zhiliaoapp.musically";
	public static final String PACKAGE_TIKTOK_TRILL = "com.ss.android.ugc.trill";
	public static final String PACKAGE_BLUETOOTH_APP = "com.android.bluetooth";

	/**
	 * Pairs a ready share intent with the drawable resource id shown for it; both fields are final
	 * and set once.
	 */
	public static class ShareOption {
		public final Intent intent;
		public final int resIconId;

		public ShareOption(Intent intent, int resId) {
			this.intent = intent;
			this.resIconId = resId;
		}
	}

	/**
	 * A null intent counts as unresolvable, so callers can pass the possibly-null results of the
	 * getShareTo methods straight in.
	 */
	public static boolean canResolveActivity(Context c, Intent i) {
		if (i == null) {
			return false;
		} else {
			return i.resolveActivity(c.getPackageManager()) != null;
		}
	}

	private static Intent getShareIntent(Context c, Uri imageUri, boolean addEmail, String title, String message,
										 String packageName, String alternativePackageName) {
		return getShareIntent(c, imageUri, addEmail, title, message, packageName, alternativePackageName, MIME_IMAGE_TYPE);
	}

	/**
	 * Every public builder ends here; the result is either an intent that resolved against the
	 * PackageManager or null.
	 */
	private static Intent getShareIntent(Context c, Uri imageUri, boolean addEmail, String title, String message,
										 String packageName, String alternativePackageName, String mime) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mime);
		if (addEmail) {
			shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
		}
		if (title != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		}

		// A null message becomes an empty string, so EXTRA_TEXT is always present on the intent.
		shareIntent.putExtra(Intent.EXTRA_TEXT, (message == null) ? "" : message);

		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		// The preferred package is targeted only if getPackageInfo finds it installed; a
		// NameNotFoundException switches the target to the alternative package.
		try {
			c.getPackageManager().getPackageInfo(packageName, 0);
			shareIntent.setPackage(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			shareIntent.setPackage(alternativePackageName);
		}
		// Resolution is checked after the package is set, so an intent aimed at an app that cannot
		// take it yields null instead.
		return canResolveActivity(c, shareIntent) ? shareIntent : null;
	}

	public static Intent getShareToBluetooth(Context c, Uri imageUri, String message) {
		return getShareIntent(c, imageUri, false, null, message, PACKAGE_BLUETOOTH_APP, "");
	}

	public static Intent getShareToEmail(Context c, Uri imageUri, String title, String message) {
		// Gmail is tried first, and the stock mail app is the fallback when Gmail is not
		// installed.
		return getShareIntent(c, imageUri, true, title, message, PACKAGE_GOOGLE_GMAIL_APP, PACKAGE_MAIL_APP);
	}

	public static Intent getShareToFacebook(Context c, Uri imageUri, String title, String message) {
		return getShareToFacebook(c, imageUri, title, message, MIME_IMAGE_TYPE);
	}

	public static Intent getShareToFacebook(Context c, Uri imageUri, String title, String message, String mime) {
		return getShareIntent(c, imageUri, false, title, message, PACKAGE_FACEBOOK_APP, "", mime);
	}

	public static Intent getShareToGooglePlus(Context c, Uri imageUri, String message) {
		return getShareIntent(c, imageUri, true, null, message, PACKAGE_GOOGLE_PLUS_APP, "");
	}

	public static Intent getShareToYoutube(Context c, Uri videoUri, String title, String message) {
		return getShareIntent(c, videoUri, false, title, message, PACKAGE_YOUTUBE_APP, "", MIME_VIDEO_TYPE);
	}

	public static Intent getShareToTikTok(Context c, Uri uri){
		// Neither title nor message is passed, so only an empty EXTRA_TEXT and the stream are
		// sent, typed as video.
		return getShareIntent(c, uri, false, null, null, PACKAGE_TIKTOK_TRILL, PACKAGE_TIKTOK_MUSICALLY, MIME_VIDEO_TYPE);
	}

	public static Intent getShareToInstagram(Context c, Uri imageUri, String title, String message) {
		return getShareToInstagram(c, imageUri, title, message, MIME_IMAGE_TYPE);
	}

	public static Intent getShareToInstagram(Context c, Uri imageUri, String title, String message, String mime) {
		return getShareIntent(c, imageUri, true, title, message, PACKAGE_INSTAGRAM_APP, "", mime);
	}

	public static Intent getShareToMMS(Context c, Uri imageUri, String message) {
		// The MMS app is preferred, with the Google Talk package as fallback.
		return getShareIntent(c, imageUri, true, null, message, PACKAGE_MMS_APP, PACKAGE_GOOGLE_TALK_APP);
	}

	/**
	 * Order of the calls fixes the list order: Instagram, Facebook, Google Plus, email, MMS; for
	 * example, with only Facebook and Gmail resolvable the list holds two options in that order.
	 */
	public static List<ShareOption> getShareOptions(Context c, Uri imageUri, String title, String message) {
		List<ShareOption> result = new ArrayList<ShareOption>();
		addShareToListIfAvailable(result, getShareToInstagram(c, imageUri, title, message), R.drawable.share_instagram_selector);
		addShareToListIfAvailable(result, getShareToFacebook(c, imageUri, title, message), R.drawable.share_fb_selector);
		addShareToListIfAvailable(result, getShareToGooglePlus(c, imageUri, message), R.drawable.share_gplus_selector);
		addShareToListIfAvailable(result, getShareToEmail(c, imageUri, title, message), R.drawable.share_email_selector);
		addShareToListIfAvailable(result, getShareToMMS(c, imageUri, message), R.drawable.share_mms_selector);
		return result;
	}

	/**
	 * The boolean result reports whether an option was added; getShareOptions ignores it.
	 */
	private static boolean addShareToListIfAvailable(List<ShareOption> list, Intent shareIntent, int defaultIconRes) {
		if (shareIntent != null) {
			list.add(new ShareOption(shareIntent, defaultIconRes));
			return true;
		} else {
			return false;
		}
	}

	public static ShareOption getOtherShareOption(Context c, Uri imageUri, String title, String message) {
		// The intent can be null here, because getShareIntent returns null when nothing resolves
		// and the option is built regardless.
		return new ShareOption(getShareIntent(c, imageUri, true, title, message, null, null), R.drawable.share_other_selector);
	}
}
