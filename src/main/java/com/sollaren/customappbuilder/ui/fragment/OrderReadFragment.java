/*
 * Shows one order job read-only, loaded by id from the `DataAccess` singleton. It lists the
 * client, type, status, numbers and times, address, contact and phone. It adds an optional map
 * marker and rows built at runtime for the first form page's field values. The id comes from saved
 * state first, then from the arguments. `onAttach` must set `context` and `listener` before
 * `onCreate` reads resources. The map, directions and call buttons start external apps. The status
 * and continue-form buttons hand the order id to the host activity through
 * `OrderActivityListener`. The host may later call `updateOrderStatus` or
 * `setBottomNavBarButtonVisibility`. Fragment lifecycle callbacks are forwarded to the embedded
 * `MapView`.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class OrderReadFragment extends BaseFragment {
    /**
     * Built in `onCreateView` for the current context and used to print the start, end or order
     * date.
     */
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Key used both in the arguments bundle from `newInstance` and in the saved-state bundle from
     * `onSaveInstanceState`.
     */
    public static final String ORDER_JOB_ID = "order_job_id";
    public static final String ORDER_READ_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.OrderReadFragment";
    private IDataAccess dataAccess;
    /**
     * The host activity, cast in `onAttach`; a host that does not implement
     * `OrderActivityListener` fails there with a `ClassCastException`.
     */
    private OrderActivityListener listener;
    /**
     * Set in `onAttach`; `onCreate`, the map callback and the dynamic views all read it.
     */
    private Context context;
    private TextView status;
    private long orderJobId;
    private Resources res;
    private Button statusButton;
    private Button continueFormButton;
    /**
     * Loaded in `onCreateView`; the click handlers and `updateOrderStatus` read or change this
     * same instance.
     */
    private OrderJob orderJob;
    /**
     * Kept so the lifecycle overrides can forward calls to it; null once `onDestroyView` has run.
     */
    private MapView mapView;

    /**
     * The map loads asynchronously, so the body runs later, when the map is ready. It centres the
     * camera on the client's coordinates at zoom 16 and places one default marker titled with the
     * client name. The 40dp top padding moves the map's controls and its centre point down by that
     * amount.
     */
    private void initMap(MapView mapView, final OrderJob order) {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setPadding(0, Utilities.convertDpToPixels(40.0f, context), 0, 0);
                // Initialises the Maps library before `BitmapDescriptorFactory.defaultMarker()` is
                // called below, since that factory needs it.
                MapsInitializer.initialize(context);
                LatLng clientPosition = new LatLng(order.getClient().getLatitude(), order.getClient().getLongitude());
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(clientPosition);
                builder.zoom(16);
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                MarkerOptions marker = new MarkerOptions();
                marker.title(order.getClient().getName());
                marker.position(clientPosition);
                marker.icon(BitmapDescriptorFactory.defaultMarker());
                googleMap.addMarker(marker);
            }
        });
    }

    /**
     * Puts the id in the arguments bundle, so it is still available when the framework recreates
     * the fragment.
     */
    public static OrderReadFragment newInstance(long orderJobId) {
        OrderReadFragment fragment = new OrderReadFragment();
        Bundle args = new Bundle();
        args.putLong(ORDER_JOB_ID, orderJobId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-instantiates fragments through this public no-argument constructor.
     */
    public OrderReadFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        listener = (OrderActivityListener) activity;
    }

    /**
     * Resolves `orderJobId`. Saved state wins over arguments. With neither, the method returns and
     * the id keeps its default of 0, which `onCreateView` still looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataAccess = DataAccess.getInstance();
        // Depends on `context` from `onAttach`, which runs before `onCreate`.
        res = context.getResources();
        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            orderJobId = savedInstanceState.getLong(ORDER_JOB_ID);
        } else if (bundle != null) {
            orderJobId = bundle.getLong(ORDER_JOB_ID);
        } else {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_order_read, container, false);
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(requireContext());

        // Fetched each time the view is created, so it reflects the store at that moment rather
        // than a copy kept across recreation.
        orderJob = dataAccess.getOrderJob(orderJobId);
        mapView = (MapView) rootView.findViewById(R.id.order_read_map_view);
        // `MapView` needs `onCreate` with the saved state before its other lifecycle calls. It is
        // called even when the map is then hidden.
        mapView.onCreate(savedInstanceState);
        // The same coordinate check also decides whether the directions button is shown.
        if (orderJob.getClient().isLatLonValid()) {
            initMap(mapView, orderJob);
        } else {
            mapView.setVisibility(View.GONE);
        }
        View topDivider = rootView.findViewById(R.id.order_read_top_divider);
        topDivider.setBackgroundColor(Utilities.adjustAccentColor(dataAccess.getAccentColor()));
        TextView clientNameRead = (TextView) rootView.findViewById(R.id.order_read_client_name);
        TextView orderTypeRead = (TextView) rootView.findViewById(R.id.order_read_type);
        status = (TextView) rootView.findViewById(R.id.order_read_status);
        TextView orderNumRead = (TextView) rootView.findViewById(R.id.order_read_order_num);

        TextView addressRead = (TextView) rootView.findViewById(R.id.order_read_address);
        TextView contactRead = (TextView) rootView.findViewById(R.id.order_read_contact);
        TextView phoneNumRead = (TextView) rootView.findViewById(R.id.order_read_phone);
        TextView orderStartTime = (TextView) rootView.findViewById(R.id.order_read_order_start_time);
        TextView orderEndTime = (TextView) rootView.findViewById(R.id.order_read_order_end_time);

        clientNameRead.setText(orderJob.getClient().getName());
        orderTypeRead.setText(orderJob.getType());
        status.setText(orderJob.getStatusLabel());

        orderNumRead.setText(orderJob.getNum());

        // The reference number label and value are made visible only when the external id is
        // non-empty; otherwise they keep the layout's own visibility.
        String referenceNumber = orderJob.getExternalId();
        if (!TextUtils.isEmpty(referenceNumber)) {
            TextView referenceNumberRead = (TextView) rootView
                    .findViewById(R.id.order_read_order_reference_number);
            referenceNumberRead.setText(referenceNumber);
            referenceNumberRead.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.order_read_order_reference_number_label).setVisibility(View.VISIBLE);
        }

        // With no start time, the start row is relabelled as the order date and shows
        // `getOrderDate()`, and the end time label and value are hidden.
        DateTime startTime = orderJob.getStartTime();
        if (startTime == null) {
            TextView orderStartTimeLabel = (TextView) rootView
                    .findViewById(R.id.order_read_order_start_time_label);
            orderStartTimeLabel.setText(R.string.order_date);

            orderStartTime.setText(dateTimeFormatter.print(orderJob.getOrderDate()));

            rootView.findViewById(R.id.order_read_order_end_time_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.order_read_order_end_time).setVisibility(View.GONE);
        } else {
            orderStartTime.setText(dateTimeFormatter.print(startTime));
            orderEndTime.setText(dateTimeFormatter.print(orderJob.getEndTimeTime()));
        }

        // An empty or null address is replaced by the `no_address` string rather than hiding the
        // field.
        String address = orderJob.getClient().getAddress();
        if (TextUtils.isEmpty(address)) {
            address = res.getString(R.string.no_address);
        }
        addressRead.setText(address);

        String contactName = orderJob.getClient().getContactName();
        if (!TextUtils.isEmpty(contactName)) {
            contactRead.setText(contactName);
        } else {
            contactRead.setVisibility(View.GONE);
        }

        // Empty or null phone hides both the number text and the call button further down.
        final String phone = orderJob.getClient().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneNumRead.setText(phone);
        } else {   // Hide the phone number field if phone number is blank
            phoneNumRead.setVisibility(View.GONE);
        }

        ViewGroup addressButton = (ViewGroup) rootView.findViewById(R.id.order_read_button_address);

        if (!orderJob.getClient().isLatLonValid()) {
            addressButton.setVisibility(View.GONE);
        } else {
            // Opens driving directions to the client. `Locale.US` forces a decimal point. For
            // example, latitude 40.7128, longitude -74.006 and name "Shop" give
            // "daddr=40.712800,-74.006000 (Shop)"; some locales would otherwise write "40,712800".
            addressButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String uri =
                            String.format(Locale.US,
                                    "http://maps.google.com/maps?&daddr=%f,%f (%s)",
                                    orderJob.getClient().getLatitude(),
                                    orderJob.getClient().getLongitude(),
                                    orderJob.getClient().getName());

                    Intent googleMapIntent =
                            new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // The explicit class targets the Google Maps app. If it is not installed,
                    // `ActivityNotFoundException` triggers a retry with a plain `ACTION_VIEW` for
                    // any handler, and then a toast.
                    googleMapIntent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");

                    try {
                        startActivity(googleMapIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            // Couldn't launch Google Maps App - Attempt to launch a maps app
                            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(mapIntent);
                        } catch (ActivityNotFoundException ee) {
                            // Couldn't launch any mapping application
                            Toast.makeText(getActivity(), R.string.no_maps, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            });
        }

        ViewGroup callButton = (ViewGroup) rootView.findViewById(R.id.order_read_button_phone);
        if (!TextUtils.isEmpty(phone)) {
            // Opens the dialer without placing the call. `resolveActivity` checks for a handler
            // first, so a missing dialer shows a message instead of throwing.
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + orderJob.getClient().getPhone()));

                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Utilities.showMessage(context, getString(R.string.dial_error));
                    }
                }
            });
        } else {
            callButton.setVisibility(View.GONE);
        }

        statusButton = (Button) rootView.findViewById(R.id.order_read_button_status);

        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host activity decides what to show for a status change; this fragment only
                // supplies the id.
                listener.onStatusButtonPressed(orderJob.getOrderJobId());
            }
        });

        continueFormButton =
                (Button) rootView.findViewById(R.id.order_read_button_continue_form);

        continueFormButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the form data status index so the host can resume the form at that point.
                listener.onContinueFormButtonPressed(orderJob.getOrderJobId(),
                        orderJob.getFormDataStatusIndex());
            }
        });

        // Only one of the two bottom buttons shows: status when the order has no form data,
        // continue-form when it has.
        boolean hasFormData = orderJob.hasFormData();
        setBottomNavBarButtonVisibility(hasFormData);

        ViewGroup mainContainer = (ViewGroup) rootView.findViewById(R.id.order_read_main_container);
        // Can be null or have no pages, in which case no field rows are added.
        Form orderForm = dataAccess.getOrderForm(orderJob.getOrderDefinitionId());

        // Id of the last row divider added. 0 means none yet, so the first row is anchored below
        // `order_read_middle_divider_2` and each later row below the previous divider.
        int viewId = 0;

        // Map label to values for fields on page 1
        if (orderForm != null && orderForm.getPages() != null && orderForm.getPages().size() > 0) {
            // Wraps the order's field values in a `FormData` only to use its `findFieldValue`
            // lookup.
            FormData formData = new FormData();
            if (orderJob.getFieldValues() != null) {
                formData.getFieldValues().addAll(orderJob.getFieldValues());
            }
            final List<FormField> fields = orderForm.getFirstPageFields();

            for (FormField field : fields) {
                // Looks up the value by page 1 and the field index, matching the
                // `getFirstPageFields()` list.
                FormFieldData fieldData = formData.findFieldValue(1, field.getIndex());
                // Fields without a value are skipped, except `Label` fields, whose caption is
                // shown as the whole row.
                if (fieldData == null && field.getControlType() != FieldControlType.Label) {
                    continue;
                }
                TextView label = new TextViewRobotoLight(context);
                int nextViewId = Utilities.generateViewId();
                label.setId(nextViewId);
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                label.setTextColor(context.getResources().getColor(R.color.black_90));

                // A `Label` field's caption is its content, so web URLs in it become clickable
                // links.
                if (field.getControlType() == FieldControlType.Label) {
                    label.setAutoLinkMask(Linkify.WEB_URLS);
                    label.setLinksClickable(true);
                }
                label.setText(field.getCaption());

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Builds the vertical chain of rows. For a Text field with a value followed by a
                // `Label` field: label A goes below middle divider 2, data A below label A,
                // divider 1 below data A, label B below divider 1, and divider 2 below label B.
                if (viewId == 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.order_read_middle_divider_2);
                } else {
                    layoutParams.addRule(RelativeLayout.BELOW, viewId);
                }
                layoutParams.bottomMargin = Utilities.convertDpToPixels(5, context);

                int labelId = label.getId();
                mainContainer.addView(label, layoutParams);

                // Holds the id of the row's bottom view: the label itself for `Label` fields, the
                // value view otherwise. The divider is anchored below it.
                int value = labelId;
                if (field.getControlType() != FieldControlType.Label) {
                    TextView data = new TextViewRobotoLight(context);
                    int nextDataId = Utilities.generateViewId();
                    data.setId(nextDataId);
                    data.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                    data.setAutoLinkMask(Linkify.WEB_URLS);
                    data.setLinksClickable(true);
                    // The formatter turns the stored field value into display text according to
                    // the field's definition.
                    String formattedValue = FormFieldDataFormatter.getInstance(context).getFormattedValue(field, fieldData, null);
                    data.setText(formattedValue);
                    value = data.getId();
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = Utilities.convertDpToPixels(10, context);
                    layoutParams.addRule(RelativeLayout.BELOW, label.getId());

                    mainContainer.addView(data, layoutParams);
                }

                // A 2dp-high divider with 10dp above and below. Its id becomes `viewId`, so the
                // next row stacks under it.
                View rowDivider = new View(context);
                rowDivider.setId(Utilities.generateViewId());
                rowDivider.setBackgroundColor(res.getColor(R.color.black_10));
                RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(2, context));
                dividerParams.addRule(RelativeLayout.BELOW, value);
                dividerParams.topMargin = Utilities.convertDpToPixels(10, context);
                dividerParams.bottomMargin = Utilities.convertDpToPixels(10, context);
                viewId = rowDivider.getId();
                mainContainer.addView(rowDivider, dividerParams);
            }
        }

        final ViewGroup orderReadBottomNavBar = (ViewGroup) rootView.findViewById(R.id.order_read_bottom_nav_bar);

        // The bottom bar's height is 0 until layout has run, so the padding is set in a posted
        // runnable after the first layout. The container gets bottom padding equal to that height.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                mainContainer.setPadding(0, 0, 0, orderReadBottomNavBar.getHeight());
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in `onCreate`, where saved state takes priority over the arguments.
        outState.putLong(ORDER_JOB_ID, orderJobId);
    }

    /**
     * Callable by the host after form data changes. The null checks cover calls made before
     * `onCreateView` has assigned the buttons.
     */
    public void setBottomNavBarButtonVisibility(boolean hasFormData) {
        if (statusButton != null) {
            statusButton.setVisibility(!hasFormData ? View.VISIBLE : View.GONE);
        }
        if (continueFormButton != null) {
            continueFormButton.setVisibility(!hasFormData ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Updates both the cached `orderJob` label and the status text. Requires the view to exist,
     * because `status` is assigned in `onCreateView`.
     */
    public void updateOrderStatus(OrderStatus orderStatus) {
        orderJob.setStatusLabel(orderStatus.getLabel());
        status.setText(orderStatus.getLabel());

    }
}
