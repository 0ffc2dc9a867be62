/*
 * Carries the one required string argument of the crew chooser screen under a fixed key. It
 * converts that argument to and from a Bundle or a SavedStateHandle. Both readers throw
 * IllegalArgumentException when the key is absent. They also throw when the key is present but
 * holds null, and each case has its own message.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CrewTimekeepingCrewChooserFragmentArgs(
    val nextTimekeepingStatusJson: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The key must match the one the readers look up, or fromBundle rejects the bundle as
        // missing the argument.
        result.putString("next_timekeeping_status_json", this.nextTimekeepingStatusJson)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("next_timekeeping_status_json", this.nextTimekeepingStatusJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CrewTimekeepingCrewChooserFragmentArgs {
            // Points the bundle at this class's class loader before any value is read from it.
            bundle.classLoader =
                CrewTimekeepingCrewChooserFragmentArgs::class.java.classLoader
            val __nextTimekeepingStatusJson : String?
            if (bundle.containsKey("next_timekeeping_status_json")) {
                __nextTimekeepingStatusJson = bundle.getString("next_timekeeping_status_json")
                // A key that is present but holds null is rejected as well, so a non-null string
                // always reaches the constructor.
                if (__nextTimekeepingStatusJson == null) {
                    throw IllegalArgumentException("Argument \"next_timekeeping_status_json\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"next_timekeeping_status_json\" is missing and does not have an android:defaultValue")
            }
            return CrewTimekeepingCrewChooserFragmentArgs(__nextTimekeepingStatusJson)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                CrewTimekeepingCrewChooserFragmentArgs {
            val __nextTimekeepingStatusJson : String?
            if (savedStateHandle.contains("next_timekeeping_status_json")) {
                // The typed read goes through the handle's generic getter, and the null check
                // below then narrows the value to a non-null String.
                __nextTimekeepingStatusJson = savedStateHandle["next_timekeeping_status_json"]
                if (__nextTimekeepingStatusJson == null) {
                    throw IllegalArgumentException("Argument \"next_timekeeping_status_json\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"next_timekeeping_status_json\" is missing and does not have an android:defaultValue")
            }
            return CrewTimekeepingCrewChooserFragmentArgs(__nextTimekeepingStatusJson)
        }
    }
}
