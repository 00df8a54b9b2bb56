package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Class used for persisting ranking specific data like last registered user id or registered name. Also stores list
 * of friends.
 */
public class ScoreboardPersistenceManager {
    private static final String GLOBAL_PREFERENCES = "scoreboard_preferences";
    private static final String USER_PREFERENCES_PREFIX = "scoreboard_user_preferences_";

    private static final String LAST_REGISTERED_USER_ID_KEY = "last_registered_user_id";
    private static final String REGISTERED_NAME_KEY = "name";
    private static final String LAST_FRIENDS_UPDATE_DATETIME_KEY = "last_friends_update_datetime";

    private static final String FRIENDS_KEY = "friends";

    private static SharedPreferences getGlobalPreferences(Context context) {
        // This single file holds settings shared by all users.
        return context.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Get last user id which was registered.
     */
    public static String getLastRegisteredUserID(Context context) {
        return getGlobalPreferences(context).getString(LAST_REGISTERED_USER_ID_KEY, null);
    }

    /**
     * Set last user id which was registered.
     */
    public static void setLastRegisteredUserID(Context context, String userId) {
        // commit writes synchronously on the calling thread and returns only after the write.
        getGlobalPreferences(context).edit().putString(LAST_REGISTERED_USER_ID_KEY, userId).commit();
    }

    private static SharedPreferences getUserSharedPreferences(Context context, String userId) {
        // Each user id gets its own preferences file, named by the prefix plus the id.
        return context.getSharedPreferences(USER_PREFERENCES_PREFIX + userId, Context.MODE_PRIVATE);
    }

    /**
     * Get "user name" associated with user id.
     */
    public static String getRegisteredName(Context context, String userId) {
        return getUserSharedPreferences(context, userId).getString(REGISTERED_NAME_KEY, "");
    }

    /**
     * Set "user name" associated with user id.
     */
    public static void setRegisteredName(Context context, String userId, String name) {
        getUserSharedPreferences(context, userId).edit().putString(REGISTERED_NAME_KEY, name).commit();
    }

    /**
     * Get datetime string of last friends list update for given user id.
     */
    public static String getLastFriendsUpdateDatetime(Context context, String userId) {
        return getUserSharedPreferences(context, userId).getString(LAST_FRIENDS_UPDATE_DATETIME_KEY, "");
    }

    /**
     * Set last friends update datetime string for given user id.
     */
    public static void setLastFriendsUpdateDatetime(Context context, String userId, String datetime) {
        getUserSharedPreferences(context, userId).edit().putString(LAST_FRIENDS_UPDATE_DATETIME_KEY, datetime).commit();
    }

    /**
     * Replace stored friends list with given friend ids. Friend user ids are persisted locally as string with ";"
     * separator between ids.
     */
    public static void updateFriends(Context context, String userId, List<String> friendsUserIds) {
        StringBuffer buffer = new StringBuffer();

        for (String friendId : friendsUserIds) {
            // Ids must not contain ";", or they split into several entries on reading.
            buffer.append(friendId).append(";");
        }

        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        SharedPreferences prefs = getUserSharedPreferences(context, userId);
        prefs.edit().putString(FRIENDS_KEY, buffer.toString()).commit();
    }

    /**
     * Get list of ids as read from friends list.
     */
    public static List<String> getFriends(Context context, String userId) {
        String friendsString = getUserSharedPreferences(context, userId).getString(FRIENDS_KEY, "");
        if (friendsString.length() == 0) {
            // Both returns are fixed-size lists, so add or remove throws. Nothing stored, or an
            // empty stored string, gives an empty list.
            return Arrays.asList(new String[0]);
        }
        // split drops trailing empty strings, so an empty last id is not returned.
        return Arrays.asList(friendsString.split(";"));
    }
}
