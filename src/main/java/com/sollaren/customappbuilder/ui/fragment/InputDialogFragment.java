/*
 * Shows a single-line input dialog whose hint comes either from a string resource id or from a
 * literal message, and reports the outcome to the host activity. Each factory stores a
 * caller-chosen dialog id so that the activity, which must implement InputDialogInterface, can
 * tell which dialog answered. OK passes the id and the typed text to dialogOk, and Cancel passes
 * the id to dialogCancel.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.sollaren.customappbuilder.ui.activity.InputDialogInterface;
import com.att.workforcemanager.R;

public class InputDialogFragment extends BaseDialogFragment {

    public static final String INPUT_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment";

    /**
     * Argument keys; MESSAGE_ID or MESSAGE is set depending on which newInstance built the
     * fragment, never both.
     */
    private static final String DIALOG_ID = "dialog_id";

    private static final String MESSAGE_ID = "message_id";

    private static final String MESSAGE = "message";

    public static InputDialogFragment newInstance(int dialogId, int messageId) {
        InputDialogFragment f = new InputDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);

        f.setArguments(args);

        return f;
    }

    public static InputDialogFragment newInstance(int dialogId, String message) {
        InputDialogFragment f = new InputDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogId = args.getInt(DIALOG_ID);
        // Missing keys read as defaults: the id is 0 when the message variant was used, and the
        // message is null when the id variant was used.
        final int messageId = args.getInt(MESSAGE_ID);
        String message = args.getString(MESSAGE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_single_input, null);

        final EditText inputField = (EditText) view.findViewById(R.id.fragment_dialog_input);

        // A non-empty message takes precedence; otherwise the hint comes from the resource id.
        if (TextUtils.isEmpty(message)) {
            inputField.setHint(messageId);
        } else {
            inputField.setHint(message);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The activity is looked up at click time rather than stored, so the activity
                // attached at that moment receives the result.
                InputDialogInterface inputDialogActivity = (InputDialogInterface) getActivity();
                inputDialogActivity.dialogOk(dialogId, inputField.getText().toString());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                InputDialogInterface inputDialogActivity = (InputDialogInterface) getActivity();
                inputDialogActivity.dialogCancel(dialogId);
            }
        }).create();

        // The dialog ignores back-press cancellation and taps outside it, leaving OK and Cancel as
        // the ways to close it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }
}
