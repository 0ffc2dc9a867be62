package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.ui.fragment.MessagingCheckBoxListener;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for a message list split into inbox, unread and sent tabs. currentMessages is what the
 * rows show: either one of those three lists or a filter result.
 */
public class CustomMessagesListAdapter extends BaseAdapter implements Filterable {
    private volatile ArrayList<Message> inbox;
    private volatile ArrayList<Message> unread;
    private volatile ArrayList<Message> sent;
    /**
     * This field can be the same object as inbox, unread or sent. updateList builds new lists, so
     * the shown rows and a running filter keep the old ones until this field is reassigned.
     */
    private ArrayList<Message> currentMessages;

    private Context context;
    private Resources res;
    /**
     * Ids of the ticked messages. setCheckedIds replaces this list object outright instead of
     * copying into it.
     */
    private ArrayList<Long> checkedIds;
    // 0 = inbox, 1 = unread, 2 = sent
    private int type;
    private DateTimeFormatter dateTimeFormatter;
    private MessageFilter messageFilter;
    private MessagingCheckBoxListener listener;
    private int textColorDark;
    private int textColorLight;

    public CustomMessagesListAdapter(Context context, List<Message> messages) {
        inbox = new ArrayList<Message>();
        unread = new ArrayList<Message>();
        sent = new ArrayList<Message>();
        currentMessages = new ArrayList<Message>();

        this.context = context;
        this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(context);
        this.messageFilter = new MessageFilter();
        this.res = context.getResources();
        this.type = 0;
        this.checkedIds = new ArrayList<Long>();

        this.textColorDark = this.res.getColor(R.color.black_100);
        this.textColorLight = this.res.getColor(R.color.black_40);

        // Runs last because it needs checkedIds, the formatter and the colours already set.
        // listener is still null here, so the clear inside sends no callback.
        updateList(messages);
    }

    /**
     * The listener is notified even when checkedIds is null and nothing was cleared.
     */
    private void clearCheckedIds() {
        if (checkedIds != null) {
            checkedIds.clear();
            notifyDataSetChanged();
        }

        if (listener != null) {
            listener.onCheckStateChange();
        }
    }

    /**
     * Maps type to its backing list. Any value other than 1 or 2 falls back to the inbox.
     */
    private ArrayList<Message> getCurrentMessages() {
        switch (this.type) {
            case 0:
                return this.inbox;
            case 2:
                return this.sent;
            case 1:
                return this.unread;
            default:
                return this.inbox;
        }
    }

    public ArrayList<Long> getCheckedIds() {
        return this.checkedIds;
    }

    @Override
    public int getCount() {
        return currentMessages.size();
    }

    @Override
    public Filter getFilter() {
        return this.messageFilter;
    }

    @Override
    public Object getItem(int position) {
        return currentMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. Rows are told apart by the messageId stored in the check box
        // tag.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_messging, null);
            holder.sender = (TextView) view
                    .findViewById(R.id.list_row_messaging_sender);
            holder.subject = (TextView) view
                    .findViewById(R.id.list_row_messaging_subject);
            holder.date = (TextView) view
                    .findViewById(R.id.list_row_messaging_date);
            holder.checkBox = (CheckBox) view
                    .findViewById(R.id.list_row_messaging_checkbox);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        Message message = (Message) this.getItem(position);

        if (message != null) {
            // The sent tab (type 2) shows recipient names in the sender column. The other tabs
            // show the sender's name.
            if (this.type == 2) {
                if (!message.getRecipients().isEmpty()) {
                    holder.sender.setText(message.getRecipients().getNames());
                }
            } else {
                if (message.getSender() != null) {
                    holder.sender.setText(message.getSender().getName());
                }
            }

            holder.subject.setText(message.getSubject());
            holder.date.setText(this.dateTimeFormatter.print(message.getSentTime()));
        }

        // The change listener reads the id back from this tag, so a recycled row acts on the
        // message it is currently bound to.
        holder.checkBox.setTag(message.getMessageId());
        holder.checkBox.setChecked(this.checkedIds.contains(message.getMessageId()));

        // Sent messages cannot be selected. Their check box is hidden and no new listener is
        // attached.
        if (this.type == 2) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkbox,
                                             boolean isChecked) {
                    long messageId = (Long) checkbox.getTag();

                    if (isChecked) {
                        checkedIds.add(messageId);
                    } else {
                        checkedIds.remove(messageId);
                    }

                    listener.onCheckStateChange();
                }
            });
        }

        // Incoming messages are dark while unread and light once read. Sent messages are always
        // light.
        switch (message.getMessageType()) {
            case Incoming:
                if (message.isRead()) {
                    holder.sender.setTextColor(this.textColorLight);
                    holder.subject.setTextColor(this.textColorLight);
                } else {
                    holder.sender.setTextColor(this.textColorDark);
                    holder.subject.setTextColor(this.textColorDark);
                }
                break;
            case Sent:
                holder.sender.setTextColor(this.textColorLight);
                holder.subject.setTextColor(this.textColorLight);
                break;
            default:
                break;
        }

        return view;
    }

    public void setCheckedIds(ArrayList<Long> checkedIds) {
        this.checkedIds = checkedIds;
        this.notifyDataSetChanged();
    }

    public void setListener(MessagingCheckBoxListener listener) {
        this.listener = listener;
    }

    /**
     * Selecting the same tab again returns early and keeps both the selection and the filter. A
     * new tab clears the selection and shows its full, unfiltered list.
     */
    public void setType(int type) {
        if (this.type == type)
            return;

        this.type = type;
        this.clearCheckedIds();
        this.currentMessages = getCurrentMessages();
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds all three lists from messages. An unread incoming message goes into both inbox and
     * unread. Types other than Incoming and Sent are left out of every list.
     */
    public void updateList(List<Message> messages) {
        ArrayList<Message> inbox = new ArrayList<Message>();
        ArrayList<Message> unread = new ArrayList<Message>();
        ArrayList<Message> sent = new ArrayList<Message>();
        this.clearCheckedIds();

        for (Message message : messages) {
            switch (message.getMessageType()) {
                case Incoming:
                    inbox.add(message);

                    if (!message.isRead()) {
                        unread.add(message);
                    }
                    break;
                case Sent:
                    sent.add(message);
                    break;
                default:
                    break;
            }
        }

        this.inbox = inbox;
        this.unread = unread;
        this.sent = sent;
        this.currentMessages = getCurrentMessages();
        this.notifyDataSetChanged();
    }

    /**
     * Searches the full list of the current tab, not only the rows left by a previous filter.
     */
    private class MessageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Lower-cased with a fixed locale so matching does not depend on the device language.
            String compare = constraint.toString().toLowerCase(Locale.US);

            // For an empty query values stays null, and publishResults treats that as "show the
            // whole tab".
            if (!TextUtils.isEmpty(compare)) {
                List<Message> messages = new ArrayList<Message>();

                for (Message message : getCurrentMessages()) {
                    String combined = message.getSender()
                            + message.getSubject()
                            + CustomMessagesListAdapter.this.dateTimeFormatter.print(message.getSentTime());
                    combined = combined.toLowerCase(Locale.US);
                    if (combined.contains(compare)) {
                        messages.add(message);
                    }
                }

                results.values = messages;
                results.count = messages.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // A null value means the query was empty, so the tab's full list is restored.
            if (results.values != null) {
                currentMessages = (ArrayList<Message>) results.values;
            } else {
                currentMessages = getCurrentMessages();
            }

            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        private TextView sender;
        private TextView subject;
        private TextView date;
        private CheckBox checkBox;
    }
}
