/*
 * Names the in-app broadcast actions and sends them through LocalBroadcastManager, which delivers
 * intents only to receivers registered in this process. The send overloads all come down to the
 * (Context, Intent) form. The forms that take no Context use MainApp's stored application context,
 * which exists only after MainApp.onCreate has run.
 */
package com.sollaren.customappbuilder.main;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Broadcast
{
    /**
     * Action strings share one package prefix so they stay distinct from other apps' actions.
     * Receivers must register for exactly these values to get the matching send.
     */
    public static final String APP_STARTUP_COMPLETE = "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE";
    public static final String CHECK_ORDER_ENGINE_VERSIONS = "com.sollaren.customappbuilder.broadcast.CHECK_ORDER_ENGINE_VERSIONS";
    public static final String ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING = "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING";
    public static final String FAST_TRACKING_ACTIVE = "com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE";
    public static final String LOGIN_ERROR = "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR";
    public static final String LOGGED_OUT = "com.sollaren.customappbuilder.broadcast.LOGGED_OUT";
    public static final String LOCATION_DISABLED = "com.sollaren.customappbuilder.broadcast.LOCATION_DISABLED";
    public static final String PASSWORD_EXPIRATION_NOTIFY = "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY";
    /**
     * These four names and UPDATE_MODULE_ACTION have no package prefix, unlike the action strings
     * around them. None of the send methods here builds an intent from them.
     */
    public static final String PUSH_HANDLER_METHOD = "push_handler_method";
    public static final String PUSH_HANDLER_CLASS = "push_handler_class";
    public static final String PUSH_INFO = "push_info";
    public static final String PUSH_INFO_CLASS = "push_info_class";
    public static final String SAVE_WORK = "com.sollaren.customappbuilder.broadcast.SAVE_WORK";
    public static final String SOFT_KEY_LEFT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_LEFT_DOWN";
    public static final String SOFT_KEY_RIGHT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_RIGHT_DOWN";
    public static final String TEST = "com.sollaren.customappbuilder.broadcast.TEST";
    public static final String TRACKING_STATUS = "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS";
    public static final String TRANSPORT_SERVICE_STARTED = "com.sollaren.customappbuilder.broadcast.TRANSPORT_SERVICE_STARTED";
    public static final String UPDATE_MESSAGES = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES";
    public static final String UPDATE_MESSAGES_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE";
    public static final String UPDATE_MODULE = "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE";
    public static final String UPDATE_MODULE_ACTION = "update_module_action";
    public static final String UPDATE_ORDERS = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS";
    public static final String UPDATE_ORDERS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE";
    public static final String UPDATE_SUBMISSIONS = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS";
    public static final String UPDATE_SUBMISSION_HISTORY = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY";
    public static final String UPDATE_TIMEKEEPING = "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING";
    public static final String UPDATE_TRANSFER_FORMS = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS";
    public static final String UPDATE_TRANSFER_FORMS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE";
    public static final String USER_DOWNLOAD_NEEDED = "com.sollaren.customappbuilder.broadcast.USER_DOWNLOAD_NEEDED";

    /**
     * The private constructor means the class is used only through its constants and static
     * methods.
     */
    private Broadcast()
    {
    }

    /**
     * Every other overload ends here. The same Context always resolves to the same
     * LocalBroadcastManager instance, so senders and receivers meet.
     */
    public static void send(Context context, Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses MainApp.getAppContext(), which returns null if MainApp.onCreate has not run yet.
     */
    public static void send(Intent intent)
    {
        send(MainApp.getAppContext(), intent);
    }

    /**
     * Builds a bare intent with only the action set, so receivers get no extras.
     */
    public static void send(Context context, String intentAction)
    {
        send(context, new Intent(intentAction));
    }

    /**
     * Combines the two shortcuts: the application context and a bare action intent.
     */
    public static void send(String intentAction)
    {
        send(MainApp.getAppContext(), intentAction);
    }
}
