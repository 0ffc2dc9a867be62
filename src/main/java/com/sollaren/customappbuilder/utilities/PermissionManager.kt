package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import com.att.workforcemanager.R

/**
 * Class to handle getting required permissions.
 */
class PermissionManager {

    /**
     * Only the application context is kept; it serves to re-check grant status.
     */
    private var context: Context? = null
    private val permissionHelper: PermissionHelper

    constructor(activity: Activity) {
        permissionHelper = PermissionHelper(activity)
        context = activity.applicationContext
    }

    constructor(fragment: Fragment) {
        permissionHelper = PermissionHelper(fragment)
        // Needs an attached fragment; a detached one has a null context and this throws.
        context = fragment.context!!.applicationContext
    }

    companion object {
        @JvmStatic
        fun checkPermission(context: Context, permission: String): Boolean {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    // returns list of permissions that are not approved
    private fun getUnapprovedPermissions(permissions: Array<out String>): List<String> {
        // Checked when the callback runs, so it lists what is still ungranted after the request;
        // empty when there is no context.
        return context?.let { ctx -> permissions.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED } } ?: emptyList()
    }

    /**
     * onRequestPermissionsResult(Mimics what is needed from the matching method in Android)
     *
     * @param requestCode  Request code
     * @param permissions  Permissions
     * @param grantResults Grant results
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * requestPermissions - Request permissions through PermissionHelper
     *
     * @param permissions Permissions to ask for
     * @param listener    PermissionManagerListener to return the result to
     * @param rationale   rational to display prior to request being made
     */
    fun requestPermissions(permissions: Array<String>, listener: PermissionManagerListener?, @StringRes rationale: Int = -1) {
        // Every callback gets all requested permissions joined with ", "; denied and
        // never-ask-again also get the still ungranted ones.
        permissionHelper
            .check(*permissions)
            .setDialogPositiveButtonColor(android.R.color.holo_orange_dark)
            .onSuccess(Runnable { listener?.onSuccess(permissions.joinToString()) })
            .onDenied(Runnable { listener?.onDenied(permissions.joinToString(), getUnapprovedPermissions(permissions).joinToString()) })
            .onNeverAskAgain(Runnable { listener?.onNeverAskAgain(permissions.joinToString(), getUnapprovedPermissions(permissions).joinToString()) })
        // -1 is the default for no rationale; any other value is a string resource shown in a
        // dialog before the request.
        if (rationale != -1) {
            permissionHelper.withDialogBeforeRun(R.string.permissions_request_title, rationale, R.string.ok)
        }
        // Runs last so the optional rationale dialog is set up before the request starts.
        permissionHelper.run()
    }

    fun showAppSettings() {
        permissionHelper.startApplicationSettingsActivity()
    }

    fun unsubscribe() {
        permissionHelper.unsubscribe()
    }
}
