/*
 * On entry, starts an update check only if the update summary reports that it is checking for an
 * update. Otherwise the transaction is cancelled.
 */
package com.stripe.stripeterminal.transaction

import com.stripe.core.bbpos.BBPOSReaderUpdateController
import com.stripe.core.featureflag.FeatureFlagsRepository
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController
import com.stripe.readerupdate.UpdateState

internal class CheckForUpdateHandler(
    private val readerConfigurationUpdateController: ReaderConfigurationUpdateController,
    private val readerUpdateController: BBPOSReaderUpdateController,
    private val featureFlagsRepository: FeatureFlagsRepository
) : TransactionStateHandler() {

    override fun onEnter(data: ApplicationData?, state: TransactionState?) {
        if (data?.updateSummary?.state == UpdateState.CHECKING_FOR_UPDATE) {
            // The feature flag picks the path. When it is set, the reader update controller runs
            // its own check. When it is clear, the configuration controller reads the two listed
            // settings instead.
            if (featureFlagsRepository.getFeatureFlags().enableBbposVersioning) {
                readerUpdateController.checkForUpdates()
            } else {
                readerConfigurationUpdateController.readSettings(listOf("9F4E", "9F1A"))
            }

        } else {
            transitionTo(TransactionState.CANCELLED)
        }
    }
}
