/*
 * Shows one order job's details as a scrolling list and lets the user open form sections,
 * attachments and images, or go on to the status screen or a saved form. onCreate builds an
 * activity-scoped OrderReadViewModel and starts loading the order whose id comes from the fragment
 * arguments. While the view is at least STARTED, onViewCreated collects three flows: list items,
 * which rebuild the adapter; a saved-form flag, which picks the visible bottom-bar button; and a
 * binary download status. Taps go to the host activity through OrderActivityListener, and a
 * missing image is downloaded before EditImageActivity opens.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CabResult
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.models.OrderStatus
import com.sollaren.customappbuilder.ui.activity.EditImageActivity
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener
import com.sollaren.customappbuilder.ui.adapter.CustomOrderReadAdapter
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter
import com.sollaren.customappbuilder.ui.view.ThumbnailHelper
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModel
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModelFactory
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.material.navigation.NavigationBarView
import databinding.FragmentNewOrderReadBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NewOrderReadFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener {

  /**
   * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
   * code that can run after the view is gone uses _binding? instead.
   */
  private var _binding: FragmentNewOrderReadBinding? = null
  private val binding get() = _binding!!
  lateinit var adapter: CustomOrderReadAdapter
  lateinit var listener: OrderActivityListener
  lateinit var orderReadViewModel: OrderReadViewModel

  private fun createViewModel(): OrderReadViewModel {
    val factory = OrderReadViewModelFactory(
      requireContext().applicationContext,
      DataAccess.getInstance(),
      FormFieldDataFormatter.getInstance(context),
      CustomDateTimeFormatter.getShortDateTimeFormatter()
    )
    // Scoped to the activity, so the same view model instance outlives a recreated fragment view;
    // the factory is used only when no instance exists yet.
    return ViewModelProvider(requireActivity(), factory)[OrderReadViewModel::class.java]
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Throws ClassCastException if the host does not implement OrderActivityListener; every tap
    // and menu action depends on this field.
    listener = context as OrderActivityListener
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.debug("onCreate(): Enter")
    orderReadViewModel = createViewModel()
    // requireArguments throws unless the fragment has arguments, which newInstance provides; this
    // runs on every onCreate, including after recreation.
    orderReadViewModel.launchReadOrderDetails(requireArguments().getLong(ORDER_JOB_ID))
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    Log.debug("onCreateView(): Enter")
    _binding = FragmentNewOrderReadBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroy() {
    super.onDestroy()
    Log.debug("onDestroy(): Enter")
    // Runs only when the fragment itself is destroyed, not on each view teardown, so the flows
    // stay available across view recreation.
    orderReadViewModel.clearFlows()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    Log.debug("onDestroyView(): Enter")
    _binding = null
    // Both fields point into the destroyed view hierarchy; clearing them stops the longer-lived
    // view model from holding old views, and handleStatus then skips the thumbnail update.
    orderReadViewModel.viewGroup = null
    orderReadViewModel.formFieldDataList = null
  }

  override fun onNavigationItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      R.id.orderReadStatusMenuItem -> {
        if (orderReadViewModel.isOrderJobRemovedOrDeleted()) {
          Log.warn("onNavigationItemSelected(): Order is removed or deleted, id={}", orderReadViewModel.orderJob.orderJobId)
          // A removed or deleted order shows an alert instead of going to the status screen.
          showAlertDialog(0, R.string.order_removed_2, 0L, 0L)
        } else {
          listener.onStatusButtonPressed(orderReadViewModel.orderJob.orderJobId)
        }
        true
      }

      R.id.orderReadContinueFormMenuItem -> {
        listener.onContinueFormButtonPressed(orderReadViewModel.orderJob.orderJobId, orderReadViewModel.orderJob.formDataStatusIndex)
        true
      }

      else -> false
    }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Can run after onDestroyView, so a missing binding simply saves no scroll position.
    _binding?.fragmentNewOrderRecyclerView?.layoutManager?.onSaveInstanceState()?.let {
      outState.putParcelable(LIST_STATE, it)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    Log.debug("onViewCreated(): Enter")
    val linearLayoutManager = LinearLayoutManager(requireContext())

    val recyclerView = binding.fragmentNewOrderRecyclerView.apply {
      setHasFixedSize(false)
      layoutManager = linearLayoutManager
      val dividerItemDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)

      (ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider))?.let {
        dividerItemDecoration.setDrawable(it)
      }
      addItemDecoration(dividerItemDecoration)
    }

    val orderJobId = requireArguments().getLong(ORDER_JOB_ID)
    // Var, because the items collector clears it after applying it once.
    var listState = savedInstanceState?.getParcelable<LinearLayoutManager.SavedState>(LIST_STATE)

    lifecycleScope.launch {
      // The coroutine lives in the fragment scope, but collection stops when the view drops below
      // STARTED and starts again on return, so each restart can rebuild the adapter.
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        orderReadViewModel.itemsFlow.collect { listData ->
          Log.debug("listData.collect(): Enter")

          // Removes the previous adapter's recycler listener before replacing it; otherwise each
          // emission would leave another listener registered.
          if (::adapter.isInitialized) recyclerView.removeRecyclerListener(adapter)
          adapter = CustomOrderReadAdapter(
            requireContext(),
            orderJobId,
            listData,
            { item, list ->
              if (item.isSectionField) {
                listener.onSectionItemsButtonPressed(orderJobId, item)
              } else if (item.isAttachmentField) {
                listener.onAttachmentItemPressed(orderJobId, CustomDateTime(orderReadViewModel.orderJob.createdDate.millis).toUtc(), list)
              }
            },
            { binaryTag, viewGroup, formFieldDataList ->
              orderReadViewModel.viewGroup = viewGroup
              orderReadViewModel.formFieldDataList = formFieldDataList
              showEditImageActivity(binaryTag)
            }
          )

          recyclerView.adapter = adapter
          recyclerView.addRecyclerListener(adapter)
          // Restored after the adapter is attached so the layout manager has items to scroll to.
          // The saved state is applied only on the first emission.
          listState
            ?.let { recyclerView.layoutManager?.onRestoreInstanceState(it) }
          listState = null
        }
      }
    }

    lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        orderReadViewModel.hasSavedFormDataFlow.collect { hasSavedFormData ->
          Log.debug("hasSavedFormData.collect(): hasSavedFormData=$hasSavedFormData")
          setBottomNavBarButtonVisibility(hasSavedFormData)
        }
      }
    }

    lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        orderReadViewModel.binaryResultFlow.collect { status ->
          Log.debug("status.collect(): Enter")
          handleStatus(status)
        }
      }
    }
  }

  /**
   * Uses the lateinit adapter, so calling this before the first item list has arrived throws
   * UninitializedPropertyAccessException.
   */
  fun updateOrderStatus(orderStatus: OrderStatus) {
    orderReadViewModel.setOrderStatusLabel(orderStatus.label)
    orderReadViewModel.setFormDataStatusIndex(orderStatus.index)
    adapter.updateOrderStatusLabel(orderStatus.label)
  }

  fun updateHasSavedFormDataState(hasSavedFormData: Boolean) {
    orderReadViewModel.updateHasSavedFormDataState(hasSavedFormData)
  }

  private fun handleStatus(result: CabResult<BinaryTag>) {
    when (result) {
      // Idle is the state resetStatus() sets; there is nothing to show for it.
      is CabResult.Idle -> {}

      is CabResult.InProgress -> {
        showProgressDialog()
      }

      is CabResult.Success -> {
        // Refreshes the thumbnail only while a view group is still stored; after onDestroyView it
        // is null and this step is skipped.
        orderReadViewModel.viewGroup?.let {
          ThumbnailHelper.updateThumbnail(
            orderReadViewModel.binaryTag,
            false,
            orderReadViewModel.formFieldDataList,
            it,
            orderReadViewModel.orderJob.orderJobId.toString(),
            requireContext()
          )
        }

        closeProgressDialog()
        // Opens the editor with the downloaded tag; resetStatus then returns the status to Idle so
        // a later collection does not handle this result again.
        showEditImageActivity(result.data)
        orderReadViewModel.resetStatus()
      }

      is CabResult.Error -> {
        closeProgressDialog()
        // Closes the progress dialog before showing the error and resetting the status, so the
        // dialog does not stay on screen.
        Utilities.showMessage(context, result.message)
        orderReadViewModel.resetStatus()
      }
    }
  }

  private fun setBottomNavBarButtonVisibility(hasSavedFormData: Boolean) {
    _binding?.run {
      orderReadBottomNavBar.apply {
        // Exactly one of the two buttons is visible: the status button when no form data is saved,
        // the continue-form button otherwise.
        menu.findItem(R.id.orderReadStatusMenuItem).isVisible = !hasSavedFormData
        menu.findItem(R.id.orderReadContinueFormMenuItem).isVisible = hasSavedFormData

        // The listener is attached only here, so the bottom bar reacts to taps only after the
        // first saved-form flag has been collected.
        setOnItemSelectedListener(this@NewOrderReadFragment)
      }
    }
  }

  private fun showEditImageActivity(binaryTag: BinaryTag) {
    // A missing image is requested through the view model; the result comes back through
    // binaryResultFlow and handleStatus, which calls this method again with the downloaded tag.
    if (binaryTag.isNotFound) {
      Log.debug("showEditImageActivity(): Image not found - downloading")
      orderReadViewModel.requestBinaryDownload(binaryTag)
    } else {
      Intent(activity, EditImageActivity::class.java)
        .apply { putExtra("binary_tag", binaryTag) }
        .also { startActivity(it, null) }
    }
  }

  companion object {
    const val TAG = "com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment"

    private const val LIST_STATE = "list_state"
    private const val ORDER_JOB_ID = "order_job_id"

    /**
     * Only this factory stores the order job id under ORDER_JOB_ID, which onCreate and
     * onViewCreated both read back.
     */
    @JvmStatic
    fun newInstance(orderJobId: Long) =
      NewOrderReadFragment().apply {
        arguments = Bundle().apply {
          putLong(ORDER_JOB_ID, orderJobId)
        }
      }

    private val Log: Logger = LoggerFactory.getLogger(NewOrderReadFragment::class.java)
  }
}
