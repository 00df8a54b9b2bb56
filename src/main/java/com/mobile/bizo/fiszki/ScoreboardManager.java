/*
 * Builds ranking-server request URLs, sends them on one background thread and reports results
 * through callbacks, and can insert the local player into a fetched ranking list. Each public
 * fetch, add or friends call builds a query string from the enum keys, a salted MD5 "h" value and
 * the app parameter. The request is queued on a single-thread executor, where postAndGetAnswer
 * reads the whole reply. The reply is turned into a ScoreboardResult, plus a parsed
 * ScoreboardPerson list for rank fetches, and handed to the callback on that worker thread. The
 * current id, name and points are kept only to build the player's own entry in includeMeInRanking.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.fiszki.GameActivity.GameTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class to support fetching ranking data, posting points and data to ranking
 */
public class ScoreboardManager {

    /**
     * Result of various operations for caller.
     */
    public enum ScoreboardResult {
        /**
         * NETWORK_ERROR is reported when no reply could be read at all; UNKNOWN_ERROR when a reply
         * arrived but could not be parsed or was not accepted by the check for that call.
         */
        SUCCESS, NETWORK_ERROR, UNKNOWN_ERROR
    }

    /**
     * Callback with result of various operations.
     */
    public interface ScoreboardCallback {
        /**
         * Called on the executor's worker thread, not on the thread that made the request, so UI
         * work must be moved back by the implementer.
         */
        public void onResult(ScoreboardResult result);
    }

    /**
     * Callback with result of fetching ranking.
     */
    public interface ScoreboardRankingCallback {
        /**
         * The list is non-null only together with SUCCESS; both NETWORK_ERROR and UNKNOWN_ERROR
         * deliver null.
         */
        public void onResult(List<ScoreboardPerson> scoreboard, ScoreboardResult result);
    }

    /**
     * Identifies which app variant a request belongs to; its parameter is appended as the last
     * query argument of every URL built here.
     */
    public enum ScoreboardApp {
        ENGLISH("0"), SPANISH("1"), RUSSIAN("2");

        private static final String PARAMETER_NAME = "apka";

        private String parameterValue;

        private ScoreboardApp(String parameterValue) {
            this.parameterValue = parameterValue;
        }

        public String getParameterValue() {
            return parameterValue;
        }

        public String getParameter() {
            // For example, ENGLISH yields "apka=0".
            return PARAMETER_NAME + "=" + getParameterValue();
        }
    }

    /**
     * Time frame for ranking data.
     */
    public enum TimeFilter {
        /**
         * Calendar.add carries over month boundaries, so seven days back from the 3rd of a month
         * lands in the previous month.
         */
        WEEK("scoreboard_time_week", "week", Calendar.DAY_OF_MONTH, -7),
        MONTH("scoreboard_time_month", "month", Calendar.MONTH, -1),
        /**
         * The offset is computed once when the enum is initialised, as the fixed year minus the
         * current year, so adding it in YEAR units moves the date back to that fixed year.
         */
        ALL("scoreboard_time_all", "all", Calendar.YEAR, 2012 - CalendarHelper.getCurrentYear());

        private String textKey;
        private String networkKey;

        private int calendarUnit;
        private int calendarValue;

        private TimeFilter(String textKey, String networkKey, int calendarUnit, int calendarValue) {
            this.textKey = textKey;
            this.networkKey = networkKey;

            this.calendarUnit = calendarUnit;
            this.calendarValue = calendarValue;
        }

        /**
         * Get text key for this time frame (used for localized strings).
         */
        public String getTextKey() {
            return textKey;
        }

        /**
         * Get key used to fetch data for this time frame.
         */
        public String getNetworkKey() {
            return networkKey;
        }

        /**
         * Get date from which this time filter will work.
         */
        public Calendar getFromDate() {
            // Adds this filter's offset to the date that CalendarHelper returns, in the unit given
            // at construction.
            Calendar calendar = CalendarHelper.getCurrentDate();
            calendar.add(calendarUnit, calendarValue);
            return calendar;
        }

        /**
         * Returns the second-to-last constant in declaration order (WEEK, MONTH, ALL).
         */
        public static TimeFilter getPenultimateFilter() {
            return MONTH;
        }
    }

