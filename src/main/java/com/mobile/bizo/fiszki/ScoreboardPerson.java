/*
 * Holds one ranking row, with position, id, name, points and a flag for the local player, and
 * parses a JSON array reply into a list of these rows. Only the position can change after
 * construction, and includeMeInRanking uses that to shift rows when it inserts the player.
 */
package com.mobile.bizo.fiszki;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to represent single person in ranking.
 */
public class ScoreboardPerson {
    private int position;
    private String userId;
    private String name;
    private int points;

    private boolean me;

    public ScoreboardPerson(int position, String userId, String name, int points, boolean me) {
        this.position = position;
        this.userId = userId;
        this.name = name;
        this.points = points;

        this.me = me;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUserId() {
        return userId;
    }

    public String getName(boolean isHtml) {
        // With isHtml true the stored name is passed through Html.fromHtml, so markup is removed
        // and entities decoded, e.g. "A&amp;B" becomes "A&B".
        return isHtml ? Html.fromHtml(name).toString() : name;
    }

    public int getPoints() {
        return points;
    }

    public boolean isMe() {
        return me;
    }

    public static List<ScoreboardPerson> fromJSON(String str, boolean fromNetwork) {
        List<ScoreboardPerson> result = new ArrayList<ScoreboardPerson>();

        try {
            // Any parsing problem, such as a reply that is not an array or a row missing a field,
            // drops the whole list and returns null rather than a partial list.
            JSONArray ranks = new JSONArray(str);

            for (int i = 0; i < ranks.length(); i++) {
                JSONObject rank = ranks.getJSONObject(i);

                String userId = rank.getString("usersId");

                // find proper users and create list with them
                if (userId != null && userId.length() > 0 || !fromNetwork) {
                    // Because && binds tighter than ||, network data keeps only rows with a
                    // non-empty usersId, while non-network data keeps every row; "me" is true only
                    // when its value is 1.
                    ScoreboardPerson person = new ScoreboardPerson(rank.getInt("position"), userId, rank
                            .getString("name"), rank.getInt("points"), rank.getInt("me") == 1);

                    result.add(person);
                }
            }
        } catch (Exception e) {
            Logger.w("ScoreboardManager", "rank parse exception: " + e);
            return null;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "position=%d, userId=%s, name=%s, points=%d, me=%b", position, userId, name,
                points, me);
    }
}
