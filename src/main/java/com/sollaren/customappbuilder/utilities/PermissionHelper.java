/*
 * run runs onSuccess at once, with no request, when every permission is already granted. Otherwise
 * it asks the system for them, behind a non-cancelable dialog when one is configured. The answer
 * arrives through onRequestPermissionsResult, which ignores other request codes and runs exactly
 * one of the three callbacks. After unsubscribe, run and the settings shortcut do nothing, and
 * results trigger no callback.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permission request for an activity or a fragment, configured step by step: the
 * permissions (check), the callbacks, an optional explanation dialog shown first, then run. The
 * host forwards onRequestPermissionsResult here.
 */
public class PermissionHelper {
    /**
     * Used to ignore results of other requests that the host forwards.
     */
    private static final int REQUEST_CODE = 0x5045;

    private Activity activity;
    private Fragment fragment;
    /**
     * With no check() call, allGranted finds nothing to refuse, so run goes straight to onSuccess.
     */
    private String[] permissions = new String[0];
    private Runnable onSuccess;
    private Runnable onDenied;
    private Runnable onNeverAskAgain;
    /**
     * 0 keeps the dialog's default button colour (see run).
     */
    private int dialogPositiveButtonColor;
    private int dialogTitle;
    private int dialogMessage;
    private int dialogButton;
    private boolean dialogBeforeRun;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public PermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionHelper check(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionHelper onSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public PermissionHelper onDenied(Runnable onDenied) {
        this.onDenied = onDenied;
        return this;
    }

    public PermissionHelper onNeverAskAgain(Runnable onNeverAskAgain) {
        this.onNeverAskAgain = onNeverAskAgain;
        return this;
    }

    public PermissionHelper setDialogPositiveButtonColor(int colorResId) {
        this.dialogPositiveButtonColor = colorResId;
        return this;
    }

    public PermissionHelper withDialogBeforeRun(int titleResId, int messageResId, int buttonResId) {
        this.dialogTitle = titleResId;
        this.dialogMessage = messageResId;
        this.dialogButton = buttonResId;
        this.dialogBeforeRun = true;
        return this;
    }

    public void run() {
        Activity host = getActivity();
        // With no host (unsubscribed, or the fragment is detached), nothing happens and no
        // callback runs.
        if (host == null) {
            return;
        }
        if (allGranted()) {
            runCallback(onSuccess);
        } else if (dialogBeforeRun) {
            AlertDialog dialog = new AlertDialog.Builder(host)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton(dialogButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions();
                        }
                    })
                    .show();
            // Coloured after show(), because getButton returns the button only once the dialog is
            // shown.
            if (dialogPositiveButtonColor != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(host, dialogPositiveButtonColor));
            }
        } else {
            requestPermissions();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Activity host = getActivity();
        boolean neverAskAgain = false;
        // An empty result array counts as denied.
        boolean denied = grantResults.length == 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // A refusal with no rationale to show means the user ticked "don't ask again".
                if (host != null && !ActivityCompat.shouldShowRequestPermissionRationale(host, permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        // A "don't ask again" refusal wins over a plain one. With two permissions, one refused
        // with a rationale and one without, onNeverAskAgain runs.
        if (!denied) {
            runCallback(onSuccess);
        } else if (neverAskAgain) {
            runCallback(onNeverAskAgain);
        } else {
            runCallback(onDenied);
        }
    }

    public void startApplicationSettingsActivity() {
        Activity host = getActivity();
        if (host != null) {
            // Opens this app's page in system settings, where permissions refused with "don't ask
            // again" can still be granted.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", host.getPackageName(), null));
            host.startActivity(intent);
        }
    }

    /**
     * Drops the host and the callbacks, so a late result reaches nobody.
     */
    public void unsubscribe() {
        activity = null;
        fragment = null;
        onSuccess = null;
        onDenied = null;
        onNeverAskAgain = null;
    }

    private Activity getActivity() {
        // A detached fragment gives null here.
        return activity != null ? activity : (fragment != null ? fragment.getActivity() : null);
    }

    private boolean allGranted() {
        Activity host = getActivity();
        for (String permission : permissions) {
            // Called only after run has checked that the host is non-null.
            if (ContextCompat.checkSelfPermission(host, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions() {
        if (fragment != null) {
            // A fragment request reports to the fragment's onRequestPermissionsResult, which must
            // forward here.
            fragment.requestPermissions(permissions, REQUEST_CODE);
        } else if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    /**
     * Callbacks are optional and unsubscribe clears them, so null is skipped.
     */
    private static void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
