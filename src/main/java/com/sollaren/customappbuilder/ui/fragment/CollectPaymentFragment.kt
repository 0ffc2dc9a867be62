/*
 * Screen that shows a payment amount, takes an optional receipt email, and sends the user on to
 * either card reader payment or manual card entry. The amount, currency and entity data come in
 * through navigation arguments and go unchanged, plus the email, to whichever destination the user
 * picks. Each forward step first hides the keyboard and validates the email. A blank email passes
 * validation and is sent as null. The buttons and divider use the configured button color, and the
 * options menu can go back or overwrite the stored card reader serial number.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar

class CollectPaymentFragment : BaseFragment(), NavigationBarView.OnItemSelectedListener {
  private val args: CollectPaymentFragmentArgs by navArgs()

  /**
   * Passes an empty email, since the field is optional. A non-empty email that
   * Utilities.isEmailValid rejects shows a snackbar on the given view and returns false, which
   * stops navigation.
   */
  private fun validateEmail(email: String, view: View): Boolean {
    var validationResult = true
    if (!TextUtils.isEmpty(email) && !Utilities.isEmailValid(email)) {
      Snackbar.make(view, R.string.invalid_email, Snackbar.LENGTH_SHORT).show()
      validationResult = false
    }
    return validationResult
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
    // this fragment.
    setHasOptionsMenu(true)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.menu_collect_payment_kebab, menu)
  }

  /**
   * Called for the bottom navigation bar. Only the cancel item is handled, by popping the back
   * stack; returning false for other items leaves them unselected.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.collect_payment_cancel_menu_item) {
      findNavController().popBackStack()
      return true
    }
    return false
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        findNavController().popBackStack()
        true
      }
      R.id.collect_payment_clear_reader_menu_item -> {
        // Overwrites the saved card reader serial number with an empty string, then confirms with
        // a snackbar.
        DataAccess.getInstance().saveCardReaderSerialNumber("")
        Snackbar.make(requireView(), getString(R.string.preferred_card_reader_cleared), Snackbar.LENGTH_SHORT).show()
        true
      }
      else -> {
        super.onOptionsItemSelected(item)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_collect_payment, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Color.parseColor throws IllegalArgumentException if the configured string is not a color it
    // can parse. The text color is picked for contrast: white on a dark button, black otherwise.
    val buttonColor = Color.parseColor(DataAccess.getInstance().getButtonColor())
    val textColor = if (Utilities.isDarkColor(buttonColor)) Color.WHITE else Color.BLACK

    view.findViewById<FrameLayout>(R.id.collect_payment_divider1).setBackgroundColor(buttonColor)

    val emailEditText: EditText = view.findViewById(R.id.collect_payment_email)

    view.findViewById<TextView>(R.id.collect_payment_amount).text = args.amountFormatted

    view.findViewById<Button>(R.id.collect_payment_card_reader_button).apply {
      setTextColor(textColor)
      setBackgroundColor(buttonColor)
      setOnClickListener {
        Utilities.hideKeyboard(requireContext(), emailEditText)
        val email = emailEditText.text.toString()
        // Navigates only when validation passes; on failure the snackbar has already been shown
        // and the user stays here.
        if (validateEmail(email, view)) {
          val action = CollectPaymentFragmentDirections.actionToCardReaderStatus(
            args.amountInt,
            args.amountFormatted,
            args.currencyCode,
            args.entityType,
            args.entityId,
            email.ifBlank { null })
          findNavController().navigate(action)
        }
      }
    }

    // Same flow as the card reader button, with the same arguments, but it leads to manual card
    // entry.
    view.findViewById<Button>(R.id.collect_payment_manual_enter_button).apply {
      setTextColor(textColor)
      setBackgroundColor(buttonColor)
      setOnClickListener {
        Utilities.hideKeyboard(requireContext(), emailEditText)
        val email = emailEditText.text.toString()
        if (validateEmail(email, view)) {
          val action = CollectPaymentFragmentDirections.actionToManualPayment(
            args.amountInt,
            args.amountFormatted,
            args.currencyCode,
            args.entityType,
            args.entityId,
            email.ifBlank { null })
          findNavController().navigate(action)
        }
      }
    }

    // The safe call lets a layout without the bottom bar work; when the bar exists, this fragment
    // receives its item selections.
    view.findViewById<BottomNavigationView>(R.id.collect_payment_bottom_nav_bar)?.let {
      it.setOnItemSelectedListener(this)
    }
  }

}
