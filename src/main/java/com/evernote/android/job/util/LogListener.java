/*
 * Receives each entry JobLogger dispatches, with priority, tag, message and optional throwable.
 */
package com.evernote.android.job.util;

/**
 * @see JobLogger
 */
public interface LogListener {

    void log(int priority, String tag, String message, Throwable throwable);
}
