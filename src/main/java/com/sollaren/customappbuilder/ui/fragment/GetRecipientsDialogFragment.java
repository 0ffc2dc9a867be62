/*
 * Lets the user pick message recipients from a searchable list of users and groups, shown as a
 * back-stack fragment that both of its buttons pop. The target fragment supplies the full user and
 * group lists and the screen title, and on Apply it receives the checked users and groups; Cancel
 * pops without reporting anything. The initial checks come from the Recipients in the arguments,
 * or after recreation from the saved state, where onSaveInstanceState also stores the search text.
 * One MergeAdapter stacks a Users header, the users adapter, a Groups header and the groups
 * adapter, and the search field filters both adapters at once.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientGroupsAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientUsersAdapter;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.List;

public class GetRecipientsDialogFragment extends BaseFragment {

    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.GetRecipientsDialogFragment";

    private static final String SEARCH_TEXT = "search_text";

    /**
     * Shared key for the arguments and the saved state, so onViewCreated reads either bundle the
     * same way.
     */
    private static final String RECIPIENTS = "recipients";

    private EditText searchField;

    private CustomRecipientGroupsAdapter adapterGroups;

    private CustomRecipientUsersAdapter adapterUsers;

    private ListView listViewUsersAndGroups;

    private MergeAdapter mergeAdapter;

    private Context context;

    private Listener listener;

    public static GetRecipientsDialogFragment newInstance(Recipients recipients) {
        GetRecipientsDialogFragment f = new GetRecipientsDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(RECIPIENTS, recipients);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds a 42dp-tall label with 15dp of left padding, converting dp to pixels for this device;
     * the text size uses COMPLEX_UNIT_PX because getDimensionPixelSize already returns pixels, and
     * any other unit would scale it a second time.
     */
    private View createListSectionHeader(int sectionHeaderResourceId) {
        Resources resources = context.getResources();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(42, context));

        TextViewRobotoBold textView = new TextViewRobotoBold(context);
        textView.setLayoutParams(params);
        textView.setBackgroundColor(resources.getColor(R.color.black_15));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(Utilities.convertDpToPixels(15, context), 0, 0, 0);
        textView.setText(sectionHeaderResourceId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.label_text_size));

        return textView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // The target fragment must implement Listener, because every later callback and data
        // request goes through this field.
        listener = (Listener) getTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.dialog_fragment_get_recipients, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the title each time the screen returns to the foreground, not only when it is
        // first shown.
        listener.onFragmentResumed(context.getString(R.string.messaging));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Relies on onViewCreated having set searchField and both adapters, and stores the current
        // checks so that a recreated fragment restores them instead of the original arguments.
        outState.putString(SEARCH_TEXT, searchField.getText().toString());

        Recipients recipients = new Recipients();
        List<User> users = adapterUsers.getChecked();
        recipients.setUsers(users);
        List<Group> groups = adapterGroups.getChecked();
        recipients.setGroups(groups);
        outState.putSerializable(RECIPIENTS, recipients);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        searchField = (EditText) view.findViewById(R.id.dialog_get_recipients_search);
        listViewUsersAndGroups = (ListView) view.findViewById(R.id.dialog_get_recipients_users_groups_listView);

        Utilities.setTitle((AppCompatActivity) getActivity(), listener.getTitle());

        final Bundle args;

        // Saved state takes precedence over the arguments, so after recreation both the search
        // text and the checks come from what onSaveInstanceState stored.
        if (savedInstanceState != null) {
            args = savedInstanceState;

            // The text is restored before the watcher below is added; if it were set afterwards,
            // onTextChanged would call filter on adapters that do not exist yet.
            searchField.setText(args.getString(SEARCH_TEXT));
        } else {
            args = getArguments();
        }

        // The bundle must hold a Recipients value, because its user and group lists set the
        // initial checked state of the two adapters.
        Recipients selected = (Recipients) args.getSerializable(RECIPIENTS);

        searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters both sections with the same text, so typing narrows users and groups
                    // together.
                    adapterUsers.getFilter().filter(s);
                    adapterGroups.getFilter().filter(s);
                }
        });

        List<User> users = listener.getUserList();
        adapterUsers = new CustomRecipientUsersAdapter(getActivity(), users, selected.getUsers());
        
        List<Group> groups = listener.getGroupsList();
        adapterGroups = new CustomRecipientGroupsAdapter(getActivity(), groups, selected.getGroups());

        // Merged adapter so row clicks resolve directly to the user or group item
        mergeAdapter = new MergeAdapter();
        // The order sets list positions: the users header is at 0, then the users, then the groups
        // header, then the groups; with 3 users, for example, the groups header is at position 4.
        mergeAdapter.addView(createListSectionHeader(R.string.users));
        mergeAdapter.addAdapter(adapterUsers);
        mergeAdapter.addView(createListSectionHeader(R.string.groups));
        mergeAdapter.addAdapter(adapterGroups);

        listViewUsersAndGroups.setAdapter(mergeAdapter);
        listViewUsersAndGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseAdapter adapter = null;
                // The merged adapter resolves a list position to the underlying item, so a tap
                // needs no offset arithmetic.
                Object item = mergeAdapter.getItem(position);

                if (item instanceof User) {
                    User user = (User) item;
                    adapterUsers.toggleChecked(user);
                    adapter = adapterUsers;
                } else if (item instanceof Group) {
                    Group group = (Group) item;
                    // A group without the message routing module type cannot be checked, so the
                    // tap is ignored.
                    if (!group.hasMessageRoutingModuleType()) return;

                    adapterGroups.toggleChecked(group);
                    adapter = adapterGroups;
                } else {
                    // Anything else, such as a section header row, is ignored.
                    return;
                }

                // Refreshes only the adapter whose item changed, so that its check mark redraws.
                adapter.notifyDataSetChanged();
            }
        });

        final Button closeButton = (Button) view.findViewById(R.id.dialog_get_recipients_Cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops without calling the listener, so any checks made on this screen are
                // discarded.
                getFragmentManager().popBackStack();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.dialog_get_recipients_Apply);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the checked users and groups first, then pops this screen.
                listener.onRecipientsSelected(adapterUsers.getChecked(), adapterGroups.getChecked());
                getFragmentManager().popBackStack();
            }
        });

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Heights are zero until layout has run, so the padding is computed on the first
            // global layout pass.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Fetches the observer again because the one captured above may no longer be
                    // alive; the listener removes itself so the padding is applied only once.
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this);

                        // Pad the list so it doesn't render under the bottom buttons.
                        FrameLayout navbarSeparator = (FrameLayout) view.findViewById(R.id.dialog_get_recipients_BottomNavSeparator);
                        // The bottom padding is the button height plus the separator height, so
                        // 48px plus 2px gives 50px and lets the last row scroll clear of the
                        // buttons.
                        int padding = closeButton.getHeight() + navbarSeparator.getHeight();

                        listViewUsersAndGroups.setPadding(0, 0, 0, padding);
                    }
                }
            });
        }
    }

    /**
     * Implemented by the target fragment, which supplies the lists and the title and receives the
     * selection.
     */
    public interface Listener {

        List<User> getUserList();

        List<Group> getGroupsList();

        void onRecipientsSelected(List<User> users, List<Group> groups);

        void onFragmentResumed(String title);

        String getTitle();
    }
}
