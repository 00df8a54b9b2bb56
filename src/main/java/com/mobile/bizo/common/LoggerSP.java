/*
 * Keeps a rolling text log in a named SharedPreferences file, one timestamped entry per key. Each
 * entry is keyed by a counter that is persisted alongside it, and after each write the entry
 * maxEntriesSize ids older is removed, so at most the newest maxEntriesSize entries remain.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerSP {
    private Context context;
    private String preferencesName;
    private int maxEntriesSize;
    /**
     * Cached copy of the persisted counter; −1 when nothing has been logged yet, so the first
     * entry gets id 0.
     */
    private int lastEntryId;

    private static final String LAST_ENTRY_ID_KEY = "lastEntryId";
    private static final String ENTRY_PREFIX = "LoggerSP_";

    private SimpleDateFormat simpleDateFormat;

    public LoggerSP(Context context, String preferencesName, int maxEntriesSize) {
        this.context = context;
        this.preferencesName = preferencesName;
        this.maxEntriesSize = maxEntriesSize;

        lastEntryId = getLastEntryId();
        // The formatter uses the device's default time zone, and log is synchronized, so this
        // shared instance is only used from one thread at a time.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public int getLastEntryId() {
        return getSharedPreferences().getInt(LAST_ENTRY_ID_KEY, -1);
    }

    private void setLastEntryId(int lastEntryId) {
        this.lastEntryId = lastEntryId;
        // apply writes asynchronously; the cached field is updated at once, so the next log call
        // sees the new id.
        getSharedPreferences().edit().putInt(LAST_ENTRY_ID_KEY, lastEntryId).apply();
    }

    private String getEntryKey(int id)  {
        // E.g. id 42 becomes "LoggerSP_000042".
        return String.format(Locale.US, ENTRY_PREFIX + "%06d", id);
    }

    private void removeEntry(int id) {
        getSharedPreferences().edit().remove(getEntryKey(id)).apply();
    }

    public synchronized void log(String text) {
        // The counter advances before the write, so the new entry takes the new id.
        setLastEntryId(lastEntryId + 1);
        getSharedPreferences().edit().putString(getEntryKey(lastEntryId), getTimestamp() + " : " + text).apply();
        // E.g. with maxEntriesSize 3, writing id 5 removes id 2, leaving 3, 4 and 5. Early on the
        // id is negative, a key that was never written, so nothing is removed.
        removeEntry(lastEntryId - maxEntriesSize);
    }

    public synchronized void log(Throwable e) {
        // Stores the message and stack trace separated by a tab.
        log(((e != null ? (e.getMessage() + "\t") : null) + stackTraceToString(e)));
    }

    private String stackTraceToString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Runs of line breaks become tabs so each entry stays on one line.
        return sw.toString().replaceAll("(\\r?\\n)+", "\t");
    }

    private String getTimestamp() {
        return simpleDateFormat.format(new Date());
    }
}
