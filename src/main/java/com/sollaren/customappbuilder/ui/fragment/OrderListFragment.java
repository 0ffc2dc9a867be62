/*
 * Shows the locally stored order jobs in a list that can be searched and sorted, with
 * pull-to-refresh on both the list and its empty-state view. A refresh asks the transport client
 * for orders under the CANCEL_REFRESH tag. On success it reloads the list from the data access
 * singleton through updateOrders, which also clears the search query and updates distances when a
 * last known location exists. A tap on an order is routed to the host activity's
 * OrderActivityListener according to the order's sync status and a form engine version check. The
 * checkOrderEngineVersionSupported flag is set after a successful refresh and survives saved
 * state; it makes the next updateOrders run a single engine version check over the whole list.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomOrderListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.List;

public class OrderListFragment extends BaseFragment implements SearchView.OnQueryTextListener
{
	public static final String		ORDERS_LIST_FRAGMENT_TAG			= "com.sollaren.customappbuilder.ui.fragment.OrdersListFragment";
	/**
	 * Bundle key for the first visible list position, written in onSaveInstanceState and read back
	 * in onCreateView.
	 */
	private static final String		LIST_VERTICAL_POS					= "list_vertical_pos";
	/**
	 * Tag for the order fetch, so onPause can cancel an in-flight refresh by the same tag.
	 */
	public static final String		CANCEL_REFRESH						= "cancel_refresh";
	private static final String		CHECK_ORDER_ENGINE_VERSION_SUPPORTED= "check_order_engine_version_supported";

	private IDataAccess				da;
	private ListView				ordersListView;
	private SwipeRefreshLayout		swipeLayout;
	private SwipeRefreshLayout		emptySwipeLayout;
	private CustomOrderListAdapter	adapter;
	private Context					context;
	private OrderActivityListener	listener;
	private Resources				res;
	private ImageView				infoButton;
	private Dialog					dialogInfo;
	/**
	 * Current sort direction; the sort menu item's title always names the other direction, the one
	 * a tap switches to.
	 */
	private SortOrder				sortOrder							= SortOrder.Ascending;
	/**
	 * When true, the next updateOrders call checks every loaded order for an engine version
	 * mismatch and then resets the flag to false.
	 */
	private boolean					checkOrderEngineVersionSupported	= false;
	/**
	 * Stays null until onCreateOptionsMenu builds the menu, and clearSearchText allows for that.
	 */
	private SearchView				searchView							= null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity context)
	{
		super.onAttach(context);
		// The host activity must implement OrderActivityListener, or this cast throws
		// ClassCastException on attach.
		this.listener = (OrderActivityListener) context;
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		da = DataAccess.getInstance();
		// Relies on the context stored in onAttach, which the fragment lifecycle runs before
		// onCreate.
		res = context.getResources();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_order_list, menu);

		MenuItem item = menu.findItem(R.id.list_orders_search);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(res.getString(R.string.search));

		// Reaches the SearchView's inner text field by its id so typed text takes the configured
		// accent color; parseColor throws if the stored string is not a valid color.
		EditText searchEdit = (EditText) searchView.findViewById(R.id.search_src_text);
		searchEdit.setTextColor(Color.parseColor(da.getAccentTextColor()));

		item = menu.findItem(R.id.menu_dispatch_sort_order);
		// With Ascending current, the title reads "descending", naming the order a tap will switch
		// to.
		item.setTitle(sortOrder == SortOrder.Descending ? R.string.ascending
				: R.string.descending);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);
		ordersListView = (ListView) rootView.findViewById(R.id.order_list);
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(LIST_VERTICAL_POS))
			{
				final int listVerticalPos = savedInstanceState.getInt(LIST_VERTICAL_POS);
				// Posted so the selection runs after setAdapter below has filled the list, not
				// against an empty view.
				rootView.post(new Runnable()
				{
					@Override
					public void run()
					{
						ordersListView.setSelection(listVerticalPos);
					}
				});
			}

			// An absent key reads as false, so no version check is armed.
			checkOrderEngineVersionSupported = savedInstanceState
					.getBoolean(CHECK_ORDER_ENGINE_VERSION_SUPPORTED);
		}

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		initSwipeLayout(swipeLayout);

		emptySwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container_empty_list);
		initSwipeLayout(emptySwipeLayout);

		adapter = new CustomOrderListAdapter(context);
		ordersListView.setAdapter(adapter);
		ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Removed orders open the form only if they still hold form data; otherwise they
				// go to the removed-order handler.
				OrderJob orderJob = (OrderJob) adapter.getItem(position);

				if (orderJob.getSyncStatus() == SyncStatusType.Removed)
				{
					if (orderJob.hasFormData())
					{
						listener.onOrderSelected(orderJob.getOrderJobId());
					} else
					{
						listener.onRemovedOrderSelected(orderJob.getOrderJobId());
					}
				} else
				{
					// For an order not yet Read, a version mismatch stops the tap before
					// onUnreadOrderSelected, so that order is neither marked nor opened.
					if (orderJob.getSyncStatus() != SyncStatusType.Read)
					{
						if (OrderActivity.checkOrderFormEngineVersionMismatch(orderJob.getOrderJobId()))
						{
							Utilities.showMessage(requireContext(), getResources().getString(R.string.order_form_engine_error));
							return;
						}

						listener.onUnreadOrderSelected(orderJob.getOrderJobId());
					}

					if (OrderActivity.checkOrderFormEngineVersionMismatch(orderJob.getOrderJobId()))
					{
						Utilities.showMessage(requireContext(), getResources().getString(R.string.order_form_engine_error));
						return;
					}

					listener.onOrderSelected(orderJob.getOrderJobId());
				}
			}
		});

		// Initial load; a flag restored from saved state makes this call run the engine version
		// check.
		updateOrders(sortOrder);

		rootView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Once set, the empty swipe layout stands in for the list whenever the adapter has
				// no items, and it keeps pull-to-refresh working.
				ordersListView.setEmptyView(emptySwipeLayout);
			}
		});

		infoButton=(ImageView)rootView.findViewById(R.id.activity_form_options_info_button);
		infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// showOnce true shows the help dialog even if it was shown before.
				showInfoDialog(da, null, true);
			}
		});

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_dispatch_refresh:
				refreshOrders();
				return true;
			case R.id.menu_dispatch_sort_order:
				// Toggles the direction and reloads from storage, which also clears any search
				// query.
				sortOrder = sortOrder == SortOrder.Descending ? SortOrder.Ascending
						: SortOrder.Descending;
				item.setTitle(sortOrder == SortOrder.Descending ? R.string.ascending
						: R.string.descending);
				updateOrders(sortOrder);
				return true;
			default:
		}

		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		swipeLayout.setRefreshing(false);
		emptySwipeLayout.setRefreshing(false);
		// Cancels the fetch by its tag, after stopping both spinners, so a refresh does not carry
		// on once the fragment leaves the foreground.
		TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// The adapter's filter does the matching; returning false lets SearchView keep its default
		// handling.
		adapter.getFilter().filter(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		adapter.getFilter().filter(query);
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (isVisible())
		{
			// Passes showOnce false, so on resume the help appears only if it has never been
			// shown.
			showInfoDialog(da, null, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (ordersListView != null)
		{
			// Stores the first visible row; onCreateView restores it with a posted setSelection.
			outState.putInt(LIST_VERTICAL_POS, ordersListView.getFirstVisiblePosition());
		}

		outState.putBoolean(CHECK_ORDER_ENGINE_VERSION_SUPPORTED,
				checkOrderEngineVersionSupported);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (dialogInfo != null)
		{
			if (dialogInfo.isShowing())
			{
				// Dismisses and drops the help dialog on stop so it is not kept past the
				// activity's visible life.
				dialogInfo.dismiss();
			}
			dialogInfo = null;
		}
	}

	public void refreshOrders()
	{
		// Both layouts spin because either one may be on screen, depending on whether the list is
		// empty.
		swipeLayout.setRefreshing(true);
		emptySwipeLayout.setRefreshing(true);
		TransportManager.getInstance().getCabApiClient()
				.getOrders(CANCEL_REFRESH, new RequestListener()
				{
					@Override
					public void onRequestSuccess(Object success)
					{
						// Arms the version check so the freshly fetched orders are checked once in
						// the updateOrders call that follows.
						checkOrderEngineVersionSupported = true;
						updateOrders(sortOrder);
						swipeLayout.setRefreshing(false);
						emptySwipeLayout.setRefreshing(false);
					}

					@Override
					public void onRequestProgress(String from)
					{

					}

					@Override
					public void onRequestError(TransportError error)
					{
						swipeLayout.setRefreshing(false);
						emptySwipeLayout.setRefreshing(false);
						Utilities.showMessage(context.getApplicationContext(), error.toString());
						// Unauthorized, forbidden or gone responses are saved as a login error and
						// reported to the host activity.
						if (error.isUnauthroizedOrForbiddenOrGone())
						{
							da.saveLoginError(error);
							listener.onTransportError();
						}
					}
				}, false);
	}

	/**
	 * Opens the order list help dialog when showOnce is true or the help has not been shown yet,
	 * and records it as shown. A null act falls back to the fragment's activity, which must be a
	 * BaseActionBarActivity. Push broadcast processing is turned off before the dialog opens.
	 */
	public void showInfoDialog(IDataAccess da, Activity act, boolean showOnce)
	{

		if (showOnce || (!da.getOrderListHelpShown()))
		{
		    if (act == null)
            {
                act = getActivity();
            }
			((BaseActionBarActivity) act).getPushReceivedBroadcastReceiver()
					.disablePushReceivedBroadcastProcessing();
			da.setOrderListHelpShown();
			dialogInfo = new DialogInfo(act, DialogInfo.TYPE_ORDER, null,null);
			dialogInfo.show();
		}
	}

	public void updateOrders(SortOrder sortOrder)
	{
		updateOrders(sortOrder, false);
	}

	/**
	 * Does nothing before onCreateView creates the adapter. When the flag or forceCheck is set, it
	 * clears the flag and checks all orders; on a mismatch it shows a message, asks the host to
	 * abort, and leaves the list unchanged.
	 */
	public void updateOrders(SortOrder sortOrder, boolean forceCheck)
	{
		if (adapter != null)
		{
			List<OrderJob> orders = da.getOrderJobsList(null, false, false, sortOrder);

			if (checkOrderEngineVersionSupported || forceCheck)
			{
			    checkOrderEngineVersionSupported = false;

				if (OrderActivity.checkOrdersEngineVersionMismatch(orders))
                {
                    Utilities.showMessage(getActivity(), getResources().getString(R.string.module_engine_error));
                    listener.fragmentAbort();
                    return;
                }
			}

			// setQuery with empty text fires onQueryTextChange, which filters with "", so the
			// reloaded list is not seen through a stale filter.
			clearSearchText();
			adapter.updateList(orders);
			if (orders.size() > 0)
            {
                updateOrdersDistance();
			}
		}
	}

	private void clearSearchText()
	{
		if (searchView != null)
		{
			searchView.setQuery("", false);
		}
	}

	private void initSwipeLayout(SwipeRefreshLayout swipeLayout)
	{
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshOrders();
			}
		});

		// Takes four color resource ids that the refresh spinner cycles through.
		swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green, R.color.black_20,
				R.color.android_green);
	}

	public static OrderListFragment newInstance()
	{
		return new OrderListFragment();
	}

	private void updateOrdersDistance()
	{
		// Uses only the last known location; with none, the adapter's distances are left as they
		// were.
		final Location location= LocationMgr.INSTANCE.getLastKnownLocation(context);
        if (location!= null)
        {
            adapter.updateDistance(location);
        }
	}
}
