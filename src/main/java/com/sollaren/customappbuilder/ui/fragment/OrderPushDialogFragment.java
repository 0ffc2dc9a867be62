/*
 * Shows a dialog that cannot be cancelled and sums up a pushed batch of order changes, with one
 * line each for new, updated and removed counts. A line whose count is zero is hidden. newInstance
 * stores the order info and asks AppVisibilityMonitor whether any visible screen cannot save work;
 * if so, the dialog shows only an OK button. The view button asks visible screens to save work,
 * finishes the visible activity unless it is MainActivity, and opens OrderActivity. The ignore or
 * OK button broadcasts an engine version check request and closes the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.att.workforcemanager.R;

import java.util.Locale;

public class OrderPushDialogFragment extends DialogFragment
{
	public static final String	TAG					= "com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment";
	/**
	 * Argument keys written by newInstance and read in onCreateView.
	 */
	private static final String	ORDER_JOB_INFO		= "order_job_info";
	private static final String	SHOW_OK_BUTTON		= "show_ok_button";
	private Resources			res;
	private Context				context;

	@Override
	public void onAttach(Activity context)
	{
		super.onAttach(context);
		this.context = context;
		res = context.getResources();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Back presses and outside taps cannot close the dialog; only its buttons dismiss it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_fragment_order_push, null, false);
		// The no-title feature must be requested before the dialog's content is set, so it is done
		// here, before the dialog is shown.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = getArguments();
		// Arguments come only from newInstance; a fragment built with the bare constructor has no
		// arguments and fails here.
		final OrderJobInfo orderJobInfo = (OrderJobInfo) bundle.getSerializable(ORDER_JOB_INFO);
		boolean showOkButton = bundle.getBoolean(SHOW_OK_BUTTON);

		TextView newLabel = (TextView) rootView.findViewById(R.id.order_push_label_new);
		TextView updatedLabel = (TextView) rootView.findViewById(R.id.order_push_label_updated);
		TextView removedLabel = (TextView) rootView.findViewById(R.id.order_push_label_removed);
		if (orderJobInfo.getNewCount() > 0)
		{
			// Locale.US keeps the count in Western digits whatever the device locale is.
			newLabel.setText(String.format(Locale.US, res.getString(R.string.order_push_new),
					orderJobInfo.getNewCount()));
		} else
		{
			newLabel.setVisibility(View.GONE);
		}

		if (orderJobInfo.getUpdatedCount() > 0)
		{
			updatedLabel.setText(String.format(Locale.US, res.getString(R.string.order_push_updated),
					orderJobInfo.getUpdatedCount()));
		} else
		{
			updatedLabel.setVisibility(View.GONE);
		}

		if (orderJobInfo.getRemovedCount() > 0)
		{
			removedLabel.setText(String.format(Locale.US, res.getString(R.string.order_push_removed),
					orderJobInfo.getRemovedCount()));
		} else
		{
			removedLabel.setVisibility(View.GONE);
		}

		TextView viewButton = (TextView) rootView.findViewById(R.id.order_push_button_view);
		TextView ignoreButton = (TextView) rootView.findViewById(R.id.order_push_button_ignore);
		ViewGroup buttonDivider = (ViewGroup) rootView.findViewById(R.id.order_push_button_divider);
		TextView note1 = (TextView) rootView.findViewById(R.id.order_push_view_note1);
		TextView note2 = (TextView) rootView.findViewById(R.id.order_push_view_note2);
		View bottomDivider = rootView.findViewById(R.id.order_push_bottom_divider);
		if (showOkButton)
		{
		    // OK-only mode hides the view button, its divider, both notes and the bottom divider,
		    // and relabels the ignore button as OK.
		    viewButton.setVisibility(View.GONE);
		    buttonDivider.setVisibility(View.GONE);
			note1.setVisibility(View.GONE);
			note2.setVisibility(View.GONE);
			bottomDivider.setVisibility(View.GONE);
			ignoreButton.setText(R.string.ok);
		} else
		{
			viewButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppVisibilityMonitor appVisibilityMonitor = AppVisibilityMonitor.getInstance();
					if (appVisibilityMonitor.anyVisibleScreenCanSaveWork())
					{
						// The save-work broadcast goes out before the visible activity is
						// finished, so that screen gets the request first.
						Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
					}

					if (!appVisibilityMonitor.isActivityVisible(MainActivity.class))
					{
						appVisibilityMonitor.getVisibleActivity().finish();
					}

					Intent intent = new Intent(context, OrderActivity.class);
					long orderJobId = orderJobInfo.getOrderJobId();
					// An id of -1 leaves out the extra, so OrderActivity starts without a specific
					// order.
					if (orderJobId != -1)
					{
						intent.putExtra("order_job_id", orderJobId);
					}

					context.startActivity(intent);
					dismiss();
				}
			});
		}

		// Attached in both modes, so OK and ignore behave the same.
		ignoreButton.setOnClickListener(v -> {
			Broadcast.send("com.sollaren.customappbuilder.broadcast.CHECK_ORDER_ENGINE_VERSIONS");
			dismiss();
		});

		return rootView;
	}

	public static OrderPushDialogFragment newInstance(OrderJobInfo orderJobInfo)
	{
		OrderPushDialogFragment fragment = new OrderPushDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ORDER_JOB_INFO, orderJobInfo);
		// OK-only mode is decided when the fragment is created, not when it is shown.
		bundle.putBoolean(SHOW_OK_BUTTON, AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork());
		fragment.setArguments(bundle);
		return fragment;
	}
}
