/*
 * Time source abstraction; SYSTEM is the default platform-backed implementation.
 */
package com.evernote.android.job.util;

public interface Clock {

    Clock SYSTEM = new SystemClockImpl();

    long elapsedRealtime();

    long currentTimeMillis();
}
