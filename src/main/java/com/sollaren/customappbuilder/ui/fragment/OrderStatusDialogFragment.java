/*
 * Non-cancelable dialog that shows an order job's current status and lists the statuses it may
 * move to next. Tapping a row records the choice in `selectedOrderStatus` and highlights it
 * through the adapter. Save dismisses the dialog and reports the order id and choice to the host
 * through `OrderActivityListener.onStatusSelected`; with no choice it shows a toast instead.
 * Cancel dismisses the dialog and calls `onStatusCancelled`.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.att.workforcemanager.R;

import java.util.List;

public class OrderStatusDialogFragment extends BaseDialogFragment {
    public static final String ORDER_STATUS_DIALOG_FRAGMENT_TAG =
            "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment";
    /**
     * Key for the order id in the arguments bundle, read back in `onCreateView`.
     */
    private static final String ORDER_JOB_ID = "order_job_id";
    /**
     * Null until a row is tapped; Save checks it.
     */
    private OrderStatus selectedOrderStatus;
    private ListView listView;

    public static OrderStatusDialogFragment newInstance(long orderJobId) {
        OrderStatusDialogFragment frag = new OrderStatusDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ORDER_JOB_ID, orderJobId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_order_status, null, false);
        listView = (ListView) view.findViewById(R.id.order_status_list);

        // Removing the title must happen before the window content is installed, which is still
        // true during `onCreateView`.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final long orderJobId = getArguments().getLong(ORDER_JOB_ID);
        // Back presses and outside touches do not close the dialog, so only Save or Cancel ends it
        // and notifies the host.
        this.setCancelable(false);

        TextView orderStatusLabel = (TextView) view.findViewById(R.id.order_status_label);
        TextView orderStatusValue = (TextView) view.findViewById(R.id.order_status_value);

        IDataAccess dataAccess = DataAccess.getInstance();
        OrderJob orderJob = dataAccess.getOrderJob(orderJobId);
        orderStatusLabel.setText(R.string.current_status);
        orderStatusValue.setText(orderJob.getStatusLabel());

        // The choices depend on the order definition and the current status; an empty list leaves
        // Save unable to proceed.
        List<OrderStatus> orderStatusList = dataAccess.getNextOrderStatusList(orderJob.getOrderDefinitionId(), orderJob.getStatus());
        final CustomSimpleListAdapter<OrderStatus> adapter = new CustomSimpleListAdapter<>(getActivity(), orderStatusList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the list view and passes the position to the adapter, so the
                // stored choice and the highlighted row stay in step.
                selectedOrderStatus = (OrderStatus) listView.getItemAtPosition(position);
                adapter.setSelectedIndex(position);
            }
        });

        Button orderStatusListButtonCancel = (Button) view.findViewById(R.id.order_status_list_button_cancel);
        orderStatusListButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is notified only after `dismiss()`, in both the Cancel and Save
                // handlers.
                dismiss();
                OrderActivityListener listener = (OrderActivityListener) getActivity();
                listener.onStatusCancelled();
            }
        });

        Button orderStatusListButtonSave = (Button) view.findViewById(R.id.order_status_list_button_save);
        orderStatusListButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedOrderStatus != null) {
                    dismiss();
                    OrderActivityListener listener = (OrderActivityListener) getActivity();
                    listener.onStatusSelected(orderJobId, selectedOrderStatus);
                } else {
                    Toast.makeText(getActivity(), R.string.no_status_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }
}
