/*
 * Builds the navigation action from the status chooser to the crew chooser screen, passing the
 * chosen status JSON under the key "next_timekeeping_status_json". Only the companion factory
 * creates actions, because both the class constructor and the action type are private.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.att.workforcemanager.R

class CrewTimekeepingStatusChooserFragmentDirections private constructor() {
  private data class ActionToCrewTimekeepingCrewChooserFragment(
    val nextTimekeepingStatusJson: String
  ) : NavDirections {
    /**
     * Resolved by the navigation graph to the crew chooser destination.
     */
    override val actionId: Int =
        R.id.action_to_crew_timekeeping_crew_chooser_fragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("next_timekeeping_status_json", this.nextTimekeepingStatusJson)
        return result
      }
  }

  companion object {
    fun actionToCrewTimekeepingCrewChooserFragment(nextTimekeepingStatusJson: String):
        NavDirections = ActionToCrewTimekeepingCrewChooserFragment(nextTimekeepingStatusJson)
  }
}
