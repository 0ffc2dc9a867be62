/*
 * Builds navigation actions that carry no arguments and lead from the card reader status screen to
 * the card reader list or the reader location list; the private constructor leaves only the
 * companion factories.
 */
package com.sollaren.customappbuilder.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.att.workforcemanager.R

class CardReaderStatusFragmentDirections private constructor() {
  companion object {
    fun actionToCardReaderList(): NavDirections = ActionOnlyNavDirections(R.id.action_to_card_reader_list)

    fun actionToCardReaderLocationList(): NavDirections = ActionOnlyNavDirections(R.id.action_to_card_reader_location_list)
  }
}
