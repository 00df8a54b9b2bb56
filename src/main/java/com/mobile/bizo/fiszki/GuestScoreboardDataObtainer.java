/*
 * Supplies scoreboard data for a guest: a random id fixed for the lifetime of the instance, a
 * localized guest name, an empty friend list, no photos and no invites.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.Random;

/**
 * Dane pobierane dla gracza, który nie zalogował się przez żadne inne konto
 * 
 */
public class GuestScoreboardDataObtainer extends SocialScoreboardDataObtainer {

	private MainActivity mainActivity;
	private String id;

	public GuestScoreboardDataObtainer(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		Random r = new Random();
		long rand = r.nextLong();
		// Maps negative values to non-negative ones without overflow: -5 becomes 4 and
		// Long.MIN_VALUE becomes Long.MAX_VALUE. The id is therefore "guest_" plus digits with no
		// minus sign.
		if (rand < 0) {
			rand = Math.abs(rand + 1);
		}
		id = getUserIdPrefix() + String.valueOf(rand);
	}

	@Override
	public String getUserIdPrefix() {
		return "guest_";
	}

	@Override
	public void getCurrentUserInfo(UserInfoCallback callback) {
		callback.onResult(id, mainActivity.getString("scoreboard_guest_name"), SocialResult.SUCCESS);
	}

	@Override
	public void getFriends(FriendsCallback callback) {
		callback.onResult(new ArrayList<>(), SocialResult.SUCCESS);
	}

	@Override
	public String getUserPhotoURLFromCloudinary(String userId) {
		return null;
	}

	@Override
	public String getUserPhotoURL(String userId) {
		return null;
	}

	@Override
	public boolean inviteFriendsIfPossible() {
		return false;
	}
}
