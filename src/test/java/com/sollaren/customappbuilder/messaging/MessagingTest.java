/*
 * Checks the messaging screen against one message held by the test server. Before each test the
 * inbox is opened and must list that message's subject. The transport job sends the screen's
 * actions, and each test runs the job until the server's held state shows the result. That result
 * is the message marked read or deleted for user 101, or a reply or forward whose recipients are
 * users 102 and 103. The no-recipient test stays on the device and checks only the toast and that
 * the compose form is still shown.
 */
package com.sollaren.customappbuilder.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import cabserver.HeldWork;

/** Messaging: Dana reads, answers, forwards and deletes the server's message and is refused a send with no recipient. */
public class MessagingTest extends ModuleScreenCase {
    /**
     * Subject of the server's message; replies and forwards are found on the server by this
     * subject with an RE: or FW: prefix.
     */
    private static final String SUBJECT = "Ladder inspection due";

    private MessagingActivity screen;

    @Before
    public void openTheInbox() throws Exception {
        signInAsDanaToTheMenu();
        screen = openModule(MessagingActivity.class, "Messages");
        awaitShows(screen, SUBJECT);
    }

    @Test
    public void readingTheMessageMarksItReadOnTheServer() throws Exception {
        tap(screen.getWindow().getDecorView(), SUBJECT);
        awaitShows(screen, "Dana, please inspect the ladders at the Elm Street site this week.");
        // The job is run until the server's state for message 701 and user 101 reads read.
        runJobUntil(TransportJob.TAG, () -> "read".equals(HeldWork.message(server, 701).get(101)));
        // back on the list, the toolbar shows the list's title alone
        screen.onBackPressed();
        awaitShows(screen, "Inbox");
        assertEquals(Arrays.asList("Inbox"), texts(screen.findViewById(R.id.toolbar)));
    }

    @Test
    public void replyReachesTheChosenRecipients() throws Exception {
        // Picking one more user must leave the server holding exactly users 102 and 103 for the
        // RE: subject.
        sendFromTheMessage(R.id.messaging_read_button_reply, "Sam Ortiz"); // the reply already holds its sender, Lee
        runJobUntil(TransportJob.TAG, () -> HeldWork.recipients(server, "RE: " + SUBJECT).equals(Set.of(102, 103)));
    }

    @Test
    public void forwardReachesTheChosenRecipients() throws Exception {
        // Both users are picked here, and the server must end with the same set, 102 and 103,
        // under the FW: subject.
        sendFromTheMessage(R.id.messaging_read_button_forward, "Sam Ortiz", "Lee Chen");
        runJobUntil(TransportJob.TAG, () -> HeldWork.recipients(server, "FW: " + SUBJECT).equals(Set.of(102, 103)));
    }

    @Test
    public void sendWithNoRecipientIsRefused() throws Exception {
        screen.findViewById(R.id.messaging_list_button_compose).performClick();
        awaitOn(screen.getWindow().getDecorView(), () -> screen.findViewById(R.id.messaging_compose_subject) != null);
        ((EditText) screen.findViewById(R.id.messaging_compose_subject)).setText("Site access");
        // Sending with a subject but no recipients must be refused with a toast, and the subject
        // field still showing means the screen stayed on compose.
        screen.findViewById(R.id.messaging_compose_button_send).performClick();
        assertEquals("Add at least one recipient.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.messaging_compose_subject).isShown());
    }

    @Test
    public void deleteRemovesTheMessageOnTheServer() throws Exception {
        tap(screen.getWindow().getDecorView(), SUBJECT);
        awaitOn(screen.getWindow().getDecorView(), () -> screen.findViewById(R.id.messaging_read_button_delete) != null);
        screen.findViewById(R.id.messaging_read_button_delete).performClick();
        // Deleting must mark message 701 deleted for user 101 on the server, and the subject must
        // then be gone from the screen.
        runJobUntil(TransportJob.TAG, () -> "deleted".equals(HeldWork.message(server, 701).get(101)));
        assertTrue(!texts(screen).contains(SUBJECT));
    }

    /** Opens the message, presses reply or forward, picks the users in the recipients screen and sends. */
    private void sendFromTheMessage(int button, String... users) throws Exception {
        tap(screen.getWindow().getDecorView(), SUBJECT);
        // Each step waits for the view it clicks next, because those views appear only after the
        // previous step is handled.
        awaitOn(screen.getWindow().getDecorView(), () -> screen.findViewById(button) != null);
        screen.findViewById(button).performClick();
        awaitOn(screen.getWindow().getDecorView(), () -> screen.findViewById(R.id.messaging_compose_button_contacts) != null);
        screen.findViewById(R.id.messaging_compose_button_contacts).performClick();
        // Each name is tapped in the recipients screen, and Apply then hands the picks to the
        // compose form.
        for (String user : users) {
            tap(screen.getWindow().getDecorView(), user);
        }
        screen.findViewById(R.id.dialog_get_recipients_Apply).performClick();
        awaitOn(screen.getWindow().getDecorView(), () -> screen.findViewById(R.id.messaging_compose_button_send) != null);
        screen.findViewById(R.id.messaging_compose_button_send).performClick();
    }
}
