/*
 * Hosts a payment flow. onCreate decrypts the Base64 payment arguments from the intent, parses
 * them into PaymentArgs and passes their fields to the payment navigation graph as start
 * arguments. The screens in that graph report the result through the PaymentActivityListener
 * methods. Each of the four outcome methods builds a PaymentResults, encrypts its JSON to Base64,
 * returns it to the caller under RESULT_OK and finishes. paymentArgs is set only when decryption
 * and parsing succeed, so the skip, success and undefined outcomes depend on onCreate having got
 * that far. onBackPressed lets the current screen block the back press or step back inside the
 * graph.
 */
package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.navigation.fragment.NavHostFragment

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.ui.fragment.CardReaderStatusFragment
import com.sollaren.customappbuilder.ui.fragment.ManualEntryPaymentFragment
import com.sollaren.customappbuilder.ui.fragment.PaymentArgs
import com.sollaren.customappbuilder.ui.fragment.PaymentResults
import com.sollaren.customappbuilder.ui.fragment.PaymentSummaryFragment
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.NoSuchPaddingException

import org.slf4j.LoggerFactory

class PaymentActivity : BaseActionBarActivity(), PaymentActivityListener {

    companion object {

        private val Log = LoggerFactory.getLogger(PaymentActivity::class.java)

        //Input fields
        const val PAYMENT_ARGS_JSON_ENC = "payment_args_json_enc"
        const val ENTITY_TYPE_FORM = 0
        const val ENTITY_TYPE_ORDER = 1

        /**
         * These are the argument names under which onCreate passes the decrypted PaymentArgs
         * fields to the navigation graph.
         */
        const val AMOUNT_INT = "amount_int"
        const val AMOUNT_FORMATTED = "amount_formatted"
        const val CURRENCY_CODE = "currency_code"
        const val ENTITY_TYPE = "entity_type"
        const val ENTITY_ID = "entity_id"

        //Output fields
        const val PAYMENT_RESULTS_JSON_ENC = "payment_results_json_enc"
        /**
         * These status values travel inside PaymentResults. They are separate from the result
         * codes below, because every outcome method here sets RESULT_OK.
         */
        const val PAYMENT_STATUS_SUCCESSFUL = 0
        const val PAYMENT_STATUS_SKIPPED = 1
        const val PAYMENT_STATUS_AMOUNT_UNDEFINED = 2

        //Activity result codes
        const val RESULT_CANCEL = Activity.RESULT_CANCELED
        /**
         * RESULT_CANCELED is 0 and RESULT_FIRST_USER is 1, so these three codes run 0, 1, 2 and
         * stay clear of the platform's RESULT_OK.
         */
        const val RESULT_SKIP = Activity.RESULT_FIRST_USER
        const val RESULT_SUCCESSFUL = 2
    }

    /**
     * Only onCreate sets this, after the arguments decrypt and parse. Reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var paymentArgs: PaymentArgs

    /**
     * Serializes the results to JSON and encrypts the JSON to a Base64 string with a new provider
     * from EncryptDecryptFactory. For any of the listed crypto, key store, I/O or argument
     * exceptions, it shows the message to the user, logs it and returns null. Any other exception
     * propagates. Callers take null to mean there is no result data to attach.
     */
    private fun encryptPaymentResults(paymentResults: PaymentResults): String? {

        try {
            val encryptDecryptProvider = EncryptDecryptFactory.create()
            val json = paymentResults.toJson()
            return encryptDecryptProvider.encryptToBase64String(json)
        } catch (e: Exception) {
            when (e) {
                is IllegalArgumentException,
                is NoSuchAlgorithmException,
                is NoSuchPaddingException,
                is InvalidAlgorithmParameterException,
                is InvalidKeyException,
                is KeyStoreException,
                is CertificateException,
                is IOException,
                is NoSuchProviderException,
                is UnrecoverableEntryException,
                is BadPaddingException -> {
                    Utilities.showMessage(this, e.message)
                    Log.error("encryptPaymentResults(): ", e)
                }
                else -> throw e
            }
        }

        return null
    }

    /**
     * Checks the last child fragment of the NavHost, which is the current screen. A card reader or
     * manual entry screen with disableBackButtons set swallows the press. Any other non-summary
     * screen pops one destination. With no NavHost or no child fragment, the default handling
     * runs.
     */
    override fun onBackPressed() {

        (supportFragmentManager.fragments.firstOrNull() as? NavHostFragment)?.let { navHostFragment ->

            navHostFragment.childFragmentManager.fragments.lastOrNull()?.let { lastFragment ->

                if (lastFragment is CardReaderStatusFragment) {
                    if (lastFragment.disableBackButtons)
                        return
                } else if (lastFragment is ManualEntryPaymentFragment) {
                    if (lastFragment.disableBackButtons)
                        return
                }
                // the summary screen lets back close the activity
                if (lastFragment !is PaymentSummaryFragment) {
                    navHostFragment.navController.popBackStack()
                    return
                }
            }
        }

        super.onBackPressed()
    }

