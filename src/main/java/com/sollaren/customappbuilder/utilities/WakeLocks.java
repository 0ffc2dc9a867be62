package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides static access to the WakeLocks for each thread.
 * <p/>
 * This class will only provide access to instances of the wakelock objects
 * and the corresponding release methods. This will provide access control
 * such that the potential for a broadcast receiver to stomp on another
 * receivers wakelock is removed (only one wakelock per thread).
 * <p/>
 * The underlying threads are still the ones requesting wake locks and managing
 * the entire lifecycle of the thread and wake locks.
 * <p/>
 * We are managing the wakelocks, not the user of the wakelocks.
 */
public class WakeLocks {
	private static final Logger Log = org.slf4j.LoggerFactory.getLogger(WakeLocks.class);

	/**
	 * Each name tags exactly one lock below. Keep them distinct so each lock can be told apart in
	 * power diagnostics.
	 */
	private static final String TRANSPORT_THREAD_WAKELOCK_NAME = "com.example.fieldapp.transport.wakelock";
	private static final String PUSH_THREAD_WAKELOCK_NAME = "com.example.fieldapp.push.wakelock";
	private static final String GCMHANDLER_WAKELOCK_NAME = "com.example.fieldapp.gcmhandler.wakelock";
	private static final String LOCATION_SERVICE_WAKELOCK_NAME = "com.example.fieldapp.locationservice.wakelock";
	private static final String ENTITY_ID_REFRESH_WAKELOCK_NAME = "com.example.fieldapp.entityid.refresh.wakelock";

	// W A K E    L O C K S
	private static volatile PowerManager.WakeLock transportThreadWakeLock = null;
	private static volatile PowerManager.WakeLock pushThreadWakeLock = null;
	private static volatile PowerManager.WakeLock gcmHandlerWakeLock = null;
	private static volatile PowerManager.WakeLock locationServiceWakeLock = null;
	private static volatile PowerManager.WakeLock entityIdRefreshWakeLock = null;

	/**
	 * Counts acquire and release calls on the location lock only to warn on imbalance. The lock's
	 * own reference count is what keeps the device awake.
	 */
	private static volatile int locationServiceRefCount = 0;

	private WakeLocks() {
	} // end WakeLocks constructor

	/*
	***************************************************************************
	******************************   A C Q U I R E   M E T H O D S
	***************************************************************************
	 */

	/**
	 * Acquires a wakelock on the Entity Id refresh thread
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void acquireEntityIdRefreshWakeLock(Context ctx) {
		// The lock is created lazily on first use with the given context, then shared by all later
		// callers.
		PowerManager.WakeLock wl = getEntityIdRefreshWakeLock(ctx);

		// This warns but still acquires. The lock is reference counted, so a second acquire needs
		// a second release.
		if (wl.isHeld()) {
			Log.warn("**** Entity ID wakelock already held");
		}

		// There is no timeout, so the lock stays held until a matching release.
		wl.acquire();
	} // end acquireEntityIdRefreshWakeLock

	/**
	 * Acquires a wakelock on the GCM handler
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void acquireGCMHandlerWakeLock(Context ctx) {
		PowerManager.WakeLock wl = getGCMHandlerWakeLock(ctx);

		// Same pattern as above: a repeat acquire is logged, then counted.
		if (wl.isHeld()) {
			Log.warn("**** GCM handler wakelock already held");
		}

		wl.acquire();
	} // end acquireGCMHandlerWakeLock

	/**
	 * Acquires a wakelock on the location services thread
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void acquireLocationServiceWakeLock(Context ctx) {
		PowerManager.WakeLock wl = getLocationServiceWakeLock(ctx);

		// Although this can be ref counted, we would not want it
		// to exceed on the order of 5.
		wl.acquire();
		// Incremented after a successful acquire, under the class lock, so the counter tracks the
		// acquires actually made.
		locationServiceRefCount++;

		// This is a warning only, and acquisition beyond 5 still succeeds. For example, the sixth
		// acquire logs a count of 6.
		if (locationServiceRefCount > 5) {
			Log.warn("**** Location service wakelock ref cnt > 5: {}", locationServiceRefCount);
		}

	} // end acquireLocationServiceWakeLock


	/**
	 * Acquires a wakelock on the PushRegistrationThread in TransportManager
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void acquirePushThreadWakeLock(Context ctx) {
		PowerManager.WakeLock wl = getPushThreadWakeLock(ctx);

		// WakeLock is reference counted, this will just ref count
		// If for some reason there is a mismatch, we would like
		// to know exactly where.

		if (wl.isHeld()) {
			Log.warn("**** Push reg thread wakelock already held");
		}

		// The lock is acquired even when already held, and each acquire pairs with one release.
		wl.acquire();
	} // end acquirePushThreadWakeLock


	/**
	 * Acquires the TransportThreadWakeLock from the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void acquireTransportThreadWakeLock(Context ctx) {
		PowerManager.WakeLock wl = getTransportThreadWakeLock(ctx);

		// WakeLock is reference counted, this will just ref count
		// If for some reason there is a mismatch, we would like
		// to know exactly where.

		if (wl.isHeld()) {
			Log.warn("**** Transport thread wakelock already held");
		}

		wl.acquire();
	} // end acquireTransportThreadWakeLock

	/*
	***************************************************************************
	******************************   G E T   M E T H O D S
	***************************************************************************
	 */
	private static PowerManager.WakeLock getEntityIdRefreshWakeLock(Context ctx) {
		// The null check and creation are only ever reached from synchronized methods, which
		// prevents two locks being created. Volatile alone would not guarantee that.
		if (entityIdRefreshWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			entityIdRefreshWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ENTITY_ID_REFRESH_WAKELOCK_NAME);
			// With reference counting, each acquire needs its own release before the lock lets go.
			entityIdRefreshWakeLock.setReferenceCounted(true);
		}

