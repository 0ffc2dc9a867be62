/*
 * Default Clock: boot-relative elapsed time from SystemClock, wall-clock milliseconds from
 * System.currentTimeMillis.
 */
package com.evernote.android.job.util;

import android.os.SystemClock;

final class SystemClockImpl implements Clock {

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