    /**
     * The layout must contain a NavHostFragment with the id nav_host_payment_summary, or the cast
     * throws. The graph is set inside the let, so it is attached only when the encrypted extra is
     * present and decrypts and parses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.payments))

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_payment_summary) as NavHostFragment
        val navController = navHostFragment.navController

        val navGraph = navController.navInflater.inflate(R.navigation.navigation_payment)

        try {
            val encryptDecryptProvider = EncryptDecryptFactory.create()

            intent.getStringExtra(PAYMENT_ARGS_JSON_ENC)?.let { json ->

                val decJson = encryptDecryptProvider.decryptFromBase64String(json)

                paymentArgs = BaseModel.fromJson(decJson, PaymentArgs::class.java)

                val navGraphArgs = Bundle()
                navGraphArgs.putInt(AMOUNT_INT, paymentArgs.amountInt)
                navGraphArgs.putString(AMOUNT_FORMATTED, paymentArgs.amountFormatted)
                navGraphArgs.putString(CURRENCY_CODE, paymentArgs.currencyCode)
                navGraphArgs.putInt(ENTITY_TYPE, paymentArgs.entityType)
                navGraphArgs.putLong(ENTITY_ID, paymentArgs.entityId)

                navController.setGraph(navGraph, navGraphArgs)
            }
        } catch (e: Exception) {
            when (e) {
                is IllegalArgumentException,
                is NoSuchAlgorithmException,
                is NoSuchPaddingException,
                is InvalidAlgorithmParameterException,
                is InvalidKeyException,
                is KeyStoreException,
                is CertificateException,
                is IOException,
                is NoSuchProviderException,
                is UnrecoverableEntryException,
                is BadPaddingException -> {
                    Utilities.showMessage(this, e.message)
                    Log.error("onCreate(): ", e)
                    // onPaymentCancel reads nothing from paymentArgs, so it works here even when
                    // the failure came before paymentArgs was set. It ends the activity.
                    onPaymentCancel()
                }
                else -> throw e
            }
        }
    }

    /**
     * Builds its result from a status value alone, with no amount or currency, so it does not
     * depend on paymentArgs.
     */
    override fun onPaymentCancel() {
        val resultData = Intent()

        //return anything that has an encryption problem as though payment was cancelled
        val paymentResultsJson =
            encryptPaymentResults(PaymentResults(PAYMENT_STATUS_SUCCESSFUL))

        paymentResultsJson?.let {
            resultData.putExtra(PAYMENT_RESULTS_JSON_ENC, it)

            setResult(Activity.RESULT_OK, resultData)
        }

        // If encryption failed, the caller still gets RESULT_OK but no data, so the
        // PAYMENT_RESULTS_JSON_ENC extra is absent. encryptPaymentResults has already shown the
        // error.
        if (paymentResultsJson == null) {
            setResult(Activity.RESULT_OK, null)
        }

        finish()
    }

    /**
     * Reports a skip with the requested amount and currency from paymentArgs. A failed encryption
     * is handled the same way as in onPaymentCancel.
     */
    override fun onPaymentSkip() {
        val resultData = Intent()

        val paymentResultsJson =
            encryptPaymentResults(
                PaymentResults(
                    PAYMENT_STATUS_SKIPPED,
                    PAYMENT_STATUS_SKIPPED,
                    paymentArgs.amount,
                    paymentArgs.currencyCode
                )
            )

        paymentResultsJson?.let {
            resultData.putExtra(PAYMENT_RESULTS_JSON_ENC, it)

            setResult(Activity.RESULT_OK, resultData)
        }

        if (paymentResultsJson == null) {
            setResult(Activity.RESULT_OK, null)
        }

        finish()
    }

    /**
     * The entity id comes from the callback, not from paymentArgs.entityId. The caller therefore
     * receives the id reported when the payment completed.
     */
    override fun onPaymentSuccessful(entityId: Long) {
        val resultData = Intent()

        val paymentResultsJson =
            encryptPaymentResults(
                PaymentResults(
                    RESULT_SUCCESSFUL,
                    PAYMENT_STATUS_SUCCESSFUL,
                    paymentArgs.amount,
                    paymentArgs.currencyCode,
                    entityId
                )
            )

        paymentResultsJson?.let {
            resultData.putExtra(PAYMENT_RESULTS_JSON_ENC, it)

            setResult(Activity.RESULT_OK, resultData)
        }

        if (paymentResultsJson == null) {
            setResult(Activity.RESULT_OK, null)
        }

        finish()
    }

    /**
     * Only currencyCode is passed, by name, so every other PaymentResults field after the two
     * statuses keeps its default.
     */
    override fun onPaymentUndefined() {
        val resultData = Intent()

        val paymentResultsJson =
            encryptPaymentResults(
                PaymentResults(
                    PAYMENT_STATUS_SKIPPED,
                    PAYMENT_STATUS_AMOUNT_UNDEFINED,
                    currencyCode = paymentArgs.currencyCode
                )
            )

        paymentResultsJson?.let {
            resultData.putExtra(PAYMENT_RESULTS_JSON_ENC, it)

            setResult(Activity.RESULT_OK, resultData)
        }

        if (paymentResultsJson == null) {
            setResult(Activity.RESULT_OK, null)
        }

        finish()
    }

    override fun onSupressActivityRecreate() {
        this.suppressActivityRecreate()
    }
}