		return entityIdRefreshWakeLock;
	} // end getEntityIdRefreshWakeLock

	private static PowerManager.WakeLock getGCMHandlerWakeLock(Context ctx) {
		if (gcmHandlerWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			gcmHandlerWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GCMHANDLER_WAKELOCK_NAME);
			gcmHandlerWakeLock.setReferenceCounted(true);
		}

		return gcmHandlerWakeLock;
	} // end getGCMHandlerWakeLock

	private static PowerManager.WakeLock getLocationServiceWakeLock(Context ctx) {
		if (locationServiceWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			locationServiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCATION_SERVICE_WAKELOCK_NAME);
			locationServiceWakeLock.setReferenceCounted(true);
		}

		return locationServiceWakeLock;
	} // end getLocationServiceWakeLock

	private static PowerManager.WakeLock getPushThreadWakeLock(Context ctx) {
		if (pushThreadWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			pushThreadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PUSH_THREAD_WAKELOCK_NAME);
			pushThreadWakeLock.setReferenceCounted(true);
		}

		return pushThreadWakeLock;
	} // end getPushThreadWakeLock

	private static PowerManager.WakeLock getTransportThreadWakeLock(Context ctx) {
		if (transportThreadWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			transportThreadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TRANSPORT_THREAD_WAKELOCK_NAME);
			transportThreadWakeLock.setReferenceCounted(true);
		}

		return transportThreadWakeLock;
	} // end getTransportThreadWakeLock

	/*
	***************************************************************************
	******************************   R E L E A S E   M E T H O D S
	***************************************************************************
	 */

	/**
	 * Releases the Entity Id refresh wake lock to the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void releaseEntityIdRefreshWakeLock(Context ctx) {

		// Releasing an unheld reference-counted lock throws, so isHeld guards the call and an
		// unmatched release becomes a no-op. If the lock was never acquired, the getter still
		// creates it and then finds it unheld.
		PowerManager.WakeLock wl = getEntityIdRefreshWakeLock(ctx);

		if (wl.isHeld()) {
			wl.release();
		}
	} // end releaseEntityIdRefreshWakeLock

	/**
	 * Releases the GCM handler wake lock to the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void releaseGCMHandlerWakeLock(Context ctx) {

		PowerManager.WakeLock wl = getGCMHandlerWakeLock(ctx);

		if (wl.isHeld()) {
			wl.release();
		}
	} // end releaseGCMHandlerWakeLock

	/**
	 * Releases the location services wake lock to the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void releaseLocationServiceWakeLock(Context ctx) {

		PowerManager.WakeLock wl = getLocationServiceWakeLock(ctx);

		// The decrement and clamp come before the release so the counter never stays below 0. For
		// example, a release at count 0 logs -1 and then resets the count to 0.
		locationServiceRefCount--;

		if (locationServiceRefCount < 0) {
			Log.warn("**** Location service wakelock ref cnt < 0: {}", locationServiceRefCount);
			locationServiceRefCount = 0;
		}

		// This releases one reference. With several acquires outstanding, the lock stays held
		// until the last release.
		if (wl.isHeld()) {
			wl.release();
		}

	} // end releaseLocationServiceWakeLock

	/**
	 * Releases the push thread wake lock to the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void releasePushThreadWakeLock(Context ctx) {
		// Only release if held, as a safety against a double release

		PowerManager.WakeLock wl = getPushThreadWakeLock(ctx);

		if (wl.isHeld()) {
			wl.release();
		}
	} // end releasePushThreadWakeLock

	/**
	 * Releases the transport thread wake lock to the OS
	 *
	 * @param ctx the current context.
	 */
	public synchronized static void releaseTransportThreadWakeLock(Context ctx) {
		// Only release if held, as a safety against a double release
		PowerManager.WakeLock wl = getTransportThreadWakeLock(ctx);

		if (wl.isHeld()) {
			wl.release();
		}
	} // end releaseTransportThreadWakeLock


} // end WakeLocks
