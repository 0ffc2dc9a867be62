/*
 * Dagger bindings that route the payment-collection device controller to an emulator instead of
 * real hardware. The payment collection listener is also exposed as the SDK's device controller
 * listener type.
 */
package com.stripe.core.bbpos.dagger

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.BBPOSPaymentCollectionListener
import com.stripe.core.bbpos.emulator.BBPOSPaymentEmulator
import com.stripe.core.dagger.PaymentCollection
import dagger.Module
import dagger.Provides

/**
 * Dagger module that binds emulated device controller and listener objects.
 */
@Module
internal class BBPOSEmulatorModule {
    /**
     * Lets code that asks for the SDK's listener interface receive the payment collection
     * listener.
     */
    @Provides
    fun providesBBDeviceControllerListener(
        listener: BBPOSPaymentCollectionListener
    ): BBDeviceController.BBDeviceControllerListener {
        return listener
    }

    /**
     * Callers of the PaymentCollection-qualified controller get the emulator's proxy, so their
     * calls reach the emulator and not a physical reader.
     */
    @Provides
    @PaymentCollection
    fun provideBBPOSDeviceController(emulator: BBPOSPaymentEmulator): BBPOSDeviceController {
        return emulator.proxyInstance
    }

}
