/*
 * Dagger bindings for reader management, over-the-air updates and the vendor customer service
 * system service. The SDK device controller is created with the management listener and then
 * wrapped for payment use. The same controller is also attached to the OTA controller, which ties
 * OTA work to the management listener's controller. The remaining providers expose the BBPOS
 * implementations under the generic hardware interfaces.
 */
package com.stripe.core.bbpos.dagger

import android.annotation.SuppressLint
import android.content.Context
import android.stripe.bbpos.CustServiceManager
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.BBPOSDeviceControllerImpl
import com.stripe.core.bbpos.BBPOSManagementListener
import com.stripe.core.bbpos.BBPOSOtaListener
import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController
import com.stripe.core.bbpos.BBPOSReaderManagementController
import com.stripe.core.bbpos.BBPOSReaderUpdateController
import com.stripe.core.dagger.ForApplication
import com.stripe.core.hardware.ReaderManagementController
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController
import com.stripe.core.hardware.updates.ReaderUpdateController
import dagger.Module
import dagger.Provides

/**
 * Module providing management + testing dependencies for BBPOS readers.
 */
@Module
internal class BBPOSManagementModule {
    /**
     * Unscoped, so each injection calls getInstance again with the management listener.
     */
    @Provides
    fun provideBBDeviceManagementController(
        @ForApplication context: Context,
        listener: BBPOSManagementListener,
    ): BBDeviceController {
        val deviceController = BBDeviceController.getInstance(context, listener)
        return deviceController
    }

    @Provides
    fun provideBBDeviceOTAController(
        @ForApplication context: Context,
        listener: BBPOSOtaListener,
        deviceController: BBDeviceController
    ): BBDeviceOTAController {
        // The OTA controller is linked to the injected device controller and given the update
        // server address before it is returned, so consumers receive it already configured.
        val ota = BBDeviceOTAController.getInstance(context, listener)
        ota.setBBDeviceController(deviceController)
        ota.setOTAServerURL(EMMS_URL)
        return ota
    }

    /**
     * The lint suppression is needed because the service name is not one of the Context constants.
     * The unchecked cast throws if the service is absent or has another type.
     */
    @SuppressLint("WrongConstant")
    @Provides
    fun provideCustServiceManager(
        @ForApplication context: Context
    ): CustServiceManager {
        // Vendor-specific system service exposed by the device firmware.
        return context.getSystemService("custservice") as CustServiceManager
    }

    /**
     * Wraps the management-listener device controller in the project's BBPOSDeviceController
     * interface.
     */
    @Provides
    fun provideBBPOSDeviceController(controller: BBDeviceController): BBPOSDeviceController {
        return BBPOSDeviceControllerImpl(controller)
    }

    /**
     * Exposes the BBPOS implementation under the generic interface; the same pattern is used for
     * management and configuration updates below.
     */
    @Provides
    fun provideUpdateController(
        bbposReaderUpdateController: BBPOSReaderUpdateController
    ): ReaderUpdateController {
        return bbposReaderUpdateController
    }

    @Provides
    fun provideManagementController(
        bbposReaderManagementController: BBPOSReaderManagementController
    ): ReaderManagementController {
        return bbposReaderManagementController
    }

    @Provides
    fun provideConfigurationUpdateController(
        bbposReaderConfigurationUpdateController: BBPOSReaderConfigurationUpdateController
    ): ReaderConfigurationUpdateController {
        return bbposReaderConfigurationUpdateController
    }

    /**
     * Update server base address passed to the OTA controller.
     */
    companion object {
        private const val EMMS_URL = "https://api.emms.bbpos.com/"
    }
}
