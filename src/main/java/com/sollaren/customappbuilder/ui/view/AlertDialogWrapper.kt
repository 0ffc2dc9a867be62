/*
 * Shows a message dialog as an AlertDialogFragment only when the host activity is still alive, any
 * given fragment is visible and no fragment already holds the tag. Each refusal or failure comes
 * back as a ResultCode instead of an exception.
 */
package com.sollaren.customappbuilder.ui.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment

class AlertDialogWrapper {

    enum class ResultCode {
        OK,
        ACTIVITY_NULL_OR_FINISHED_OR_DESTROYED,
        FRAGMENT_NULL_OR_NOT_VISIBLE,
        ALREADY_SHOWN,
        ILLEGAL_STATE_EXCEPTION;
    }

    fun showDialog(dialogId: Int, tag: String, messageId: Int, 
                   activity: FragmentActivity?, fragment: Fragment?): ResultCode {

        if (activity == null || activity.isFinishing || activity.isDestroyed) return ResultCode.ACTIVITY_NULL_OR_FINISHED_OR_DESTROYED
        // A null fragment passes this check, so this code is returned only for a fragment that
        // exists but is not visible.
        if (fragment != null && !fragment.isVisible) return ResultCode.FRAGMENT_NULL_OR_NOT_VISIBLE

        val fm = activity.supportFragmentManager
        // The tag lookup stops a second copy being stacked, for example on a repeated tap.
        if (fm.findFragmentByTag(tag) == null) {
            val dialog = AlertDialogFragment.newInstance(dialogId, activity.getString(messageId), 0L, 0L)
            fragment?.let { dialog.setTargetFragment(it, 0) }

            // FragmentManager throws IllegalStateException if the show happens after the activity
            // has saved its state; it is turned into a result code here.
            try {
                dialog.show(fm, tag)
            } catch (e: IllegalStateException) {
                return ResultCode.ILLEGAL_STATE_EXCEPTION
            }

            return ResultCode.OK
        } else {
            return ResultCode.ALREADY_SHOWN
        }
    }

}
