/*
 * Two-button confirmation dialog whose settings travel in the arguments Bundle. The factories take
 * a string resource or a literal message, optional button labels and an optional Serializable tag.
 * onCreate picks the listener, and onCreateDialog builds a non-cancelable dialog. Its buttons call
 * dialogPositive or dialogNegative with the dialog id and tag, then dismiss the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.att.workforcemanager.R;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {

	public static final String CONFIRM_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment";

	/**
	 * Bundle keys shared by the factories and onCreateDialog.
	 */
	private static final String DIALOG_ID = "dialog_id";
	private static final String MESSAGE_ID = "message_id";
	private static final String MESSAGE = "message";
	private static final String POSITIVE_BUTTON_ID = "positive_button_id";
	private static final String NEGATIVE_BUTTON_ID = "negative_button_id";
	private static final String TAG = "tag";

	private Listener listener;

	/**
	 * The tag must implement Serializable, or the cast throws ClassCastException; a null tag is
	 * simply not stored.
	 */
	public static ConfirmDialogFragment newInstance(final int dialogId, final int messageId, final int positiveButtonId, final int negativeButtonId, final Object tag) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putInt(MESSAGE_ID, messageId);
		args.putInt(POSITIVE_BUTTON_ID, positiveButtonId);
		args.putInt(NEGATIVE_BUTTON_ID, negativeButtonId);
		if(tag != null) {
			args.putSerializable(TAG, (Serializable)tag);
		}
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Without button ids, both buttons keep the labels from the layout.
	 */
	public static ConfirmDialogFragment newInstance(final int dialogId, final int messageId, final Object tag) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putInt(MESSAGE_ID, messageId);
		if(tag != null) {
			args.putSerializable(TAG, (Serializable)tag);
		}
		dialog.setArguments(args);

		return dialog;
	}

	public static ConfirmDialogFragment newInstance(final int dialogId, final String message, final int positiveButtonId, final int negativeButtonId, final Object tag) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putString(MESSAGE, message);
		args.putInt(POSITIVE_BUTTON_ID, positiveButtonId);
		args.putInt(NEGATIVE_BUTTON_ID, negativeButtonId);
		if(tag != null) {
			args.putSerializable(TAG, (Serializable)tag);
		}
		dialog.setArguments(args);

		return dialog;
	}

	public static ConfirmDialogFragment newInstance(final int dialogId, final String message, final Object tag) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putString(MESSAGE, message);
		if(tag != null) {
			args.putSerializable(TAG, (Serializable)tag);
		}
		dialog.setArguments(args);

		return dialog;
	}

	public interface Listener {
		public void dialogPositive(final int dialogId, final Object tag);
		public void dialogNegative(final int dialogId, final Object tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fragment fragment = this.getTargetFragment();
		// A target fragment wins only if it implements Listener. Otherwise the host activity is
		// cast, which throws ClassCastException if the activity doesn't implement Listener.
		listener = (fragment != null && fragment instanceof Listener) ? (Listener) fragment : (Listener) this.getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int dialogId = args.getInt(DIALOG_ID);
		final int messageId = args.getInt(MESSAGE_ID);
		final String message = args.getString(MESSAGE);
		// An absent tag reads back as null, matching a null tag given to a factory.
		final Object tag = args.containsKey(TAG) ? args.getSerializable(TAG) : null;

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_confirm, null);

		TextView messageView = (TextView)view.findViewById(R.id.message);

		TextView positiveButton = (TextView)view.findViewById(R.id.buttonPositive);
		// Labels are replaced only when an id was stored, since getInt would return 0 for an
		// absent key and setText would reject it.
		if(args.containsKey(POSITIVE_BUTTON_ID)) {
			positiveButton.setText(args.getInt(POSITIVE_BUTTON_ID));
		}
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before the dialog is dismissed; each button reaches exactly
				// one of the two listener methods.
				listener.dialogPositive(dialogId, tag);
				ConfirmDialogFragment.this.getDialog().dismiss();
			}
		});

		TextView negativeButton = (TextView)view.findViewById(R.id.buttonNegative);
		if(args.containsKey(NEGATIVE_BUTTON_ID)) {
			negativeButton.setText(args.getInt(NEGATIVE_BUTTON_ID));
		}
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dialogNegative(dialogId, tag);
				ConfirmDialogFragment.this.getDialog().dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A non-empty literal message wins; otherwise messageId is resolved. An absent id reads 0,
		// which getString rejects with Resources.NotFoundException.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
		else {
			messageView.setText(getResources().getString(messageId));
		}
		builder.setView(view);

		AlertDialog alert = builder.create();
		// With back presses and outside taps blocked, the user can leave only by choosing a
		// button, so closing the dialog always runs one of the two callbacks.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		return alert;
	}
}
