/*
 * Builds a dialog that shows a caller-supplied message above buttons that act on debug data. The
 * message goes into the arguments bundle in newInstance and is read back in onCreateDialog. One
 * button calls DataAccess.sendDebugData. Another uses copyDebugFileFromInternalToExternal to copy
 * the zipped debug log from the internal log directory to the external one. A third button, wired
 * only when BuildConfigUtils.isCabInternal() is true, calls sendDebugData with a different mode
 * argument. Each click reports its result through Utilities.showMessage.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.crash.report.core.CrashReporter;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DebugDialogFragment extends BaseDialogFragment {

	public static final String DEBUG_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment";
	private static final String MESSAGE = "message";

	/**
	 * Returns the copy's absolute path so the caller can show where the file went. If the source
	 * zip is missing, it throws a FileNotFoundException whose message is already the localized
	 * debug_file_not_found text. The external directory is created first if it does not exist, so
	 * copyFile has a parent to write into.
	 */
	private String copyDebugFileFromInternalToExternal() throws IOException {
		File internalDiskDebug = new File(LogFileLayout.getLogStorageDir(getContext()), LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);
		if (!internalDiskDebug.exists()) {
			throw new FileNotFoundException(getString(R.string.debug_file_not_found, internalDiskDebug.getAbsolutePath()));
		}
		File externalDiskDebugDir = new File(LogFileLayout.getExternalLogStorageDir(getContext()));
		if (!externalDiskDebugDir.exists()) {
			externalDiskDebugDir.mkdir();
		}
		File externalDiskDebug = new File(externalDiskDebugDir, LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);
		Utilities.copyFile(internalDiskDebug, externalDiskDebug);

		return externalDiskDebug.getAbsolutePath();
	}

	/**
	 * @return a new instance of DebugDialogFragment, adding the parameters into a bundle and setting them as arguments.
	 */
	public static DebugDialogFragment newInstance(String message) {
		DebugDialogFragment dialogFragment = new DebugDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Precondition: the fragment was built through newInstance, so the arguments bundle exists
		// and holds the message under MESSAGE.
		String message = getArguments().getString(MESSAGE);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// A null parent is passed because the AlertDialog supplies the container later through
		// setView.
		View dialogView = inflater.inflate(R.layout.dialog_fragment_debug, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.message);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		textView.setText(message);
		// Captured once as final so the anonymous click listeners below can refer to it.
		final Activity activity = getActivity();

		dialogView.findViewById(R.id.debug_dialog_send_debug).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// FileExistsException gets its own message and is not logged. Every other
					// IOException shows its detail and is sent to CrashReporter.
					DataAccess.getInstance().sendDebugData(activity, 1, false);
					Utilities.showMessage(activity, getString(R.string.debug_sent));
				} catch (FileExistsException e) {
					Utilities.showMessage(activity, getString(R.string.debug_sending_error));
				} catch (IOException e) {
					Utilities.showMessage(activity, getString(R.string.debug_sent_error) + ": " + e.getMessage());
					CrashReporter.handler.handleNonFatal(e);
				}
			}
		});

		dialogView.findViewById(R.id.debug_dialog_copy_debug).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String externalDiskDebug = copyDebugFileFromInternalToExternal();
					Utilities.showMessage(activity, getString(R.string.debug_file_copied, externalDiskDebug));
				} catch (FileNotFoundException e) {
					Utilities.showMessage(activity, e.getMessage());
				} catch (IOException e) {
					Utilities.showMessage(activity, getString(R.string.debug_file_copy_error, e.getMessage()));
				}
			}
		});

		// If it's CAB Internal then display the button to send the database.

		if (BuildConfigUtils.isCabInternal()) {
			// Only this branch makes the button visible and attaches a listener. In other builds
			// the button keeps the visibility declared in the layout.
			dialogView.findViewById(R.id.debug_dialog_send_database).setVisibility(View.VISIBLE);

			dialogView.findViewById(R.id.debug_dialog_send_database).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						DataAccess.getInstance().sendDebugData(getActivity(), 2, false);
						Utilities.showMessage(activity, getString(R.string.database_sent));
					} catch (FileExistsException e) {
						Utilities.showMessage(activity, getString(R.string.database_sending_error));
					} catch (IOException e) {
						Utilities.showMessage(activity, getString(R.string.database_sent_error) + ": " + e.getMessage());
						CrashReporter.handler.handleNonFatal(e);
					}
				}
			});
		}

		// No title or builder buttons are set, so every action comes from the inflated layout's
		// own buttons, and none of the click handlers closes the dialog.
		dialogBuilder.setView(dialogView);
		return dialogBuilder.create();
	}
}
