/*
 * Turns a push message's string map into a local action. processPush drops the push unless app
 * startup is complete, the user database is open, a user is logged in and a non-empty pushType
 * entry exists; handlePush then maps that string to a PushType and dispatches on it. Message,
 * FormRouting and GpsSchema pushes ask the shared API client to download their data, and Order
 * pushes do the same unless they name this device; Modules pushes are parsed into a
 * ModuleUpdateAction for the data layer. The class keeps no state beyond its logger, so each push
 * can use a fresh instance.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.PushType;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushHandler {
    private static final Logger Log = LoggerFactory.getLogger(PushHandler.class);

    private void handleGpsSchemaPush(Context context) {
        Log.debug("Handling Gps schema push");
        TransportManager transportMgr = TransportManager.getInstance();
        ICabApiClient cabApiClient = transportMgr.getCabApiClient();
        // Every download started from a push uses the same request tag, "cancel_refresh".
        cabApiClient.downloadGpsSettings(context, "cancel_refresh");
    }

    private void handleMessagePush(Context context) {
        Log.debug("Handling message push");
        TransportManager transportMgr = TransportManager.getInstance();
        ICabApiClient cabApiClient = transportMgr.getCabApiClient();
        cabApiClient.downloadMessages(context, "cancel_refresh");
    }

    private void handleModulePush(Context context, Map<String, String> pushParams, IDataAccess dataAccess) {
        String moduleActionStr = pushParams.get("moduleAction");
        String moduleTypeStr = pushParams.get("moduleType");
        String companyModuleIdStr = pushParams.get("companyModuleId");
        Log.debug("Handling Modules push: moduleAction={}, moduleType={}, companyModuleId={}", moduleActionStr, moduleTypeStr, companyModuleIdStr);

        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the moduleAction entry is absent; neither is caught in this
        // class, so such a push stops here with the exception.
        ModuleUpdateActionType moduleUpdateAction = ModuleUpdateActionType.valueOf(moduleActionStr);

        ModuleType moduleType = null;
        if (!TextUtils.isEmpty(moduleTypeStr)) {
            moduleType = ModuleType.valueOf(moduleTypeStr);
            // A FormRouting module always becomes a Refresh, whatever moduleAction asked for.
            if (moduleType == ModuleType.FormRouting) {
                Log.debug("Form routing module update detected - forcing update action to refresh");
                moduleUpdateAction = ModuleUpdateActionType.Refresh;
            }
        }

        // -1 marks a missing companyModuleId, and a non-numeric value makes parseLong throw
        // NumberFormatException. Example: a map holding only moduleAction=Refresh yields
        // ModuleUpdateAction(Refresh, null, -1).
        long companyModuleId = -1;
        if (!TextUtils.isEmpty(companyModuleIdStr)) {
            companyModuleId = Long.parseLong(companyModuleIdStr);
        }

        ModuleUpdateAction moduleUpdate = new ModuleUpdateAction(moduleUpdateAction, moduleType, companyModuleId);
        dataAccess.saveAndHandleModuleUpdateAction(context, moduleUpdate);
    }

    private void handleOrderPush(Context context, Map<String, String> pushParams, IDataAccess dataAccess) {
        Log.debug("Handling order push");

        String deviceSN = pushParams.get("deviceSN");
        // Only a non-empty deviceSN is compared; without one, the orders download always runs.
        if (!Utilities.isNullOrEmpty(deviceSN)) {
            // Ignore order pushes that originate from this device
            if (deviceSN.equals(dataAccess.getDeviceId(context))) {
                Log.error("Can't process push - deviceSN is same as this device");
                return;
            }
        }

        TransportManager transportMgr = TransportManager.getInstance();
        ICabApiClient cabApiClient = transportMgr.getCabApiClient();
        cabApiClient.downloadOrders(context, "cancel_refresh");
    }

    private void handlePush(Context context, String pushTypeStr, Map<String, String> pushParams, IDataAccess dataAccess) {
        Log.debug("Received push type: {}", pushTypeStr);
        // An unrecognised pushType string is logged and dropped before the switch, so default only
        // sees constants with no case here.
        PushType pushType;
        try {
            pushType = PushType.valueOf(pushTypeStr);
        } catch (IllegalArgumentException e) {
            Log.debug("handlePush(): Unknown PushType");
            return;
        }
        // FormRouting pushes go to the transfers download, not to the module path that also
        // special-cases FormRouting.
        switch (pushType) {
            case Message:
                handleMessagePush(context);
                break;
            case Order:
                handleOrderPush(context, pushParams, dataAccess);
                break;
            case FormRouting:
                handleTransferPush(context);
                break;
            case GpsSchema:
                handleGpsSchemaPush(context);
                break;
            case Modules:
                handleModulePush(context, pushParams, dataAccess);
                break;
            default:
                Log.debug("handlePush(): Unknown PushType");
                break;
        }
    }

    private void handleTransferPush(Context context) {
        Log.debug("Handling transfer push");
        TransportManager transportMgr = TransportManager.getInstance();
        ICabApiClient cabApiClient = transportMgr.getCabApiClient();
        cabApiClient.downloadTransfers(context, "cancel_refresh");
    }

    public void processPush(Context context, Map<String, String> pushParams) {
        Log.debug("RX push: {}", pushParams);

        // The cast requires the application object to be a MainApp. The checks run in this order,
        // and each failure logs and drops the push without any retry.
        MainApp mainApp = (MainApp) context.getApplicationContext();
        if (!mainApp.isAppStartupComplete()) {
            Log.error("Can't process push - app startup in progress");
            return;
        }

        IDataAccess dataAccess = DataAccess.getInstance();
        if (!dataAccess.isUserDatabaseOpen()) {
            Log.error("Can't process push - user database is not open");
            return;
        }

        if (!dataAccess.isLoggedIn()) {
            Log.error("Can't process push - not logged in");
            return;
        }

        // pushType picks the handler; the other map entries are read only by the Order and Modules
        // handlers.
        String pushTypeStr = pushParams.get("pushType");
        if (Utilities.isNullOrEmpty(pushTypeStr)) {
            Log.error("Can't process push - pushType is missing");
            return;
        }

        handlePush(context, pushTypeStr, pushParams, dataAccess);
    }
}
