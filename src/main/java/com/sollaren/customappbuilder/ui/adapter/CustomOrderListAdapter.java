/*
 * Backs a list of orders: updateList copies the given orders into a master list and a displayed
 * list, and getView binds each displayed order into a recycled row, coloring it by sync status and
 * showing a date separator above the first order of each day. The filter matches a lowercased
 * search string against the joined text fields of each master order and replaces the displayed
 * list, or restores the master list when the search is empty. updateDistance rewrites the distance
 * text on the master orders from a device location. cellStates caches each position's separator
 * decision and is recreated whenever the displayed list is replaced.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomOrderListAdapter extends BaseAdapter implements Filterable {
    private static final Logger Log;

    /**
     * Codes stored in cellStates; STATE_UNKNOWN is zero so every slot of a freshly created int
     * array starts unknown and is worked out on first bind.
     */
    private static final int STATE_REGULAR_CELL = 2;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_UNKNOWN = 0;

    private Context context;
    private Resources res;
    private List<OrderJob> orders;
    private List<OrderJob> filteredOrders;
    private OrderFilter orderFilter;
    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter dateFormatter;
    private int textColorDark;
    private int textColorLight;
    private int syncStatusColorGreen;
    private int syncStatusColorRed;
    private int syncStatusColorBlue;
    private int syncStatusColorTransparent;
    private String noAddressMessage;
    /**
     * Parallel to filteredOrders, one slot per displayed position; it stays null until updateList
     * or publishResults creates it.
     */
    private int[] cellStates;

    static {
        Log = LoggerFactory.getLogger(CustomOrderListAdapter.class);
    }

    /**
     * Resolves formatters, colors and the no-address text once so getView does no resource lookups
     * per row; both lists start empty, so getCount is 0 until updateList runs.
     */
    public CustomOrderListAdapter(Context context) {
        this.context = context;
        this.timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
        this.dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
        this.res = context.getResources();
        this.orders = new ArrayList<OrderJob>();
        this.filteredOrders = new ArrayList<OrderJob>();
        this.orderFilter = new OrderFilter();

        this.textColorDark = this.res.getColor(R.color.black_100);
        this.textColorLight = this.res.getColor(R.color.black_50);
        this.syncStatusColorGreen = this.res.getColor(R.color.orders_list_row_sync_status_green);
        this.syncStatusColorRed = this.res.getColor(R.color.orders_list_row_sync_status_red);
        this.syncStatusColorBlue = this.res.getColor(R.color.orders_list_row_sync_status_blue);
        this.syncStatusColorTransparent = this.res.getColor(R.color.transparent);

        this.noAddressMessage = this.res.getString(R.string.no_address);
    }

    @Override
    public int getCount() {
        return filteredOrders.size();
    }

    @Override
    public Filter getFilter() {
        return orderFilter;
    }

    @Override
    public Object getItem(int position) {
        return filteredOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the order itself rather than its position, so an order keeps the same
        // id when filtering moves it.
        OrderJob order = (OrderJob) getItem(position);
        return order.getOrderJobId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        // Inflates and looks up child views only when there is no recycled row; the holder is
        // stored as the view's tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_order, null);
            holder.separator = (TextView) view.findViewById(R.id.list_row_orders_separator);
            holder.syncStatusColor = view.findViewById(R.id.list_row_orders_sync_status_color);
            holder.clientName = (TextView) view.findViewById(R.id.list_row_orders_client_name);
            holder.status = (TextView) view.findViewById(R.id.list_row_orders_status);
            holder.streetAddress = (TextView) view.findViewById(R.id.list_row_orders_street_address);
            holder.time = (TextView) view.findViewById(R.id.list_row_orders_time);
            holder.distance = (TextView) view.findViewById(R.id.list_row_orders_distance);
            holder.cityStatePostalCode = (TextView) view.findViewById(R.id.list_row_orders_city_state_postal_code);
            holder.type = (TextView) view.findViewById(R.id.list_row_orders_type);
            holder.distanceUnits = (TextView) view.findViewById(R.id.list_row_orders_distance_units);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        OrderJob order = (OrderJob) getItem(position);

        if (order != null) {
            holder.clientName.setText(order.getClient().getName());

            String streetAddress = order.getClient().getStreetAddress();
            // A null or empty street address shows the no-address message instead of a blank line.
            if (TextUtils.isEmpty(streetAddress)) {
                streetAddress = noAddressMessage;
            }

            holder.streetAddress.setText(streetAddress);

            DateTime startTime = order.getStartTime();

            // Orders without a start time show the time of their order date.
            if (startTime == null) {
                holder.time.setText(timeFormatter.print(order.getOrderDate()));
            } else {
                holder.time.setText(timeFormatter.print(startTime));
            }

            holder.distance.setText(order.getDistance());
            holder.cityStatePostalCode.setText(order.getClient().getCityStatePostalCode());
            holder.type.setText(order.getType());
            holder.distanceUnits.setText(order.getDistanceUnits());

            // New, Updated and Removed get a colored stripe, a fixed label and dark text; any
            // other status gets a transparent stripe, the order's own label and light text. Every
            // branch sets all four properties because a recycled row would otherwise keep the
            // colors of the order it showed before.
            switch (order.getSyncStatus()) {
                case New:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorGreen);
                    holder.status.setText(R.string.dispatched);
                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                case Updated:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorBlue);
                    holder.status.setText(R.string.updated);
                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                case Removed:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorRed);
                    holder.status.setText(R.string.removed);
                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                default:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorTransparent);
                    holder.status.setText(order.getStatusLabel());
                    holder.clientName.setTextColor(textColorLight);
                    holder.status.setTextColor(textColorLight);
                    break;
            }
        }

        boolean isSectionedCell;
        int state = cellStates[position];

        // A position starts a section when it is first or its order date falls on a different day
        // of year than the previous displayed order; for days 45, 45, 46 the states become
        // sectioned, regular, sectioned. The result is cached so later binds of the same position
        // skip the comparison.
        switch (state) {
            case STATE_SECTIONED_CELL:
                isSectionedCell = true;
                break;
            case STATE_REGULAR_CELL:
                isSectionedCell = false;
                break;
            case STATE_UNKNOWN:
            default:
                isSectionedCell = position == 0
                        || filteredOrders.get(position - 1).getOrderDate().getDayOfYear() != order.getOrderDate().getDayOfYear();
                cellStates[position] = isSectionedCell ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
        }

        // The separator reads "today" when the order date matches the current year and day of
        // year, and otherwise shows the short date.
        if (isSectionedCell) {
            DateTime now = DateTime.now();

            // "Today" is decided by year and day of year.
            if (now.getYear() == order.getOrderDate().getYear()
                    && now.getDayOfYear() == order.getOrderDate().getDayOfYear()) {
                holder.separator.setText(R.string.today);
            } else {
                holder.separator.setText(dateFormatter.print(order.getOrderDate()));
            }

            holder.separator.setVisibility(View.VISIBLE);
        } else {
            // Hiding the separator matters for recycled rows that showed one for an earlier
            // position.
            holder.separator.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Updates the distances using the current location
     *
     * @param location The current location.
     */
    public void updateDistance(Location location) {
        // Walks the master list, not the displayed one; the filter puts the same OrderJob objects
        // into filteredOrders, so visible rows pick up the new values. Orders whose client
        // coordinates are invalid keep their previous distance.
        Log.debug("updateDistance(): {}", SanitizedLocationUtility.toString(location));
        // One Location is reused, its coordinates overwritten for each order.
        Location orderLocation = new Location("");

        for (OrderJob order : orders) {
            if (order.getClient().isLatLonValid()) {
                orderLocation.setLatitude(order.getClient().getLatitude());
                orderLocation.setLongitude(order.getClient().getLongitude());
                final double meters = location.distanceTo(orderLocation);
                double distance;
                // Units follow the default locale's country: miles when it is the US, kilometers
                // otherwise.
                boolean isUS = Locale.getDefault().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
                Resources resources = context.getResources();
                String distanceUnits;

                if (isUS) {
                    // Converting m to miles
                    final double miles = Utilities.metersToFeet(meters) / 5280.0;
                    distance = miles;
                    distanceUnits = resources.getString(R.string.miles);
                } else {
                    // Converting m to km
                    final double kilometers = meters / 1000d;
                    distance = kilometers;
                    distanceUnits = resources.getString(R.string.kilometers);
                }

                order.setDistanceUnits(distanceUnits);
                // Locale.US keeps a period as the decimal mark whatever the device locale, with
                // one decimal place.
                order.setDistance(String.format(Locale.US, "%.1f", distance));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Copies the caller's list so later changes to it do not reach the adapter, and resets any
     * filter: every order is displayed and every cell state is unknown.
     */
    public void updateList(List<OrderJob> orders) {
        this.orders = new ArrayList<OrderJob>(orders);
        this.filteredOrders = new ArrayList<OrderJob>(orders);
        this.cellStates = orders == null ? null : new int[orders.size()];
        this.notifyDataSetChanged();
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread.
     */
    private class OrderFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String compare = constraint.toString().toLowerCase(Locale.US);

            // An empty search leaves results.values null, which publishResults takes to mean "show
            // all orders".
            if (!TextUtils.isEmpty(compare)) {
                List<OrderJob> orders = new ArrayList<OrderJob>(CustomOrderListAdapter.this.orders.size());

                for (OrderJob order : CustomOrderListAdapter.this.orders) {
                    // The fields are joined with no separator, so a match can span two fields; a
                    // name ending in "Ann" followed by the label "Open" matches "annopen". The
                    // time is printed from the order date, not the start time.
                    String combined = order.getClient().getName()
                            + order.getStatusLabel()
                            + order.getClient().getStreetAddress()
                            + timeFormatter.print(order.getOrderDate())
                            + order.getDistance()
                            + order.getClient().getCityStatePostalCode()
                            + order.getType()
                            + order.getDistanceUnits();
                    // Both sides are lowercased with a fixed locale so matching ignores case the
                    // same way on every device.
                    combined = combined.toLowerCase(Locale.US);

                    if (combined.contains(compare)) {
                        orders.add(order);
                    }
                }

                results.values = orders;
                results.count = orders.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            if (results.values != null) {
                filteredOrders = (ArrayList<OrderJob>) results.values;
            } else {
                // Here filteredOrders and orders become the same list object.
                filteredOrders = orders;
            }

            // Cached section decisions refer to old positions, so a fresh array sized to the new
            // list makes every row recompute its separator.
            cellStates = new int[filteredOrders.size()];
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the child views of one inflated row; kept as the row's tag and reused whenever that
     * row is recycled.
     */
    private class ViewHolder {
        private TextView separator;
        private View syncStatusColor;
        private TextView clientName;
        private TextView status;
        private TextView streetAddress;
        private TextView time;
        private TextView distance;
        private TextView cityStatePostalCode;
        private TextView type;
        private TextView distanceUnits;
    }
}
