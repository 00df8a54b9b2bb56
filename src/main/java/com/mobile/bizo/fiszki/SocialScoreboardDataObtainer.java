/*
 * Abstract base for a social network source of scoreboard data. Subclasses supply the user id
 * prefix, photo URLs, current user info, friend ids and invites, and report asynchronous results
 * through callbacks carrying a SocialResult. The base converts ids between prefixed and raw forms.
 */
package com.mobile.bizo.fiszki;

import java.util.List;

public abstract class SocialScoreboardDataObtainer {

  public enum SocialResult {
    SUCCESS, NETWORK_ERROR, ERROR_HANDLED, UNKNOWN
  }
  
  public static interface UserInfoCallback {
    void onResult(String userId, String userName, SocialResult result);
  }
  
  public static interface FriendsCallback {
    void onResult(List<String> friendsId, SocialResult result);
  }
  
  public static interface LoginCallback {
    void onResult(SocialResult result);
  }

  public abstract String getUserIdPrefix();

  public abstract String getUserPhotoURL(String id);

  public abstract String getUserPhotoURLFromCloudinary(String id);

  public abstract void getCurrentUserInfo(UserInfoCallback callback);

  public abstract void getFriends(FriendsCallback callback);
  
  public abstract boolean inviteFriendsIfPossible();

  public String getPrefixedUserID(String userId) {
    // Adds the prefix only when missing, so applying it twice gives the same id: prefix "p_" turns
    // "42" into "p_42" and leaves "p_42" as is.
    if (!userId.startsWith(getUserIdPrefix()))
      return getUserIdPrefix() + userId;
    return userId;
  }
  
  public String getNonprefixedUserId(String userId) {
    // Strips one leading prefix if present; an id without it is returned unchanged.
    if (userId.startsWith(getUserIdPrefix()))
      return userId.substring(getUserIdPrefix().length());
    return userId;
  }
}
