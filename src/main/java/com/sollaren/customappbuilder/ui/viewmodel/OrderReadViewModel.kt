/*
 * Loads an order job, its order form and its client custom field definitions through IDataAccess,
 * reading data on the IO dispatcher and building rows on the Default dispatcher. It turns them
 * into one flat, indexed list of OrderReadItem rows: a top section first, then a service details
 * header with its field rows, then a client details header with its field rows. The list is
 * published on itemsFlow and the saved-form-data flag on hasSavedFormDataFlow. As the
 * CabApiBinaryDownloader listener, it turns download requests and callbacks into InProgress,
 * Success or Error values on binaryResultFlow. orderJob is lateinit and is only assigned inside
 * readOrderDetails, so the members that read it need launchReadOrderDetails to have got that far
 * first.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CabResult
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.models.FieldsContainer
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormPage
import com.sollaren.customappbuilder.models.OrderJob
import com.sollaren.customappbuilder.models.OrderReadItem
import com.sollaren.customappbuilder.models.OrderReadTopSectionValues
import com.sollaren.customappbuilder.models.SectionFormItemsCount
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter
import com.sollaren.customappbuilder.utilities.LinkifyManager
import com.att.workforcemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrderReadViewModel(private val context: Context, val dataAccess: IDataAccess, private val fieldDataFormatter: FormFieldDataFormatter,
    private val dateTimeFormatter: CustomDateTimeFormatter) : ViewModel(), CabApiBinaryDownloader.Listener
{
    // With no replay and no buffer, a value emitted while nothing is collecting is dropped, so a
    // collector that starts later never sees it.
    private val binaryResultMutable = MutableSharedFlow<CabResult<BinaryTag>>()
    val binaryResultFlow: SharedFlow<CabResult<BinaryTag>> = binaryResultMutable

    // replay = 1 lets a collector that subscribes late, such as a recreated view, get the latest
    // list at once; clearFlows empties that cache.
    private val itemsMutable = MutableSharedFlow<List<OrderReadItem>>(replay = 1)
    val itemsFlow: SharedFlow<List<OrderReadItem>> = itemsMutable

    private val hasSavedFormDataMutable = MutableSharedFlow<Boolean>(replay = 1)
    val hasSavedFormDataFlow: SharedFlow<Boolean> = hasSavedFormDataMutable

    init
    {
        resetStatus()
    }

    var viewGroup: ViewGroup? = null

    var formFieldDataList: ArrayList<FormFieldData>? = null

    // Only assigned in onBinaryDownloadComplete, so reading binaryTag before a successful download
    // throws UninitializedPropertyAccessException.
    private lateinit var _binaryTag: BinaryTag
    val binaryTag: BinaryTag
        get() = _binaryTag

    // Created lazily in requestBinaryDownload for the current orderJob, then cleaned up and nulled
    // on each reload and in onCleared.
    private var binaryDownloader: CabApiBinaryDownloader? = null

    private lateinit var _orderJob: OrderJob
    val orderJob: OrderJob
        get() = _orderJob

    var form: Form? = null
        private set

    // The text classifier is set up before any LinkifyManager.linkify call in the builders. Every
    // step runs in order in one coroutine, so orderJob and form are set before the builders read
    // them.
    private suspend fun readOrderDetails(orderJobId: Long) {
        LOG.debug("readOrderDetails(): Enter")
        withContext(Dispatchers.Default) { LinkifyManager.initTextClassifier(context) }
        val accentColor = withContext(Dispatchers.IO) { dataAccess.getAccentColor() }
        _orderJob = withContext(Dispatchers.IO) { dataAccess.getOrderJob(orderJobId) }
        // A formDataStatusIndex of 0 falls back to the order status; for example, status 3 with
        // index 0 leaves the index at 3.
        if (orderJob.formDataStatusIndex == 0)
            orderJob.formDataStatusIndex = orderJob.status
        form = withContext(Dispatchers.IO) { dataAccess.getOrderForm(orderJob.orderDefinitionId) }
        val clientCustomFieldsDefinition = withContext(Dispatchers.IO) { dataAccess.getClientCustomFieldsDefinition(orderJob.orderDefinitionId) }
        val hasFormData = orderJob.hasFormData()
        // The flag is emitted before any rows are built, so collectors can get it ahead of the
        // item list.
        updateHasSavedFormDataState(hasFormData)
        val topSectionDetails = withContext(Dispatchers.Default) { buildTopSection(accentColor, orderJob) }
        val items = ArrayList<OrderReadItem>()
        items.add(OrderReadItem.TopSection(topSectionDetails))
        // Copying the mutable property into a local lets the null check smart-cast it.
        val form = form
        val fieldValues = orderJob.fieldValues
        if (form != null && fieldValues != null) {
            val sectionFormItemsCounts = withContext(Dispatchers.IO) { dataAccess.getSectionFormItemsCounts(orderJobId) }
            val orderFormItems = withContext(Dispatchers.Default) { buildFormItems(form, fieldValues, true, false, sectionFormItemsCounts) }
            // The header is added only when at least one row exists, and it carries the row count;
            // for example, 4 field rows give Header(..., 4) followed by those 4 rows.
            if (orderFormItems.isNotEmpty()) {
                items.add(OrderReadItem.Header(context.getString(R.string.service_details), true, orderFormItems.size))
                items.addAll(orderFormItems)
            }
        }
        if (clientCustomFieldsDefinition != null)
        {
            val clientCustomFieldValues = orderJob.client.customFieldValues
            if (clientCustomFieldValues != null)
            {
                // Client fields skip calculation processing, unlike the order form.
                val clientFieldItems = withContext(Dispatchers.Default) { buildFieldItems(clientCustomFieldsDefinition.fields, clientCustomFieldValues, false, true) }
                if (clientFieldItems.isNotEmpty())
                {
                    items.add(OrderReadItem.Header(context.getString(R.string.client_details), true, clientFieldItems.size))
                    items.addAll(clientFieldItems)
                }
            }
        }
        // After this, each item's index equals its position: top section 0, first header 1, and so
        // on.
        items.forEachIndexed { index, item -> item.index = index }
        // The downloader was built with the previous job's id and created date, so it is dropped
        // and the next request builds one for the job just loaded.
        binaryDownloader?.cleanUp()
        binaryDownloader = null
        viewModelScope.launch { itemsMutable.emit(items) }
        LOG.debug("readOrderDetails(): Leave")
    }

    // Only fields on the first page become rows. When there are no pages or no field values, the
    // result is an empty list.
    private fun buildFormItems(form: Form, fieldValues: List<FormFieldData>, processCalcConds: Boolean, deriveControlType: Boolean, sectionFormItemsCounts: List<SectionFormItemsCount>?): List<OrderReadItem> {
        val orderFormItems = ArrayList<OrderReadItem>()
        val pages = form.pages
        if (pages != null && pages.isNotEmpty()) {
            if (fieldValues.isNotEmpty()) {
                val formData = FormData()
                formData.fieldValues.addAll(fieldValues)
                // This path sets formHeaderId from orderJob.orderId, so it needs orderJob loaded;
                // the client field path passes false and skips it.
                if (processCalcConds) {
                    form.buildCalculations()
                    form.setDataAccess(dataAccess)
                    form.setFormData(formData)
                    formData.formHeaderId = orderJob.orderId
                    form.createFormFieldData(true, null, false)
                    form.initCalcCondFieldValues() //re-initialize the calculated values so calc conds work
                }
                val pageFields = form.firstPageFields
                // Each field's data is looked up on page 1 by the field's index; a field with no
                // data, or with hidden data, gives no row.
                for (formField in pageFields) {
                    val label = formField.caption
                    val formattedLabel = LinkifyManager.linkify(label)
                    val fieldData = formData.findFieldValue(1, formField.index) //look up the data in formData, not the original fieldValues
                    if (fieldData != null) {
                        if (!fieldData.isHidden) {
                            // A label field shows its linkified caption with an empty value.
                            if (formField.isLabelField) {
                                orderFormItems.add(OrderReadItem.Field(formField.caption, "", formattedLabel, null, null, null))
                            } else if (formField.isPictureField) {
                                val fieldDataList = formData.findInstanceFieldValues(1, formField.index)
                                // A picture field gets a row only when it has at least one
                                // instance value, and those values are attached to the row.
                                if (fieldDataList.size > 0) {
                                    orderFormItems.add(OrderReadItem.Field(formField.caption, "", formattedLabel, null, formField, fieldDataList as ArrayList<FormFieldData>))
                                }
                            } else if (formField.isSectionField) {
                                // Setting pageIndex to 1 makes the count lookup match page 1
                                // entries; for example, a count of 3 for page 1 and this field
                                // index gives an entries row with 3, while a count of 0 or a null
                                // list gives no row.
                                formField.pageIndex = 1
                                // number of entries saved for this section field, 0 when none
                                var sectionFormCount =
                                        sectionFormItemsCounts?.firstOrNull { it.pageIndex == formField.pageIndex && it.fieldIndex == formField.index }?.itemsCount ?: 0
                                if (sectionFormCount > 0) {
                                    val entriesString = context.getString(R.string.entries, sectionFormCount)
                                    orderFormItems.add(OrderReadItem.Field(formField.caption, entriesString, formattedLabel, null, formField, null))
                                }
                            } else if (formField.isAttachmentField) {
                                val fieldDataList = formData.findInstanceFieldValues(1, formField.index)
                                if (fieldDataList.size > 0) {
                                    // The text is built from the number of instance values; for
                                    // example, 2 values give the attachments_count string
                                    // formatted with 2.
                                    val text = context.getString(R.string.attachments_count, fieldDataList.size)
                                    orderFormItems.add(OrderReadItem.Field(formField.caption, text, formattedLabel, null,
                                            formField, fieldDataList as ArrayList<FormFieldData>))
                                }
                            } else {
                                // Empty values are skipped. Otherwise the row holds both the plain
                                // formatted value and its linkified form.
                                if (!fieldData.isEmpty) {
                                    val value = fieldDataFormatter.getFormattedValue(formField, fieldData, null)
                                    val formattedValue = LinkifyManager.linkify(value)
                                    orderFormItems.add(OrderReadItem.Field(formField.caption, value, formattedLabel, formattedValue, formField, null))
                                }
                            }

                        }
                    }
                }
            }
        }
        return orderFormItems
    }

    // Wraps the fields in a new Form with one page of index 1, so the page-1 lookups in
    // buildFormItems find them. It passes null counts, so section fields never give rows here.
    private fun buildFieldItems(formFields: List<FormField>, fieldValues: List<FormFieldData>, processCalcConds: Boolean, deriveControlType: Boolean): List<OrderReadItem> {
        val page = FormPage() //wrap the fields in a page so buildFormItems can be reused
        page.setIndex(1)
        page.setFields(ArrayList())
        page.fields.addAll(formFields)
        val form = Form()
        form.setPages(listOf(page))
        return buildFormItems(form, fieldValues, processCalcConds, deriveControlType, null)
    }

    // The date is the order date alone when there is no start time, which also marks the order as
    // all-day. Otherwise it is the start, the to2 string and the end time.
    private fun buildTopSection(accentColor: String, orderJob: OrderJob): OrderReadTopSectionValues {
        val clientName = orderJob.client.name
        val orderNumber = orderJob.num
        val orderId = orderJob.externalId
        val typeLabel = orderJob.statusLabel
        val address = orderJob.client.address
        val contactName = orderJob.client.contactName
        val phone = orderJob.client.phone
        val date: String
        if (orderJob.startTime == null) {
            date = dateTimeFormatter.print(orderJob.orderDate.millis)
        } else {
            date = dateTimeFormatter.print(orderJob.startTime.millis) + " " + context.resources.getString(R.string.to2) + " " + dateTimeFormatter.print(orderJob.endTimeTime.millis)
        }
        val isAllDayTime = orderJob.startTime == null
        val orderTypeIndex = orderJob.type
        val clientLatitude = orderJob.client.latitude
        val clientLongitude = orderJob.client.longitude
        return OrderReadTopSectionValues(accentColor, clientName, orderNumber, orderId, typeLabel, address, contactName, phone, date, isAllDayTime, orderTypeIndex, clientLatitude, clientLongitude)
    }

    // Clears isNotFound and keeps the tag readable through binaryTag before emitting Success.
    override fun onBinaryDownloadComplete(binaryTag: BinaryTag, batchDownload: Boolean) {
        LOG.debug("onBinaryDownloadComplete(): {}", binaryTag)
        binaryTag.isNotFound = false
        _binaryTag = binaryTag
        viewModelScope.launch { binaryResultMutable.emit(CabResult.Success(binaryTag)) }
    }

    // Unauthorized, forbidden or gone errors are also saved through saveLoginError, after the
    // Error is emitted.
    override fun onBinaryDownloadError(binaryTags: List<BinaryTag>?, transportError: TransportError, batchDownload: Boolean) {
        LOG.debug("onBinaryDownloadError(): {} transportError={}, batchDownload={}", binaryTags, transportError.toString(), batchDownload)
        viewModelScope.launch { binaryResultMutable.emit(CabResult.Error(transportError.toString())) }
        if (transportError.isUnauthroizedOrForbiddenOrGone) {
            dataAccess.saveLoginError(transportError)
        }
    }

    // Needs orderJob loaded, since the downloader is built from its job id and its created date in
    // UTC.
    fun requestBinaryDownload(binaryTag: BinaryTag) {
        LOG.debug("requestBinaryDownload(): {}", binaryTag)
        if (binaryDownloader == null) {
            binaryDownloader = CabApiBinaryDownloader(context, "com.sollaren.customappbuilder.ui.fragment.OrderReadViewModel", orderJob.orderJobId, orderJob.createdDate.withZone(DateTimeZone.UTC), this)
        }
        // A call made while a request is in progress is ignored, with nothing emitted.
        if (binaryDownloader != null && !binaryDownloader!!.requestInProgress) {
            viewModelScope.launch { binaryResultMutable.emit(CabResult.InProgress) }
            binaryDownloader!!.requestBinary(binaryTag)
        }
    }

    fun clearFlows() { //drops the replayed values of the items and saved-form-data flows
        itemsMutable.resetReplayCache()
        hasSavedFormDataMutable.resetReplayCache()
    }

    override fun onBinaryBatchDownloadComplete() {
        LOG.debug("onBinaryBatchDownnloadComplete()")
    }

    override fun onExternalBinaryDownloadNeeded(url: String) {

    }

    // Releases the downloader when the ViewModel is cleared.
    override fun onCleared() {
        super.onCleared()
        binaryDownloader?.cleanUp()
    }

    // Each call starts its own load in viewModelScope, which is cancelled when the ViewModel is
    // cleared; overlapping calls each emit their own list.
    fun launchReadOrderDetails(orderJobId: Long) { viewModelScope.launch { readOrderDetails(orderJobId) } }

    // Reads orderJob, so it needs a load to have assigned it.
    fun isOrderJobRemovedOrDeleted(): Boolean = dataAccess.getOrderJobRemovedOrDeleted(orderJob.orderJobId)
    fun resetStatus() { viewModelScope.launch { binaryResultMutable.emit(CabResult.Idle) } }
    fun updateHasSavedFormDataState(hasSavedFormData: Boolean) { viewModelScope.launch { LOG.debug("updateHasSavedFormDataState(): state=" + hasSavedFormData); hasSavedFormDataMutable.emit(hasSavedFormData) } }
    // These setters change the loaded orderJob in memory; the already emitted top section keeps
    // its copied label until the next load.
    fun setFormDataStatusIndex(statusIndex: Int) { orderJob.formDataStatusIndex = statusIndex }
    fun setOrderStatusLabel(orderStatusLabel: String) { orderJob.statusLabel = orderStatusLabel }

    companion object
    {
        // @JvmField exposes LOG to Java as a plain static field, without a getter.
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(OrderReadViewModel::class.java)
    }
}
