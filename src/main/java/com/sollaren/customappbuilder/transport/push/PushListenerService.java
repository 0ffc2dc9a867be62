/*
 * Receives Firebase Cloud Messaging messages and passes each non-empty data payload to a new
 * PushHandler, holding a wake lock for the whole synchronous handling; new tokens are only logged
 * here, because PushRegJobWork reads the current token itself when it registers.
 */
package com.sollaren.customappbuilder.transport.push;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushListenerService extends FirebaseMessagingService {
    private static final Logger Log = LoggerFactory.getLogger(PushListenerService.class);

    /**
     * Called when message is received.
     *
     * @param remoteMessage RemoteMessage representing the message received from firebase.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The lock is released in the finally block, so it is dropped on the early return and also
        // when processPush throws.
        WakeLocks.acquireGCMHandlerWakeLock(MainApp.getAppContext());
        try {
            String fromMsg = remoteMessage.getFrom();
            Map<String, String> pushParams = remoteMessage.getData();
            Log.debug("Received push from: {}", fromMsg);

            // A message without data entries has nothing to dispatch.
            if (pushParams == null || pushParams.isEmpty()) {
                return;
            }

            PushHandler pushHandler = new PushHandler();
            pushHandler.processPush(this, pushParams);
        } finally {
            WakeLocks.releaseGCMHandlerWakeLock(MainApp.getAppContext());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.debug("onNewToken() new token {}", s);
    }
}
