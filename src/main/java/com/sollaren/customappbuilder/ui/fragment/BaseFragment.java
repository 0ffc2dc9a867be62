/*
 * Base class for the app's fragments. It reports resume and pause to AppVisibilityMonitor and
 * remembers the options menu so onStop can close it. It offers helpers that show alert and confirm
 * dialogs targeted at this fragment, and that show or close a single progress dialog found by its
 * tag. localizeTransportStatus maps status strings to localized text.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.att.workforcemanager.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment {

	/**
	 * Static, so every subclass logs under the BaseFragment name.
	 */
	protected static final Logger Log = LoggerFactory.getLogger(BaseFragment.class);

	/**
	 * Set only when the options menu is created; it stays null otherwise, which dismissMenu
	 * checks.
	 */
	private Menu menu;

	public BaseFragment() {
	}

	protected void closeProgressDialog() {
		// This tag must match the one used in showProgressDialog; with no progress dialog present,
		// this does nothing.
		DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");

		if (progress != null) {
			progress.dismiss();
		}
	}

	protected void dismissMenu() {
		if (menu != null) {
			menu.close();
		}
	}

	/**
	 * Uses an exact, case-sensitive match. 'Completed', 'Failed' and 'OK' get their own strings,
	 * and anything else, such as 'completed', falls back to pending. A null status throws
	 * NullPointerException.
	 */
	public String localizeTransportStatus(Resources resources, String transportStatus) {
		int id;
		if(transportStatus.equals("Completed")) {
			id = R.string.completed;
		}
		else if(transportStatus.equals("Failed")) {
			id = R.string.failed;
		}
		else if(transportStatus.equals("OK")) {
			id = R.string.ok;
		}
		else {
			id = R.string.pending;
		}
		return resources.getString(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();

		AppVisibilityMonitor.getInstance().onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppVisibilityMonitor.getInstance().onFragmentResume(this);
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Any open menu is closed when the fragment stops.
		dismissMenu();
	}

	protected void showAlertDialog(final int dialogId, final int messageId, final long tag1, final long tag2) {
		// The resource is resolved here, so the alert always receives the literal-message form.
		showAlertDialog(dialogId, getString(messageId), tag1, tag2);
	}

	protected void showAlertDialog(final int dialogId, final String message, final long tag1, final long tag2) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogId, message, tag1, tag2);
		// Making this fragment the target lets the dialog call back into it when it implements the
		// dialog's Listener.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG);
	}

	protected void showConfirmDialog(final int dialogId, final int messageId, final int positiveButtonId, final int negativeButtonId, final Object tag) {
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(dialogId, messageId, positiveButtonId, negativeButtonId, tag);
		// Same targeting as the alert helpers; every confirm dialog is registered under one shared
		// tag.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
	}

	protected void showConfirmDialog(final int dialogId, final String message, final int positiveButtonId, final int negativeButtonId, final Object tag) {
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(dialogId, message, positiveButtonId, negativeButtonId, tag);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
	}

	protected void showProgressDialog() {
		// Passes -1 in place of a message id.
		showProgressDialog(-1);
	}

	protected void showProgressDialog(final int messageId) {
		DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
		// A new progress dialog is shown only if none is found under the tag, so repeated calls
		// keep a single dialog.
		if (progress == null) {
			ProgressDialogFragment.newInstance(messageId).show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
		}
	}
}
