/*
 * Callbacks a messaging host implements: opening the compose, read, reply or forward screens,
 * handling deletion and sending, setting titles and reacting to transport errors.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.MessageType;

import java.util.List;

public interface MessagingActivityInterface
{
    void onCompose();
    void onDeleted(List<Long> ids);
    void onForward(long id, MessageType type);
    void onFragmentResumed(String title, boolean centered);
    void onMessageSelected(long id, MessageType type);
    void onReply(long id, MessageType type);
    void onReplyAll(long id, MessageType type);
    void onSent();
    void onTransportError();
}
