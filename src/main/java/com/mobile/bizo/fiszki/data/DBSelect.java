/*
 * Reads and writes the app's SQLite tables for levels, subjects, words, repetitions, localized
 * strings, users, highscores and repetition history, turning cursor rows into model objects and
 * turning setter calls into parameterized UPDATE or INSERT statements. Every word query appends a
 * filter built from the shared currentLanguage field, so word lists and counts depend on the last
 * setCurrentLanguage call. Small cursor helpers read rows into lists or maps and, in most paths,
 * close the cursor. beginTransaction and endTransaction must be called in pairs, and
 * endTransaction always marks the transaction successful before ending it.
 */
package com.mobile.bizo.fiszki.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.bizo.fiszki.HighscoresManager.HighscoreStatus;
import com.mobile.bizo.fiszki.data.User.UserAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.andengine.util.debug.Debug;

/**
 * Holds no cache: each getter runs a fresh query against the database handed to the constructor,
 * so results always reflect the latest writes.
 */
public class DBSelect implements IDBSelect {
    /**
     * The open database that every query and statement in this class runs against; the class never
     * opens or closes it.
     */
    private SQLiteDatabase db;
    /**
     * Suffix appended to "Value" to choose which word column must be non-empty for a word to be
     * counted or returned, e.g. a suffix "XY" filters on column ValueXY.
     */
    private String currentLanguage;

    public DBSelect(SQLiteDatabase db) {
        this.db = db;
        // Starts with an empty suffix so the word filter always forms a valid column name before
        // any language is chosen.
        setCurrentLanguage("");
    }

    @Override
    public void setCurrentLanguage(String language) {
        currentLanguage = language;
    }

    /**
     * Picks columns by name prefix; the bare prefix column itself also matches (e.g. "Name" starts
     * with "Name"), so the base column is included in the localized map.
     */
    private ArrayList<String> getLocalizedElementColumnNames(Cursor c, String startsWith) {
        ArrayList<String> list = new ArrayList<String>();
        String[] columns = c.getColumnNames();

        for (String column : columns) {
            // The match is case-sensitive and keeps the cursor's column order.
            if (column.startsWith(startsWith))
                list.add(column);
        }

        return list;
    }

    /**
     * Reads only the cursor's current row, so callers must position the cursor first; the
     * LinkedHashMap keeps the column order from getLocalizedElementColumnNames.
     */
    private LinkedHashMap<String, String> getLocalizedElementStrings(Cursor c, ArrayList<String> columnNames) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        for (String column : columnNames) {
            map.put(column, c.getString(c.getColumnIndex(column)));
        }