    /**
     * Game filter for ranking data.
     */
    public static enum GameFilter {
        /**
         * The send key names the field when posting points and the get key names it when fetching
         * a ranking; only ALL uses the same value for both, e.g. QUIZ sends "pointsQuiz" but
         * fetches with "Quiz".
         */
        ALL("scoreboard_game_all", "points", "points", GameTag.ALL),
        QUIZ("scoreboard_game_quiz", "pointsQuiz", "Quiz", GameTag.QUIZ),
        INVADERS("scoreboard_game_invaders", "pointsInvaders", "Invaders", GameTag.INVADERS),
        SNAKE("scoreboard_game_snake", "pointsSnake", "Snake", GameTag.SNAKE),
        BALLOONS("scoreboard_game_balloons", "pointsBalloons", "Balloons", GameTag.BALLOONS),
        PAIRS("scoreboard_game_pairs", "pointsPairs", "Pairs", GameTag.PAIRS),
        MARMOTS("scoreboard_game_marmots", "pointsMarmots", "Marmots", GameTag.MARMOTS),
        BOMBER("scoreboard_game_bomber", "pointsBomber", "Bomber", GameTag.BOMBER);

        private String textKey;
        private String networkSendKey;
        private String networkGetKey;
        private GameTag gameTag;

        private GameFilter(String textKey, String networkSendKey, String networkGetKey, GameTag gameTag) {
            this.textKey = textKey;
            this.networkSendKey = networkSendKey;
            this.networkGetKey = networkGetKey;
            this.gameTag = gameTag;
        }

        /**
         * Get text key for this game (used for localized strings).
         */
        public String getTextKey() {
            return textKey;
        }

        /**
         * Get key used to send data for this game.
         */
        public String getNetworkSendKey() {
            return networkSendKey;
        }

        /**
         * Get key used to fetch data for this game.
         */
        public String getNetworkGetKey() {
            return networkGetKey;
        }

        /**
         * Get game tag.
         */
        public GameTag getGameTag() {
            return gameTag;
        }

        /**
         * Get game high-score name.
         */
        public String getHighscoreName() {
            return gameTag.getHighscoreName();
        }

