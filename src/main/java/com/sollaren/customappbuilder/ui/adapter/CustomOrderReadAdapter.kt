/*
 * Displays an order's read-only view as a RecyclerView: one top section with a map and contact,
 * address and time details, then header rows, each followed by its field rows, which can be
 * collapsed. The flat data list holds every row, and the adapter also keeps the headers in a
 * separate list. Their expanded flags drive the visible row count and the translation between
 * adapter positions and data indices. Tapping a header flips its flag, recomputes the count and
 * notifies an inserted or removed range, so later getItem calls skip the fields of collapsed
 * headers. Field rows show linkified text, a tappable banner or a strip of thumbnails, and taps
 * are passed back through the two constructor callbacks.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.OrderReadItem
import com.sollaren.customappbuilder.models.OrderReadItemRowType
import com.sollaren.customappbuilder.ui.view.ThumbnailHelper
import com.sollaren.customappbuilder.utilities.ExtAppsManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * A class that manages the order read rows: the top section, the headers and the fields below them
 *
 * @param context           The activity context
 * @param orderJobId        The id of the order job whose thumbnails are shown
 * @param data              The formatted data, including the top section, headers and fields
 * @param bannerTapCallback the function which is called when a field banner is tapped
 * @param imageTapCallback  the function which is called when a picture thumbnail is tapped
 */
