package com.sollaren.customappbuilder.utilities;

import com.sonimtech.sdk.ApplicationPrivileges;
import com.sonimtech.sdk.SentrifyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static wrapper over the Sonim SentrifyManager SDK. Call isSentrifySupported first, because the
 * other methods use SDK classes directly and cannot run where they are absent.
 */
public class SonimSentrifyManager {
	private static Logger Log = org.slf4j.LoggerFactory.getLogger(SonimSentrifyManager.class);

	private SonimSentrifyManager() {
	}

	public static boolean isRegistered(String appId) {
		boolean result = false;

		SentrifyManager sentrifyManager = SentrifyManager.getInstance();
		result = sentrifyManager.isPrivilegedApplication(appId);

		return result;

	}

	/*
	 * Checks whether the Sonim SDK class com.sonimtech.sdk.SentrifyManager is present at runtime.
	 */
	public static boolean isSentrifySupported() {
		boolean result = false;

		try {
			// The class is looked up by name so this check also runs on devices without the SDK. A
			// missing class is the expected unsupported case and is only logged at debug level.
			Class<?> clazz = Class.forName("com.sonimtech.sdk.SentrifyManager");
			if (clazz != null) {
				result = true;
			}
		} catch (ClassNotFoundException cnfe) {
			Log.debug("Sonim Sentrify not supported on this device");
		}

		return result;
	}


	public static void register(String appId) {
		String MY_APP_PACKAGE = appId;

		// Construct ApplicationPrivileges object indicating
		// the necessary requirements for the application and register
		// the application.
		// enable SentrifyManager Service
		// The Sentrify Manager object performs management on the application

		Log.info("Performing Sentrify registration");

		SentrifyManager smgr = SentrifyManager.getInstance();
		// Every privilege is set on the object before registerApplication is called.
		ApplicationPrivileges appPriv = new ApplicationPrivileges(MY_APP_PACKAGE);
		// application will not exit abnormally
		appPriv.setDoNotKill(true);
		// application will not be able to uninstalled
		appPriv.setNoUninstall(true);
		// application will be started immediately if stopped
		// unexpectedly
		appPriv.setRestartOnCrash(true);

		// The location switch is locked only after registration, and unregister passes false to
		// restore it.
		smgr.registerApplication(appPriv);
		// disabling Location in settings
		smgr.DisableLocationSwitchInSettings(true);

		// enable SentrifyManager Service
		if (smgr.isEnabled() != true) {
			// The service is enabled last, and only if it is not already on.
			smgr.enableService(true);
		}

	}

	public static void unregister(String appId) {
		String MY_APP_PACKAGE = appId;

		Log.info("Performing Sentrify registration");

		SentrifyManager smgr = SentrifyManager.getInstance();
		// The application is deregistered before the location switch is re-enabled, the reverse of
		// the order in register.
		smgr.deregisterApplication(MY_APP_PACKAGE);
		// enabling Location in settings
		smgr.DisableLocationSwitchInSettings(false);
	}
}