        /**
         * Get GameFilter from game tag.
         */
        public static GameFilter fromGameTag(GameTag tag) {
            // Linear scan that returns the first constant whose tag matches by reference, or null
            // when none does.
            for (GameFilter item : GameFilter.values()) {
                if (item.getGameTag() == tag) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Get GameFilter from high-score name.
         */
        public static GameFilter fromHighscoreName(String highscoreName) {
            // Compares each constant's high-score name with the argument; a null argument never
            // matches, so the method then returns null.
            for (GameFilter item : GameFilter.values()) {
                if (item.getHighscoreName().equals(highscoreName)) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * People filter for ranking data.
     */
    public static enum PeopleFilter {
        ALL("scoreboard_people_all"), FRIENDS("scoreboard_people_friends"), ME("scoreboard_people_me");

        private String textKey;

        private PeopleFilter(String textKey) {
            this.textKey = textKey;
        }

        /**
         * Get text key for this people filter (used for localized strings).
         */
        public String getTextKey() {
            return textKey;
        }
    }

    /**
     * Base of every request URL; because the field is static and not final, assigning it changes
     * all URLs built afterwards.
     */
    public static String SERVER_ADDRESS = "https://ranking-server.example/rankingiMobile";

    /**
     * One worker thread, so queued requests run one at a time in the order they were submitted and
     * callbacks never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * These three values only feed getMe, which builds the player's own entry for
     * includeMeInRanking.
     */
    private int currentPoints;
    private String currentId = null;
    private String currentName = null;

    public void clear() {
        // After shutdown, already queued requests still run, but later submissions are rejected;
        // getRank and changeFriends let that RejectedExecutionException reach their caller.
        executor.shutdown();
    }

    public String getCurrentId() {
        return currentId;
    }

    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public void setCurrentPoints(int currentPoints) {
        this.currentPoints = currentPoints;
    }

    /**
     * Get parameter for current application.
     */
    private String getAppParameter() {
        return Configuration.SCOREBOARD_APP.getParameter();
    }

    /**
     * Get global rank. This data must be fetched with internet connection.
     */
    public void getGlobalRank(String userId, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        // ALL has its own server scripts without a game argument; every other filter goes to the
        // per-game script with its get key.
        if (gameFilter == GameFilter.ALL) {
            getGlobalRankForAll(userId, timeFilter, callback);
        } else {
            getGlobalRankForGame(userId, timeFilter, gameFilter, callback);
        }
    }

    /**
     * Get friends rank. This data must be fetched with internet connection.
     */
    public void getFriendsRank(String userId, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        if (gameFilter == GameFilter.ALL) {
            getFriendsRankForAll(userId, timeFilter, callback);
        } else {
            getFriendsRankForGame(userId, timeFilter, gameFilter, callback);
        }
    }

    /**
     * Get guest global rank. This data must be fetched with internet connection.
     */
    public void getGuestRank(int points, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        if (gameFilter == GameFilter.ALL) {
            getGuestRankForAll(points, timeFilter, callback);
        } else {
            getGuestRankForGame(points, timeFilter, gameFilter, callback);
        }
    }

    /**
     * Get global rank for all games.
     */
    private void getGlobalRankForAll(String userId, TimeFilter timeFilter, ScoreboardRankingCallback callback) {
        // The h value is the salted hash of the same userId, sent so the request carries both the
        // id and its hash.
        String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&time=%s&h=%s&%s", SERVER_ADDRESS,
                "showGlobalRank", userId, timeFilter.getNetworkKey(), getUserIdHash(userId), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get global rank for selected game.
     */
    private void getGlobalRankForGame(String userId, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&time=%s&game=%s&h=%s&%s", SERVER_ADDRESS,
                "showGameGlobalRank", userId, timeFilter.getNetworkKey(), gameFilter.getNetworkGetKey(),
                getUserIdHash(userId), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get friends rank for all games.
     */
    private void getFriendsRankForAll(String userId, TimeFilter timeFilter, ScoreboardRankingCallback callback) {
        String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&time=%s&h=%s&%s", SERVER_ADDRESS,
                "showFriendsRank", userId, timeFilter.getNetworkKey(), getUserIdHash(userId), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get friends rank for selected game.
     */
    private void getFriendsRankForGame(String userId, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&time=%s&game=%s&h=%s&%s", SERVER_ADDRESS,
                "showGameFriendsRank", userId, timeFilter.getNetworkKey(), gameFilter.getNetworkGetKey(),
                getUserIdHash(userId), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get guest rank for all games.
     */
    private void getGuestRankForAll(int points, TimeFilter timeFilter, ScoreboardRankingCallback callback) {
        // Guest requests carry no user id, so the hash is taken over the points value instead.
        String urlString = String.format(Locale.US, "%s/%s.php?points=%d&time=%s&h=%s&%s", SERVER_ADDRESS,
                "showGlobalRankGuest", points, timeFilter.getNetworkKey(), getPointsHash(points), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get guest rank for selected game.
     */
    private void getGuestRankForGame(int points, TimeFilter timeFilter, GameFilter gameFilter,
            ScoreboardRankingCallback callback) {
        String urlString = String.format(Locale.US, "%s/%s.php?points=%d&time=%s&game=%s&h=%s&%s", SERVER_ADDRESS,
                "showGameRankGuest", points, timeFilter.getNetworkKey(), gameFilter.getNetworkGetKey(),
                getPointsHash(points), getAppParameter());

        getRank(urlString, callback);
    }

    /**
     * Get rank for given urlString, then call callback with result
     */
    private void getRank(final String rankUrl, final ScoreboardRankingCallback callback) {
        // The URL is built on the calling thread and only the network read and parsing run on the
        // worker.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String scoreboardStr = postAndGetAnswer(rankUrl);
                if (scoreboardStr != null) {
                    // A reply that is not a valid JSON array makes fromJSON return null, which is
                    // reported as UNKNOWN_ERROR; an empty array gives an empty list with SUCCESS.
                    List<ScoreboardPerson> list = ScoreboardPerson.fromJSON(scoreboardStr, true);
                    callback.onResult(list, list != null ? ScoreboardResult.SUCCESS : ScoreboardResult.UNKNOWN_ERROR);
                } else {
                    callback.onResult(null, ScoreboardResult.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Add points to global pool.
     */
    public void addGlobalPoints(String userId, int points, ScoreboardCallback callback) {
        String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&points=%d&h=%s&%s", SERVER_ADDRESS,
                "AddPoints", userId, points, getUserIdHash(userId), getAppParameter());

        addWithSimpleAnswer(urlString, callback);
    }

    /**
     * Add points for each game at once.
     */
    public void addAllPoints(String userId, Map<GameFilter, Integer> points, ScoreboardCallback callback) {
        // Returns after logging without submitting anything, so the callback is not invoked for an
        // empty map.
        if (points.isEmpty()) {
            Logger.w("ScoreboardManager", "points map is empty in method addAllPoints");
            return;
        }
        StringBuffer gameFilterStrings = new StringBuffer();
        gameFilterStrings.append("usersId=").append(userId);
        // Each entry adds one send-key pair, e.g. {QUIZ=10, SNAKE=5} gives
        // "usersId=u&pointsQuiz=10&pointsSnake=5", in the map's iteration order.
        for (Entry<GameFilter, Integer> entry : points.entrySet()) {
            gameFilterStrings.append("&").append(entry.getKey().getNetworkSendKey()).append("=")
                    .append(entry.getValue());
        }

        String urlString = String.format(Locale.US, "%s/%s.php?%s&h=%s&%s", SERVER_ADDRESS, "AddAllPoints",
                gameFilterStrings.toString(), getUserIdHash(userId), getAppParameter());

        addWithSimpleAnswer(urlString, callback);
    }

    /**
     * Register new user.
     */
    public void registerUser(String userId, String userName, ScoreboardCallback callback) {
        try {
            // The user name is URL-encoded so spaces or '&' in it cannot split the query; the user
            // id is inserted unchanged.
            String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&Name=%s&h=%s&%s", SERVER_ADDRESS,
                    "addUser", userId, URLEncoder.encode(userName, "UTF_8"), getUserIdHash(userId), getAppParameter());
            addWithSimpleAnswer(urlString, callback);
        } catch (UnsupportedEncodingException e) {
            // When the named charset is not recognised, the deprecated single-argument encode is
            // used, which encodes with the platform default charset.
            String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&Name=%s&h=%s&%s", SERVER_ADDRESS,
                    "addUser", userId, URLEncoder.encode(userName), getUserIdHash(userId), getAppParameter());
            addWithSimpleAnswer(urlString, callback);
        }

    }

    /**
     * Add data to ranking and handle callback. In reply should start with "ok"
     * keyword.
     */
    private boolean addWithSimpleAnswer(final String addUrl, final ScoreboardCallback callback) {
        try {
            // The boolean result only tells whether the task was queued, not whether the server
            // accepted it; the server's answer arrives only through the callback.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    String result = postAndGetAnswer(addUrl);
                    if (result == null) {
                        callback.onResult(ScoreboardResult.NETWORK_ERROR);
                    } else if (result.startsWith("ok")) {
                        callback.onResult(ScoreboardResult.SUCCESS);
                    } else {
                        callback.onResult(ScoreboardResult.UNKNOWN_ERROR);
                    }
                }
            });

            return true;
        } catch (RejectedExecutionException e) {
            // Reached when submit is refused, for example after clear(); the callback is then
            // never called.
            Log.e("ScoreboardManager", "addWithSimpleAnswer exception", e);
        }

        return false;
    }

    /**
     * Post given URL to server and read reply.
     */
    private String postAndGetAnswer(String postUrl) {
        // Any IOException, including a malformed URL, a timeout or an HTTP error status, yields
        // null, which callers map to NETWORK_ERROR; a successful empty reply yields an empty
        // string instead.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            URL url = new URL(postUrl);
            URLConnection connection = url.openConnection();
            // Connecting and reading are each limited to 5000 ms, so one stalled request blocks
            // the single worker for at most about that long per phase.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            // The stream is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, is followed by "\n", so a reply "ok" is returned
                // as "ok\n".
                buffer.append(line).append("\n");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Mark given user ids as friends to current user registered under
     * registeredUserId.
     */
    public void registerFriends(String registeredUserId, List<String> userIds, ScoreboardCallback callback) {
        changeFriends("addRelations", registeredUserId, userIds, callback);
    }

    /**
     * Remove given user ids as friends from current user registered under
     * registeredUserId.
     */
    public void unregisterFriends(String registeredUserId, List<String> userIds, ScoreboardCallback callback) {
        changeFriends("deleteRelations", registeredUserId, userIds, callback);
    }

    /**
     * Change friend list on server.
     */
    private void changeFriends(final String functionName, final String registeredUserId, final List<String> userIds,
            final ScoreboardCallback callback) {
        // Unlike the other calls, the URL is built inside the task, so the id list is read when
        // the task runs on the worker thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                StringBuffer buffer = new StringBuffer();
                // Ids are joined with commas and the trailing comma removed, e.g. ["a","b"]
                // becomes "a,b"; an empty list sends an empty friendsIds value.
                for (String friendId : userIds) {
                    buffer.append(friendId).append(",");
                }
                if (buffer.length() > 0) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }

                String urlString = String.format(Locale.US, "%s/%s.php?usersId=%s&friendsIds=%s&h=%s&%s", SERVER_ADDRESS,
                        functionName, registeredUserId, buffer.toString(), getUserIdHash(registeredUserId),
                        getAppParameter());

                String result = postAndGetAnswer(urlString);

                if (result == null) {
                    callback.onResult(ScoreboardResult.NETWORK_ERROR);
                } else {
                    // Here any reply not starting with "error", including an empty one, counts as
                    // SUCCESS, the reverse of the "ok" check in addWithSimpleAnswer.
                    if (result.startsWith("error")) {
                        callback.onResult(ScoreboardResult.UNKNOWN_ERROR);
                    } else {
                        callback.onResult(ScoreboardResult.SUCCESS);
                    }
                }
            }
        });
    }

    /**
     * Get string MD5 hash from given userId.
     */
    private String getUserIdHash(String userId) {
        // The id is wrapped between fixed prefix and suffix strings before hashing, so the hash
        // differs from a plain MD5 of the id.
        return getMd5Hash("USER_HASH_SALT_PREFIX" + userId + "USER_HASH_SALT_SUFFIX");
    }

    /**
     * Get string MD5 hash from given points number. Used to prevent data from
     * simple manipulation.
     */
    private String getPointsHash(int points) {
        return getMd5Hash("POINTS_HASH_SALT_PREFIX" + points + "POINTS_HASH_SALT_SUFFIX");
    }

    /**
     * Get string MD5 hash from given text.
     */
    private String getMd5Hash(String text) {
        try {
            return MD5Hasher.hash(text);
        } catch (NoSuchAlgorithmException e) {
            Logger.w("ScoreboardManager", "MD5 not available");
            // A null hash is formatted by String.format as the text "null" in the h parameter.
            return null;
        }
    }

    /**
     * Put current user in given list according to his best result. If user is
     * already in ranking, result will be false and list won't be modified.
     */
    public boolean includeMeInRanking(List<ScoreboardPerson> myRanking) {
        // Expects myRanking to be sorted by points from highest to lowest and to be modifiable,
        // since it inserts into it.
        ScoreboardPerson me = getMe();

        if (myRanking.isEmpty()) {
            // An empty ranking simply gets the player at position 1.
            me.setPosition(1);
            myRanking.add(me);
            return true;
        } else {
            int myPosition = 0;

            while (myPosition < myRanking.size()) {
                ScoreboardPerson person = myRanking.get(myPosition);
                // Scanning stops at the first entry with fewer points, so the player goes after
                // everyone with equal or higher points; only those entries are checked for an
                // existing "me" entry.
                if (person.getPoints() < me.getPoints()) {
                    break;
                } else if (person.isMe()) {
                    return false;
                }

                myPosition++;
            }

            final int position;
            if (myPosition < myRanking.size()) {
                // Example: points 100, 80, 50 at positions 1, 2, 3 and the player has 70; the scan
                // stops at index 2, so the player takes position 3.
                position = myRanking.get(myPosition).getPosition();
            } else {
                // When nobody has fewer points, e.g. the player has 40 in that list, the scan runs
                // off the end and the player gets the last position plus one, here 4.
                position = myRanking.get(myRanking.size() - 1).getPosition() + 1;
            }

            // Every entry from the insertion index onward moves down one place, so the 50-point
            // entry in the example becomes position 4.
            for (int i = myPosition; i < myRanking.size(); i++) {
                ScoreboardPerson person = myRanking.get(i);
                person.setPosition(person.getPosition() + 1);
            }

            me.setPosition(position);
            myRanking.add(myPosition, me);

            return true;
        }
    }

    private ScoreboardPerson getMe() {
        // A fresh entry each call, created with position 0 and marked as "me"; includeMeInRanking
        // sets the real position.
        return new ScoreboardPerson(0, getCurrentId(), getCurrentName(), getCurrentPoints(), true);
    }
}
