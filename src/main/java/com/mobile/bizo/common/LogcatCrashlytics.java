package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper on FirebaseCrashlytics.log which handles logcat saving on crash log
 */
public class LogcatCrashlytics {

    private static final String TAG = "LogcatCrashlytics";
    private static final int DEFAULT_MAX_LINES = 200;
    private static final int DEFAULT_MAX_BYTES = 32 * 1024;
    private static final int DEFAULT_WAIT_TIME_IN_MILLIS = 500;

    /*
     Install custom UncaughtExceptionHandler which is saving logcat on uncaught exception
     with default values (200 lines, 32 kB).
     */
    public static void install() {
        install(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
    }

    /*
     * Install custom UncaughtExceptionHandler which is saving logcat on uncaught exception
     * with given maxLines and maxBytes
     */
    public static void install(final int maxLines, final int maxBytes) {
        // Chaining to the previous handler keeps the default crash behaviour, such as process kill
        // and other reporters. Each install call wraps the handler again, so repeated calls dump
        // logcat several times.
        final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        final Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logLogcat(maxLines, maxBytes);
                try {
                    // Gives Crashlytics a moment to take the logged lines before the original
                    // handler ends the process.
                    Thread.sleep(DEFAULT_WAIT_TIME_IN_MILLIS);
                }catch (Throwable ex) {

                }
                if (originalHandler != null) {
                    originalHandler.uncaughtException(t, e);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(ueh);
    }

    /**
     * Logs logcat to FirebaseCrashlytics with limits of 200 lines and 32 kB
     */
    public static void logLogcat() {
        logLogcat(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
    }

    /**
     * Logs logcat to FirebaseCrashlytics with given max lines and bytes constraints
     */
    public static void logLogcat(int maxLines, int maxBytes) {
        try {
            // -t fetches only the last maxLines lines without blocking. The threadtime format adds
            // thread ids and timestamps.
            Process process = Runtime.getRuntime().exec("logcat -t " + maxLines + " -v threadtime");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            List<String> lines = new LinkedList<String>();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }

            int bytesSaved = 0;
            int lastLineIndex = 0;

            //Log limited number of bytes
            for(int i = lines.size() - 1; i>=0; i--) {
                bytesSaved += lines.get(i).getBytes().length;

                if(bytesSaved >= maxBytes) {
                    // The line that crosses the limit is dropped. If a single last line exceeds
                    // maxBytes, nothing is logged.
                    lastLineIndex = i + 1;
                    break;
                }
            }

            for(int i = lastLineIndex; i < lines.size(); i++) {
                // The "|| " prefix marks logcat lines apart from normal Crashlytics log entries.
                FirebaseCrashlytics.getInstance().log("|| " + lines.get(i));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to save logcat", e);
            FirebaseCrashlytics.getInstance().log("Failed to save logcat");
        }
    }
}
