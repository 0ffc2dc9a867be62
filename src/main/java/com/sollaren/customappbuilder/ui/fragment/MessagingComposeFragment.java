/*
 * Drives the screen for writing a new message, a reply, a reply-to-all or a forward. onCreate
 * reads the arguments set by newInstance, loads the original message through the data access
 * singleton and seeds the Recipients set. onCreateView fills in the subject and a grey quoted
 * body, styles the send button and draws one button per recipient in the flow layout. The
 * recipient picker replaces this fragment in its container and returns its selection through
 * onRecipientsSelected. send checks the input and submits a new Sent message. Recipients is the
 * shared state behind the recipient buttons, and it is saved and restored across recreation.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.ui.activity.ISaveWork;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.view.CustomEmailButton;
import com.sollaren.customappbuilder.ui.view.FlowLayout;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class MessagingComposeFragment extends BaseFragment implements ISaveWork, GetRecipientsDialogFragment.Listener {
    public static final int MESSAGING_COMPOSE_NEW = 0;
    public static final int MESSAGING_COMPOSE_REPLY = 1;
    public static final int MESSAGING_COMPOSE_REPLY_ALL = 2;
    /**
     * These values are matched against the "type" argument; a forward gets the FW prefix and no
     * placeholder line, and it starts with no recipients.
     */
    public static final int MESSAGING_COMPOSE_FORWARD = 4;

    public static final String MESSAGING_COMPOSE_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the Recipients object and onCreate reads
     * it back.
     */
    public static final String RECIPIENTS = "recipients";

    private Context context;
    private MessagingActivityInterface listener;
    private IDataAccess da;
    private long messageId;
    private MessageType messageType;
    private Message message;
    private User sender;
    private DateTimeFormatter dateTimeFormatter;
    private Resources res;

    private List<User> users;
    private List<Group> groups;

    private Recipients recipients;

    private View view;
    private ScrollView scrollView;
    private EditText body;
    private EditText subject;
    private ViewGroup flowLayout;
    private FlowLayout.LayoutParams flowLP;
    private ImageView imageTo;
    private int fragmentContainerId;

    /**
     * One of the MESSAGING_COMPOSE_* values, read from the arguments in onCreate.
     */
    private int type;

    /**
     * Every recipient button shares this listener; each button carries its User or Group as the
     * tag under KEY_USER_OR_GROUP, so one handler can remove whichever entry was tapped.
     */
    private View.OnClickListener removeItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object obj = view.getTag(R.id.KEY_USER_OR_GROUP);

            removeItem(obj);

            scrollToTop();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The cast throws ClassCastException if the host activity does not implement
        // MessagingActivityInterface.
        this.listener = (MessagingActivityInterface) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // res is assigned in onCreate, which runs before onResume.
        onFragmentResumed(res.getString(R.string.inbox));
    }

    @Override public void onFragmentResumed(String title) {
        listener.onFragmentResumed(title, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        da = DataAccess.getInstance();
        // context comes from onAttach, which runs before onCreate; res is then used by onResume,
        // getTitle and send.
        res = context.getResources();

        Bundle args = getArguments();
        // A missing "messageId" key reads as 0.
        messageId = args.getLong("messageId");
        type = args.getInt("type");
        String messageTypeName = args.getString("messageType");
        // The key is absent when newInstance got a null type; valueOf throws
        // IllegalArgumentException for a name that is not a MessageType constant.
        messageType = messageTypeName != null ? MessageType.valueOf(messageTypeName) : null;

        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(requireContext());

        users = da.getUserList(ModuleType.Messaging, null);
        groups = da.getGroupList();

        message = da.getMessage(messageId, messageType);
        if (message != null) {
            sender = message.getSender();
        }

        // Restoring from saved state keeps the user's edited recipient list, so the defaults below
        // apply only on the first creation.
        if (savedInstanceState != null) {
            // if we're recreating from last state
            recipients = (Recipients) savedInstanceState.getSerializable(RECIPIENTS);
        } else {
            // otherwise create the default state (based on ui interaction)
            recipients = new Recipients();

            switch (type) {
                case MESSAGING_COMPOSE_NEW:
                    break;
                case MESSAGING_COMPOSE_REPLY:
                    // A reply addresses only the original sender, and only if that sender is
                    // non-null, non-empty and not already present.
                    if(sender != null && !sender.isEmpty() && !recipients.contains(sender)) {
                        recipients.addUser(sender);
                    }
                    break;
                case MESSAGING_COMPOSE_REPLY_ALL:
                    // Copies every original recipient and then appends the sender unless already
                    // included; for a message from C to A and B this yields A, B, C.
                    recipients.addAll(message.getRecipients());
                    if(sender != null && !sender.isEmpty() && !recipients.contains(sender)) {
                        recipients.addUser(sender);
                    }
                    break;
                // Forward and any unknown type start with an empty recipient set.
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked and the cancel and send items
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messaging_compose, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Cancel just goes back, and nothing is kept because canSaveWork returns false.
            case R.id.menu_messaging_cancel:
                getActivity().onBackPressed();
                return true;
            case R.id.menu_messaging_send:
                send();
                return true;
        }

        // Returning false leaves unhandled items to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_messaging_compose, container, false);

        // The container id is kept so showRecipientSelectionDialog can put the picker in the same
        // container.
        fragmentContainerId = container.getId();

        // One params instance is shared by every recipient button added to the flow layout.
        flowLP = new FlowLayout.LayoutParams(8, 8);

        flowLayout = (ViewGroup) view.findViewById(R.id.messaging_compose_flow_layout);
        subject = (EditText) view.findViewById(R.id.messaging_compose_subject);
        body = (EditText) view.findViewById(R.id.messaging_compose_body);
        scrollView = (ScrollView) view.findViewById(R.id.messaging_scrollview);

        // The subject prefix and quoted block are built only when an original message was loaded;
        // a new message starts blank.
        if (message != null) {
            String messageBody = "";
            SpannableString sp;
            StringBuilder sb = new StringBuilder("");
            if (type == MESSAGING_COMPOSE_FORWARD) {
                subject.setText("FW: " + message.getSubject());
            } else {
                subject.setText("RE: " + message.getSubject());
                // This placeholder line appears only in replies, and the focus listener below
                // clears it.
                sb.append("Compose email reply\n\n\n");
            }

            sb.append("------------------------------------------").append("\n");

            if (message.getBody() != null && message.getBody().length() > 0) {
                messageBody = message.getBody();
            }

            // The quote is the sender name, the sent time in long-date short-time format, a blank
            // line, then the body, which is empty when the original body is null or empty.
            sb.append(message.getSender().getName() + "\n" + dateTimeFormatter.print(message.getSentTime()) + "\n\n" + messageBody);
            sp = new SpannableString(sb);
            // The grey span covers the whole prefilled text, placeholder included.
            sp.setSpan(new ForegroundColorSpan(res.getColor(R.color.black_40)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            body.setText(sp);
            body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On focus, every occurrence of the placeholder phrase is removed but its
                    // newlines stay; the text is re-set from a plain String, so the grey span is
                    // not carried over.
                    if (hasFocus && body.getText().toString().startsWith("Compose email reply")) {
                        body.setText(body.getText().toString().replace("Compose email reply", ""));
                    }
                }
            });
        }

        TextView send = (TextView) view.findViewById(R.id.messaging_compose_button_send);

        // The "to" label and the contacts image both open the same recipient picker.
        TextView to = (TextView) view.findViewById(R.id.messaging_compose_spinner);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecipientSelectionDialog();
            }
        });

        imageTo = (ImageView) view.findViewById(R.id.messaging_compose_button_contacts);
        imageTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecipientSelectionDialog();
            }
        });

        // Colors come from the data layer as strings; Color.parseColor throws
        // IllegalArgumentException if one cannot be parsed.
        String buttonColor = da.getButtonColor();
        String buttonTextColor = da.getButtonTextColor();

        int bColor = Color.parseColor(buttonColor);

        send.setTextColor(Color.parseColor(buttonTextColor));

        // The pressed shade keeps the button's RGB at alpha 190 of 255, so a button color of
        // #FF0000 becomes argb(190, 255, 0, 0).
        int pressedColor = Color.argb(190, Color.red(bColor), Color.green(bColor), Color.blue(bColor));
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        sld.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        // StateListDrawable uses the first state that matches, so the empty default set must come
        // after pressed and focused.
        sld.addState(new int[]{}, new ColorDrawable(bColor));
        send.setBackgroundDrawable(sld);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        // Draws the recipients seeded or restored in onCreate.
        addRecipientsToUi(recipients);

        return view;
    }

    /**
     * A new Recipients is created before setRecipients runs, so the picker's result replaces the
     * old selection rather than merging into it.
     */
    @Override
    public void onRecipientsSelected(List<User> userList, List<Group> groupList) {
        // set the user and group list to the new list
        recipients = new Recipients();
        setRecipients(userList, groupList);

        addRecipientsToUi(recipients);
    }

    /**
     * Clears and rebuilds every button; users with empty names are not shown but stay in the
     * Recipients set.
     */
    private void addRecipientsToUi(Recipients recipients) {
        if (flowLayout != null) {
            flowLayout.removeAllViews();

            for (User u : recipients.getUsers()) {

                if (!TextUtils.isEmpty(u.getName())) {
                    addUserOrGroupToUi(u);
                }
            }

            for (Group g : recipients.getGroups()) {
                addUserOrGroupToUi(g);
            }
        }
    }

    private void showRecipientSelectionDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = GetRecipientsDialogFragment.newInstance(recipients);
        fragment.setTargetFragment(this, 0);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The picker takes this fragment's place on the back stack so back returns here, and
        // setTargetFragment lets it reach this fragment as its Listener.
        fragmentTransaction.replace(fragmentContainerId, fragment, "com.sollaren.customappbuilder.ui.fragment.GetRecipientsDialogFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void send() {
        // Validation runs in order: at least one recipient, then a non-empty subject; a subject of
        // only spaces passes.
        if (recipients.isEmpty()) {
            Utilities.showMessage(context, res.getString(R.string.recipient_required));
            return;
        }


        String toString = subject.getText().toString();
        if (toString == null || toString.length() == 0) {

            Utilities.showMessage(context, res.getString(R.string.subject_required));
            return;
        }

        // This local Message shadows the field; the outgoing copy has sender "me", the current
        // time, type Sent and id -1.
        Message message = new Message();
        message.getRecipients().addAll(recipients);

        message.setSender(new User());
        message.getSender().setName(res.getString(R.string.me));
        message.setSentTime(new DateTime());
        message.setSubject(toString);
        message.setBody(body.getText().toString());
        message.setMessageType(MessageType.Sent);
        message.setMessageId(-1);
        DataAccess.getInstance().submitMessage(message);

        // The activity is told only after the message has been handed to submitMessage.
        listener.onSent();
    }

    /**
     * Scans the current buttons by tag equality and adds a button only if none matches, so adding
     * the same User or Group twice shows it once.
     */
    public void addUserOrGroupToUi(Object obj) {
        if (obj == null) {
            return;
        }

        boolean selected = false;
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            CustomEmailButton cebView = (CustomEmailButton) flowLayout.getChildAt(i);
            Object tag = cebView.getButton().getTag(R.id.KEY_USER_OR_GROUP);
            if (tag != null) {
                if (tag.equals(obj)) {
                    selected = true;
                    break;
                }
            }
        }

        if (!selected) {
            // Anything that is not a User is cast to Group, so another type throws
            // ClassCastException; users show their name and groups their full name.
            String name = (obj instanceof User) ? ((User) obj).getName() : ((Group) obj).getFullName();
            CustomEmailButton button = new CustomEmailButton(context, name, obj);
            button.getButton().setOnClickListener(removeItemClickListener);
            flowLayout.addView(button, flowLP);
        }
    }

    /**
     * Removes the button whose tag equals obj along with the matching entry in recipients.
     */
    public void removeItem(Object obj) {
        if (obj == null) {
            return;
        }

        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            CustomEmailButton cebView = (CustomEmailButton) flowLayout.getChildAt(i);
            Object tag = cebView.getButton().getTag(R.id.KEY_USER_OR_GROUP);
            if (tag != null) {
                if (tag.equals(obj)) {
                    flowLayout.removeViewAt(i);

                    // For a group the method returns after the first match; for a user the loop
                    // goes on.
                    if (!(obj instanceof User)) {
                        recipients.removeGroup(((Group) obj));
                        return;
                    } else {
                        recipients.removeUser((User) obj);
                    }
                }
            }
        }
    }

    /**
     * Recipients must be Serializable to be stored here; onCreate reads it back under the same
     * key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the selected recipients
        outState.putSerializable(RECIPIENTS, recipients);
    }

    @Override
    public String getTitle() {
        return res.getString(R.string.inbox);
    }

    /**
     * Always false: a draft is never kept when the user leaves.
     */
    @Override
    public boolean canSaveWork() {
        return false;
    }

    /**
     * Listener methods returning the user and group lists loaded once in onCreate.
     */
    @Override
    public List<User> getUserList() {
        return users;
    }

    @Override
    public List<Group> getGroupsList() {
        return groups;
    }

    /**
     * Adds each user and group not already in recipients; with A in recipients and A, B passed in,
     * the result is A, B.
     */
    public void setRecipients(List<User> userList, List<Group> groupList) {

        for (User u : userList) {
            if (!recipients.contains(u)) {
                recipients.addUser(u);
            }
        }

        for (Group g : groupList) {
            if (!recipients.contains(g)) {
                recipients.addGroup(g);
            }
        }

    }

    /**
     * The 500 ms delay gives the flow layout time to re-lay out after a button is removed before
     * scrolling to 0, 0.
     */
    private void scrollToTop() {
        // Attempt to force the scroller up to the top
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 500);
    }

    /**
     * Builds the arguments onCreate reads; messageType is left out when null, and type should be
     * one of the MESSAGING_COMPOSE_* constants.
     */
    public static MessagingComposeFragment newInstance(long messageId, int type, MessageType messageType) {

        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putInt("type", type);

        if (messageType != null) {
            args.putString("messageType", messageType.toString());
        }

        MessagingComposeFragment fragment = new MessagingComposeFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
