/*
 * One-button message dialog whose settings travel in the arguments Bundle, so they survive
 * recreation. The factories differ in taking a string resource or a literal message, and in
 * whether they set a button label. onCreate picks the listener, and onCreateDialog builds a
 * non-cancelable dialog whose button reports the dialog id and both tags before dismissing it.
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

public class AlertDialogFragment extends BaseDialogFragment {

	public static final String ALERT_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment";

	/**
	 * Bundle keys shared by the factories and onCreateDialog.
	 */
	private static final String DIALOG_ID = "dialog_id";
	private static final String MESSAGE_ID = "message_id";
	private static final String MESSAGE = "message";
	private static final String BUTTON_ID = "button_id";
	private static final String TAG1 = "tag1";
	private static final String TAG2 = "tag2";

	private Listener listener;

	/**
	 * tag1 and tag2 are not interpreted here; they are handed back unchanged to dialogDismissed.
	 */
	public static AlertDialogFragment newInstance(final int dialogId, final int messageId, final int buttonId, final long tag1, final long tag2) {
		AlertDialogFragment dialog = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putInt(MESSAGE_ID, messageId);
		args.putInt(BUTTON_ID, buttonId);
		args.putLong(TAG1, tag1);
		args.putLong(TAG2, tag2);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Without BUTTON_ID the button keeps the label from the layout.
	 */
	public static AlertDialogFragment newInstance(final int dialogId, final int messageId, final long tag1, final long tag2) {
		AlertDialogFragment dialog = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putInt(MESSAGE_ID, messageId);
		args.putLong(TAG1, tag1);
		args.putLong(TAG2, tag2);
		dialog.setArguments(args);

		return dialog;
	}

	public static AlertDialogFragment newInstance(final int dialogId, final String message, final int buttonId, final long tag1, final long tag2) {
		AlertDialogFragment dialog = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putString(MESSAGE, message);
		args.putInt(BUTTON_ID, buttonId);
		args.putLong(TAG1, tag1);
		args.putLong(TAG2, tag2);
		dialog.setArguments(args);

		return dialog;
	}

	public static AlertDialogFragment newInstance(final int dialogId, final String message, final long tag1, final long tag2) {
		AlertDialogFragment dialog = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dialogId);
		args.putString(MESSAGE, message);
		args.putLong(TAG1, tag1);
		args.putLong(TAG2, tag2);
		dialog.setArguments(args);

		return dialog;
	}

	public interface Listener {
		public void dialogDismissed(final int dialogId, final long tag1, final long tag2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fragment fragment = this.getTargetFragment();
		// A target fragment is used only when it implements Listener. Otherwise the host activity
		// is cast, which throws ClassCastException if it doesn't implement Listener either.
		listener = (fragment != null && (fragment instanceof AlertDialogFragment.Listener)) ? (AlertDialogFragment.Listener) fragment : (AlertDialogFragment.Listener) this.getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int dialogId = args.getInt(DIALOG_ID);
		// Reads 0 when a literal-message factory was used, just as MESSAGE reads null for the
		// resource factories.
		final int messageId = args.getInt(MESSAGE_ID);
		final String message = args.getString(MESSAGE);
		final long tag1 = args.getLong(TAG1);
		final long tag2 = args.getLong(TAG2);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_alert, null);

		TextView messageView = (TextView)view.findViewById(R.id.message);

		TextView okButton = (TextView)view.findViewById(R.id.buttonOK);
		if(args.containsKey(BUTTON_ID)) {
			okButton.setText(args.getInt(BUTTON_ID));
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is notified first, then the dialog closes.
				listener.dialogDismissed(dialogId, tag1, tag2);
				AlertDialogFragment.this.getDialog().dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A non-empty literal message wins; otherwise messageId is resolved. An empty literal
		// leaves messageId at 0, which getString rejects with Resources.NotFoundException.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
		else {
			messageView.setText(getResources().getString(messageId));
		}
		builder.setView(view);

		AlertDialog alert = builder.create();
		// Back presses and outside taps are both blocked, so the button is the only way for the
		// user to close the dialog.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		return alert;
	}
}
