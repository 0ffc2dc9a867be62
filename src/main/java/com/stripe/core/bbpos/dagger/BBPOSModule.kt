/*
 * Dagger bindings for production BBPOS readers. Two SDK device controllers are provided: the
 * unqualified one uses the transaction listener, and the PaymentCollection-qualified one uses the
 * payment collection listener. Each is wrapped as a BBPOSDeviceController under the same
 * qualifier. The unqualified controller also backs the OTA controller. Bluetooth adapter and
 * scanner providers may return null, and the remaining providers expose BBPOS implementations
 * under the generic hardware interfaces.
 */
package com.stripe.core.bbpos.dagger

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.core.bbpos.BBPOSBluetoothDiscoveryController
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.BBPOSDeviceControllerImpl
import com.stripe.core.bbpos.BBPOSOtaListener
import com.stripe.core.bbpos.BBPOSPaymentCollectionListener
import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController
import com.stripe.core.bbpos.BBPOSReaderController
import com.stripe.core.bbpos.BBPOSReaderUpdateController
import com.stripe.core.bbpos.BBPOSTransactionListener
import com.stripe.core.bbpos.emv.KernelController as BBPOSKernelController
import com.stripe.core.dagger.ForApplication
import com.stripe.core.dagger.PaymentCollection
import com.stripe.core.hardware.DiscoveryController
import com.stripe.core.hardware.ReaderController
import com.stripe.core.hardware.emv.KernelController
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController
import com.stripe.core.hardware.updates.ReaderUpdateController
import dagger.Module
import dagger.Provides

/**
 * Dagger module that binds production device controller and listener objects.
 */
@Module
internal open class BBPOSModule constructor(
    private val enableBbposLogging: Boolean = false
) {
    /**
     * The logging flag is set before getInstance, so it is already in place when the controller is
     * obtained for the transaction listener.
     */
    @Provides
    fun provideBBDeviceController(
        @ForApplication context: Context,
        listener: BBPOSTransactionListener
    ): BBDeviceController {
        BBDeviceController.setDebugLogEnabled(enableBbposLogging)
        return BBDeviceController.getInstance(context, listener)
    }

    /**
     * Same as the unqualified provider, but this one is registered with the payment collection
     * listener so payment events reach that listener.
     */
    @Provides
    @PaymentCollection
    fun provideBBDeviceControllerPaymentCollection(
        @ForApplication context: Context,
        listener: BBPOSPaymentCollectionListener
    ): BBDeviceController {
        BBDeviceController.setDebugLogEnabled(enableBbposLogging)
        return BBDeviceController.getInstance(context, listener)
    }

    /**
     * Wraps only the PaymentCollection-qualified SDK controller, which keeps the payment path
     * separate from the transaction-listener controller.
     */
    @Provides
    @PaymentCollection
    fun provideBBPOSDeviceControllerPaymentCollection(
        @PaymentCollection controller: BBDeviceController
    ): BBPOSDeviceController {
        return BBPOSDeviceControllerImpl(controller)
    }

    /**
     * Wraps the unqualified, transaction-listener controller.
     */
    @Provides
    fun provideBBPOSDeviceController(controller: BBDeviceController): BBPOSDeviceController {
        return BBPOSDeviceControllerImpl(controller)
    }

    /**
     * Attaches the unqualified device controller and the update server address before returning,
     * so the OTA work runs against the transaction-listener controller.
     */
    @Provides
    fun provideBBDeviceOTAController(
        @ForApplication context: Context,
        listener: BBPOSOtaListener,
        deviceController: BBDeviceController,
    ): BBDeviceOTAController {
        val ota = BBDeviceOTAController.getInstance(context, listener)
        ota.setBBDeviceController(deviceController)
        ota.setOTAServerURL(EMMS_URL)
        return ota
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, so the adapter is nullable for
     * every consumer.
     */
    @Provides
    fun provideBluetoothAdapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Yields a scanner only when an adapter exists and is enabled; otherwise it yields null, so
     * consumers must handle its absence. The permission lint is suppressed for the isEnabled and
     * scanner calls.
     */
    @SuppressLint("MissingPermission")
    @Provides
    fun provideBluetoothLeScanner(adapter: BluetoothAdapter?): BluetoothLeScanner? {
        return if (adapter?.isEnabled == true) adapter.bluetoothLeScanner else null
    }

    @Provides
    fun provideUpdateController(
        bbposReaderUpdateController: BBPOSReaderUpdateController
    ): ReaderUpdateController {
        return bbposReaderUpdateController
    }

    @Provides
    fun provideDiscoveryController(
        bbposDiscoveryController: BBPOSBluetoothDiscoveryController
    ): DiscoveryController {
        return bbposDiscoveryController
    }

    @Provides
    fun provideReaderController(
        bbposReaderController: BBPOSReaderController
    ): ReaderController {
        return bbposReaderController
    }

    /**
     * The BBPOS kernel controller is imported under an alias because it shares its simple name
     * with the generic KernelController interface it is bound to.
     */
    @Provides
    fun provideKernelController(
        bbposKernelController: BBPOSKernelController
    ): KernelController {
        return bbposKernelController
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
