/*
 * Receives local broadcasts and runs a static handler named in the intent extras, found by
 * reflection and given the stored fragment manager plus a payload decoded from JSON. Processing
 * can be paused. While paused, intents wait in a queue shared by all instances, and the next
 * enable broadcast, or any intent received while enabled, drains that queue in arrival order
 * before handling itself. register starts delivery and unregister stops it.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReceivedBroadcastReceiver extends BroadcastReceiver
{
    protected static final Logger Log = LoggerFactory.getLogger(PushReceivedBroadcastReceiver.class);
    /**
     * Fragment tag that OrderActivity.handlePushReceived uses for its push dialog.
     */
    public static String TAG = "com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver";

    /**
     * Static, so intents queued while one instance is paused are drained by whichever instance
     * next handles an intent while enabled.
     */
    private static List<Intent> receivedBroadcastIntentQueue = new ArrayList<>();

    private boolean broadcastProcessingEnabled = true;
    private FragmentManager fragmentManager;
    /**
     * The same four actions as the filter built in register, checked again in onReceive.
     */
    private String[] intentActions;

    public PushReceivedBroadcastReceiver(FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;

        intentActions = new String[] {
            "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES",
            "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS",
            "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS",
            "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING"
        };
    }

    /**
     * Sends the enable action, which turns processing back on in each registered receiver and
     * drains the queue.
     */
    public static void enablePushReceivedBroadcastProcessing(Context context)
    {
        Broadcast.send(context, "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
    }

    /**
     * Needs both a handler class name and a method name, and otherwise does nothing. The handler
     * must be a public static method taking (FragmentManager, Object), as handlePushReceived does.
     * Reflective failures, including exceptions thrown inside the handler, are logged and not
     * rethrown.
     */
    private void processBroadcastIntent(Intent intent)
    {
        Log.debug("Processing push received broadcast: action={}", intent.getAction());

        String handlerClassName = intent.getStringExtra("push_handler_class");
        String handlerMethodName = intent.getStringExtra("push_handler_method");

        if (!TextUtils.isEmpty(handlerClassName) && !TextUtils.isEmpty(handlerMethodName))
        {
            try
            {
                String pushInfoClassName = intent.getStringExtra("push_info_class");
                Class pushInfoClass = Class.forName(pushInfoClassName);
                Object pushInfo = BaseModel.fromJson(intent.getStringExtra("push_info"), pushInfoClass);

                Class<?> handlerClass = Class.forName(handlerClassName);
                Method handlerMethod = handlerClass.getMethod(handlerMethodName, FragmentManager.class, Object.class);
                if (handlerMethod != null)
                    handlerMethod.invoke(null, fragmentManager, pushInfo);
            }
            catch (ReflectiveOperationException e)
            {
                Log.error("processBroadcastIntent(): ", e);
            }
        }
        else
            Log.debug("Nothing to process - aborting");
    }

    /**
     * After this call, intents other than enable are queued until the enable action arrives.
     */
    public void disablePushReceivedBroadcastProcessing()
    {
        broadcastProcessingEnabled = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Utilities.validateIntentAction(intent, null, intentActions) == false)
            return;

        // The enable action sets the flag and then falls through, so the queue is drained right
        // away.
        if (intent.getAction().equals("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING"))
        {
            Log.debug("Push received broadcast processing is now enabled");
            broadcastProcessingEnabled = true;
        }
        else if (broadcastProcessingEnabled == false)
        {
            Log.debug("Received push broadcast but processing is disabled: action={}", intent.getAction());
            receivedBroadcastIntentQueue.add(intent);
            return;
        }

        // Queued intents run in arrival order, each removed after it is processed, then the
        // current intent runs. An enable intent carries no handler extras, so it does nothing.
        if (!receivedBroadcastIntentQueue.isEmpty())
        {
            do
            {
                processBroadcastIntent(receivedBroadcastIntentQueue.get(0));
                receivedBroadcastIntentQueue.remove(0);
            }
            while (!receivedBroadcastIntentQueue.isEmpty());
        }
        processBroadcastIntent(intent);
    }

    /**
     * Registering with LocalBroadcastManager limits delivery to broadcasts sent inside this app's
     * process.
     */
    public void register(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        filter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        filter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        filter.addAction("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