        return map;
    }

    @Override
    public Map<Integer, Level> getLevels() {
        // ORDER BY LevelID, together with the LinkedHashMap below, makes the map iterate in
        // ascending ID order.
        Cursor c = db.rawQuery("SELECT * FROM Levels ORDER BY LevelID", null);
        Map<Integer, Level> map = new LinkedHashMap<Integer, Level>();
        // Column names come from the cursor's metadata, so this works before moveToFirst and is
        // reused for every row.
        ArrayList<String> columnNames = getLocalizedElementColumnNames(c, "Name");
        c.moveToFirst();

        // Loops exactly getCount times; on an empty table the loop body never runs and an empty
        // map is returned.
        for (int i = 0; i < c.getCount(); i++) {
            int levelID = c.getInt(c.getColumnIndex("LevelID"));
            // Any positive Selected value counts as selected here, while isLevelSelected only
            // accepts exactly 1.
            Level l = new Level(levelID, c.getString(c.getColumnIndex("Name")), getLocalizedElementStrings(c, columnNames), c.getInt(c.getColumnIndex("Selected")) > 0);
            map.put(levelID, l);
            c.moveToNext();
        }

        c.close();
        return map;
    }

    @Override
    public Map<Integer, Subject> getSubjects() {
        // Same pattern as getLevels, ordered by SubjectID so the returned map iterates in ID
        // order.
        Cursor c = db.rawQuery("SELECT * FROM Subjects ORDER BY SubjectID", null);
        Map<Integer, Subject> map = new LinkedHashMap<Integer, Subject>();
        ArrayList<String> columnNames = getLocalizedElementColumnNames(c, "Name");
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            int subjectID = c.getInt(c.getColumnIndex("SubjectID"));
            // Runs two extra grouped queries per subject row, so the word totals and learnt totals
            // in each Subject follow the current language filter.
            Subject s = new Subject(subjectID, c.getString(c.getColumnIndex("Name")), getLocalizedElementStrings(c, columnNames), getAllWordsCount(subjectID), getLearntWordsCount(subjectID), c
                            .getInt(c.getColumnIndex("Selected")) > 0);
            map.put(subjectID, s);
            c.moveToNext();
        }

        c.close();
        return map;
    }

    /**
     * Produces a condition requiring the current language's Value column to be neither NULL nor
     * empty; IFNULL turns NULL into '' so both cases fail the <> test. Pass hasAnd=false only when
     * the condition directly follows WHERE.
     */
    private String getWordsLanguageFilter(boolean hasAnd) {
        // Example: with suffix "XY" and hasAnd=true this yields " AND IFNULL(ValueXY,'')<>'' ".
        return (hasAnd ? " AND" : "") + " IFNULL(Value" + currentLanguage + ",'')<>'' ";
    }

    /**
     * Counts words per level for one subject; levels that have no matching words produce no group,
     * so they are absent from the map rather than mapped to 0.
     */
    private Map<Integer, Integer> getAllWordsCount(int subjectID) {
        // SubjectID is bound as a parameter; only the language filter is concatenated.
        String query = "SELECT LevelID, Count(*) as Amount FROM Words" + " WHERE SubjectID=?" + getWordsLanguageFilter(true) + " GROUP BY LevelID";

        Cursor c = db.rawQuery(query, new String[] {String.valueOf(subjectID)});
        return getWordsCount(c);
    }

    /**
     * A word counts as learnt when its Repetitions row has a non-NULL LearnDate; words without a
     * Repetitions row are excluded by the join.
     */
    private Map<Integer, Integer> getLearntWordsCount(int subjectID) {
        // The join on WordID keeps only words that already have a repetition record.
        String query = "SELECT LevelID, Count(*) as Amount FROM Words, Repetitions" + " WHERE Words.WordID=Repetitions.WordID AND LearnDate IS NOT NULL" + " AND SubjectID=?"
                        + getWordsLanguageFilter(true) + " GROUP BY LevelID";

        Cursor c = db.rawQuery(query, new String[] {String.valueOf(subjectID)});
        return getWordsCount(c);
    }

    /**
     * Expects a cursor with LevelID and Amount columns and always closes it, so it may only be
     * given a fresh cursor that is no longer needed.
     */
    private Map<Integer, Integer> getWordsCount(Cursor c) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // On an empty result moveToFirst fails but getCount is 0, so the loop is skipped.
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            map.put(c.getInt(c.getColumnIndex("LevelID")), c.getInt(c.getColumnIndex("Amount")));
            c.moveToNext();
        }

        c.close();
        return map;
    }

    /**
     * Builds a literal SQL list for IN / NOT IN clauses, e.g. {3, 7} becomes "('3','7')"; each
     * element goes through toString and sqlEscapeString, which quotes it and doubles inner single
     * quotes.
     */
    private String getObjectsAsString(Collection<? extends Object> objects) {
        StringBuffer bf = new StringBuffer();

        // SQLite accepts "()" as an empty list, so IN () matches no rows and NOT IN () matches all
        // rows.
        if (objects.isEmpty())
            return "()";

        bf.append("(");

        for (Object o : objects) {
            // Numbers are quoted too, e.g. '3'; SQLite compares them against integer columns
            // through type affinity.
            bf.append(DatabaseUtils.sqlEscapeString(o.toString()));
            bf.append(",");
        }

        // Replaces the trailing comma left by the loop with the closing parenthesis.
        bf.setCharAt(bf.length() - 1, ')');
        return bf.toString();
    }

    /**
     * Maps each row to a Word; the cursor must contain WordID, SubjectID, LevelID, Type, Value and
     * DefaultWord columns, which joined queries supply through SELECT *.
     */
    private List<Word> getWordsFromCursor(Cursor c, boolean closeCursor) {
        List<Word> list = new ArrayList<Word>();
        // Collects every column starting with "Value", giving the base word plus each per-language
        // value in one map.
        ArrayList<String> columnNames = getLocalizedElementColumnNames(c, "Value");

        c.moveToFirst();

        // Iterates by count rather than by moveToNext's return value, so an empty cursor gives an
        // empty list.
        for (int i = 0; i < c.getCount(); i++) {
            Word w = new Word(c.getInt(c.getColumnIndex("WordID")), c.getInt(c.getColumnIndex("SubjectID")), c.getInt(c.getColumnIndex("LevelID")), c.getString(c.getColumnIndex("Type")), c
                            .getString(c.getColumnIndex("Value")), getLocalizedElementStrings(c, columnNames), c.getInt(c.getColumnIndex("DefaultWord")) > 0);
            list.add(w);
            c.moveToNext();
        }

        // closeCursor lets a caller keep the cursor open; every caller in this class passes true.
        if (closeCursor) {
            c.close();
        }

        return list;
    }

    /**
     * Returns words with no Repetitions row at all in the given levels and subjects; default words
     * come first, then random order, capped at limit.
     */
    @Override
    public List<Word> getNotLearntNewWords(Set<Integer> levelIDs, Set<Integer> subjectIDs, int limit) {
        // The ID sets are inlined as escaped literals because their size varies, while the limit
        // is bound as a parameter.
        String query = "SELECT * FROM Words" + " WHERE LevelID IN " + getObjectsAsString(levelIDs) + " AND SubjectID IN " + getObjectsAsString(subjectIDs)
                        + " AND WordID NOT IN (SELECT Repetitions.WordID FROM Repetitions)" + getWordsLanguageFilter(true) + " ORDER BY DefaultWord DESC, RANDOM() LIMIT ?";

        Cursor c = db.rawQuery(query, new String[] {String.valueOf(limit)});
        return getWordsFromCursor(c, true);
    }

    /**
     * Returns words that have a Repetitions row but no LearnDate yet, default words first and then
     * oldest repetition Date first, capped at limit.
     */
    @Override
    public List<Word> getNotLearntOldWords(Set<Integer> levelIDs, Set<Integer> subjectIDs, int limit) {
        // The cross join with the WordID equality acts as an inner join, so words without any
        // repetition never appear here.
        String query = "SELECT * FROM Words, Repetitions" + " WHERE LevelID IN " + getObjectsAsString(levelIDs) + " AND SubjectID IN " + getObjectsAsString(subjectIDs)
                        + " AND Words.WordID = Repetitions.WordID AND LearnDate IS NULL" + getWordsLanguageFilter(true) + " ORDER BY DefaultWord DESC, Date ASC LIMIT ?";

        Cursor c = db.rawQuery(query, new String[] {String.valueOf(limit)});
        return getWordsFromCursor(c, true);
    }

    /**
     * Returns null when no Strings row has the key; with several matches only the first row is
     * read.
     */
    @Override
    public Translation getTranslation(String key) {
        Translation t = null;
        Cursor c = db.rawQuery("SELECT * FROM Strings WHERE Key=?", new String[] {key});
        // Columns starting with "String" include the base String column plus each localized
        // variant.
        ArrayList<String> columnNames = getLocalizedElementColumnNames(c, "String");
        if (c.moveToFirst()) {
            t = new Translation(c.getString(c.getColumnIndex("Key")), c.getString(c.getColumnIndex("String")), getLocalizedElementStrings(c, columnNames));
        }
        c.close();
        return t;
    }

    @Override
    public Map<String, Translation> getTranslations() {
        // Unordered query; the LinkedHashMap keeps the order the rows come back in, and a repeated
        // key keeps its last row.
        Cursor c = db.rawQuery("SELECT * FROM Strings", null);
        Map<String, Translation> map = new LinkedHashMap<String, Translation>();
        ArrayList<String> columnNames = getLocalizedElementColumnNames(c, "String");
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            String key = c.getString(c.getColumnIndex("Key"));
            Translation t = new Translation(key, c.getString(c.getColumnIndex("String")), getLocalizedElementStrings(c, columnNames));
            map.put(key, t);
            c.moveToNext();
        }

        c.close();
        return map;
    }

    @Override
    public Map<Integer, User> getUsers() {
        // Ordered by UserID so the returned map iterates users in ID order; flag columns are read
        // with > 0, so any positive value counts as true.
        Cursor c = db.rawQuery("SELECT * FROM Users ORDER BY UserID", null);
        Map<Integer, User> map = new LinkedHashMap<Integer, User>();
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            int userID = c.getInt(c.getColumnIndex("UserID"));
            User u = new User(userID, c.getString(c.getColumnIndex("Name")), c.getInt(c.getColumnIndex("WordsPerDay")), c.getString(c.getColumnIndex("Language")), c
                            .getInt(c.getColumnIndex("Help")) > 0, c.getInt(c.getColumnIndex("Music")) > 0, c.getInt(c.getColumnIndex("Sound")) > 0, c.getString(c
                            .getColumnIndex("TutorialShows")), c.getString(c.getColumnIndex("LastRepetitionDate")), c.getInt(c.getColumnIndex("RepetitionsCount")), c.getInt(c
                            .getColumnIndex("points")), c.getInt(c.getColumnIndex("AutoShare")) > 0, c.getInt(c.getColumnIndex("AutoShareNotified")) > 0, c.getString(c
                            .getColumnIndex("LastAutoShareDate")), c.getInt(c.getColumnIndex("Access")), c.getInt(c.getColumnIndex("LearnDeleteWordDialogHidden")) > 0);
            map.put(userID, u);
            c.moveToNext();
        }

        c.close();
        return map;
    }

    @Override
    public int getLastUserID() {
        // Reads the first row of the Fiszki table, which is expected to hold a single settings
        // row.
        Cursor c = db.rawQuery("SELECT LastUserID FROM Fiszki", null);
        c.moveToFirst();
        int id = c.getInt(c.getColumnIndex("LastUserID"));
        c.close();
        return id;
    }

    @Override
    public void setLastUserID(int userID) {
        // Has no WHERE clause, so every row of Fiszki receives the new LastUserID.
        db.execSQL("UPDATE Fiszki SET LastUserID=?", new String[] {String.valueOf(userID)});
    }

    @Override
    public int getWordsPerDay(int userID) throws UserDoesNotExistException {
        Cursor c = db.rawQuery("SELECT WordsPerDay FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});

        // An empty result means no user with this ID exists, which is reported as
        // UserDoesNotExistException.
        if (!c.moveToFirst()) {
            throw new UserDoesNotExistException();
        }

        int i = c.getInt(c.getColumnIndex("WordsPerDay"));
        c.close();
        return i;
    }

    @Override
    public void setWordsPerDay(int userID, int wordsPerDay) throws UserDoesNotExistException {
        // An unknown userID updates no rows and the table is left unchanged; no exception is
        // raised here.
        db.execSQL("UPDATE Users SET WordsPerDay=? WHERE UserID=?", new String[] {String.valueOf(wordsPerDay), String.valueOf(userID)});
    }

    @Override
    public String getLanguage(int userID) throws UserDoesNotExistException {
        Cursor c = db.rawQuery("SELECT Language FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});

        if (!c.moveToFirst()) {
            throw new UserDoesNotExistException();
        }

        String s = c.getString(c.getColumnIndex("Language"));
        c.close();
        return s;
    }

    @Override
    public void setLanguage(int userID, String language) throws UserDoesNotExistException {
        db.execSQL("UPDATE Users SET Language=? WHERE UserID=?", new String[] {language, String.valueOf(userID)});
    }

    /**
     * Shared reader for boolean columns of Users; option is concatenated into the SQL as a column
     * name, so it must be one of the fixed names passed by the public wrappers.
     */
    private boolean isOptionEnabled(String option, int userID) throws UserDoesNotExistException {
        Cursor c = db.rawQuery("SELECT " + option + " FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});

        if (!c.moveToFirst()) {
            throw new UserDoesNotExistException();
        }

        // Only exactly 1 counts as enabled, matching the 1/0 values written by setOptionEnabled.
        boolean b = c.getInt(c.getColumnIndex(option)) == 1;
        c.close();
        return b;
    }

    private void setOptionEnabled(String option, int userID, boolean enabled) throws UserDoesNotExistException {
        // Writes 1 for true and 0 for false; like the other UPDATEs, an unknown userID changes
        // nothing.
        db.execSQL("UPDATE Users SET " + option + "=? WHERE UserID=?", new String[] {String.valueOf(enabled ? 1 : 0), String.valueOf(userID)});
    }

    @Override
    public boolean isHelpEnabled(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("Help", userID);
    }

    @Override
    public void setHelpEnabled(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("Help", userID, enabled);
    }

    @Override
    public boolean isMusicEnabled(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("Music", userID);
    }

    @Override
    public void setMusicEnabled(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("Music", userID, enabled);
    }

    @Override
    public boolean isSoundEnabled(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("Sound", userID);
    }

    @Override
    public void setSoundEnabled(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("Sound", userID, enabled);
    }

    @Override
    public boolean isVibrationEnabled(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("Vibration", userID);
    }

    @Override
    public void setVibrationEnabled(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("Vibration", userID, enabled);
    }

    /**
     * fieldName is inserted into the SQL text, so it must be a real column of Users; the date
     * string is stored as given.
     */
    private void setDateInUsersTable(String fieldName, String date, int userID) throws UserDoesNotExistException {
        db.execSQL("UPDATE Users SET " + fieldName + "=? WHERE UserID=?", new String[] {date, String.valueOf(userID)});
    }

    /**
     * Unlike the other user getters this never throws: a missing user and a NULL column both
     * produce null.
     */
    private String getDateFromUsersTable(String fieldName, int userID) {
        Cursor c = db.rawQuery("SELECT " + fieldName + " FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});
        return getDate(c, fieldName);
    }

    /**
     * Reads columnName from the first row; returns null when the cursor has no rows, and also when
     * the column value is NULL.
     */
    private String getDate(Cursor c, String columnName) {
        if (c.moveToFirst()) {
            String date = c.getString(c.getColumnIndex(columnName));
            c.close();
            return date;
        }

        return null;
    }

    @Override
    public String getLastRepetitionDate(int userID) throws UserDoesNotExistException {
        return getDateFromUsersTable("LastRepetitionDate", userID);
    }

    @Override
    public void setLastRepetitionDate(int userID, String date) throws UserDoesNotExistException {
        setDateInUsersTable("LastRepetitionDate", date, userID);
    }

    @Override
    public int getTodayRepetitionsCount(int userID) throws UserDoesNotExistException {
        Cursor c = db.rawQuery("SELECT RepetitionsCount FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});

        if (!c.moveToFirst()) {
            throw new UserDoesNotExistException();
        }

        int i = c.getInt(c.getColumnIndex("RepetitionsCount"));
        c.close();
        return i;
    }

    @Override
    public void setTodayRepetitionsCount(int userID, int repetitionsCount) throws UserDoesNotExistException {
        db.execSQL("UPDATE Users SET RepetitionsCount=? WHERE UserID=?", new String[] {String.valueOf(repetitionsCount), String.valueOf(userID)});
    }

    /**
     * Increments inside SQL, so no read-modify-write is needed in Java; e.g. 4 becomes 5.
     */
    @Override
    public void incrementTodayRepetitionsCount(int userID) throws UserDoesNotExistException {
        db.execSQL("UPDATE Users SET RepetitionsCount=RepetitionsCount+1 WHERE UserID=?", new String[] {String.valueOf(userID)});
    }

    @Override
    public String getLastLearnAdDate(int userID) throws UserDoesNotExistException {
        return getDateFromUsersTable("LastLearnAdDate", userID);
    }

    @Override
    public void setLastLearnAdDate(int userID, String date) throws UserDoesNotExistException {
        setDateInUsersTable("LastLearnAdDate", date, userID);
    }

    @Override
    public String getLastGamesAdDate(int userID) throws UserDoesNotExistException {
        return getDateFromUsersTable("LastGamesAdDate", userID);
    }

    @Override
    public void setLastGamesAdDate(int userID, String date) throws UserDoesNotExistException {
        setDateInUsersTable("LastGamesAdDate", date, userID);
    }

    @Override
    public boolean isAutoShareEnabled(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("AutoShare", userID);
    }

    @Override
    public void setAutoShareEnabled(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("AutoShare", userID, enabled);
    }

    @Override
    public boolean isAutoShareNotified(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("AutoShareNotified", userID);
    }

    @Override
    public void setAutoShareNotified(int userID) throws UserDoesNotExistException {
        setOptionEnabled("AutoShareNotified", userID, true);
    }

    @Override
    public String getLastAutoShareDate(int userID) throws UserDoesNotExistException {
        return getDateFromUsersTable("LastAutoShareDate", userID);
    }

    @Override
    public void setLastAutoShareDate(int userID, String date) throws UserDoesNotExistException {
        setDateInUsersTable("LastAutoShareDate", date, userID);
    }

    /**
     * The stored integer is converted through UserAccess.fromInteger; a missing user raises
     * UserDoesNotExistException.
     */
    @Override
    public UserAccess getUserAccess(int userID) throws UserDoesNotExistException {
        Cursor c = db.rawQuery("SELECT Access FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});

        if (c.moveToFirst()) {
            int i = c.getInt(c.getColumnIndex("Access"));
            c.close();
            return UserAccess.fromInteger(i);
        } else {
            throw new UserDoesNotExistException();
        }
    }

    @Override
    public void setUserAccess(int userID, UserAccess access) throws UserDoesNotExistException {
        // Stores the enum's getDbValue so that getUserAccess can convert it back.
        db.execSQL("UPDATE Users SET Access=? WHERE UserID=?", new String[] {String.valueOf(access.getDbValue()), String.valueOf(userID)});
    }

    @Override
    public boolean isLearnWordDeleteDialogHidden(int userID) throws UserDoesNotExistException {
        return isOptionEnabled("LearnDeleteWordDialogHidden", userID);
    }

    @Override
    public void setLearnWordDeleteDialogHidden(int userID, boolean enabled) throws UserDoesNotExistException {
        setOptionEnabled("LearnDeleteWordDialogHidden", userID, enabled);
    }

    /**
     * Picks learnt, not hidden words no longer than lenLimit characters; the oldest repetition
     * dates come first and ties are broken randomly.
     */
    @Override
    public List<Word> getRandomLearntQuestionWords(int howMany, int lenLimit) {
        // lenLimit and howMany are ints concatenated into the query; the language filter follows
        // the length test.
        String query = "SELECT * FROM Repetitions, Words" + " WHERE Repetitions.WordID=Words.WordID AND LearnDate IS NOT NULL AND NOT Hidden AND LENGTH(Value)<=" + lenLimit + " "
                        + getWordsLanguageFilter(true) + " ORDER BY Date, RANDOM() LIMIT " + howMany;

        Cursor c = db.rawQuery(query, null);
        return getWordsFromCursor(c, true);
    }

    /**
     * Default words only, limited to the given levels and to words of at most lenLimit characters,
     * in random order.
     */
    @Override
    public List<Word> getRandomDefaultQuestionWords(int howMany, int lenLimit, Set<Integer> levels) {
        String query = "SELECT * FROM Words" + " WHERE LevelID IN " + getObjectsAsString(levels) + " AND LENGTH(Value)<=" + lenLimit + " AND DefaultWord > 0 "
                        + getWordsLanguageFilter(true) + " ORDER BY RANDOM() LIMIT " + howMany;

        Cursor c = db.rawQuery(query, null);
        return getWordsFromCursor(c, true);
    }

    @Override
    public List<Word> getFullRandomQuestionWords(int howMany, int lenLimit) {
        // No level, subject or learnt restriction: any word of acceptable length in the current
        // language, in random order.
        String query = "SELECT * FROM Words" + " WHERE LENGTH(Value)<=" + lenLimit + " " + getWordsLanguageFilter(true) + " ORDER BY RANDOM() LIMIT " + howMany;
        Cursor c = db.rawQuery(query, null);
        return getWordsFromCursor(c, true);
    }

    /**
     * Random words of one Type whose Value is not in exclude, optionally only default words.
     */
    @Override
    public List<Word> getWordsOfType(int howMany, String type, Set<String> exclude, boolean defaultWordOnly) {
        String query = "SELECT * FROM Words" + " WHERE Type=? " + (defaultWordOnly ? "AND DefaultWord > 0" : "") + " AND Value NOT IN " + getObjectsAsString(exclude)
                        + getWordsLanguageFilter(true) + " ORDER BY RANDOM() LIMIT ?";

        // A null type is bound as the empty string, so only rows whose Type equals '' can match.
        Cursor c = db.rawQuery(query, new String[] {(type == null) ? "" : type, String.valueOf(howMany)});
        return getWordsFromCursor(c, true);
    }

    /**
     * Finds distractor words that look like the given word: same first letter, length within two,
     * then ranked by letter-count distance, returning at most count words.
     */
    @Override
    public List<Word> getSimilarWords(int count, Word word, Set<String> exclude, boolean defaultWordOnly) {
        final int len = word.getWord().length();
        // Fetches a larger random pool than needed, at least 50, e.g. count 3 gives max(6, 50) =
        // 50 candidates, so there is room to filter by distance.
        final int finalCount = Math.max(count * 2, 50);
        String query = "SELECT * From Words WHERE Value LIKE ? AND Value NOT IN " + getObjectsAsString(exclude)
                        + (defaultWordOnly ? " AND DefaultWord > 0 " : "")

                        + " AND LENGTH(Value) BETWEEN " + (len - 2) + " AND " + (len + 2) + " " + getWordsLanguageFilter(true) + " ORDER BY RANDOM() LIMIT ?";

        // The LIKE pattern is the first character plus '%'; SQLite's LIKE ignores ASCII case by
        // default, so "House" can match a pattern built from "h".
        Cursor c = db.rawQuery(query, new String[] {word.getWord().substring(0, 1) + "%", String.valueOf(finalCount)});
        List<Word> words = getWordsFromCursor(c, true);
        List<Word> wordsToReturn = new ArrayList<Word>();
        Map<Word, Integer> wordsAndDistances = new HashMap<Word, Integer>();

        // No candidates means an empty list is returned without computing any distances.
        if (words.isEmpty())
            return wordsToReturn;

        final String wordStr = word.getWord();

        // Counts each lowercase letter of the target word once; this map is reused for every
        // candidate.
        HashMap<Character, Integer> wordLetAmmount = new HashMap<Character, Integer>();
        splitWord(wordStr, wordLetAmmount);

        HashMap<Character, Integer> secondWordLetAmmount = new HashMap<Character, Integer>();

        for (Word w : words) {
            // The candidate map is cleared and refilled for each word, so counts never carry over
            // between candidates.
            secondWordLetAmmount.clear();
            splitWord(w.getWord(), secondWordLetAmmount);

            // Example: target "house" (h,o,u,s,e once each) against "horse" gives 1, because only
            // 'u' is missing; letters found only in the candidate are not counted.
            int distance = getWordsLetterDistance(wordLetAmmount, secondWordLetAmmount);

            // Allowed distance is at least 2 and grows with length, e.g. length 5 gives max(2,
            // (int) 1.65) = 2 and length 12 gives max(2, 3) = 3.
            final int allowedDistance = Math.max(2, (int) (len * 0.33f));
            if (distance <= allowedDistance) {
                wordsToReturn.add(w);

                if (wordsToReturn.size() >= count) {
                    return wordsToReturn;
                }
            } else {
                // Candidates that are too far apart are kept with their distance as a fallback in
                // case too few close words are found.
                wordsAndDistances.put(w, distance);
            }
        }

        // Entries are copied out of the HashMap so they can be sorted by ascending distance.
        List<Entry<Word, Integer>> wordList = new ArrayList<Entry<Word, Integer>>();
        wordList.addAll(wordsAndDistances.entrySet());
        // Sorting by distance alone leaves the order of equal distances undefined, which is
        // acceptable because the pool was already random.
        Collections.sort(wordList, new Comparator<Entry<Word, Integer>>() {

            @Override
            public int compare(Entry<Word, Integer> e1, Entry<Word, Integer> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });

        // Fills the remaining slots with the nearest fallback words, stopping when count is
        // reached or the fallbacks run out.
        while (!wordList.isEmpty() && wordsToReturn.size() < count) {
            Entry<Word, Integer> wordE = wordList.remove(0);
            wordsToReturn.add(wordE.getKey());
        }

        return wordsToReturn;
    }

    /**
     * Accumulates per-character counts of the lowercase word into wordLetters, adding to any
     * counts already in the map.
     */
    private void splitWord(String word, Map<Character, Integer> wordLetters) {
        // Lowercasing makes 'A' and 'a' count as the same letter.
        char[] wordChars = word.toLowerCase().toCharArray();

        for (char c : wordChars) {
            Integer countInt = wordLetters.get(c);

            if (countInt == null) {
                wordLetters.put(c, 1);
            } else {
                wordLetters.put(c, countInt + 1);
            }
        }
    }

    /**
     * Sums, over letters of the first word only, the absolute count difference in the second word;
     * a missing letter adds its full count, so distance(a, b) can differ from distance(b, a).
     */
    private int getWordsLetterDistance(Map<Character, Integer> first, Map<Character, Integer> second) {
        int distance = 0;

        for (Entry<Character, Integer> firstEntry : first.entrySet()) {
            Integer secondInt = second.get(firstEntry.getKey());

            // A letter absent from the second word contributes its whole count, e.g. two 'o's
            // missing adds 2.
            if (secondInt == null) {
                distance += Math.abs(firstEntry.getValue());
            } else {
                distance += Math.abs(firstEntry.getValue() - secondInt);
            }
        }

        return distance;
    }

    /**
     * Random words whose Value is not in exclude, optionally only default words, capped at
     * howMany.
     */
    @Override
    public List<Word> getRandomWords(int howMany, Set<String> exclude, boolean defaultWordOnly) {
        String query = "SELECT * FROM Words" + " WHERE Value NOT IN " + getObjectsAsString(exclude) + (defaultWordOnly ? " AND DefaultWord > 0 " : "") + getWordsLanguageFilter(true)
                        + " ORDER BY RANDOM() LIMIT ?";

        Cursor c = db.rawQuery(query, new String[] {String.valueOf(howMany)});
        return getWordsFromCursor(c, true);
    }

    /**
     * Returns the Score of the first Highscores row for this game, or 0 when none exists.
     */
    @Override
    public int getHighscore(String id) {
        Cursor c = db.rawQuery("SELECT Score FROM Highscores WHERE Game=?", new String[] {id});
        int score = 0;

        if (c.moveToFirst()) {
            score = c.getInt(c.getColumnIndex("Score"));
        }

        c.close();
        return score;
    }

    @Override
    public void setHighscore(String id, int score) {
        // INSERT OR REPLACE writes a row with only Game and Score; any other columns of that row
        // take their defaults.
        db.execSQL("INSERT OR REPLACE INTO Highscores (Game, Score) VALUES (?, ?)", new String[] {id, String.valueOf(score)});
    }

    /**
     * tableName and idFieldName are concatenated into the SQL, so only the fixed table and column
     * names from the wrappers belong here; a missing row gives false.
     */
    private boolean isSomethingSelected(String tableName, String idFieldName, int id) {
        Cursor c = db.rawQuery("SELECT Selected FROM " + tableName + " WHERE " + idFieldName + "=?", new String[] {String.valueOf(id)});
        // Only exactly 1 counts as selected, matching the 1/0 written by setSomethingSelected.
        if (c.moveToFirst()) {
            boolean sel = c.getInt(c.getColumnIndex("Selected")) == 1;
            c.close();
            return sel;
        }

        return false;
    }

    /**
     * Writes 1 or 0 into Selected for the row with this ID; no row changes if the ID is absent.
     */
    private void setSomethingSelected(String tableName, String idFieldName, int id, boolean selected) {
        db.execSQL("UPDATE " + tableName + " SET Selected=? WHERE " + idFieldName + "=?", new String[] {String.valueOf(selected ? 1 : 0), String.valueOf(id)});
    }

    @Override
    public boolean isLevelSelected(int levelID) {
        return isSomethingSelected("Levels", "LevelID", levelID);
    }

    @Override
    public void setLevelSelected(int levelID, boolean selected) {
        setSomethingSelected("Levels", "LevelID", levelID, selected);
    }

    @Override
    public boolean isSubjectSelected(int subjectID) {
        return isSomethingSelected("Subjects", "SubjectID", subjectID);
    }

    @Override
    public void setSubjectSelected(int subjectID, boolean selected) {
        setSomethingSelected("Subjects", "SubjectID", subjectID, selected);
    }

    /**
     * Counts words that are not hidden and were learnt on the given day; DATE(?) normalises the
     * argument to YYYY-MM-DD before comparing with LearnDate.
     */
    @Override
    public int getLearntWordsCountFromDay(String date) {
        // An aggregate without GROUP BY always returns one row, so the moveToFirst below succeeds
        // even when nothing matches and the count is 0.
        String query = "SELECT Count(*) as Amount FROM Repetitions, Words WHERE Repetitions.WordID = Words.WordID AND LearnDate=DATE(?) AND NOT Hidden"
                        + getWordsLanguageFilter(true);

        Cursor c = db.rawQuery(query, new String[] {date});
        c.moveToFirst();
        int amount = c.getInt(c.getColumnIndex("Amount"));
        c.close();
        return amount;
    }

    /**
     * Every value is bound as a string, and SQLite converts it through the column affinity; a null
     * learnDate stores NULL, which marks the word as not learnt yet.
     */
    @Override
    public void insertRepetition(int wordID, float days, String date, int correct, int wrong, String learnDate) {
        // If the insert conflicts with an existing row, REPLACE deletes that row first, so
        // Iteration and Hidden fall back to their column defaults.
        db.execSQL("INSERT OR REPLACE INTO Repetitions (WordID, Days, Date, Correct, Wrong, LearnDate) VALUES (?, ?, ?, ?, ?, ?)", new String[] {
                        String.valueOf(wordID), String.valueOf(days), date, String.valueOf(correct), String.valueOf(wrong), learnDate});
    }

    /**
     * Reads only the first row into a Repetition, or returns null when the cursor is empty; the
     * cursor is closed in both cases.
     */
    public Repetition getRepetitionFromCursor(Cursor c) {
        Repetition r = null;

        if (c.moveToFirst()) {
            r = new Repetition(c.getInt(c.getColumnIndex("WordID")), c.getFloat(c.getColumnIndex("Days")), c.getString(c.getColumnIndex("Date")), c.getInt(c.getColumnIndex("Correct")), c
                            .getInt(c.getColumnIndex("Wrong")), c.getInt(c.getColumnIndex("Iteration")), c.getString(c.getColumnIndex("LearnDate")), c.getInt(c.getColumnIndex("Hidden")) > 0);
        }

        c.close();
        return r;
    }

    @Override
    public Repetition getRepetition(int wordID) {
        Cursor c = db.rawQuery("SELECT * FROM Repetitions WHERE WordID=?", new String[] {String.valueOf(wordID)});
        return getRepetitionFromCursor(c);
    }

    @Override
    public void updateRepetition(Repetition r) {
        // Updates scheduling fields only; LearnDate and Hidden are left unchanged, and DATE(?)
        // stores the date in YYYY-MM-DD form.
        db.execSQL("UPDATE Repetitions SET Days=?, Date=DATE(?), Correct=?, Wrong=?, Iteration=? WHERE WordID=?", new String[] {String.valueOf(r.getDays()), r.getDateString(),
                        String.valueOf(r.getCorrect()), String.valueOf(r.getWrong()), String.valueOf(r.getIteration()), String.valueOf(r.getWordID())});
    }

    @Override
    public void setRepetitionHidden(int wordID, boolean hidden) {
        // Hidden rows are excluded from the day-based learnt queries and from the learnt question
        // words.
        db.execSQL("UPDATE Repetitions SET Hidden=? WHERE WordID=?", new String[] {String.valueOf(hidden ? 1 : 0), String.valueOf(wordID)});
    }

    @Override
    public int getAllWordsCount() {
        // The filter comes right after WHERE, so it is built without a leading AND.
        Cursor c = db.rawQuery("SELECT Count(*) as Amount FROM Words WHERE " + getWordsLanguageFilter(false), null);
        c.moveToFirst();
        int result = c.getInt(c.getColumnIndex("Amount"));
        c.close();
        return result;
    }

    /**
     * Counts every word with a non-NULL LearnDate in the current language, hidden ones included.
     */
    @Override
    public int getAllLearntWordsCount() {
        String query = "SELECT Count(*) as Amount FROM Repetitions, Words WHERE Repetitions.WordID = Words.WordID AND LearnDate IS NOT NULL " + getWordsLanguageFilter(true);

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        int result = c.getInt(c.getColumnIndex("Amount"));
        c.close();
        return result;
    }

    /**
     * TutorialShows holds comma-separated name=count pairs, e.g. "intro=2,games=1" parses to
     * {intro=2, games=1}.
     */
    private Map<String, Integer> getTutorialShowsMap(int userID) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        Cursor c = db.rawQuery("SELECT TutorialShows FROM Users WHERE UserID=?", new String[] {String.valueOf(userID)});
        c.moveToFirst();
        String showsStr = c.getString(c.getColumnIndex("TutorialShows"));
        c.close();

        // A NULL or empty column yields an empty map, so every tutorial reads as shown 0 times.
        if (showsStr != null && showsStr.length() > 0) {
            String[] tutorials = showsStr.split(",");

            for (String s : tutorials) {
                // Each pair is split on '=', with the left part as the name and the right part
                // parsed as an integer.
                String[] pair = s.split("=");
                map.put(pair[0], Integer.parseInt(pair[1]));
            }
        }

        return map;
    }

    /**
     * Reparses the whole column on each call; an unknown tutorial name gives 0.
     */
    @Override
    public int getTutorialShows(String tutorialName, int userID) {
        Map<String, Integer> map = getTutorialShowsMap(userID);

        if (map.containsKey(tutorialName)) {
            return map.get(tutorialName);
        } else {
            return 0;
        }
    }

    /**
     * Reads the map, increments one tutorial by one and writes the whole string back, e.g.
     * "intro=2" becomes "intro=3".
     */
    @Override
    public void incTutorialShows(String tutorialName, int userID) {
        Map<String, Integer> map = getTutorialShowsMap(userID);

        // A tutorial not yet present starts at 1.
        if (map.containsKey(tutorialName)) {
            map.put(tutorialName, map.get(tutorialName) + 1);
        } else {
            map.put(tutorialName, 1);
        }

        StringBuffer bf = new StringBuffer();

        // Pairs are rebuilt from a HashMap, so their order in the stored string may change between
        // writes.
        for (Entry<String, Integer> e : map.entrySet()) {
            bf.append(e.getKey());
            bf.append("=");
            bf.append(e.getValue());
            bf.append(",");
        }

        // The map always has at least the entry just added, so a trailing comma always exists to
        // remove.
        bf.deleteCharAt(bf.length() - 1); // last comma
        db.execSQL("UPDATE Users SET TutorialShows=? WHERE UserID=?", new String[] {bf.toString(), String.valueOf(userID)});
    }

    @Override
    public void incRepetitionsMadeInHistory(String date) {
        // The subquery reads the current count for the date and adds one, and COALESCE falls back
        // to 1 when the date has no row yet, e.g. 4 becomes 5 and a new date starts at 1.
        String query = "INSERT OR REPLACE INTO RepetitionsHistory(Date, RepetitionsMade) " + "VALUES(?, " + "COALESCE((SELECT RepetitionsMade+1 FROM RepetitionsHistory WHERE Date=?), 1))";
        db.execSQL(query, new String[] {date, date});
    }

    @Override
    public int getRepetitionsMadeFromHistory(String date) {
        Cursor c = db.rawQuery("SELECT RepetitionsMade FROM RepetitionsHistory WHERE Date=?", new String[] {date});
        int amount = 0;

        if (c.moveToFirst()) {
            amount = c.getInt(c.getColumnIndex("RepetitionsMade"));
        }

        c.close();

        return amount;
    }

    /**
     * Returns date → repetitions made for every history row with Date between dateFrom and dateTo,
     * both ends included.
     */
    @Override
    public Map<String, Integer> getRepetitionsMadeBetweenDatesFromHistory(String dateFrom, String dateTo) {
        // BETWEEN compares dates as text, so the dates given must use the same sortable format as
        // the stored ones.
        Cursor c = db.rawQuery("SELECT * FROM RepetitionsHistory WHERE Date BETWEEN ? AND ?", new String[] {dateFrom, dateTo});
        Map<String, Integer> map = new HashMap<String, Integer>();
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            map.put(c.getString(c.getColumnIndex("Date")), c.getInt(c.getColumnIndex("RepetitionsMade")));
            c.moveToNext();
        }

        c.close();
        return map;
    }

    /**
     * Groups learnt words by LearnDate within the inclusive range, giving date → number of words
     * learnt that day; days with none are absent.
     */
    @Override
    public Map<String, Integer> getLearntWordsBetweenDates(String dateFrom, String dateTo) {
        // Only LearnDate and Amount are read from the SELECT * result; the other grouped columns
        // are not used.
        String query = "SELECT *, Count(*) AS Amount FROM Repetitions, Words WHERE Repetitions.WordID = Words.WordID AND LearnDate BETWEEN ? AND ?"
                        + getWordsLanguageFilter(true) + " GROUP BY LearnDate";

        Cursor c = db.rawQuery(query, new String[] {dateFrom, dateTo});
        Map<String, Integer> map = new HashMap<String, Integer>();
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            map.put(c.getString(c.getColumnIndex("LearnDate")), c.getInt(c.getColumnIndex("Amount")));
            c.moveToNext();
        }

        c.close();
        return map;
    }

    /**
     * Sums RepetitionsMade over every stored day of the history table.
     */
    @Override
    public int getAllRepetitionsMadeFromHistory() {
        Cursor c = db.rawQuery("SELECT SUM(RepetitionsMade) AS Amount FROM RepetitionsHistory", null);
        c.moveToFirst();
        int result = c.getInt(c.getColumnIndex("Amount"));
        c.close();
        return result;
    }

    @Override
    public List<Word> getLearntWordsFromDay(String date) {
        // Returns the day's learnt, not hidden words sorted alphabetically with case ignored.
        String query = "SELECT * FROM Repetitions, Words WHERE LearnDate=DATE(?) AND Repetitions.WordID = Words.WordID AND NOT Hidden" + getWordsLanguageFilter(true)
                        + " ORDER BY Value COLLATE NOCASE";

        Cursor c = db.rawQuery(query, new String[] {date});
        return getWordsFromCursor(c, true);
    }

    @Override
    public String getPreviousLearnDate(String date) {
        // MAX over an empty set returns NULL in a single row, so getDate returns null when no
        // earlier learn date exists.
        String query = "SELECT MAX(LearnDate) AS MLD FROM Repetitions, Words WHERE Repetitions.WordID=Words.WordID " + getWordsLanguageFilter(true) + " AND LearnDate<DATE(?)";
        Cursor c = db.rawQuery(query, new String[] {date});
        return getDate(c, "MLD");
    }

    /**
     * Mirror of getPreviousLearnDate: the earliest LearnDate after the given day, or null when
     * none exists.
     */
    @Override
    public String getNextLearnDate(String date) {
        String query = "SELECT MIN(LearnDate) AS MLD FROM Repetitions, Words WHERE Repetitions.WordID=Words.WordID " + getWordsLanguageFilter(true) + " AND LearnDate>DATE(?)";
        Cursor c = db.rawQuery(query, new String[] {date});
        return getDate(c, "MLD");
    }

    /**
     * One history row per day, so the row count equals the number of days on which repetitions
     * were recorded.
     */
    @Override
    public int getDaysWithRepetitionsCount() {
        Cursor c = db.rawQuery("SELECT COUNT(*) AS Days FROM RepetitionsHistory", null);
        int i = 0;

        if (c.moveToFirst()) {
            i = c.getInt(c.getColumnIndex("Days"));
        }

        c.close();
        return i;
    }

    /**
     * Must be paired with endTransaction; updateHighscores uses the two together.
     */
    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Commits whatever ran since beginTransaction, since the transaction is always marked
     * successful before it ends.
     */
    @Override
    public void endTransaction() {
        // setTransactionSuccessful throws IllegalStateException when there is no open transaction
        // or it was already marked; the error is only logged.
        try {
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            Debug.e(e);
        }

        // Ends the innermost transaction; because it was marked successful its changes are kept.
        db.endTransaction();
    }

    /**
     * Returns the user's scores for one game, highest first.
     */
    @Override
    public List<Highscore> getHighscores(String game, int userID) {
        String query = "SELECT * FROM Highscores WHERE Game=? AND UserID=? ORDER BY Score DESC";
        Cursor c = db.rawQuery(query, new String[] {game, String.valueOf(userID)});
        return getHighscores(c);
    }

    @Override
    public List<Highscore> getHighscoresFromTimespan(String game, int userID, String dateStart, String dateEnd) {
        String query = "SELECT * FROM Highscores WHERE Game=? AND UserID=? AND Date BETWEEN ? AND ? ORDER BY Score DESC";
        Cursor c = db.rawQuery(query, new String[] {game, String.valueOf(userID), dateStart, dateEnd});
        return getHighscores(c);
    }

    /**
     * Highscores with Uploaded=0 for this user, highest first.
     */
    @Override
    public List<Highscore> getHighscoresNotUploaded(int userID) {
        String query = "SELECT * FROM Highscores WHERE Uploaded=0 AND UserID=? ORDER BY Score DESC";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(userID)});
        return getHighscores(c);
    }

    @Override
    public List<Highscore> getAllHighscores() {
        Cursor c = db.rawQuery("SELECT * FROM Highscores ORDER BY Score DESC", null);
        return getHighscores(c);
    }

    /**
     * Maps each row to a Highscore, treating any positive Uploaded value as true, and always
     * closes the cursor.
     */
    private List<Highscore> getHighscores(Cursor c) {
        List<Highscore> list = new ArrayList<Highscore>();
        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            Highscore highscore = new Highscore(c.getInt(c.getColumnIndex("HighscoreID")), c.getString(c.getColumnIndex("Game")), c.getInt(c.getColumnIndex("UserID")), c.getInt(c
                            .getColumnIndex("Score")), c.getString(c.getColumnIndex("Date")), c.getInt(c.getColumnIndex("Uploaded")) > 0, c.getString(c.getColumnIndex("Hash")));
            list.add(highscore);
            c.moveToNext();
        }

        c.close();
        return list;
    }

    /**
     * Inserts a new row and lets the database assign HighscoreID; the Uploaded value comes from
     * the object itself.
     */
    @Override
    public void addHighscore(Highscore highscore, boolean addToNotUploadedList) {
        // Only the addToNotUploadedList=true path exists; false is rejected with
        // IllegalArgumentException before anything is written.
        if (!addToNotUploadedList)
            throw new IllegalArgumentException("Not implemented");

        db.execSQL("INSERT INTO Highscores (Game, UserID, Score, Date, Uploaded, Hash) VALUES (?, ?, ?, ?, ?, ?)", new String[] {
                        // @formatter:off
                        highscore.getGame(), 
                        String.valueOf(highscore.getUserID()), 
                        String.valueOf(highscore.getScore()), 
                        highscore.getDate(), 
                        String.valueOf(highscore.isUploaded() ? 1 : 0), 
                        highscore.getHash()
                        // @formatter:on
        });
    }

    @Override
    public void updateHighscores(Map<Highscore, HighscoreStatus> highscores) {
        // Runs every change inside one transaction, so all of them are committed together by
        // endTransaction.
        beginTransaction();

        for (Entry<Highscore, HighscoreStatus> e : highscores.entrySet()) {
            Highscore h = e.getKey();
            HighscoreStatus status = e.getValue();

            // DELETED removes the row by HighscoreID; statuses other than DELETED and CHANGED are
            // skipped.
            if (status == HighscoreStatus.DELETED) {
                db.execSQL("DELETE FROM Highscores WHERE HighscoreID=?", new String[] {String.valueOf(h.getHighscoreID())});
            } else if (status == HighscoreStatus.CHANGED) {
                // CHANGED writes the whole row with its existing HighscoreID, so INSERT OR REPLACE
                // overwrites the stored row with that ID or inserts it if it is missing.
                db.execSQL("INSERT OR REPLACE INTO Highscores (HighscoreID, Game, UserID, Score, Date, Uploaded, Hash) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] {
                                // @formatter:off
                                String.valueOf(h.getHighscoreID()), 
                                h.getGame(), 
                                String.valueOf(h.getUserID()), 
                                String.valueOf(h.getScore()), 
                                h.getDate(), 
                                String.valueOf(h.isUploaded() ? 1 : 0), 
                                h.getHash()
                                // @formatter:on
                });
            }
        }

        // Commits all deletions and replacements made in the loop above.
        endTransaction();
    }
}
