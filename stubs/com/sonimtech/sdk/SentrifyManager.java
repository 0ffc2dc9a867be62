/*
 * Stand-in for the Sonim device SDK's com.sonimtech.sdk.SentrifyManager (not served by any
 * registry; the real one talks to the Sentrify service of Sonim devices). A plain in-process
 * version with only the members the app calls: it keeps the registered applications, the
 * location-switch lock and the service state, and enforces nothing.
 */
package com.sonimtech.sdk;

import java.util.HashMap;
import java.util.Map;

public class SentrifyManager {
    private static final SentrifyManager instance = new SentrifyManager();

    private final Map<String, ApplicationPrivileges> registered = new HashMap<String, ApplicationPrivileges>();
    private boolean locationSwitchDisabled;
    private boolean enabled;

    public static SentrifyManager getInstance() {
        return instance;
    }

    public synchronized boolean isPrivilegedApplication(String packageName) {
        return registered.containsKey(packageName);
    }

    public synchronized void registerApplication(ApplicationPrivileges privileges) {
        registered.put(privileges.getPackageName(), privileges);
    }

    public synchronized void deregisterApplication(String packageName) {
        registered.remove(packageName);
    }

    public synchronized void DisableLocationSwitchInSettings(boolean disable) {
        locationSwitchDisabled = disable;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enableService(boolean enable) {
        enabled = enable;
    }
}
