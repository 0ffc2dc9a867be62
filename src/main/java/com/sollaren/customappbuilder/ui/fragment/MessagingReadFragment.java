/*
 * Shows one stored message, picked by the id and type in the fragment arguments, and routes
 * delete, reply, reply-all and forward to the hosting activity. newInstance writes the arguments,
 * onAttach captures the activity as MessagingActivityInterface, onCreate reads the arguments back,
 * and onCreateView loads the message from IDataAccess and fills the views. The on-screen buttons
 * and the options menu call the same listener methods, passing the id and type rather than the
 * loaded message.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

public class MessagingReadFragment extends BaseFragment {
	public static final String MESSAGING_READ_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment";

	private Context context;
	private MessagingActivityInterface listener;
	private IDataAccess da;
	private Resources res;
	private Button trashButton;
	private Button replyButton;
	private Button forwardButton;
	private Button replyAllButton;
	private long messageId;
	private MessageType messageType;
	/**
	 * Set by onCreateView; delete() reads it, so it relies on that load having found a message.
	 */
	private Message message;

	static public MessagingReadFragment newInstance(long messageId,
			MessageType messageType) {
		MessagingReadFragment fragment = new MessagingReadFragment();
		Bundle args = new Bundle();
		args.putLong("messageId", messageId);
		// The type is stored in its string form and turned back into the enum with
		// MessageType.valueOf in onCreate.
		args.putString("messageType", messageType.toString());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity
	) {
		super.onAttach(activity);

		this.context = activity;
		this.listener = (MessagingActivityInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		da = DataAccess.getInstance();
		res = context.getResources();
		Bundle args = getArguments();
		this.messageId = args.getLong("messageId");
		this.messageType = MessageType.valueOf(args.getString("messageType"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_messaging_read, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Wraps the single id in a list and leaves the actual deletion to the activity.
	 */
	private void delete() {
		List<Long> messageIds = new ArrayList<Long>();
		messageIds.add(message.getMessageId());
		listener.onDeleted(messageIds);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater
				.inflate(R.layout.fragment_messaging_read, container, false);

		message = da.getMessage(messageId, messageType);

		// If no stored message matches, a notice is shown and the fragment is popped off the back
		// stack, and the empty layout is returned without wiring any button.
		if (message == null) {
			Utilities.showMessage(context, getString(R.string.no_message));
			getFragmentManager().popBackStack();

			return v;
		}

		TextView sender = (TextView) v.findViewById(R.id.messaging_read_sender);
		TextView date = (TextView) v.findViewById(R.id.messaging_read_date);
		TextView subject = (TextView) v
				.findViewById(R.id.messaging_read_subject);
		TextView recipients = (TextView) v
				.findViewById(R.id.messaging_read_recipients);
		TextView body = (TextView) v.findViewById(R.id.messaging_read_body);

		// When the sender is null the sender field keeps its layout default.
		if (message.getSender() != null) {
			sender.setText(message.getSender().getName());
		}

		date.setText(DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(requireContext())
				.print(message.getSentTime()));

		subject.setText(message.getSubject());
		recipients.setText("To: " + message.getRecipients().getNames());

		// Web URLs in the body become clickable links, and the scrolling movement method lets a
		// long body scroll inside its view.
		body.setAutoLinkMask(Linkify.WEB_URLS);
		body.setLinksClickable(true);
		body.setMovementMethod(new ScrollingMovementMethod());
		body.setText(message.getBody());

		trashButton = (Button) v
				.findViewById(R.id.messaging_read_button_delete);
		replyButton = (Button) v.findViewById(R.id.messaging_read_button_reply);
		replyAllButton = (Button) v
				.findViewById(R.id.messaging_read_button_reply_all);
		forwardButton = (Button) v
				.findViewById(R.id.messaging_read_button_forward);

		// Sent messages get no trash button; for other types the button deletes through the same
		// path as the delete menu item.
		if (messageType.equals(MessageType.Sent)) {
			trashButton.setVisibility(View.GONE);
		} else {
			trashButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					delete();
				}
			});
		}

		replyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onReply(messageId, messageType);
			}
		});

		replyAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onReplyAll(messageId, messageType);
			}
		});

		forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onForward(messageId, messageType);
			}
		});

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_messaging_delete:
			delete();
			break;

		case R.id.menu_messaging_forward:
			listener.onForward(messageId, messageType);
			break;

		case R.id.menu_messaging_reply:
			listener.onReply(messageId, messageType);
			break;

		case R.id.menu_messaging_replyall:
			listener.onReplyAll(messageId, messageType);
			break;

		default:
			// Unhandled menu items return false so other handlers can process them.
			return false;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Always reports the generic messaging title and passes false as the second argument.
		listener.onFragmentResumed(getString(R.string.messaging), false);
	}
}
