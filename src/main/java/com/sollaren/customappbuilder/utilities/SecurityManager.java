package com.sollaren.customappbuilder.utilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.scottyab.rootbeer.RootBeer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide utility functions for checking the security of the device
 */

public class SecurityManager {
	private static final Logger Log = org.slf4j.LoggerFactory.getLogger(SecurityManager.class);
	/**
	 * Set once the root scan has run, after which isRooted is reused instead of scanning again. It
	 * is public and not final, so clearing it forces a fresh scan on the next call.
	 */
	public static boolean hasCheckedDeviceRooted = false;
	private static boolean isRooted = false;

	private SecurityManager() {
	} // end SecurityManager

	/**
	 * Checks to see if the application was not installed from one of the acceptable sources defined by us.
	 * Only a Google Play installation is accepted.
	 * This is a security/integrity check that can be performed at application run to tell if the application
	 * binary has been sourced from somewhere else other than a reputable, trusted source (like Google Play)
	 *
	 * @param context The required context to acquire the package manager.
	 * @return static integer value indicating a PASSED (0) or FAILED (1) status
	 */
	public static int checkAppInstaller(Context context) {
		int result = FAILED;

		String installer_app = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// The installer name is null when the platform has no installer recorded for the package,
		// so the null check must come first. This is a prefix match, so any installer name
		// beginning with the Play Store package passes.
		if ((installer_app != null && installer_app.startsWith(PLAY_STORE_APP_ID))) {
			result = PASSED;
		} else {
			result = FAILED;
		}

		return result;
	}

	/**
	 * This method will validate that the package signature in use matches that which is marked as valid
	 * or else it returns a FAILED result code.
	 *
	 * @param context The application context, required to comprise a package instance
	 * @return the selected status. The return value can be of PASSED (0) or FAILED (1)
	 */
	public static int checkAppSignature(Context context) {
		// Stays FAILED when no signature matches or the lookup throws, so callers never see an
		// exception.
		int result = FAILED;

		try {
			// Get the package info
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

			// Check that at least one of the signatures returned matches our valid signature
			for (Signature signature : pi.signatures) {
				// "SHA" selects SHA-1, a 20-byte digest that Base64 renders as 28 characters
				// ending in one '='.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String digest = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				// Need to remove erroneous \n value from string
				digest = digest.replace("\n", "");

				// One matching signature is enough, and the remaining signatures are not examined.
				if (APP_SIGNATURE.equals(digest)) {
					// This is an authorized signature. Authorize the call and break
					result = PASSED;
					break;
				}

			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			// A missing package or a missing SHA provider both end as FAILED.
			Log.error("checkAppSignature(): ", e);
		}

		return result;
	}

	/**
	 * Checks to see if application is built for debugging or not. This method will return failure if the
	 * application is marked debuggable.
	 *
	 * @param context The context value required to acquire the application information
	 * @return static integer value indicating a PASSED (0) or FAILED (1) status
	 */
	public static int checkDebuggable(Context context) {
		int result = FAILED;

		ApplicationInfo appInfo = context.getApplicationInfo();

		// This tests the debuggable flag the package was installed with, not whether a debugger is
		// attached.
		if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			result = FAILED;
		} else {
			result = PASSED;
		}

		return result;
	}

	/**
	 * Checks to see if the device is rooted (or has su exec) and if rooted, a failed result will be returned.
	 *
	 * @param context The context value required to acquire the application information
	 * @return static integer value indicating a PASSED (0) or FAILED (1) status
	 */
	public static int checkDeviceRooted(Context context) {
		int result;

		if (!hasCheckedDeviceRooted) {
			//Do root test if first time.
			RootBeer RootBeerUtil = new RootBeer(context.getApplicationContext());
			isRooted = RootBeerUtil.isRooted();
			hasCheckedDeviceRooted = true;
		}

		// A test mode other than -1 overrides the detected state: 1 forces rooted, and any other
		// value forces not rooted. The override is written into the cached isRooted, so it stays
		// in effect after the mode returns to -1 unless hasCheckedDeviceRooted is cleared.
		int rootTestMode = TestManager.INSTANCE.getRootTestMode();
		if (rootTestMode != -1) {
			isRooted = rootTestMode == 1;
		}

		if (isRooted) {
			result = FAILED;
		} else {
			result = PASSED;
		}

		return result;
	}

	/**
	 * Checks to see if we are running on an emulator
	 *
	 * @return integer indicating a PASSED or FAILED
	 */
	public static int checkEmulator() {
		// Any single build-property match marks an emulator and returns FAILED. The ternary binds
		// loosest, so the whole || chain is its condition.
		return Build.FINGERPRINT.startsWith("generic") ||
				Build.FINGERPRINT.startsWith("unknown") ||
				Build.MODEL.contains("google_sdk") ||
				Build.MODEL.contains("Emulator") ||
				Build.MODEL.contains("Android SDK built for x86") ||
				Build.MANUFACTURER.contains("Genymotion") ||
				(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
				"google_sdk".equals(Build.PRODUCT) ? FAILED : PASSED;
	}

	/**
	 * Checks to see if the device is passcode protected. If it is not, a failed result will be returned.
	 *
	 * @param context The context value required to acquire the application information
	 * @return static integer value indicating a PASSED (0) or FAILED (1) status
	 */
	public static int checkPasscodeEnabled(Context context) {
		// Create the Keyguard instance
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		// Check if the device is passcode secured (locked)
		return !myKM.isDeviceSecure() ? FAILED : PASSED;
	}

	// Status values returned by the checks
	public static final int PASSED = 0;
	/**
	 * PASSED is 0 and FAILED is 1, and callers compare against these constants rather than a
	 * boolean.
	 */
	public static final int FAILED = 1;

	// Private constants
	private static final String PLAY_STORE_APP_ID = "com.android.vending";
	/**
	 * Base64 of the SHA-1 digest of the accepted signing certificate, in the same form
	 * checkAppSignature builds.
	 */
	private static final String APP_SIGNATURE = "Ez/yhBPRBHni0SkfAUJ4XFZXibU=";

} // end SecurityManager
