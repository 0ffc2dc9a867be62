package com.stripe.core.hardware.paymentcollection

import com.stripe.core.hardware.emv.AccountType

/**
 * SmartReaderListener is an interface used to listen to standardized system events
 * happening during the payment collection process, eg. a card insertion.
 */
interface SmartReaderListener {
    /**
     * Invoked when the payment is being processed and the UI should show the payment information.
     */
    fun onProcessing(model: ProcessingModel)

    /**
     * Invoked when the payment was fully processed and the UI should let the user know that they can remove their card.
     */
    fun onCollectionComplete(model: CollectionCompletedModel)

    /**
     * Invoked when the reader has cancelled a payment.
     */
    fun onCancelled()

    /**
     * Invoked when the user is being asked to select their desired application before continuing a payment.
     * @param model used by the displayed application selection dialog to show the translated application.
     * @param callback used by the application selection dialog to inform the Smart Reader of the user's choice.
     */
    fun onRequestApplicationSelection(
        model: ApplicationSelectionModel,
        callback: (Disposition<Int?>) -> Unit
    )

    /**
     * Invoked when the user is being asked which tipping option they'd like while processing their payment.
     * @param model used by the tipping selection dialog to show the available tipping options.
     * @param callback used by the tipping selection dialog to inform the Smart Reader of the user's choice.
     */
    fun onRequestTippingSelection(
        model: TippingSelectionModel,
        callback: (Disposition<TippingSelectionResult?>) -> Unit
    )

    /**
     * Invoked when the cart should be displayed while processing a payment.
     * @param model used by the cart display to show the cart.
     * @param callback used by the cart display to inform the Smart Reader of the outcome.
     */
    fun onRequestDisplayCart(
        model: DisplayCartModel,
        callback: (Disposition<Unit>) -> Unit
    )

    /**
     * Invoked when the user is being asked to select their account type while processing their payment.
     * @param model used by the account type selection dialog to show the available account types.
     * @param callback used by the account type dialog to inform the Smart Reader of the user's choice.
     */
    fun onRequestAccountTypeSelection(
        model: AccountTypeSelectionModel,
        callback: (Disposition<AccountType?>) -> Unit
    )

    /**
     * Invoked when the user is being asked to remove their card.
     * @param model used by the card removal dialog to translate the request and perform the operation.
     * @param callback used by the card removal dialog to inform the Smart Reader that the operation is ready.
     */
    fun onRequestCardRemoval(
        model: RemoveCardModel,
        callback: (Disposition<Unit>) -> Unit
    )

    /**
     * Invoked when the user is being asked to present their card while processing their payment.
     * @param model used by the card detection dialog to signal the desired card collection method.
     * @param callback used by the card detection dialog to inform the Smart Reader that the operation is canceled.
     */
    fun onRequestPaymentMethodCollection(
        model: CollectionModel,
        callback: (Disposition<Unit>) -> Unit
    )

    /**
     * Invoked when the user is being asked for their PIN.
     * @param model used by the card pin entry dialog to signal information about the pin entry
     * @param callback used by the card pin entry dialog to inform the Smart Reader that PIN entry is complete
     */
    fun onRequestPinEntry(
        model: PinEntryModel,
        callback: (Disposition<Unit>) -> Unit
    )

    /**
     * Update the smart reader card slot state. The state
     * will be one of the [ContactCardSlotState].
     * @param state the updated card state.
     */
    fun onCardStateUpdate(state: ContactCardSlotState)
}
