/*
 * Shows a read-only detail screen for one stored submission-history record, found by an id carried
 * in the fragment arguments. newInstance puts the id into a Bundle. onAttach keeps the host
 * activity as context. onCreate reads the id and gets the data access singleton. onCreateView then
 * loads the record, fills four summary lines according to its module type, shows the sent data,
 * and reveals the status-check URL and error rows only for a failed record. The callbacks must run
 * in this order, since each uses fields set by the one before.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivityInterface;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class SubmissionHistoryReadFragment extends BaseFragment
{
    /**
     * newInstance stores the record id under this key and onCreate reads it back, so both must use
     * the same key.
     */
    private static final String ITEM_ID = "item_id";

    public static final String SUBMISSION_HISTORY_READ_FRAGMENT_TAG =
            "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment";
    private SubmissionHistoryActivityInterface listener;
    private IDataAccess da;
    private Context context;
    private Resources res;
    private long itemId;
    /**
     * Assigned in onCreateView before any timestamp is printed.
     */
    private DateTimeFormatter dateTimeFormatter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With false, this fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement SubmissionHistoryActivityInterface, or this cast throws
        // ClassCastException during attach.
        listener = (SubmissionHistoryActivityInterface)this.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        // context is already set here because onAttach runs before onCreate.
        res = context.getResources();
        // The arguments come from newInstance; if the key were absent, getLong would return 0.
        itemId = getArguments().getLong(ITEM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_submission_history_read, container, false);

        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(requireContext());

        SubmissionHistoryItem item = da.getSubmissionHistoryItemById(itemId);
        // When no record matches the id, the user sees an error message and the fragment pops
        // itself off the back stack, returning null so no view is inflated into the container.
        if (item == null)
        {
            Utilities.showMessage(getActivity(), getString(R.string.submission_history_error));
            getFragmentManager().popBackStack();
            return null;
        }

        TextView line1 = rootView.findViewById(R.id.submission_history_read_line_one);
        TextView line2 = rootView.findViewById(R.id.submission_history_read_line_two);
        TextView line3 = rootView.findViewById(R.id.submission_history_read_line_three);
        TextView line4 = rootView.findViewById(R.id.submission_history_read_line_four);
        TextView sent = rootView.findViewById(R.id.submission_history_read_sent);
        ViewGroup separator2 = rootView.findViewById(R.id.submission_history_read_separator_2);
        TextView statusCheckUrl = rootView.findViewById(R.id.submission_history_read_status_check_url);
        ViewGroup separator3 = rootView.findViewById(R.id.submission_history_read_separator_3);
        TextView statusError = rootView.findViewById(R.id.submission_history_read_status_error);

        Resources res = context.getResources();

        // Form and TimeKeeping differ only in the label on line one; both show the name on line
        // two, hide line three and print the status timestamp.
        if (item.getModuleType() == ModuleType.Form)
        {
            line1.setText(res.getString(R.string.form));
            line2.setText(item.getName());
            line4.setText(dateTimeFormatter.print(item.getStatusTimestamp()));
            line2.setVisibility(View.VISIBLE);
            line3.setVisibility(View.GONE);
        }
        else if (item.getModuleType() == ModuleType.TimeKeeping)
        {
            line1.setText(res.getString(R.string.timekeeping));
            line2.setText(item.getName());
            line4.setText(dateTimeFormatter.print(item.getStatusTimestamp()));
            line2.setVisibility(View.VISIBLE);
            line3.setVisibility(View.GONE);
        }
        else if (item.getModuleType() == ModuleType.Dispatching)
        {
            // Extra info is optional, and when present it is cast to OrderExtraInfo for
            // dispatching records.
            OrderExtraInfo extra = null;
            if (item.getExtraInfo() != null)
                extra = (OrderExtraInfo)item.getExtraInfo();

            // For a name "A12" and job number "7" the text is the dispatch and order labels
            // followed by "A12 #7"; with no extra info it ends in a bare "#".
            String line1Text = String.format(Locale.US, "%s %s %s #%s",
                              res.getString(R.string.dispatch),
                              res.getString(R.string.order),
                              item.getName(),
                              extra != null ? extra.getJobNumber() : "");

            line1.setText(line1Text);

            // Lines two and three share one visibility, so both are shown only when order details
            // exist.
            int visibility = View.GONE;
            if (extra != null)
            {
                line2.setText(extra.getCustomerName());
                line3.setText(extra.getStatus());
                visibility = View.VISIBLE;
            }

            line2.setVisibility(visibility);
            line3.setVisibility(visibility);

            line4.setText(dateTimeFormatter.print(item.getStatusTimestamp()));
        }
        else if (item.getModuleType() == ModuleType.FormRouting)
        {
            TransferExtraInfo extra = null;
            if (item.getExtraInfo() != null)
                extra = (TransferExtraInfo)item.getExtraInfo();

            line1.setText(res.getString(R.string.transfer));

            // Without extra info, lines two and three keep whatever visibility the layout gives
            // them.
            if (extra != null)
            {
                line2.setText(extra.getActionLabel());
                line2.setVisibility(View.VISIBLE);
                line3.setText(item.getName());
                line3.setVisibility(View.VISIBLE);
            }

            // Unlike the other module types, transfers show the created timestamp instead of the
            // status timestamp.
            line4.setText(dateTimeFormatter.print(item.getCreatedTimestamp()));
        }

        // A module type matched by none of the branches above leaves the four lines as the layout
        // defines them, but the sent data is shown for every record.
        sent.setText(item.getData());

        // The match is exact and case-sensitive; any other status leaves the URL, error and
        // separator rows as the layout defines them.
        if (item.getStatus().equals("Failed"))
        {
            statusCheckUrl.setText(item.getStatusCheckUrl());
            statusError.setText(item.getStatusError());
            statusCheckUrl.setVisibility(View.VISIBLE);
            statusError.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);
            separator3.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Keeping the id in the arguments Bundle lets it survive recreation of the fragment, when
     * onCreate reads it again.
     */
    public static SubmissionHistoryReadFragment newInstance(long itemId)
    {
        SubmissionHistoryReadFragment fragment = new SubmissionHistoryReadFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(ITEM_ID, itemId);
        fragment.setArguments(arguments);

        return fragment;
    }
}
