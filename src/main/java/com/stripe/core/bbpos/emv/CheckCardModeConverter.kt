/*
 * Translates between sets of reader input types and the device controller's card-check modes, in
 * both directions. The two extension functions use mirrored tables over the same seven
 * ReaderConfiguration sets and seven CheckCardMode constants. Anything either table does not list
 * falls back to the widest swipe, insert or tap choice.
 */
package com.stripe.core.bbpos.emv

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.hardware.ReaderConfiguration
import java.util.EnumSet

/**
 * Maps reader type sets to CheckCardModes and back:
 * [BBDeviceController.CheckCardMode.SWIPE] ( [ReaderConfiguration.SWIPE] )
 * [BBDeviceController.CheckCardMode.INSERT] ( [ReaderConfiguration.INSERT] )
 * [BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP] ( [ReaderConfiguration.SWIPE_OR_INSERT_OR_TAP] )
 * [BBDeviceController.CheckCardMode.SWIPE_OR_INSERT] ( [ReaderConfiguration.SWIPE_OR_INSERT] )
 * [BBDeviceController.CheckCardMode.SWIPE_OR_TAP] ( [ReaderConfiguration.SWIPE_OR_TAP] )
 * [BBDeviceController.CheckCardMode.TAP] ( [ReaderConfiguration.TAP] )
 * [BBDeviceController.CheckCardMode.INSERT_OR_TAP] ( [ReaderConfiguration.INSERT_OR_TAP] )
 */
object CheckCardModeConverter {

  /**
   * Converts a [ReaderConfiguration.ReaderType] set to [BBDeviceController.CheckCardMode].
   * Defaults to [BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP].
   */
  fun EnumSet<ReaderConfiguration.ReaderType>.toCheckCardMode(): BBDeviceController.CheckCardMode {
    // The when compares with equals, which EnumSet defines by contents, so a newly built set
    // holding the same reader types as one of the constants matches it. An empty set, or any
    // combination not among the seven constants, reaches else and gets SWIPE_OR_INSERT_OR_TAP.
    return when (this) {
      ReaderConfiguration.SWIPE -> BBDeviceController.CheckCardMode.SWIPE
      ReaderConfiguration.INSERT -> BBDeviceController.CheckCardMode.INSERT
      ReaderConfiguration.TAP -> BBDeviceController.CheckCardMode.TAP
      ReaderConfiguration.SWIPE_OR_INSERT -> BBDeviceController.CheckCardMode.SWIPE_OR_INSERT
      ReaderConfiguration.SWIPE_OR_TAP -> BBDeviceController.CheckCardMode.SWIPE_OR_TAP
      ReaderConfiguration.INSERT_OR_TAP -> BBDeviceController.CheckCardMode.INSERT_OR_TAP
      ReaderConfiguration.SWIPE_OR_INSERT_OR_TAP -> BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP
      else -> BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP
    }
  }

  /**
   * Converts [BBDeviceController.CheckCardMode] to a [ReaderConfiguration.ReaderType] set.
   */
  fun BBDeviceController.CheckCardMode.toReaderConfiguration(): EnumSet<ReaderConfiguration.ReaderType> {
    // Branches are tested in order. Any CheckCardMode constant not named here maps to the
    // SWIPE_OR_INSERT_OR_TAP set, so converting such a mode back with toCheckCardMode does not
    // restore it.
    return when (this) {
      BBDeviceController.CheckCardMode.SWIPE -> ReaderConfiguration.SWIPE
      BBDeviceController.CheckCardMode.INSERT -> ReaderConfiguration.INSERT
      BBDeviceController.CheckCardMode.TAP -> ReaderConfiguration.TAP
      BBDeviceController.CheckCardMode.SWIPE_OR_INSERT -> ReaderConfiguration.SWIPE_OR_INSERT
      BBDeviceController.CheckCardMode.SWIPE_OR_TAP -> ReaderConfiguration.SWIPE_OR_TAP
      BBDeviceController.CheckCardMode.INSERT_OR_TAP -> ReaderConfiguration.INSERT_OR_TAP
      BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP -> ReaderConfiguration.SWIPE_OR_INSERT_OR_TAP
      else -> ReaderConfiguration.SWIPE_OR_INSERT_OR_TAP
    }
  }
}
