/*
 * Logs tagged messages at Android priorities, printing to logcat when the global switch allows and
 * passing each entry to listeners registered process-wide. The convenience methods format text
 * with String.format and all funnel into log, which is also the LogListener method, so an
 * instance's enabled flag gates both outputs.
 */
package com.evernote.android.job.util;

import android.util.Log;

import java.util.Arrays;

public class JobLogger implements LogListener {
    /**
     * Shared by all instances; null entries are spare slots left by growth and are skipped when
     * dispatching.
     */
    private static volatile LogListener[] loggers = new LogListener[0];
    private static volatile boolean logcatEnabled = true;

    public static void setLogcatEnabled(boolean isEnabled) {
        logcatEnabled = isEnabled;
    }

    /**
     * Synchronized so concurrent adds cannot overwrite each other; a listener equal to one already
     * present is rejected with false.
     */
    public static synchronized boolean addLogger(LogListener listener) {
        for (LogListener logListener : loggers) {
            if (listener.equals(logListener)) {
                return false;
            }
        }

        for (int i = 0; i < loggers.length; i++) {
            if (loggers[i] == null) {
                loggers[i] = listener;
                return true;
            }
        }

        int position = loggers.length;
        // Grows by two so the next add can reuse the spare null slot, e.g. length 0 becomes 2 with
        // the listener at index 0.
        loggers = Arrays.copyOf(loggers, loggers.length + 2);
        loggers[position] = listener;
        return true;
    }

    protected final String tag;
    protected final boolean enabled;

    public JobLogger(String tag) {
        this(tag, true);
    }

    public JobLogger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void debug(String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public void debug(String format, Object... args) {
        log(Log.DEBUG, tag, String.format(format, args), null);
    }

    /**
     * A null exception message is replaced so logcat still gets text.
     */
    public void error(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null) {
            message = "empty message";
        }
        log(Log.ERROR, tag, message, throwable);
    }

    public void error(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, tag, String.format(message, args), throwable);
    }

    public void error(String message) {
        log(Log.ERROR, tag, message, null);
    }

    public void error(String message, Object... args) {
        log(Log.ERROR, tag, String.format(message, args), null);
    }

    public void info(String message) {
        log(Log.INFO, tag, message, null);
    }

    public void info(String format, Object... args) {
        log(Log.INFO, tag, String.format(format, args), null);
    }

    public void warn(String message) {
        log(Log.WARN, tag, message, null);
    }

    public void warn(String format, Object... args) {
        log(Log.WARN, tag, String.format(format, args), null);
    }

    public void warn(Throwable throwable, String format, Object... args) {
        log(Log.WARN, tag, String.format(format, args), throwable);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        // Disabled instances drop the entry before both logcat and listeners.
        if (!enabled) {
            return;
        }

        if (logcatEnabled) {
            // Any stack trace is appended after a newline in the same entry.
            Log.println(priority, tag, message + (throwable != null ? '\n' + Log.getStackTraceString(throwable) : ""));
        }

        // Reads the volatile array once, so a concurrent grow swaps in a new array without
        // disturbing this loop.
        LogListener[] localLoggers = loggers;
        if (localLoggers.length > 0) {
            for (LogListener listener : localLoggers) {
                if (listener != null) {
                    listener.log(priority, tag, message, throwable);
                }
            }
        }
    }
}
