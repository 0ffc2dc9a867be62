/*
 * Builds the NavDirections for the three actions that leave the crew timekeeping landing screen.
 * The add and remove crew member actions carry no arguments. The status chooser action carries the
 * company module id and the module version in a Bundle, under the same keys the landing screen's
 * arguments use.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.att.workforcemanager.R

class CrewTimekeepingLandingFragmentDirections private constructor() {
  private data class ActionToCrewTimekeepingStatusChooserFragment(
    public val companyModuleId: Long,
    public val moduleVersion: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_to_crew_timekeeping_status_chooser_fragment

    override val arguments: Bundle
      get() {
        // Built again on every access, so each read returns a new Bundle holding the two values.
        val result = Bundle()
        result.putLong("company_module_id", this.companyModuleId)
        result.putString("module_version", this.moduleVersion)
        return result
      }
  }

  companion object {
    fun actionToCrewTimekeepingAddCrewMemberFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_crew_timekeeping_add_crew_member_fragment)

    fun actionToCrewTimekeepingRemoveCrewMemberFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_crew_timekeeping_remove_crew_member_fragment)

    fun actionToCrewTimekeepingStatusChooserFragment(companyModuleId: Long, moduleVersion: String):
        NavDirections = ActionToCrewTimekeepingStatusChooserFragment(companyModuleId, moduleVersion)
  }
}
