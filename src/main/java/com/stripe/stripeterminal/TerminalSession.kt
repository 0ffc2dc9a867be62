/*
 * Serializes terminal commands into Operation objects that run one at a time on a single
 * background thread, reporting each result to the caller's callback and to the SDK operation log.
 * Public methods build an operation and pass it to enqueueOperation, which fails or silently drops
 * any operation still marked in progress and then runs the new one. Each operation talks to the
 * reader through the Adapter and to the backend through ApiClient or ProxyResourceRepository, and
 * it updates TerminalStatusManager as the payment flow starts and ends. Operations share two
 * fields: operationInProgress, which lets a cancel or an unexpected throwable reach the running
 * operation, and previousOperationInProgress, which lets processRefund find the refund collected
 * just before it. listLocations is the one call that bypasses this queue and runs as a coroutine.
 */
package com.stripe.stripeterminal

import com.google.common.annotations.VisibleForTesting
import com.stripe.core.currency.Amount
import com.stripe.core.stripeterminal.log.Log
import com.stripe.core.transaction.ChargeAttempt
import com.stripe.core.transaction.TransactionRepository
import com.stripe.stripeterminal.api.ApiClient
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.ErrorCallback
import com.stripe.stripeterminal.external.callable.LocationListCallback
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.PaymentMethodCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.RefundCallback
import com.stripe.stripeterminal.external.callable.SetupIntentCallback
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.ListLocationsParameters
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentMethod
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.ReadReusableCardParameters
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.Refund
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.SetupIntentCancellationParameters
import com.stripe.stripeterminal.external.models.SetupIntentParameters
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.Adapter
import com.stripe.stripeterminal.internal.common.ChargeAttemptManager
import com.stripe.stripeterminal.internal.common.PaymentMethodCollectionType
import com.stripe.stripeterminal.internal.common.TerminalStatusManager
import com.stripe.stripeterminal.internal.common.callable.ProxyReaderListener
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import com.stripe.stripeterminal.log.SdkRequest
import com.stripe.stripeterminal.log.SdkResponse
import com.stripe.stripeterminal.resourcerepository.ProxyResourceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class TerminalSession constructor(
  private val adapter: Adapter,
  private val apiClient: ApiClient,
  private val locationValidator: LocationServicesValidator,
  private val statusManager: TerminalStatusManager,
  private val connectionTokenManager: ConnectionTokenManager,
  private val sessionTokenManager: SessionTokenManager,
  private val proxyResourceRepository: ProxyResourceRepository,
  private val chargeAttemptManager: ChargeAttemptManager,
  private val transactionRepository: TransactionRepository
) {

  /**
   * A single worker thread means an operation's run() finishes before the next queued one starts,
   * and adapter calls that block hold up every later command.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Used only by listLocations. SupervisorJob keeps one failed launch from cancelling the scope
   * for later calls.
   */
  private val apiRequestScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Set only when an operation succeeds, so a failed operation leaves it unchanged.
   * ProcessRefundOperation reads it to reach the CollectRefundPaymentMethodOperation that
   * succeeded just before.
   */
  private var previousOperationInProgress: Operation = NullOperation()
  /**
   * The operation the executor is running, or a NullOperation when idle. Success, failure and
   * onCancelSuccess reset it to a NullOperation.
   */
  private var operationInProgress: Operation = NullOperation()

  /**
   * Filled in from the reader activation response in ConnectReaderOperation. Cleared together with
   * the session tokens by clearCachedCredentials.
   */
  open var accountId: String? = null

  fun clearCachedCredentials() {
    accountId = null
    sessionTokenManager.clear()
  }

  /**
   * The returned Cancelable wraps the same operation object that is queued, so a cancel can reach
   * it whether it is waiting, running or finished.
   */
  fun collectPaymentMethod(intent: PaymentIntent, callback: PaymentIntentCallback): Cancelable =
    CollectPaymentMethodOperation(intent, callback).apply {
      enqueueOperation(this)
    }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  fun collectRefundPaymentMethod(refundParams: RefundParameters, callback: Callback): Cancelable =
    CollectRefundPaymentMethodOperation(refundParams, callback).apply {
      enqueueOperation(this)
    }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  fun collectSetupIntentPaymentMethod(
    intent: SetupIntent,
    customerConsentCollected: Boolean,
    callback: SetupIntentCallback
  ): Cancelable =
    CollectSetupIntentPaymentMethodOperation(intent, customerConsentCollected, callback)
      .apply { enqueueOperation(this) }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  /**
   * Any discovery in progress is cancelled on the caller's thread before the connect operation is
   * queued. The connect itself only runs once earlier queued operations have finished.
   */
  fun connectReader(
    reader: Reader,
    config: ConnectionConfiguration,
    listener: ProxyReaderListener = ProxyReaderListener(),
    callback: ReaderCallback
  ) {
    adapter.cancelDiscoverReaders(true)
    enqueueOperation(ConnectReaderOperation(reader, config, listener, callback))
  }

  fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener, callback: Callback): Cancelable =
    DiscoverReadersOperation(config, listener, callback).apply {
      enqueueOperation(this)
    }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  /**
   * Throws NOT_CONNECTED_TO_READER on the calling thread when no reader is connected, before
   * anything is queued.
   */
  fun installAvailableUpdate() {
    val connectedReader = statusManager.connectedReader
      ?: throw TerminalException(
        TerminalException.TerminalErrorCode.NOT_CONNECTED_TO_READER,
        "No connected reader"
      )

    val softwareUpdate = connectedReader.availableUpdate
    // Success clears the reader's pending update so it is not offered again. Both outcomes are
    // reported through finishInstallingUpdate with the same update object.
    val callback = object : Callback {
      override fun onSuccess() {
        connectedReader.availableUpdate = null
        statusManager.finishInstallingUpdate(softwareUpdate)
      }

      override fun onFailure(e: TerminalException) {
        statusManager.finishInstallingUpdate(softwareUpdate, e)
      }
    }

    // With nothing to install, the status manager is told the install finished at once, with no
    // update and no error, and no operation is queued.
    if (softwareUpdate == null) {
      statusManager.finishInstallingUpdate(null, null)
    } else {
      // Marks this as a full install requested by the app. ConnectReaderOperation sets the flag to
      // true for updates it installs because they are required.
      softwareUpdate.onlyInstallRequiredUpdates = false

      val currentReader = statusManager.connectedReader
      val operation = InstallUpdateOperation(
        currentReader?.availableUpdate,
        callback
      )
      // The status manager gets a cancel handle for the install before it is queued, so the
      // install can be cancelled while it waits behind other operations.
      this.statusManager.startInstallingUpdate(
        softwareUpdate,
        com.stripe.stripeterminal.callable.Cancelable(operation)
      )
      enqueueOperation(operation)
    }
  }

  fun processPayment(intent: PaymentIntent, callback: PaymentIntentCallback): Cancelable =
    ProcessPaymentOperation(intent, callback).apply {
      enqueueOperation(this)
    }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  fun readReusableCard(params: ReadReusableCardParameters, callback: PaymentMethodCallback): Cancelable =
    ReadReusableCardOperation(params, callback).apply {
      enqueueOperation(this)
    }.let { com.stripe.stripeterminal.callable.Cancelable(it) }

  /**
   * Drops both tracked operations without calling any callback.
   */
  @VisibleForTesting
  fun reset() {
    previousOperationInProgress = NullOperation()
    operationInProgress = NullOperation()
  }

  private fun enqueueOperation(operation: Operation) {
    // This runs on the executor thread, after any earlier task has returned. Normally the earlier
    // operation has already reset operationInProgress to a NullOperation, whose cancel() does
    // nothing. An ExternalOperation still stored here, for example one canceled before it started,
    // has its onFailure run with UNEXPECTED_SDK_ERROR, which reaches that operation's callback.
    executor.submit {

      // Cancel any operations in progress before enqueuing a new operation
      when (operationInProgress) {
        is InternalOperation -> (operationInProgress as InternalOperation).cancel()
        else -> operationInProgress.onFailure(
          TerminalException(
            TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
            "Operation in progress wasn't completed before starting new operation"
          )
        )
      }

      // Must be set before run() so that startCancel, onCancelSuccess and the catch below all see
      // this operation as current.
      operationInProgress = operation
      try {
        operation.run()
      } catch (throwable: Throwable) {
        LOGGER.e(throwable)
        // TerminalExceptions from execute() are handled inside ExternalOperation.run, so this
        // catches other throwables and anything thrown from a callback. If the operation had
        // already succeeded, operationInProgress is a NullOperation by then, and the failure is
        // only logged.
        operationInProgress.onFailure(
          TerminalException(
            TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
            throwable.message ?: "Unexpected failure"
          )
        )
      }
    }
  }

  /**
   * Cancels the intent through ApiClient only. No reader work or payment-flow status change is
   * involved.
   */
  fun cancelPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback) =
    enqueueOperation(CancelPaymentIntentOperation(intent, callback))

  fun cancelSetupIntent(
    setupIntent: SetupIntent,
    params: SetupIntentCancellationParameters,
    callback: SetupIntentCallback
  ) {
    enqueueOperation(CancelSetupIntentOperation(setupIntent, params, callback))
  }

  fun clearReaderDisplay(callback: Callback) =
    enqueueOperation(ClearReaderDisplayOperation(callback))

  fun confirmSetupIntent(intent: SetupIntent, callback: SetupIntentCallback) {
    enqueueOperation(ConfirmSetupIntentOperation(intent, callback))
  }

  fun createPaymentIntent(params: PaymentIntentParameters, callback: PaymentIntentCallback) =
    enqueueOperation(CreatePaymentIntentOperation(params, callback))

  fun createSetupIntent(params: SetupIntentParameters, callback: SetupIntentCallback) =
    enqueueOperation(CreateSetupIntentOperation(params, callback))

  fun disconnectReader(callback: Callback) = enqueueOperation(DisconnectReaderOperation(callback))

  /**
   * The three getters read TerminalStatusManager directly and never wait on the operation queue.
   */
  fun getConnectedReader(): Reader? = statusManager.connectedReader

  fun getConnectionStatus(): ConnectionStatus = statusManager.connectionStatus

  fun getPaymentStatus(): PaymentStatus = statusManager.paymentStatus

  /**
   * Runs outside the operation queue, so it neither waits for nor cancels reader operations. The
   * callback is invoked on a Dispatchers.Default thread.
   */
  fun listLocations(parameters: ListLocationsParameters, callback: LocationListCallback) {
    apiRequestScope.launch {
      try {
        val response = apiClient.listLocations(
          parameters,
          connectionTokenManager.getToken()
        )
        callback.onSuccess(response.locations, response.hasMore)
      } catch (e: TerminalException) {
        // A TerminalException from the API call or the token fetch is passed through unchanged.
        // Any other throwable is reported with a fixed UNEXPECTED_SDK_ERROR message, and its own
        // message is dropped.
        callback.onFailure(e)
      } catch (e: Throwable) {
        callback.onFailure(
          TerminalException(
            TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
            "Unknown error listing locations from API"
          )
        )
      }
    }
  }

  /**
   * Takes no parameters. The refund to process comes from the CollectRefundPaymentMethodOperation
   * that succeeded just before.
   */
  fun processRefund(callback: RefundCallback) =
    enqueueOperation(ProcessRefundOperation(callback))

  fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) =
    enqueueOperation(RetrievePaymentIntentOperation(clientSecret, callback))

  fun retrieveSetupIntent(clientSecret: String, callback: SetupIntentCallback) =
    enqueueOperation(RetrieveSetupIntentOperation(clientSecret, callback))

  fun setReaderDisplay(cart: Cart, callback: Callback) =
    enqueueOperation(SetReaderDisplayOperation(cart, callback))

  /**
   * started is set when run() begins and completed only on success. A failed operation therefore
   * has started true and completed false, and CancelableOperation.startCancel treats it as still
   * running.
   */
  abstract inner class Operation {
    var started = false
    var completed = false

    open internal fun run() {
      started = true
    }

    // Moves this operation into previousOperationInProgress and marks the session idle. Subclass
    // onSuccess(response) overrides reach this through a super call, so they do not recurse into
    // their own onSuccess().
    open internal fun onSuccess() {
      completed = true
      previousOperationInProgress = operationInProgress
      operationInProgress = NullOperation()
    }

    // Unlike onSuccess, this leaves previousOperationInProgress untouched. A failed processRefund
    // can therefore be retried against the same collected refund.
    open internal fun onFailure(e: TerminalException) {
      LOGGER.e(e)
      operationInProgress = NullOperation()
    }
  }

  /**
   * Placeholder meaning no operation is running. As an InternalOperation it is dropped silently
   * when the next operation is queued.
   */
  private inner class NullOperation : InternalOperation()

  /**
   * An operation started by the SDK user. Its callback is stored as ErrorCallback, and each
   * subclass casts it to the callback type its constructor took before reporting success.
   */
  abstract inner class ExternalOperation(val callback: ErrorCallback) : Operation() {

    val isCompleted: Boolean
      get() = completed

    /**
     * Each run is logged with a start entry paired with an end entry written on success or
     * failure. A TerminalException thrown from execute() goes to onFailure here. Other throwables
     * escape to enqueueOperation.
     */
    override internal fun run() {
      super.run()
      LOGGER.startOperation(sdkRequest(), IDENTIFIER)
      try {
        execute()
      } catch (e: TerminalException) {
        onFailure(e)
      }
    }

    /**
     * Execute should throw immediately if there is an error so that we can
     * log the response and call the appropriate error callback.
     */
    abstract fun execute()

    /**
     * The failure is logged and the session marked idle before the callback runs. With
     * SESSION_EXPIRED, the session token is also cleared and the reader disconnected, so the
     * caller sees a disconnected reader when the callback runs.
     */
    override internal fun onFailure(e: TerminalException) {
      super.onFailure(e)

      // An expired session token is cleared and the reader is disconnected
      if (e.errorCode == TerminalException.TerminalErrorCode.SESSION_EXPIRED) {
        sessionTokenManager.clear()
        emergencyDisconnectReader()
      }

      LOGGER.endOperation(SdkResponse.failure(e), IDENTIFIER)
      callback.onFailure(e)
    }

    /**
     * Subclasses call this before invoking their own callback, so the session is already idle when
     * the caller hears of success.
     */
    internal open fun onSuccess(response: SdkResponse) {
      super.onSuccess()
      LOGGER.endOperation(response, IDENTIFIER)
    }

    abstract fun sdkRequest(): SdkRequest
  }

  /**
   * Adds cancel handling to ExternalOperation. startCancel settles the not-started and
   * already-completed cases itself, and each subclass override handles an operation that is
   * running.
   */
  abstract inner class CancelableOperation(callback: ErrorCallback) :
    ExternalOperation(callback) {
    /**
     * Set only by startCancel before the operation starts. When run() later reaches execute(), the
     * work is skipped and only a canceled end entry is logged.
     */
    var canceled = false
    /**
     * Holds the callback from the most recent startCancel. The bang-asserted uses below assume
     * startCancel has already run.
     */
    private var cancellationCallback: Callback? = null

    /**
     * Skips the work if the operation was canceled before it started;
     * subclasses implement [executeIfNotCanceled].
     */
    override fun execute() {
      if (!canceled) {
        executeIfNotCanceled()
      } else {
        LOGGER.endOperation(SdkResponse.canceled(), IDENTIFIER)
      }
    }

    abstract fun executeIfNotCanceled()

    /**
     * Marks the session idle before telling the canceller, because the cancelled work may never
     * reach onSuccess or onFailure.
     */
    fun onCancelSuccess() {
      operationInProgress = NullOperation()
      cancellationCallback!!.onSuccess()
    }

    fun onCancelFailure(e: TerminalException) {
      cancellationCallback!!.onFailure(e)
    }

    /**
     * If a cancel was requested while the work was running and the work still succeeded, the
     * canceller is told CANCEL_FAILED after the operation's own success is logged.
     */
    override fun onSuccess(response: SdkResponse) {
      super.onSuccess(response)

      cancellationCallback?.onFailure(
        TerminalException(
          TerminalException.TerminalErrorCode.CANCEL_FAILED,
          "Operation completed before it could be canceled"
        ))
    }

    /**
     * Example: a cancel before the executor picks up the operation sets canceled and succeeds at
     * once. A cancel after success fails with CANCEL_FAILED. A cancel during the run falls through
     * to the subclass override.
     */
    internal open fun startCancel(callback: Callback) {
      cancellationCallback = callback
      if (!started) {
        canceled = true
        cancellationCallback!!.onSuccess()
      } else if (completed) {
        cancellationCallback!!.onFailure(
          TerminalException(
            TerminalException.TerminalErrorCode.CANCEL_FAILED,
            "Operation completed before it could be canceled"
          )
        )
      }
      // if the operation was started, but not completed, we still need
      //  to attempt to cancel it.
    }
  }

  /**
   * An operation that is silently canceled when a new operation is enqueued.
   */
  open inner class InternalOperation : Operation() {
    /**
     * Intentionally empty. enqueueOperation only needs to tell internal operations apart from
     * external ones, so it can drop them without calling a callback.
     */
    fun cancel() {}
  }

  private inner class CancelPaymentIntentOperation(
    private val paymentIntent: PaymentIntent,
    callback: PaymentIntentCallback
  ) : ExternalOperation(callback) {
    /**
     * Talks only to the API and does not touch the reader or the payment status.
     */
    override fun execute() {
      onSuccess(apiClient.cancelPaymentIntent(paymentIntent))
    }

    fun onSuccess(paymentIntentCanceled: PaymentIntent) {
      super.onSuccess(SdkResponse.success(paymentIntentCanceled))
      (callback as PaymentIntentCallback).onSuccess(paymentIntentCanceled)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.cancelPaymentIntent(paymentIntent)
  }

  private inner class ClearReaderDisplayOperation(callback: Callback) :
    ExternalOperation(callback) {
    override fun execute() {
      adapter.clearReaderDisplay()
      onSuccess()
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      (callback as Callback).onSuccess()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.clearReaderDisplay()
  }

  private inner class CollectPaymentMethodOperation(
    private val paymentIntent: PaymentIntent,
    callback: PaymentIntentCallback
  ) :
    CancelableOperation(callback) {

    /**
     * True only when the charge attempt is for this same intent and needs online or offline PIN.
     * It is a narrower form of isCollectionForSca, which is why it is checked first.
     */
    private fun isCollectionForOnlineOrOfflinePinSca(): Boolean {
      val chargeAttempt = chargeAttemptManager.chargeAttempt
      return (
        chargeAttempt is ChargeAttempt.ExtendedAttempt &&
          chargeAttempt.id == paymentIntent.id &&
          chargeAttempt.requirement == ChargeAttempt.ExtendedAttempt.Requirement.ONLINE_OR_OFFLINE_PIN_REQUIRED
        )
    }

    private fun isCollectionForSca(): Boolean {
      val chargeAttempt = chargeAttemptManager.chargeAttempt
      return (
        chargeAttempt is ChargeAttempt.ExtendedAttempt &&
          chargeAttempt.id == paymentIntent.id
        )
    }

    /**
     * Example: an extended attempt for this intent's id that requires online or offline PIN gives
     * SCA with ONLINE_OR_OFFLINE_PIN. The same id with another requirement gives GENERIC SCA.
     * Anything else gives a plain Sale. A null currency becomes an empty string in the Amount.
     */
    override fun executeIfNotCanceled() {
      locationValidator.validateLocationServices()
      statusManager.waitForInput()
      val amount = Amount(paymentIntent.amount, paymentIntent.currency ?: "")
      val paymentMethodCollectionType = when {
        isCollectionForOnlineOrOfflinePinSca() -> PaymentMethodCollectionType.StrongCustomerAuthentication(
          paymentIntent.id,
          amount,
          PaymentMethodCollectionType.StrongCustomerAuthentication.Requirement.ONLINE_OR_OFFLINE_PIN
        )
        isCollectionForSca() -> PaymentMethodCollectionType.StrongCustomerAuthentication(
          paymentIntent.id,
          amount,
          PaymentMethodCollectionType.StrongCustomerAuthentication.Requirement.GENERIC
        )
        else -> PaymentMethodCollectionType.Sale(amount)
      }

      onSuccess(adapter.collectPaymentMethod(paymentMethodCollectionType))
    }

    /**
     * The payment flow is ended before the base failure handling, so the status is already reset
     * when the caller's callback runs.
     */
    override fun onFailure(e: TerminalException) {
      statusManager.endPaymentFlow()
      super.onFailure(e)
    }

    /**
     * The collected card data is attached to the caller's PaymentIntent object.
     * ProcessPaymentOperation later refuses an intent whose paymentMethodData is still null.
     */
    fun onSuccess(paymentMethodData: PaymentMethodData) {
      super.onSuccess(SdkResponse.success(paymentIntent))

      paymentIntent.paymentMethodData = paymentMethodData
      (callback as PaymentIntentCallback).onSuccess(paymentIntent)
    }

    /**
     * Only a running collection needs the reader told to stop. The not-started and completed cases
     * were already answered by super.startCancel.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)
      if (started && !completed) {
        adapter.cancelCollectPaymentMethod()
        statusManager.endPaymentFlow()
        onCancelSuccess()
      }
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.collectPaymentMethod(paymentIntent)
  }

  private inner class CollectRefundPaymentMethodOperation(
    val refundParams: RefundParameters,
    callback: Callback
  ) : CancelableOperation(callback) {
    /**
     * The adapter's return value is not kept. ProcessRefundOperation reads refundParams from this
     * operation later through previousOperationInProgress.
     */
    override fun executeIfNotCanceled() {
      locationValidator.validateLocationServices()
      statusManager.waitForInput()
      adapter.collectPaymentMethod(
        PaymentMethodCollectionType.Refund(
          Amount(refundParams.amount, refundParams.currency),
          refundParams.chargeId
        )
      )
      onSuccess()
    }

    override fun onFailure(e: TerminalException) {
      statusManager.endPaymentFlow()
      super.onFailure(e)
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      (callback as Callback).onSuccess()
    }

    /**
     * Unlike the payment collection, this stops reader collection and reports cancel success
     * whatever state super.startCancel found.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)
      adapter.cancelCollectPaymentMethod()
      statusManager.endPaymentFlow()
      onCancelSuccess()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.collectRefundPaymentMethod(refundParams)
  }

  private inner class CollectSetupIntentPaymentMethodOperation(
    private val setupIntent: SetupIntent,
    private val customerConsentCollected: Boolean,
    callback: SetupIntentCallback
  ) : CancelableOperation(callback) {
    private fun isCollectionForSca(): Boolean {
      val chargeAttempt = chargeAttemptManager.chargeAttempt
      return (
        chargeAttempt is ChargeAttempt.ExtendedAttempt &&
          chargeAttempt.id == setupIntent.id
        )
    }

    private fun onSuccess(paymentMethodData: PaymentMethodData) {
      super.onSuccess(SdkResponse.success(setupIntent))
      setupIntent.paymentMethodData = paymentMethodData
      (callback as SetupIntentCallback).onSuccess(setupIntent)
    }

    /**
     * Consent is checked before location services or the reader are touched, so a missing consent
     * fails without prompting for a card.
     */
    override fun executeIfNotCanceled() {
      if (!customerConsentCollected) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.CUSTOMER_CONSENT_REQUIRED,
          "This command requires cardholder consent to be collected before it can take place"
        )
      }

      locationValidator.validateLocationServices()
      statusManager.waitForInput()

      // SCA collection for a setup intent is sent with a fixed zero amount in usd.
      val generalRequestAmount = Amount(0L, "usd")

      val collection = if (isCollectionForSca()) {
        PaymentMethodCollectionType.StrongCustomerAuthentication(
          setupIntent.id,
          generalRequestAmount,
          PaymentMethodCollectionType.StrongCustomerAuthentication.Requirement.GENERIC
        )
      } else {
        PaymentMethodCollectionType.SetupIntent(setupIntent.id)
      }
      onSuccess(adapter.collectPaymentMethod(collection))
    }

    override fun onFailure(e: TerminalException) {
      statusManager.endPaymentFlow()
      super.onFailure(e)
    }

    /**
     * Any cancel that arrives before completion also stops reader collection, ends the payment
     * flow and reports cancel success.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)
      if (!completed) {
        adapter.cancelCollectPaymentMethod()
        statusManager.endPaymentFlow()
        onCancelSuccess()
      }
    }

    override fun sdkRequest(): SdkRequest = SdkRequest
      .collectSetupIntentPaymentMethod(setupIntent)
  }

  inner class ConnectReaderOperation(
    private val reader: Reader,
    private val config: ConnectionConfiguration,
    private val listener: ProxyReaderListener,
    callback: ReaderCallback
  ) : ExternalOperation(callback) {

    /**
     * Checks run before any reader I/O: a missing required listener throws, and a session that is
     * not NOT_CONNECTED fails with ALREADY_CONNECTED_TO_READER. The onFailure override below skips
     * the emergency disconnect for that error code.
     */
    override fun execute() {
      listener.assertRequiredListener(reader)

      if (getConnectionStatus() != ConnectionStatus.NOT_CONNECTED) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.ALREADY_CONNECTED_TO_READER,
          "You must disconnect from reader before starting a new connection."
        )
      }
      val connectedReader = adapter.connectReader(reader, config)
      // The listener is attached right after the adapter connects, before activation or update
      // checks, which can still fail and trigger a disconnect.
      statusManager.readerListener = listener

      if (transactionRepository.getTerminalActivationNeeded()) {
        // Activation needs a connection token, so getTokenAndRefresh is called here rather than
        // getToken.
        val connectionToken = connectionTokenManager.getTokenAndRefresh()
        val activateReaderResponse = proxyResourceRepository
          .activateReader(connectedReader, connectionToken, config)

        val responseLocationId = activateReaderResponse.accountRef?.storeId
        val readerLocation = reader.location

        // Keep the reader's location unless the activation response names a different one,
        // which is then fetched from the API
        val location = if (
          readerLocation?.id == responseLocationId ||
          responseLocationId == null
        ) {
          reader.location
        } else {
          try {
            apiClient.retrieveLocation(
              responseLocationId,
              connectionToken
            )
          } catch (error: Throwable) {
            LOGGER.w(error, "Error fetching location after reader activation.")
            null
          }
        }

        // Update session information from activation response
        accountId = activateReaderResponse.accountId
        // The RPC session token is stored both in the session token manager and in the transaction
        // repository.
        sessionTokenManager.setStripeSessionToken(activateReaderResponse.stripeSessionToken)
        sessionTokenManager.setRpcSessionToken(activateReaderResponse.rpcSessionToken)
        transactionRepository.setRpcSessionToken(activateReaderResponse.rpcSessionToken)

        connectedReader.activate(
          activateReaderResponse.readerId,
          activateReaderResponse.stripeSessionToken,
          location
        )
        LOGGER.i(null, "reader_id", connectedReader.id)
      }

      // Wisepad 3/Chipper 2X BT/M2 specific handling: Install any required updates.
      val requiredUpdateDeviceTypes = listOf(DeviceType.WISEPAD_3, DeviceType.CHIPPER_2X, DeviceType.STRIPE_M2)
      // Only the listed device types are checked for updates while connecting. Other readers
      // connect without an update check.
      if (reader.deviceType in requiredUpdateDeviceTypes) {
        adapter.checkForUpdate(true)?.let { softwareUpdate ->
          softwareUpdate.onlyInstallRequiredUpdates = true
          // If the update is already required, install it now synchronously;
          // otherwise report it as available.
          if (softwareUpdate.requiredAt.before(Date())) {
            // This install runs synchronously on the executor thread inside this operation instead
            // of being queued, so connection success waits for it. Its callback throws on failure,
            // which escapes installUpdateOperation.run and fails this connect, and that in turn
            // disconnects the reader.
            val installUpdateOperation = InstallUpdateOperation(
              softwareUpdate,
              object : Callback {
                override fun onFailure(e: TerminalException) {
                  statusManager.finishInstallingUpdate(softwareUpdate, e)

                  // A canceled required update is reported as an unsupported reader version.
                  throw if (e.errorCode == TerminalException.TerminalErrorCode.CANCELED) {
                    TerminalException(
                      TerminalException.TerminalErrorCode.UNSUPPORTED_READER_VERSION,
                      "Required update installation was canceled"
                    )
                  } else {
                    e
                  }
                }

                override fun onSuccess() {
                  // The status manager is marked connected with this reader after a required
                  // install succeeds, before this operation reports its own success.
                  statusManager.connected(connectedReader)
                  statusManager.finishInstallingUpdate(softwareUpdate)
                }
              }
            )

            val cancelable = com.stripe.stripeterminal.callable.Cancelable(installUpdateOperation)
            statusManager.startInstallingUpdate(softwareUpdate, cancelable)
            installUpdateOperation.run()
          } else {
            // An update that is not yet required is only recorded on the connected reader and
            // reported as available. The app can then install it with installAvailableUpdate.
            statusManager.connectedReader?.availableUpdate = softwareUpdate
            statusManager.reportUpdateAvailable(softwareUpdate)
          }
        }
      }

      onSuccess(connectedReader)
    }

    /**
     * ALREADY_CONNECTED_TO_READER is thrown before this operation connects anything, so
     * disconnecting then would drop the existing connection.
     */
    override fun onFailure(e: TerminalException) {
      // disconnect if we connected and then failed part of the connection process
      if (e.errorCode != TerminalException.TerminalErrorCode.ALREADY_CONNECTED_TO_READER) {
        emergencyDisconnectReader()
      }
      super.onFailure(e)
    }

    fun onSuccess(reader: Reader) {
      super.onSuccess(SdkResponse.success(reader))
      // The reader is marked ready for payment before the caller's callback receives it.
      statusManager.readyForPayment()
      (callback as ReaderCallback).onSuccess(reader)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.connectReader(reader)
  }

  private inner class DisconnectReaderOperation(callback: Callback) : ExternalOperation(callback) {
    override fun execute() {
      adapter.disconnectReader()
      onSuccess()
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      (callback as Callback).onSuccess()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.disconnectReader()
  }

  private inner class DiscoverReadersOperation(
    private val config: DiscoveryConfiguration,
    private val listener: DiscoveryListener,
    callback: Callback
  ) :
    CancelableOperation(callback) {
    /**
     * Discovery is refused while connected or connecting. The resource repository and charge
     * attempt listener are set up only after the adapter has accepted the discovery call.
     */
    override fun executeIfNotCanceled() {
      if (getConnectionStatus() != ConnectionStatus.NOT_CONNECTED) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.ALREADY_CONNECTED_TO_READER,
          "You must disconnect from reader before discovering readers."
        )
      }
      adapter.discoverReaders(config, listener)
      proxyResourceRepository.setResourceRepository(config)
      chargeAttemptManager.setChargeAttemptListener(adapter)
      onSuccess()
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      (callback as Callback).onSuccess()
    }

    /**
     * The adapter is asked to stop discovery and cancel success is reported, whatever state
     * super.startCancel found.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)
      adapter.cancelDiscoverReaders(false)
      onCancelSuccess()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.discoverReaders(config)
  }

  private inner class InstallUpdateOperation(
    private val update: ReaderSoftwareUpdate?,
    callback: Callback
  ) : CancelableOperation(callback) {
    /**
     * A null update passes the connected-reader check and reports success without calling the
     * adapter.
     */
    override fun executeIfNotCanceled() {
      if (statusManager.connectedReader == null) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.NOT_CONNECTED_TO_READER,
          "No connected reader on installAvailableUpdate call"
        )
      }
      if (update != null) {
        adapter.installUpdate(update)
      }
      onSuccess()
    }

    /**
     * A CANCELED error ends a cancel started by startCancel: the canceller hears success first,
     * and then the install's own callback gets the failure.
     */
    override fun onFailure(e: TerminalException) {
      if (e.errorCode == TerminalException.TerminalErrorCode.CANCELED) {
        onCancelSuccess()
      }
      super.onFailure(e)
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      if (update != null) {
        statusManager.connectedReader?.update(update)
      }
      (callback as Callback).onSuccess()
    }

    /**
     * Only asks the adapter to stop. Cancel completion is reported later through onFailure when
     * the install ends with CANCELED.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)
      adapter.cancelInstallUpdate()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.installUpdate()
  }

  inner class ConfirmSetupIntentOperation(
    private val setupIntent: SetupIntent,
    callback: SetupIntentCallback
  ) : ExternalOperation(callback) {
    /**
     * Readers of type COTS_DEVICE are rejected. With no connected reader, the request goes on to
     * the resource repository.
     */
    override fun execute() {
      statusManager.connectedReader?.let {
        if (it.deviceType == DeviceType.COTS_DEVICE) {
          throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "This operation is not supported for this reader type"
          )
        }
      }

      // collectiblePayment is evaluated here, once, before the confirm call.
      // ProcessPaymentOperation passes a reference so the repository can call it when needed.
      val confirmedIntent = proxyResourceRepository.confirmSetupIntent(
        setupIntent,
        adapter.collectiblePayment(),
        { adapter.handleAuthResponse(it) },
        adapter.immediateRecollectForSca
      )
      statusManager.endPaymentFlow()
      onSuccess(confirmedIntent)
    }

    override fun onFailure(e: TerminalException) {
      statusManager.endPaymentFlow()
      super.onFailure(e)
    }

    fun onSuccess(confirmedIntent: SetupIntent) {
      super.onSuccess(SdkResponse.success(confirmedIntent))
      (callback as SetupIntentCallback).onSuccess(confirmedIntent)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.confirmSetupIntent(setupIntent)
  }

  inner class ProcessPaymentOperation(
    private val paymentIntent: PaymentIntent,
    callback: PaymentIntentCallback
  ) : CancelableOperation(callback) {
    /**
     * Requires a successful collectPaymentMethod on this same intent object, which sets
     * paymentMethodData. Otherwise it fails with PROCESS_INVALID_PAYMENT_INTENT before the status
     * changes to processing.
     */
    override fun executeIfNotCanceled() {
      if (paymentIntent.paymentMethodData == null) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.PROCESS_INVALID_PAYMENT_INTENT,
          "The PaymentIntent is not ready for processing."
        )
      }
      statusManager.processing()

      val confirmedIntent = proxyResourceRepository.processPayment(
        paymentIntent,
        adapter::collectiblePayment,
        { adapter.handleAuthResponse(it) },
        {
          adapter.collectPaymentMethod(
            PaymentMethodCollectionType.StrongCustomerAuthentication(
              paymentIntent.id,
              Amount(paymentIntent.amount, paymentIntent.currency ?: ""),
              PaymentMethodCollectionType.StrongCustomerAuthentication.Requirement.GENERIC
            )
          )
        },
        adapter.immediateRecollectForSca
      )
      onSuccess(confirmedIntent)
    }

    override fun onFailure(e: TerminalException) {
      super.onFailure(e)
      statusManager.endPaymentFlow()
    }

    /**
     * The payment flow is ended before the callback, so the status is back to ready when the
     * caller sees the confirmed intent.
     */
    fun onSuccess(confirmedIntent: PaymentIntent) {
      super.onSuccess(SdkResponse.success(confirmedIntent))
      statusManager.endPaymentFlow()
      (callback as PaymentIntentCallback).onSuccess(confirmedIntent)
    }

    /**
     * Stopping collection can itself throw. That error is passed to the canceller instead of
     * escaping to the thread that called cancel.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)

      try {
        adapter.cancelCollectPaymentMethod()
        statusManager.endPaymentFlow()
        onCancelSuccess()
      } catch (e: TerminalException) {
        onCancelFailure(e)
      }
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.processPayment(paymentIntent)
  }

  inner class ProcessRefundOperation(callback: RefundCallback) :
    CancelableOperation(callback) {
    /**
     * Example: collectRefundPaymentMethod succeeds, then processRefund reads its refundParams. If
     * any other operation succeeded in between, previousOperationInProgress no longer holds the
     * collection, and this fails with UNEXPECTED_OPERATION.
     */
    override fun executeIfNotCanceled() {
      statusManager.processing()
      if (previousOperationInProgress !is CollectRefundPaymentMethodOperation) {
        throw TerminalException(TerminalException.TerminalErrorCode.UNEXPECTED_OPERATION, "No refund has been collected yet")
      }

      val refund = proxyResourceRepository.processRefund(
        (previousOperationInProgress as CollectRefundPaymentMethodOperation).refundParams,
        adapter.collectiblePayment(),
        { adapter.handleAuthResponse(it) }
      )
      onSuccess(refund)
    }

    override fun onFailure(e: TerminalException) {
      super.onFailure(e)
      statusManager.endPaymentFlow()
    }

    fun onSuccess(refund: Refund) {
      super.onSuccess(SdkResponse.success(refund))
      statusManager.endPaymentFlow()
      (callback as RefundCallback).onSuccess(refund)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.processRefund()
  }

  private inner class ReadReusableCardOperation(
    private val params: ReadReusableCardParameters,
    callback: PaymentMethodCallback
  ) : CancelableOperation(callback) {
    /**
     * Set once the reader has returned card data, and used by startCancel to tell whether the
     * reader step is still running.
     */
    private var paymentMethodData: PaymentMethodData? = null

    /**
     * WISEPAD_3 readers are rejected. The payment method is created from the card data on the same
     * thread right after the reader returns it.
     */
    override fun executeIfNotCanceled() {
      statusManager.connectedReader?.let {
        if (it.deviceType == DeviceType.WISEPAD_3) {
          throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "This operation is not supported for this reader type"
          )
        }
      }
      locationValidator.validateLocationServices()
      statusManager.waitForInput()
      val data = adapter.readReusableCard()
      paymentMethodData = data
      onSuccess(
        proxyResourceRepository.createCardPaymentMethod(params, data)
      )
    }

    override fun onFailure(e: TerminalException) {
      super.onFailure(e)
      statusManager.endPaymentFlow()
    }

    fun onSuccess(paymentMethod: PaymentMethod) {
      super.onSuccess(SdkResponse.success(paymentMethod))
      (callback as PaymentMethodCallback).onSuccess(paymentMethod)
    }

    /**
     * Example: a cancel while waiting for a card stops collection and succeeds. A cancel after the
     * card was read, while the payment method is being created, gets CANCEL_FAILED because
     * paymentMethodData is already set.
     */
    override fun startCancel(callback: Callback) {
      super.startCancel(callback)

      if (paymentMethodData == null) {
        adapter.cancelCollectPaymentMethod()
        statusManager.endPaymentFlow()
        onCancelSuccess()
      } else {
        onCancelFailure(
          TerminalException(
            TerminalException.TerminalErrorCode.CANCEL_FAILED,
            "Too late to cancel this operation"
          )
        )
      }
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.readReusableCard()
  }

  private inner class RetrievePaymentIntentOperation(
    private val clientSecret: String,
    callback: PaymentIntentCallback
  ) : ExternalOperation(callback) {
    /**
     * With a stored Stripe session token, the session is used. Otherwise a connection token is
     * fetched and passed, so retrieval also works before any reader has been activated.
     */
    override fun execute() {
      onSuccess(
        if (sessionTokenManager.getStripeSessionToken() != null) {
          apiClient.retrievePaymentIntent(clientSecret)
        } else {
          apiClient.retrievePaymentIntent(clientSecret, connectionTokenManager.getToken())
        }
      )
    }

    fun onSuccess(paymentIntent: PaymentIntent) {
      super.onSuccess(SdkResponse.success(paymentIntent))
      (callback as PaymentIntentCallback).onSuccess(paymentIntent)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.retrievePaymentIntent()
  }

  private inner class CancelSetupIntentOperation(
    private val setupIntent: SetupIntent,
    private val parameters: SetupIntentCancellationParameters,
    callback: SetupIntentCallback
  ) : ExternalOperation(callback) {

    /**
     * Unlike most operations, this logs an empty success response instead of the returned intent.
     */
    private fun onSuccess(canceledIntent: SetupIntent) {
      super.onSuccess(SdkResponse.success())
      (callback as SetupIntentCallback).onSuccess(canceledIntent)
    }

    override fun execute() {
      onSuccess(apiClient.cancelSetupIntent(setupIntent, parameters))
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.cancelSetupIntent(setupIntent, parameters)
  }

  private inner class RetrieveSetupIntentOperation(
    private val clientSecret: String,
    callback: SetupIntentCallback
  ) : ExternalOperation(callback) {

    private fun onSuccess(setupIntent: SetupIntent) {
      super.onSuccess(SdkResponse.success())
      (callback as SetupIntentCallback).onSuccess(setupIntent)
    }

    /**
     * Chooses credentials the same way as RetrievePaymentIntentOperation: the session token if
     * present, otherwise a fetched connection token.
     */
    override fun execute() {
      onSuccess(
        if (sessionTokenManager.getStripeSessionToken() != null) {
          apiClient.retrieveSetupIntent(clientSecret)
        } else {
          apiClient.retrieveSetupIntent(clientSecret, connectionTokenManager.getToken())
        }
      )
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.retrieveSetupIntent()
  }

  private inner class CreatePaymentIntentOperation(
    private val parameters: PaymentIntentParameters,
    callback: PaymentIntentCallback
  ) :
    ExternalOperation(callback) {
    /**
     * Created through the resource repository rather than ApiClient, with no reader interaction.
     */
    override fun execute() {
      onSuccess(proxyResourceRepository.createPaymentIntent(parameters))
    }

    fun onSuccess(paymentIntent: PaymentIntent) {
      super.onSuccess(SdkResponse.success(paymentIntent))
      (callback as PaymentIntentCallback).onSuccess(paymentIntent)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.createPaymentIntent(parameters)
  }

  private inner class CreateSetupIntentOperation(
    private val parameters: SetupIntentParameters,
    callback: SetupIntentCallback
  ) : ExternalOperation(callback) {
    override fun execute() {
      onSuccess(proxyResourceRepository.createSetupIntent(parameters))
    }

    fun onSuccess(setupIntent: SetupIntent) {
      super.onSuccess(SdkResponse.success(setupIntent))
      (callback as SetupIntentCallback).onSuccess(setupIntent)
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.createSetupIntent(parameters)
  }

  private inner class SetReaderDisplayOperation(
    val cart: Cart,
    callback: Callback
  ) : ExternalOperation(callback) {

    override fun execute() {
      adapter.setReaderDisplay(cart)
      onSuccess()
    }

    override fun onSuccess() {
      super.onSuccess(SdkResponse.success())
      (callback as Callback).onSuccess()
    }

    override fun sdkRequest(): SdkRequest = SdkRequest.setReaderDisplay(cart)
  }

  /**
   * A disconnect failure is only logged, so the failure path that called this can still reach the
   * caller's callback.
   */
  private fun emergencyDisconnectReader() {
    try {
      adapter.disconnectReader()
    } catch (e: TerminalException) {
      LOGGER.w(e)
    }
  }

  companion object {
    private val LOGGER = Log.getLogger(TerminalSession::class.java)

    /**
     * Passed to every start and end log call so the two entries of one operation share the same
     * identifier.
     */
    private const val IDENTIFIER = "sdk_operation"
  }
}