class CustomOrderReadAdapter(
    private val context: Context,
    private val orderJobId: Long,
    private val data: List<OrderReadItem>,
    val bannerTapCallback: (FormField, ArrayList<FormFieldData>?) -> Unit,
    val imageTapCallback: (BinaryTag, ViewGroup, ArrayList<FormFieldData>?) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    RecyclerView.RecyclerListener {

    /**
     * A view holder for the static top view
     */
    inner class TopSectionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set only once getMapAsync delivers the map, so it stays null until then; clear() uses it
         * to empty the map on recycle.
         */
        private var map: GoogleMap? = null
        private val topDivider = view.findViewById<FrameLayout>(R.id.orderReadTopDivider)
        private val clientName = view.findViewById<TextView>(R.id.orderReadClientName)
        private val serviceType = view.findViewById<TextView>(R.id.orderReadServiceType)
        private val timeLabel = view.findViewById<TextView>(R.id.orderReadTimesLabel)
        private val startEndTime = view.findViewById<TextView>(R.id.orderReadStartEndTime)
        private val contactLabel = view.findViewById<TextView>(R.id.orderReadContactLabel)
        private val contactName = view.findViewById<TextView>(R.id.orderReadContactName)
        private val contactPhone = view.findViewById<TextView>(R.id.orderReadContactPhone)
        private val address = view.findViewById<TextView>(R.id.orderReadAddress)
        private val status = view.findViewById<TextView>(R.id.orderReadOrderStatus)
        private val referenceNumberLabel =
            view.findViewById<TextView>(R.id.orderReadReferenceNumberLabel)
        private val referenceNumber = view.findViewById<TextView>(R.id.orderReadReferenceNumber)
        private val orderNumber = view.findViewById<TextView>(R.id.orderReadOrderNumber)
        private val mapView: MapView = view.findViewById(R.id.orderReadMap)

        /**
         * Returns true when the coordinates are valid and map setup has started, false otherwise;
         * the camera and marker are applied later inside the async callback, not before this
         * returns.
         */
        private fun initMap(topSection: OrderReadItem.TopSection) : Boolean {
            return if (topSection.data.isLatLonValid()) {
                mapView.onCreate(null)
                mapView.getMapAsync {
                    map = it
                    it.mapType = GoogleMap.MAP_TYPE_NORMAL
                    // Top padding of 40dp pushes the map controls and centre below any overlay at
                    // the top of the map view.
                    it.setPadding(0, Utilities.convertDpToPixels(40f, context), 0, 0)
                    MapsInitializer.initialize(context)

                    val latLng = LatLng(topSection.data.latitude, topSection.data.longitude)
                    val cameraPosition = CameraPosition.Builder()
                        .target(latLng)
                        .zoom(16f)
                        .build()
                    val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
                    it.moveCamera(cameraUpdate)

                    val marker = MarkerOptions()
                        .title(topSection.data.clientName)
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                    it.addMarker(marker)
                }
                // The result only reports that the map was requested; the GoogleMap itself may not
                // be ready yet.
                true
            } else {
                false
            }
        }

        private fun launchNavigationMap(section: OrderReadItem.TopSection) {
            ExtAppsManager.launchNavigationMap(context, section.data.latitude, section.data.longitude)
        }

        private fun launchPhoneDialer(section: OrderReadItem.TopSection) {
            // A null phone number launches nothing.
            section.data.phoneNumber?.let {
                ExtAppsManager.launchPhoneDialer(context, it)
            }
        }

        /**
         * Bind the top section data to this ViewHolder's views
         */
        fun bind(topSection: OrderReadItem.TopSection) {
            topDivider.setBackgroundColor(Utilities.adjustAccentColor(topSection.data.accentColor))
            clientName.text = topSection.data.clientName
            status.text = topSection.data.statusName
            orderNumber.text = topSection.data.orderNumber
            serviceType.text = topSection.data.serviceType

            // When the coordinates are invalid, the map view is hidden instead of showing an empty
            // map.
            if (!initMap(topSection))
                mapView.visibility = View.GONE

            if (topSection.data.referenceNumber.isNullOrEmpty()) {
                referenceNumberLabel.visibility = View.GONE
                referenceNumber.visibility = View.GONE
            } else {
                referenceNumberLabel.visibility = View.VISIBLE
                referenceNumber.visibility = View.VISIBLE
                referenceNumber.text = topSection.data.referenceNumber
            }

            // The contact label is hidden only when both the name and the phone are missing; each
            // value is then hidden on its own below.
            if (topSection.data.contactName.isNullOrEmpty() && topSection.data.phoneNumber.isNullOrEmpty()) {
                contactLabel.visibility = View.GONE
            }

            if (topSection.data.contactName.isNullOrEmpty()) {
                contactName.visibility = View.GONE
            } else {
                contactName.text = topSection.data.contactName
            }

            if (topSection.data.phoneNumber.isNullOrEmpty()) {
                contactPhone.visibility = View.GONE
            } else {
                contactPhone.text = topSection.data.phoneNumber
                contactPhone.setOnClickListener {
                    launchPhoneDialer(topSection)
                }
            }

            // A missing address shows a placeholder in normal text colour with no click handler. A
            // present address is drawn in link colour and opens navigation only when the
            // coordinates are valid.
            if (topSection.data.address.isNullOrEmpty()) {
                address.text = context.getString(R.string.no_address)
                address.setTextColor(context.getColor(R.color.order_read_text))
                address.setOnClickListener(null)
            } else {
                address.text = topSection.data.address

                // Every branch sets both the colour and the listener, so a recycled holder never
                // keeps a link style or a handler from an earlier order.
                if (topSection.data.isLatLonValid()) {
                    address.setTextColor(context.getColor(R.color.link_color))
                    address.setOnClickListener {
                        launchNavigationMap(topSection)
                    }
                }
                else {
                    address.setTextColor(context.getColor(R.color.order_read_text))
                    address.setOnClickListener(null)
                }
            }

            // Legacy orders carry a single date, so the label changes while the value is shown as
            // given.
            timeLabel.text =  if (topSection.data.legacyTime)
                context.getString(R.string.order_date)
            else
                context.getString(R.string.order_start_and_end_time)
            startEndTime.text = topSection.data.startEndTime
        }

        /**
         * Called from onViewRecycled; empties the map and drops the reference so the next bind
         * waits for a fresh getMapAsync callback.
         */
        fun clear() {
            map?.let {
                it.clear()
                it.mapType = GoogleMap.MAP_TYPE_NONE
            }
            map = null

            contactPhone.setOnClickListener(null)
            address.setOnClickListener(null)
        }
    }

    /**
     * A view holder for the order read headers
     */
    inner class HeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val headerCaption = view.findViewById<TextView>(R.id.orderReadHeaderCaption)
        private val expandIcon = view.findViewById<ImageView>(R.id.orderReadExpandIcon)

        /**
         * Bind the header data to this ViewHolder's views
         */
        fun bind(header: OrderReadItem.Header) {
            headerCaption.text = header.caption
            // The tag stores the bound header so onClick changes the data item currently shown,
            // not one from an earlier bind of this recycled holder.
            headerCaption.tag = header
            expandIcon.setImageResource(if (header.expanded) R.drawable.ic_collapse else R.drawable.ic_expand)
            view.setOnClickListener(this)
        }

        /**
         * The expanded state lives on the header data item, not the holder, so it survives
         * recycling and feeds computeItemCount and positionToIndex.
         */
        override fun onClick(view: View) {
            val header = headerCaption.tag as OrderReadItem.Header
            header.expanded = !header.expanded
            expandIcon.setImageResource(if (header.expanded) R.drawable.ic_collapse else R.drawable.ic_expand)
            // The count must be updated before the notify call, because RecyclerView reads
            // getItemCount while applying the change.
            itemCount = computeItemCount()
            // The header's own flag has no effect on its position, so flipping it first is
            // harmless. For example, with the header at index 4 after a collapsed header that has
            // two fields, the position is 2 and the range starts at 3.
            val pos = headerIndexToPosition(header) + 1
            if (header.expanded) {
                // The range length is the header's full fieldCount, matching what computeItemCount
                // adds or removes for it.
                notifyItemRangeInserted(pos, header.fieldCount)
            } else {
                notifyItemRangeRemoved(pos, header.fieldCount)
            }
        }

        fun clear() {
            view.setOnClickListener(null)
        }
    }

    /**
     * A view holder for the order read fields
     */
    inner class FieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val fieldCaption = view.findViewById<TextView>(R.id.orderReadFieldCaption)
        private val fieldValue = view.findViewById<TextView>(R.id.orderReadFieldValue)
        private val fieldBanner = view.findViewById<ViewGroup>(R.id.orderReadFieldBanner)
        private val fieldBannerText = view.findViewById<TextView>(R.id.orderReadFieldBannerText)
        private val fieldImageContainerScroll = view.findViewById<ViewGroup>(R.id.orderReadImageContainerScroll)
        private val fieldImageContainer = view.findViewById<ViewGroup>(R.id.orderReadImageContainer)

        /**
         * Bind the field data to this ViewHolder's views
         */
        fun bind(field: OrderReadItem.Field) {
            fieldCaption.text = if (field.captionSpan != null) {
                // Spanned captions carry their own links, so auto-linking is switched off and
                // LinkMovementMethod makes those spans clickable.
                fieldCaption.setAutoLinkMask(0)
                fieldCaption.movementMethod = LinkMovementMethod.getInstance()
                field.captionSpan
            } else {
                // The auto-link mask takes effect when the text is set, which is why it is applied
                // inside the expression, before the assignment.
                fieldCaption.setAutoLinkMask(Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
                field.caption
            }

            // Emptied on every bind so a recycled holder never shows thumbnails from a previous
            // field.
            fieldImageContainer.removeAllViews()

            // Section and attachment fields show a banner with the value as its text; tapping it
            // passes the form field and its data list to bannerTapCallback.
            if (field.formField?.isSectionField == true || field.formField?.isAttachmentField == true) {
                fieldValue.visibility = View.GONE
                fieldBanner.visibility = View.VISIBLE
                fieldImageContainerScroll.visibility = View.GONE
                fieldBanner.setOnClickListener {
                    bannerTapCallback(
                        field.formField,
                        field.formFieldDataList
                    )
                }
                fieldBannerText.text = field.value
            } else if (field.formField?.isPictureField == true) {
                fieldValue.visibility = View.GONE
                fieldBanner.visibility = View.GONE
                fieldImageContainerScroll.visibility = View.VISIBLE
                // A null data list leaves the thumbnail strip visible but empty.
                field.formFieldDataList?.let { fieldDataList ->
                    for (dataItem in fieldDataList) {
                        // One thumbnail is added per data item, using the order job id as a string
                        // and the Order module type.
                        ThumbnailHelper.addThumbnail(
                            field.formField.controlType,
                            dataItem,
                            true,
                            false,
                            {view ->
                                val tag = (view as ImageView).tag as BinaryTag
                                // Expects the tapped view to be an ImageView whose tag is a
                                // BinaryTag; the container and the whole data list are passed so
                                // the caller can work across all pictures of the field.
                                imageTapCallback(tag, fieldImageContainer, field.formFieldDataList)
                            },
                            fieldImageContainer, orderJobId.toString(), context, IDataAccess.BinaryModuleType.Order)
                    }
                }
            } else {
                fieldValue.visibility = View.VISIBLE
                fieldBanner.visibility = View.GONE
                fieldImageContainerScroll.visibility = View.GONE
                // Only this branch removes the banner listener, since the banner is hidden here.
                fieldBanner.setOnClickListener(null)

                fieldValue.text = if (field.valueSpan != null) {
                    fieldValue.setAutoLinkMask(0)
                    fieldValue.movementMethod = LinkMovementMethod.getInstance()
                    field.valueSpan
                } else {
                    fieldValue.setAutoLinkMask(Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
                    field.value
                }
            }
        }
    }

    companion object {
        private const val LINKIFY_MASK = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
    }

    /**
     * Filled in data order, which both position mappings rely on when they scan from the first
     * header onward.
     */
    private val dataHeaders = ArrayList<OrderReadItem.Header>()
    /**
     * Cached visible row count, changed only in init and when a header is toggled.
     */
    private var itemCount = 0

    /**
     * Each row whose rowType is Header is assumed to be an OrderReadItem.Header, and the cast
     * fails otherwise.
     */
    init {
        for (item in data) {
            if (item.rowType == OrderReadItemRowType.Header) {
                dataHeaders.add(item as OrderReadItem.Header)
            }
        }

        itemCount = computeItemCount()
    }

    /**
     * Each header adds one row, plus its fieldCount when expanded. For example, two headers with 3
     * and 2 fields, the first expanded, give 1 + 4 + 1 = 6 rows.
     */
    private fun computeItemCount(): Int {
        var count = 0
        for (header in dataHeaders) {
            count += if (header.expanded)
                (1 + header.fieldCount)
            else
                1
        }
        // Assumes the top section is the one row that is not under any header.
        return count + 1 // 1 is for top section
    }

    /**
     * Converts a header's data index into its adapter position by subtracting the fields hidden by
     * earlier collapsed headers; expanded headers before it change nothing.
     */
    private fun headerIndexToPosition(header: OrderReadItem.Header): Int {
        var index = header.index
        for (currentHeader in dataHeaders) {
            if (header.index > currentHeader.index) {
                if (!currentHeader.expanded) {
                    index -= currentHeader.fieldCount
                }
            } else if (header.index == currentHeader.index) {
                // Later headers cannot shift this one, so the scan stops at the header itself.
                break
            }
        }
        return index
    }

    /**
     * Walks the headers in order and, for each collapsed header before the running index, skips
     * its hidden fields. For example, with data [Top, H1 at 1 with 2 fields collapsed, F, F, H2 at
     * 4, F], position 2 becomes index 4, which is H2.
     */
    private fun positionToIndex(position: Int): Int {
        var index = position
        for (header in dataHeaders) {
            if (!header.expanded) {
                // Compared against the running index, which already includes earlier skips, so
                // several collapsed headers add up correctly; position equal to a header's index
                // stays on that header.
                if (index > header.index) {
                    index += header.fieldCount
                }
            }
        }
        return index
    }

    /**
     * Bind the data at the given position to the ViewHolder at the given position
     *
     * @param holder The ViewHolder
     * @param position The current position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder type matches because getItemViewType uses the same getItem mapping to choose
        // the view type.
        when (val item = getItem(position)) {
            is OrderReadItem.TopSection -> (holder as TopSectionViewHolder).bind(item)
            is OrderReadItem.Header -> (holder as HeaderViewHolder).bind(item)
            is OrderReadItem.Field -> (holder as FieldViewHolder).bind(item)
        }
    }

    /**
     * Create holders based on the type of row we need to show
     *
     * @return The ViewHolder for the type of view we are creating
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the enum ordinal returned by getItemViewType, so it indexes values()
        // directly.
        return when (OrderReadItemRowType.values()[viewType]) {
            OrderReadItemRowType.TopSection -> {
                val topSection =
                    LayoutInflater.from(parent.context).inflate(R.layout.order_read_top_section, parent, false)
                TopSectionViewHolder(topSection)
            }
            OrderReadItemRowType.Header -> {
                val header =
                    LayoutInflater.from(parent.context).inflate(R.layout.order_read_header, parent, false)
                HeaderViewHolder(header)
            }
            OrderReadItemRowType.Field -> {
                val field =
                    LayoutInflater.from(parent.context).inflate(R.layout.order_read_field, parent, false)
                FieldViewHolder(field)
            }
        }
    }

    /**
     * Only the top section and header holders have a clear step; field holders are rebound in full
     * on their next bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when(holder) {
            is TopSectionViewHolder ->
                (holder).clear()
            is HeaderViewHolder ->
                (holder).clear()
        }
    }

    /**
     * Update the status label with the given text
     *
     * @param orderStatusLabel The new status label
     */
    fun updateOrderStatusLabel(orderStatusLabel: String) {
        (data[0] as OrderReadItem.TopSection).data.statusName = orderStatusLabel
        // The top section is always at adapter position 0, since no header index is below 0 and
        // positionToIndex leaves position 0 unchanged.
        notifyItemChanged(0)
    }

    /**
     * Return the item at the given position
     *
     * @param position The adapter position
     * @return The order read item (top section, header or field)
     */
    private fun getItem(position: Int): OrderReadItem {
        // All access goes through positionToIndex, so rows under collapsed headers are never
        // returned.
        return data[positionToIndex(position)]
    }

    /**
     * Return the number of visible rows
     *
     * @return The item count
     */
    override fun getItemCount(): Int {
        // Returns the cached value rather than data.size, which would include hidden field rows.
        return itemCount
    }

    /**
     * Return the type of view we want to show for the given position
     *
     * @param position The adapter position
     * @return The enum ordinal value for the type of view to show
     */
    override fun getItemViewType(position: Int): Int {
        // The row type's ordinal is decoded back to the enum in onCreateViewHolder.
        return getItem(position).rowType.ordinal
    }
}
