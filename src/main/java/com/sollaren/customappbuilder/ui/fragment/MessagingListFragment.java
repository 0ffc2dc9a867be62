/*
 * Shows the locally stored message list with folder switching, multi-select delete, search
 * filtering and pull-to-refresh, and reports selections and title changes to the hosting activity.
 * onAttach captures the activity as MessagingActivityInterface before onCreate and onCreateView
 * use it. onCreateView builds the adapter over the messages list, which updateMessages later
 * clears and refills in place. The folder choice and the adapter's checked ids survive recreation
 * through the saved-instance bundle. Swipe refresh asks the transport layer to fetch messages
 * under the CANCEL_REFRESH tag and reloads from IDataAccess on success, and onPause cancels that
 * tag.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMessagesListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

public class MessagingListFragment extends BaseFragment implements MessagingCheckBoxListener,
        SearchView.OnQueryTextListener {
	public static final String MESSAGING_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.MessagingListFragment";
	/**
	 * Tag for the swipe-refresh request, used both when starting it and when onPause cancels it.
	 */
	public static final String CANCEL_REFRESH = "cancel_refresh";

	private Context context;
	private MessagingActivityInterface listener;
	private IDataAccess da;
	private Resources res;
	private CustomMessagesListAdapter adapter;
	private Button trashButton;
	/**
	 * Holds the last non-empty selection taken from the adapter by onCheckStateChange;
	 * clearCheckedIds empties it.
	 */
	private ArrayList<Long> checkedIds;
	/**
	 * The same list instance is handed to the adapter in onCreateView, so updateMessages clears
	 * and refills it rather than assigning a new list.
	 */
	private List<Message> messages;
	private SortOrder sortOrder = SortOrder.Descending;
	private SwipeRefreshLayout swipeLayout;
    private SearchView searchView = null;
    /**
     * True while the search view is expanded; updateTitle passes its negation to the activity.
     */
    private boolean searchMode = false;

	private static String CHECKED_IDS = "checked_ids";
	public static final int MESSAGING_LIST_INBOX = 0;
	public static final int MESSAGING_LIST_UNREAD = 1;
	public static final int MESSAGING_LIST_SENT = 2;
	private static String CURRENT_FOLDER = "current_folder";
	/**
	 * Holds one of the MESSAGING_LIST_* values; it stays 0 (inbox) until onCreateView sets or
	 * restores it.
	 */
	private int currentFolder;

	static public MessagingListFragment newInstance() {
		MessagingListFragment fragment = new MessagingListFragment();

		return fragment;
	}

	/**
	 * Any folder value outside the three constants falls back to the generic messaging title.
	 */
	private String getCurrentTitle() {
		switch (currentFolder) {
			case MESSAGING_LIST_INBOX:
				return context.getString(R.string.inbox);
			case MESSAGING_LIST_UNREAD:
				return context.getString(R.string.unread);
			case MESSAGING_LIST_SENT:
				return context.getString(R.string.sent);
			default:
				return context.getString(R.string.messaging);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.listener = (MessagingActivityInterface) activity;
		this.context = activity;
	}

	/**
	 * Called by the adapter when a checkbox changes and also directly after each reload. With one
	 * or more ids checked the trash button is fully opaque; otherwise it is dimmed to 0.4 but
	 * stays clickable, so its click handler checks the selection again itself.
	 */
	@Override
	public void onCheckStateChange() {
		ArrayList<Long> checked = adapter.getCheckedIds();

		if (checked != null && checked.size() > 0) {
			if (trashButton != null) {
				this.checkedIds = checked;
				trashButton.setAlpha(1.0f);
			}
		} else {
			if (trashButton != null) {
				trashButton.setAlpha(0.4f);
			}

			clearCheckedIds();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		da = DataAccess.getInstance();
		// context is already set here because onAttach runs before onCreate. updateTitle also
		// needs listener from onAttach, and since currentFolder is still 0 at this point, the
		// inbox title is sent.
		res = context.getResources();

		updateTitle();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_messaging_list, menu);

		MenuItem item = menu.findItem(R.id.list_messaging_search);
		searchView = (SearchView) item.getActionView();
		searchView.setOnQueryTextListener(this);

		searchView.setQueryHint(res.getString(R.string.search));
		EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        // Color.parseColor throws IllegalArgumentException if the stored accent colour string is
        // not in a recognised format.
        searchEditText.setTextColor(Color.parseColor(da.getAccentTextColor()));
        searchEditText.setHintTextColor(Color.parseColor(da.getAccentTextColor()));

		searchView.setOnSearchClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchMode = true;
                updateTitle();
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchMode = false;
                updateTitle();
				// Returning false keeps SearchView's default close behaviour of clearing and
				// collapsing the field.
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_messaging_list, container, false);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				swipeLayout.setRefreshing(true);
				TransportManager.getInstance().getCabApiClient().getMessages(CANCEL_REFRESH, new RequestListener() {

					@Override
					public void onRequestError(TransportError error) {
						swipeLayout.setRefreshing(false);
						Utilities.showMessage(context.getApplicationContext(), error.toString());
						// Only unauthorized, forbidden or gone errors are saved as a login error
						// and passed to the activity; any other error only shows the toast.
						if(error.isUnauthroizedOrForbiddenOrGone()){
							MessagingListFragment.this.da.saveLoginError(error);
							listener.onTransportError();
						}
					}

					@Override
					public void onRequestSuccess(Object data) {
						swipeLayout.setRefreshing(false);
						// The request's result data is ignored; the list is rebuilt from the local
						// store instead.
						updateMessages();
					}

					@Override
					public void onRequestProgress(String message) {
					}
				}, false);
			}
		});
		swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green,
				R.color.black_20, R.color.android_green);
		ListView list = (ListView) v.findViewById(R.id.messaging_listview);

		messages = da.getMessageList(sortOrder);

		adapter = new CustomMessagesListAdapter(context, messages);

		// getInt returns 0, the inbox, when the folder key is absent.
		if (savedInstanceState != null) {
			currentFolder = savedInstanceState.getInt(CURRENT_FOLDER);

			if (savedInstanceState.containsKey(CHECKED_IDS)) {
				checkedIds = (ArrayList<Long>) savedInstanceState
						.getSerializable(CHECKED_IDS);

				adapter.setCheckedIds(checkedIds);
			}
		} else {
			currentFolder = MESSAGING_LIST_INBOX;
		}

		adapter.setListener(this);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Message m = ((Message) adapter.getItem(position));

				// The activity is told first; then an unread message is marked read and the list
				// is reloaded so its read state redraws.
				listener.onMessageSelected(m.getMessageId(), m.getMessageType());

				if (!m.isRead()) {
					da.markMessageRead(m.getMessageId(), true);
				}

				updateMessages();
			}
		});

		trashButton = (Button) v.findViewById(R.id.messaging_list_button_delete);
		Button composeButton = (Button) v
				.findViewById(R.id.messaging_list_button_compose);

		trashButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<Long> checked = adapter.getCheckedIds();

				if (checked != null && checked.size() > 0) {
					// Deletes by the adapter's current selection, then clears the local copy and
					// reloads so the removed rows disappear.
					da.deleteMessages(adapter.getCheckedIds());
					clearCheckedIds();
					updateMessages();
				}
			}
		});

		composeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCompose();
			}
		});

		// Sets the trash button's starting alpha from any selection restored above.
		onCheckStateChange();

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search text is cleared for every menu item, including items this method does not handle.
		clearSearchText();

		switch (item.getItemId()) {
			case R.id.menu_messaging_folder_inbox: {
				currentFolder = MESSAGING_LIST_INBOX;
				break;
			}
			case R.id.menu_messaging_folder_sent: {
				currentFolder = MESSAGING_LIST_SENT;
				break;
			}
			case R.id.menu_messaging_folder_unread: {
				currentFolder = MESSAGING_LIST_UNREAD;
				break;
			}
			default:
				// Returning false lets other handlers process items that are not folder choices.
				return false;
		}

		updateTitle();
		updateListType();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		swipeLayout.setRefreshing(false);
		// Stops the spinner and cancels the refresh request started under CANCEL_REFRESH.
		TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering is left to the adapter's Filter, and returning false leaves the SearchView's
		// own handling in place.
		adapter.getFilter().filter(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		adapter.getFilter().filter(query);
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on each resume so the trash button visibility, the adapter type and the title match
		// currentFolder, including after a restore.
		updateListType();
		updateTitle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(CURRENT_FOLDER, currentFolder);

		if (adapter != null) {
			// Skipped when onCreateView has not run yet; in that case the restore path finds no
			// checked ids and leaves checkedIds unset.
			outState.putSerializable(CHECKED_IDS, adapter.getCheckedIds());
		}
	}

	public void clearCheckedIds() {
		if (checkedIds != null) {
			checkedIds.clear();
		}
	}

    public void clearSearchText() {
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

	/**
	 * Hides the trash button for the sent folder and shows it otherwise, switches the adapter to
	 * the same folder type, and then re-evaluates the button's alpha.
	 */
	private void updateListType() {
		if (currentFolder == MESSAGING_LIST_SENT) {
			trashButton.setVisibility(View.GONE);
		} else {
			trashButton.setVisibility(View.VISIBLE);
		}

		adapter.setType(currentFolder);
		onCheckStateChange();
	}

	/**
	 * Does nothing until onCreateView has created messages. It reloads in the current sort order,
	 * resets the search view and pushes the refilled list to the adapter.
	 */
	public void updateMessages() {
		if (messages != null) {
			messages.clear();
			messages.addAll(da.getMessageList(sortOrder));
            clearSearchText();
			adapter.updateList(messages);

			onCheckStateChange();
		}
	}

	public void updateTitle() {
		String title = getCurrentTitle();

		// The second argument is false while searching and true otherwise.
		listener.onFragmentResumed(title, !searchMode);
	}

	public SearchView getSearchView() {
		return searchView;
	}
}
