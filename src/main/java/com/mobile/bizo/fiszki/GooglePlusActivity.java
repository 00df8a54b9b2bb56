/*
 * Adds Google+ state and callbacks on top of FacebookActivity. Google+ sign-in does nothing here:
 * loginToGooglePlus always reports UNKNOWN, the connection callbacks only log or do nothing, and
 * getGooglePlusScoreboardDataObtainer returns null. The login flag and user fields are read by the
 * getters and by the nested scoreboard obtainer, which prefixes ids with "gp_".
 */
package com.mobile.bizo.fiszki;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Locale;

public abstract class GooglePlusActivity extends FacebookActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private boolean logged;
	private String loggedUserId;
	private String loggedUserDisplayName;

	public final static int GOOGLE_SIGN_IN_REQ_CODE = 146;
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	public boolean isGoogleLogged() {
		return logged;
	}

	/*
	 * Dzieki tej metodzie mozna uzyskac id zalogowanego uzytkownika
	 */
	public String getLoggedGoogleUserId() {
		return loggedUserId;
	}

	public String getLoggedGoogleUserDisplayName() {
		return loggedUserDisplayName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures are only logged, and no resolution is attempted.
		Logger.d("test","g+ connection failed with result="+result);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	/**
	 * Google+ login is not supported; the callback always receives UNKNOWN.
	 * 
	 * @param callback
	 *            receives the login result
	 */
	public void loginToGooglePlus(SocialScoreboardDataObtainer.LoginCallback callback) {
		callback.onResult(SocialScoreboardDataObtainer.SocialResult.UNKNOWN);
	}

	public boolean isLoggedInToGooglePlus() {
		return logged;
	}

	public GooglePlusScoreboardDataObtainer getGooglePlusScoreboardDataObtainer() {
		return null;
	}

	/**
	 * Builds scoreboard ids as "gp_" plus the logged-in user id and builds photo URLs from that
	 * id. It offers no friends and no invites.
	 */
	private static class GooglePlusScoreboardDataObtainer extends SocialScoreboardDataObtainer {

		private GooglePlusActivity activity;
		private GoogleApiClient client;

		public GooglePlusScoreboardDataObtainer(GooglePlusActivity googlePlusActivity, GoogleApiClient gc) {
			this.activity = googlePlusActivity;
			this.client = gc;
		}

		@Override
		public String getUserIdPrefix() {
			return "gp_";
		}

		@Override
		public void getCurrentUserInfo(final UserInfoCallback callback) {
			// When not logged in, reports UNKNOWN with a null id and a null name.
			if (activity.isGoogleLogged()) {
				callback.onResult(getUserIdPrefix() + activity.getLoggedGoogleUserId(),
						activity.getLoggedGoogleUserDisplayName(), SocialResult.SUCCESS);
			} else {
				callback.onResult(null, null, SocialResult.UNKNOWN);
			}
		}

		@Override
		public void getFriends(FriendsCallback callback) {
			// Always reports UNKNOWN with no list.
			callback.onResult(null, SocialResult.UNKNOWN);
		}

		@Override
		public String getUserPhotoURLFromCloudinary(String userId) {
			// Both photo URLs embed the id as returned by getNonprefixedUserId. Locale.US keeps
			// the formatting independent of the device locale.
			return String.format(Locale.US, "https://res.cloudinary.com/demo/image/gplus/w_50,h_50,c_scale/%s.png",
					getNonprefixedUserId(userId));
		}

		@Override
		public String getUserPhotoURL(String userId) {
			return String.format(Locale.US, "https://plus.google.com/s2/photos/profile/%s?sz=50",
					getNonprefixedUserId(userId));
		}

		@Override
		public boolean inviteFriendsIfPossible() {
			return false;
		}
	}
}
