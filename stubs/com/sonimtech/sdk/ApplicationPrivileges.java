/*
 * Stand-in for the Sonim device SDK's com.sonimtech.sdk.ApplicationPrivileges (not served by any
 * registry; the real one ships on Sonim devices). Only the members the app calls: the privileges
 * an application asks the device's Sentrify service for.
 */
package com.sonimtech.sdk;

public class ApplicationPrivileges {
    private final String packageName;
    private boolean doNotKill;
    private boolean noUninstall;
    private boolean restartOnCrash;

    public ApplicationPrivileges(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setDoNotKill(boolean doNotKill) {
        this.doNotKill = doNotKill;
    }

    public void setNoUninstall(boolean noUninstall) {
        this.noUninstall = noUninstall;
    }

    public void setRestartOnCrash(boolean restartOnCrash) {
        this.restartOnCrash = restartOnCrash;
    }
}
