package com.sollaren.customappbuilder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import hoststubs.AndroidKeyStoreProvider;
import org.robolectric.shadows.ShadowBuild;

/**
 * What a device provides before and around the app, presented under Robolectric (the host here): a device
 * build fingerprint, so that MainApp runs its own init; the AndroidKeyStore; Google Play services installed
 * and signed as on a device. Also what a person sees: the visible texts and a picture of the screen.
 */
public final class DeviceHost {

    private DeviceHost() {
    }

    /** Boots the application from the manifest as a device does (test classes use @LazyApplication). */
    public static Application boot() {
        ShadowBuild.setFingerprint("google/device/device:15/AP4A.250105.002/1:user/release-keys");
        AndroidKeyStoreProvider.install();
        Application app = ApplicationProvider.getApplicationContext();
        installPlayServices(app);
        return app;
    }

    /** The Play services package, signed with the certificate that the client library accepts. */
    private static void installPlayServices(Application app) {
        try {
            Class<?> known = Class.forName("com.google.android.gms.common.zzm");
            Field certs = known.getDeclaredField("zza");
            certs.setAccessible(true);
            Object cert = Array.get(certs.get(null), 0);
            Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
            bytes.setAccessible(true);
            PackageInfo info = new PackageInfo();
            info.packageName = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(cert))};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
            // the Play Store, which the client library requires beside Play services, signed alike
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            store.signatures = info.signatures;
            store.applicationInfo = new android.content.pm.ApplicationInfo();
            store.applicationInfo.packageName = store.packageName;
            store.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(store);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Play services could not be presented", e);
        }
    }

    /** Runs the main looper until the activity has asked for the next screen, or the time is up. */
    public static Intent awaitNextStartedActivity(Application app, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper, letting background threads answer, until the condition holds or the time is up. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The first view under root, in layout order, that passes the test (hidden ones included), or null. */
    public static View find(View root, Predicate<View> which) {
        if (which.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text view under root that a person sees with this text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Saves a picture of the activity's screen as target/screenshots/NAME.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
