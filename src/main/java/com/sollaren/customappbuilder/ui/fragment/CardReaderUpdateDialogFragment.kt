/*
 * Dialog that shows an estimated update time and a progress bar for a card reader update.
 * newInstance stores the estimate in the fragment arguments, and onViewCreated formats it into the
 * label and keeps a reference to the progress bar. Callers then push fractional progress through
 * updateProgressIndicator, which does nothing until the view has been created.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.att.workforcemanager.R

import kotlin.math.roundToInt

class CardReaderUpdateDialogFragment : BaseDialogFragment() {

  companion object {
    const val TAG = "com.sollaren.customappbuilder.ui.fragment.CardReaderUpdateDialogFragment"
    private const val UPDATE_TIME_ESTIMATE = "update_time_estimate"

    @JvmStatic
    fun newInstance(updateTimeEstimate: String) = CardReaderUpdateDialogFragment().apply {
      arguments = Bundle().apply {
        putString(UPDATE_TIME_ESTIMATE, updateTimeEstimate)
      }
    }
  }

  private lateinit var progressIndicator: ProgressBar

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_fragment_card_reader_update, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Null if the fragment was built without newInstance; the value is then passed unchanged as
    // the format argument.
    val timeEstimate = arguments?.getString(UPDATE_TIME_ESTIMATE)

    view.findViewById<TextView>(R.id.card_reader_update_label).apply {
      text = getString(R.string.card_reader_update_progress, timeEstimate)
    }

    progressIndicator = view.findViewById(R.id.card_reader_update_progress)
  }

  fun updateProgressIndicator(progress: Double) {
    // Progress updates may arrive before the view has been created
    if (::progressIndicator.isInitialized) {
      progressIndicator.apply {
        // progress is treated as a fraction of max; for example, 0.42 with max 100 gives 42.0,
        // which rounds to 42.
        setProgress((max * progress).roundToInt())
      }
    }
  }

}
