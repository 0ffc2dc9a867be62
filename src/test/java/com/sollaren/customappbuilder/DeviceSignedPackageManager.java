package com.sollaren.customappbuilder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * On a device every installed package is signed; Robolectric installs the app's own package without a
 * signature. This presents the app as a device does after a development install: signed, with a certificate
 * that is not the release one (so the app's signature check answers "not valid", as it would there).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DeviceSignedPackageManager extends ShadowApplicationPackageManager {

    private static final Signature DEVELOPMENT_CERTIFICATE =
            new Signature("development signing certificate of this machine".getBytes(StandardCharsets.US_ASCII));

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {DEVELOPMENT_CERTIFICATE};
        }
        return info;
    }
}
