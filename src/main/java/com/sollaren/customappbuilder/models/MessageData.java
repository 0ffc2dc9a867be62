/*
 * Holds a batch of messages together with id lists of deleted, read and unread messages. Two
 * methods scan the messages to build comma-separated lists of distinct ids, with counts. Group ids
 * come from each message's recipients, and user ids come from each message's sender and recipient
 * users. Both methods keep the first-seen order of ids and return an empty list with count 0 when
 * Messages is null.
 */
package com.sollaren.customappbuilder.models;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class MessageData {

    /**
     * Result holder whose fields are set only by the enclosing class.
     */
    public static class UniqueGroupIdsInfo {
        private int count;
        private String groupIdsCsv;

        public int getCount() {
            return count;
        }

        public String getGroupIdsCsv() {
            return groupIdsCsv;
        }
    }

    public static class UniqueUserIdsInfo {
        private int count;
        private String userIdsCsv;

        public int getCount() {
            return count;
        }

        public String getUserIdsCsv() {
            return userIdsCsv;
        }
    }

    private List<Long> DeletedMessages;
    private List<Message> Messages;
    private List<Long> ReadMessages;
    private List<Long> UnreadMessages;

    public List<Long> getDeletedMessages() {
        return DeletedMessages;
    }

    public List<Message> getMessages() {
        return Messages;
    }

    public List<Long> getReadMessages() {
        return ReadMessages;
    }

    /**
     * Each message with recipients must return a non-null group list. Messages whose groups are
     * [5, 7] and then [7, 9] give "5,7,9" with count 3. The ArrayList lookup is linear, so the
     * cost grows with the square of the number of distinct ids.
     */
    public UniqueGroupIdsInfo getUniqueGroupsIdsCsv() {
        StringBuilder sb = new StringBuilder();
        List<Long> usedIds = new ArrayList<>();
        if (Messages != null) {
            for (Message message : Messages) {
                if (message.getRecipients() != null) {
                    List<Group> groups = message.getRecipients().getGroups();
                    for (Group group : groups) {
                        long id = group.getGroupId();
                        if (!usedIds.contains(id)) {
                            usedIds.add(id);
                            sb.append(id);
                            sb.append(',');
                        }
                    }
                }
            }
            // Drops the trailing comma left by the last appended id.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
        }
        UniqueGroupIdsInfo info = new UniqueGroupIdsInfo();
        info.count = usedIds.size();
        info.groupIdsCsv = sb.toString();
        return info;
    }

    /**
     * Senders and recipient users share one seen-list, so a user who both sends and receives is
     * listed once. A message from 4 to [4, 8] gives "4,8" with count 2.
     */
    public UniqueUserIdsInfo getUniqueUserIdsCsv() {
        StringBuilder sb = new StringBuilder();
        // Ids are boxed to Integer, and contains compares them with equals, so matching is by
        // value.
        List<Integer> usedIds = new ArrayList<>();
        if (Messages != null) {
            for (Message message : Messages) {
                if (message.getSender() != null) {
                    int id = message.getSender().getId();
                    if (!usedIds.contains(id)) {
                        usedIds.add(id);
                        sb.append(id);
                        sb.append(',');
                    }
                }
                if (message.getRecipients() != null) {
                    List<User> users = message.getRecipients().getUsers();
                    for (User user : users) {
                        int id = user.getId();
                        if (!usedIds.contains(id)) {
                            usedIds.add(id);
                            sb.append(id);
                            sb.append(',');
                        }
                    }
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
        }

        UniqueUserIdsInfo info = new UniqueUserIdsInfo();
        info.count = usedIds.size();
        info.userIdsCsv = sb.toString();
        return info;
    }

    public List<Long> getUnreadMessages() {
        return UnreadMessages;
    }
}
