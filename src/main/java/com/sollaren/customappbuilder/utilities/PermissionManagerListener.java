package com.sollaren.customappbuilder.utilities;

/**
 * Receives the outcome of a permission request. Each callback carries the permission name so the
 * listener can tell which request it answers.
 */
public interface PermissionManagerListener {

	/**
	 * onSuccess is called when the permission is granted.
	 * @param permission the permission being granted.
	 */
	void onSuccess(String permission);

	/**
	 * onDenied is called when the permission is denied.
	 * @param permission the permission being denied
	 * @param message the message describing the denial
	 */
	void onDenied(String permission, String message);

	/**
	 * onNeverAskAgain is called when the permission is denied along with the user-selected
	 * "never ask again" check-box.
	 * @param permission the permission being permanently denied
	 * @param message the message describing the denial
	 */
	void onNeverAskAgain(String permission, String message);

}
