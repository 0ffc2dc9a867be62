/*
 * Static helpers for the app: geometry and unit math, color tweaks, screen metrics, device checks,
 * toolbar setup, and the storage of user media on disk. Media files live under a per-user folder
 * (storage root + /userdata/ + user id + / + folder) and are named prefix + resource + extension.
 * Encrypted files carry encrypted_ and their thumbnails encrypted_thumb_, and getBinaryPath,
 * createAndSaveThumbnail and createThumbnailIfNotExist all rely on that naming matching. Images
 * enter through transferImage, which resolves a URI or file, samples, scales and rotates the
 * picture, stamps optional text, then writes an encrypted JPEG followed by its thumbnail; on
 * OutOfMemoryError it retries once at a lower size. Encrypted reads and writes go through cipher
 * streams from EncryptDecryptFactory, and the atomic id counter is the only mutable static state.
 */
package com.sollaren.customappbuilder.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.component.TypefaceSpan;
import com.att.workforcemanager.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    static final String BUILD_TAG;
    static final String BUILD_VARIANT;
    /**
     * Fallback longest side in pixels, used by transferImage when decoding at DEFAULT_IMAGE_SIZE
     * runs out of memory.
     */
    private static final int DEFAULT_BACKUP_IMAGE_SIZE = 1024;
    /**
     * Longest side in pixels that transferImage aims for first; larger images are sampled and then
     * scaled down to fit it.
     */
    private static final int DEFAULT_IMAGE_SIZE = 2048;
    /**
     * Case-insensitive pattern: a local part made of runs of allowed symbols joined by single
     * dots, then an @, host labels, and a final label of 1 to 25 letters or digits.
     */
    private static final String EMAIL_REGEX_PATTERN = "(?i)^[-a-z0-9~!$%^&*_=+}{\\'?]+(\\.[-a-z0-9~!$%^&*_=+}{\\'?]+)*@([a-z0-9_][-a-z0-9_]*(\\.[-a-z0-9_]+)*\\.([a-zA-Z0-9]{1,25}))$";
    /**
     * Prefix for encrypted media file names. Thumbnails of such files are named by inserting
     * thumb_ right after it, giving encrypted_thumb_.
     */
    public static final String ENCRYPTION_PREFIX = "encrypted_";
    public static final String FORM_AUDIO_EXTENSION = ".m4a";
    private static final String FORM_IMAGE_EXTENSION = ".jpg";
    public static final String FORM_PREVIEW_FILE_EXTENSION = ".html";
    static final String GIT_BRANCH;
    static final String GIT_COMMIT;
    /**
     * Thumbnail scale factors are 0.12 for photos and 0.15 for signatures, so a 2048-pixel-wide
     * photo gets a thumbnail about 246 pixels wide.
     */
    public static final float IMAGE_THUMBNAIL_SCALE = 0.12F;
    public static final float SIGNATURE_THUMBNAIL_SCALE = 0.15F;
    private static final int THEME_DARK = 0x0;
    public static final int THEME_LIGHT = 0x1;
    public static final String THUMBNAIL_PREFIX = "thumb_";
    public static final String USER_DATA_PATH = "/userdata/";
    /**
     * Both latitude and longitude must be within this many degrees of zero for isZeroLatLon to
     * report zero.
     */
    private static final double ZERO_TOLERANCE = 1.0E-3;
    private static final Logger Log;
    /**
     * Counter for generateViewId below API 17. It is atomic so concurrent callers never receive
     * the same id.
     */
    private static final AtomicInteger generatedId;

    static {
        // The logger and the id counter are set up once when the class loads; the counter starts
        // at 1.
        Log = LoggerFactory.getLogger(Utilities.class);
        GIT_BRANCH = "GIT_BRANCH";
        GIT_COMMIT = "GIT_COMMIT";
        BUILD_TAG = "BUILD_TAG";
        BUILD_VARIANT = "BUILD_VARIANT";
        generatedId = new AtomicInteger(1);
    }

    /**
     * Initial great-circle bearing in degrees from point 1 to point 2. Each degree input is
     * multiplied by pi/180 for the trig calls, and the radian result of atan2 is turned back by
     * 180/pi, so the result lies between -180 and 180.
     */
    private static double _bearing(double lat1, double lon1, double lat2, double lon2) {
        return Math.atan2(Math.sin(lon2 * 1.745329251994330E-2 - lon1 * 1.745329251994330E-2) * Math.cos(lat2 * 1.745329251994330E-2), Math.cos(lat1 * 1.745329251994330E-2) * Math.sin(lat2 * 1.745329251994330E-2) - Math.sin(lat1 * 1.745329251994330E-2) * Math.cos(lat2 * 1.745329251994330E-2) * Math.cos(lon2 * 1.745329251994330E-2 - lon1 * 1.745329251994330E-2)) * 180 / 3.141592653589793;
    }

    /**
     * Replaces the two hex digits after the leading # with C8; in a #AARRGGBB string these are the
     * alpha byte. Example: #FF3366CC becomes #C83366CC. Precondition: color has at least three
     * characters, else setCharAt throws. A #RRGGBB input has its red byte replaced instead.
     */
    public static int adjustAccentColor(String color) {
        StringBuilder builder = new StringBuilder(color);
        builder.setCharAt(1, 'C');
        builder.setCharAt(2, '8');
        return Color.parseColor(builder.toString());
    }

    /**
     * Null-safe list equality. Two nulls are equal and one null is not; differing sizes return
     * false before List.equals is called.
     */
    public static boolean areListsEqual(List list, List otherList) {
        if ((list != null && otherList != null && list.size() == otherList.size()) || (list == null && otherList == null)) {
            if (list != null && otherList != null) {
                return list.equals(otherList);
            }
            return true;
        }
        return false;
    }

    /**
     * Same null and size rules as areListsEqual, applied to maps and Map.equals.
     */
    public static boolean areMapsEqual(Map map, Map otherMap) {
        if ((map != null && otherMap != null && map.size() == otherMap.size()) || (map == null && otherMap == null)) {
            if (map != null && otherMap != null) {
                return map.equals(otherMap);
            }
            return true;
        }
        return false;
    }

    /**
     * True when both are null or object.equals(otherObject) holds; a null on only one side gives
     * false.
     */
    public static boolean areObjectsEqual(Object object, Object otherObject) {
        return (object != null && otherObject != null && object.equals(otherObject)) || (object == null && otherObject == null);
    }

    /**
     * Builds a one-line debug dump of key: value pairs, each followed by a space. A bundle holding
     * id=7 gives "id: 7 ", and a null bundle yields an empty string.
     */
    public static String bundle2string(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                builder.append(key);
                builder.append(": ");
                builder.append(bundle.get(key));
                builder.append(" ");
            }
        }

        return builder.toString();
    }

    /**
     * Spherical law of cosines: acos gives the central angle between the two points in radians,
     * which is multiplied by 3958.76. Identical points give acos(1) = 0. Rounding can push the
     * acos argument slightly above 1, and then the result is NaN.
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        return Math.acos(Math.sin(lat1 * 1.745329251994330E-2) * Math.sin(lat2 * 1.745329251994330E-2) + Math.cos(lat1 * 1.745329251994330E-2) * Math.cos(lat2 * 1.745329251994330E-2) * Math.cos(lon2 * 1.745329251994330E-2 - lon1 * 1.745329251994330E-2)) * 3958.76;
    }

    /**
     * Normalizes _bearing into the range 0 to 360. Adding 360 before the modulo turns -90 into
     * 270, while 45 stays 45.
     */
    public static double calcHeading(double lat1, double lon1, double lat2, double lon2) {
        return (_bearing(lat1, lon1, lat2, lon2) + 3.600000000000000e2) % 3.600000000000000e2;
    }

    /**
     * Returns true only when the state is mounted (read-write); mounted_ro and every other state
     * give false.
     */
    public static boolean checkExternalStorageAvailability() {
        boolean writable = true;
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            available = true;
        }
        else if ("mounted_ro".equals(state)) {
            writable = false;
            available = true;
        }
        else {
            writable = false;
        }

        if ((!available) || (!writable)) {
            writable = false;
        }

        return writable;
    }

    /**
     * Diagnostic only. It logs the size of fileName; for a zero-length regular file it logs an
     * error and reports the message to Analytics under errorMsg. Missing, empty-named or non-file
     * paths are only logged at debug level, and nothing is thrown.
     */
    public static void checkZeroSizeImage(String methodName, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            Log.debug("{}(): fileName is null or empty", methodName);
        }
        else {
            File file = new File(fileName);
            if (file.exists()) {
                if (file.isFile()) {
                    long length = file.length();
                    // Locale.US keeps the formatted number independent of the device locale.
                    String message = String.format(Locale.US, "%s(): File:%s Size:%d", methodName, file.getName(), Long.valueOf(length));
                    if (length == 0) {
                        Log.error(message);
                        Map map = new HashMap();
                        map.put("errorMsg", message);
                        Analytics.INSTANCE.zeroSizeBinaryFileIssue(map);
                    }
                    else {
                        Log.debug(message);
                    }

                    return;
                }

                Log.debug("{}(): {} is not actually a file", methodName, fileName);
                return;
            }

            Log.debug("{}(): {} does not exist", methodName, fileName);
        }
    }

    /**
     * Hides the soft keyboard for the given window token with flags 0. Unlike hideKeyboard, it
     * takes the token directly and does not null-check context.
     */
    public static void closeSoftInput(Context context, IBinder windowToken) {
        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * GZIP-compresses data in memory. Closing the GZIP stream before toByteArray is required,
     * because close writes the final deflate block and the trailer; without it the bytes would be
     * truncated.
     */
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(data.length);
        GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
        gzipStream.write(data);
        gzipStream.close();
        byte[] compressed = byteStream.toByteArray();
        byteStream.close();
        return compressed;
    }

    /**
     * Android treats 160 dpi as 1 dp = 1 px, so the factor is densityDpi/160. At 480 dpi, 16 dp
     * gives 48 px, and the cast truncates toward zero.
     */
    public static int convertDpToPixels(float dp, Context context) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Inverse of convertDpToPixels: at 480 dpi, 50 px gives 16.67, which truncates to 16 dp.
     */
    public static int convertPixelsToDp(float px, Context context) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Splits seconds into h:mm or h:mm:ss, and hours wrap every 24. So 90061 seconds (one day, one
     * hour, one minute and one second) prints as 1:01:01.
     */
    public static String convertSecondsToHMmSs(long seconds, boolean showSeconds) {
        long secondsPart = seconds % 60;
        long minutes = (seconds / 60) % 60;
        long hours = (seconds / 3600) % 24;
        return showSeconds ? String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(secondsPart)) : String.format(Locale.US, "%d:%02d", Long.valueOf(hours), Long.valueOf(minutes));
    }

    /**
     * Asks FileChannel.transferTo to copy the full source size into destination, creating or
     * truncating it. The source channel is opened before the try, so the finally closes it even
     * when opening destination fails.
     */
    public static void copyFile(File source, File destination) throws IOException {
        FileChannel sourceChannel = new FileInputStream(source).getChannel();
        FileChannel destinationChannel = null;
        try {
            destinationChannel = new FileOutputStream(destination).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        }
        finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }

            if (destinationChannel != null) {
                destinationChannel.close();
            }
        }
    }

    /**
     * Scales bitmap by scale on both axes with filtering and writes it as a JPEG at quality 50
     * through an encrypting stream. With deriveThumbnailName true, file is taken as the full image
     * path and encrypted_ in its name becomes encrypted_thumb_, so encrypted_42.jpg becomes
     * encrypted_thumb_42.jpg. A name without encrypted_ is left unchanged, and the thumbnail then
     * takes the image's own path.
     */
    public static void createAndSaveThumbnail(Bitmap bitmap, float scale, File file, EncryptDecrypt encryptDecrypt, boolean deriveThumbnailName) throws IOException, GeneralSecurityException {
        if (deriveThumbnailName) {
            file = new File(file.getParent(), file.getName().replace("encrypted_", "encrypted_thumb_"));
        }

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap thumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The cipher stream wraps the file stream, so closing it in finally writes the final
        // cipher block and closes the file.
        CipherOutputStream outputStream = encryptDecrypt.getCipherOutputStream(new FileOutputStream(file));
        try {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        }
        finally {
            outputStream.close();
        }
    }

    /**
     * Decodes the raw bytes as RGB_565, two bytes per pixel, which halves memory compared with
     * ARGB_8888 before thumbnailing. Precondition: data holds a decodable image.
     */
    public static void createAndSaveThumbnail(byte[] data, float scale, File file, EncryptDecrypt encryptDecrypt, boolean deriveThumbnailName) throws IOException, GeneralSecurityException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Utilities.createAndSaveThumbnail(BitmapFactory.decodeByteArray(data, 0, data.length, options), scale, file, encryptDecrypt, deriveThumbnailName);
    }

    /**
     * Rebuilds a missing thumbnail from its full image, whose name is found by turning
     * encrypted_thumb_ back into encrypted_. Nothing happens when the thumbnail already exists,
     * the full image is missing, or it cannot be decoded. imageMode picks the photo or signature
     * scale, and passing false keeps thumbnailPath exactly as given.
     */
    private static void createThumbnailIfNotExist(String thumbnailPath, EncryptDecrypt encryptDecrypt, boolean imageMode) throws IOException, GeneralSecurityException {
        File thumbnailFile = new File(thumbnailPath);
        if (!thumbnailFile.exists()) {
            File imageFile = new File(thumbnailFile.getParent(), thumbnailFile.getName().replace("encrypted_thumb_", "encrypted_"));
            if (imageFile.exists()) {
                Bitmap bitmap = Utilities.getImageBitmap(imageFile.getAbsolutePath(), encryptDecrypt);
                if (bitmap != null) {
                    float scale = imageMode ? IMAGE_THUMBNAIL_SCALE : SIGNATURE_THUMBNAIL_SCALE;
                    Utilities.createAndSaveThumbnail(bitmap, scale, thumbnailFile, encryptDecrypt, false);
                }
            }
        }
    }

    /**
     * Decodes an unencrypted image file with default options. A missing file is logged and gives
     * null, and the stream is closed on every path.
     */
    public static Bitmap decodeFile(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return BitmapFactory.decodeStream(stream, null, null);
        }
        catch (FileNotFoundException e) {
            Log.error("decodeFile(): ", e);
            return null;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    Log.error("decodeFile(): ", e);
                }
            }
        }
    }

    /**
     * Reverse of compress: inflates GZIP data in 32-byte reads into a growing buffer. Input that
     * is not GZIP makes the GZIPInputStream constructor throw an IOException when it checks the
     * header.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        GZIPInputStream gzipStream = new GZIPInputStream(byteStream, 32);
        byte[] buffer = new byte[32];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (true) {
            int read = gzipStream.read(buffer);
            if (read == -1) {
                break;
            }

            outputStream.write(buffer, 0, read);
        }

        gzipStream.close();
        byteStream.close();
        byte[] decompressed = outputStream.toByteArray();
        outputStream.close();
        return decompressed;
    }

    /**
     * Deletes the file at path if present. It reports whether the file existed, not whether delete
     * succeeded, and context is not used.
     */
    public static boolean deleteFile(Context context, String path) {
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            file.delete();
        }

        return exists;
    }

    /**
     * Deletes every direct entry of the user's form folder, then the folder itself. Returns false
     * when the folder is absent or folder.delete fails; that happens when an entry could not be
     * removed, such as a non-empty subfolder.
     */
    public static boolean deleteFolder(Context context, String folderName) {
        File folder = new File(Utilities.getFormFolderPath(context, folderName));
        boolean deleted = folder.exists();
        if (deleted) {
            File[] files = folder.listFiles();
            if (files != null) {
                int index = 0;
                while (index < files.length) {
                    files[index].delete();
                    ++index;
                }
            }

            deleted = folder.delete();
        }

        return deleted;
    }

    /**
     * Stamps text right-aligned, with its baseline 20 px in from the bottom-right corner. Text
     * size is the longer side divided by 15 in integer math, e.g. 136 px for 2048x1536. An
     * immutable bitmap is copied first because Canvas needs a mutable one, so callers must use the
     * returned bitmap.
     */
    private static Bitmap drawImageOverlayText(Bitmap bitmap, String text) {
        if (!bitmap.isMutable()) {
            Log.debug("drawImageOverlayText(): Image is not mutable - making mutable copy");
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(1);
        paint.setTextAlign(Paint.Align.RIGHT);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = bitmap.getWidth() - 20;
        int y = bitmap.getHeight() - 20;
        paint.setTextSize((float) (Math.max(bitmap.getWidth(), bitmap.getHeight()) / 15));
        // As Android color ints, -1 is opaque white and -16777216 (0xFF000000) is opaque black,
        // giving white text with a black glow.
        paint.setColor(-1);
        paint.setShadowLayer(20, 0, 0, -16777216);
        canvas.drawText(text, (float) x, (float) y, paint);
        return bitmap;
    }

    /**
     * Encodes text to UTF-8 bytes and decodes them back. Every Java platform must support UTF-8,
     * so the empty catch is not expected to run; if it did, the input would be returned as is.
     */
    public static String encodeUtf8(String text) {
        try {
            text = new String(text.getBytes("UTF-8"), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }

        return text;
    }

    /**
     * Below API 17, ids come from the shared counter through a compare-and-set loop. The loop
     * repeats only when another thread moved the counter between get and compareAndSet. From API
     * 17 the call goes to View.generateViewId.
     */
    @SuppressLint(value={"NewApi"}) public static int generateViewId() {
        int result;
        int current;
        int next;
        if (Build.VERSION.SDK_INT < 17) {
            do {
                current = Utilities.generatedId.get();
                next = current + 1;
                // Values above 0x00FFFFFF are reserved for aapt-generated ids
                if (next > 16777215) {
                    next = 1;
                }
            } while (!Utilities.generatedId.compareAndSet(current, next));

            result = current;
        }
        else {
            result = View.generateViewId();
        }

        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 if the theme does not define
     * it. The TypedArray is recycled because the platform pools them.
     */
    public static int getActionBarHeightPx(Context context) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {
                    android.R.attr.actionBarSize
                });
        int height = array.getDimensionPixelSize(0, 0);
        array.recycle();
        return height;
    }

    /**
     * Reads a static int field called name from a resource class by reflection. Returns -1 when
     * the field is missing, inaccessible or not an int. The argument passed to getInt is ignored
     * because the field is static.
     */
    public static int getAndroidDrawable(String name, Class<?> resourceId) {
        int value;
        try {
            Field field = resourceId.getDeclaredField(name);
            value = field.getInt(field);
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            value = -1;
        }

        return value;
    }

    /**
     * versionName from the package manager, or 0.0.0 if the app's own package cannot be found.
     */
    public static String getAppVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "0.0.0";
        }

        return version;
    }

    /**
     * Path of an audio recording: folder, then an optional encrypted_ prefix, resourceName and
     * .m4a; see getBinaryPath.
     */
    public static String getAudioPath(Context context, String folderName, String resourceName, boolean createIfNecessary, boolean encrypted) {
        String prefix = encrypted ? "encrypted_" : "";
        return Utilities.getBinaryPath(context, folderName, prefix, resourceName, ".m4a", createIfNecessary);
    }

    /**
     * Reads the sticky battery broadcast: with a null receiver, registerReceiver just returns the
     * last sticky intent. Level becomes a percentage, so raw level 45 at scale 100 gives 45, or
     * 145 while charging. Status 2 means charging; status 5 (full) counts only while plugged.
     * Returns 0 when no intent is available.
     */
    public static int getBatteryLevel(Context context) {
        int level = 0;
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra("status", -1);
            int plugged = batteryIntent.getIntExtra("plugged", 0);
            boolean charging = status == 2 || (status == 5 && plugged != 0);
            level = batteryIntent.getIntExtra("level", 0) * 100 / batteryIntent.getIntExtra("scale", 100);
            // A charging battery is reported as level + 100
            if (charging) {
                level += 100;
            }
        }

        return level;
    }

    /**
     * Builds user folder/folderName/prefix+resourceName+extension. For example, prefix encrypted_,
     * resource 42 and .jpg give .../folderName/encrypted_42.jpg. folderName's folder is created
     * only with createIfNecessary, while getUserFolderPath always creates the user folder above
     * it; the file itself is never created.
     */
    public static String getBinaryPath(Context context, String folderName, String prefix, String resourceName, String extension, boolean createIfNecessary) {
        File folder = new File(Utilities.getFormFolderPath(context, folderName));
        String fileName = String.format(Locale.US, "%s%s%s", prefix, resourceName, extension);
        if ((!folder.exists()) && (createIfNecessary)) {
            folder.mkdirs();
        }

        return new File(folder, fileName).getPath();
    }

    /**
     * Draws a drawable resource into an ARGB_8888 bitmap at its intrinsic size, optionally over a
     * white fill. Below API 21 the drawable is wrapped and mutated through DrawableCompat, so
     * changes do not leak to other users of the same resource. Precondition: positive intrinsic
     * width and height, which createBitmap requires.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int resId, boolean whiteBackground) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (whiteBackground) {
            canvas.drawColor(-1);
        }

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Subtracts amount*255 from each RGB channel, clamped at 0, and keeps alpha. With amount 0.1,
     * red 200 becomes 174 (174.5 truncated) and red 20 becomes 0.
     */
    public static int getDarkenColor(int color, double amount) {
        return Color.argb(Color.alpha(color), ((int) Math.max(0, ((double) Color.red(color)) - 2.550000000000000e2 * amount)), ((int) Math.max(0, ((double) Color.green(color)) - 2.550000000000000e2 * amount)), ((int) Math.max(0, ((double) Color.blue(color)) - 2.550000000000000e2 * amount)));
    }

    /**
     * Returns the _data column of the first row matching selection at uri, or null when the query
     * gives no cursor or no rows. The finally closes the cursor even when getColumnIndexOrThrow
     * throws for a missing column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = "_data";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                        column
                    }, selection, selectionArgs, null);
            if ((cursor == null) || (!cursor.moveToFirst())) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Storage root for user data: the public Pictures directory on devices matched by
     * isFeaturePhone, otherwise the app's private files directory. An empty string comes back when
     * the chosen directory does not exist.
     */
    public static String getDirectoryFolderPath(Context context) {
        String path;
        if (Utilities.isFeaturePhone()) {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (picturesDir.exists()) {
                path = picturesDir.getPath();
            }
            else {
                path = "";
            }
        }
        else {
            File filesDir = context.getFilesDir();
            if (filesDir.exists()) {
                path = filesDir.getPath();
            }
            else {
                path = "";
            }
        }

        return path;
    }

    /**
     * The user folder path joined with folderName. The user folder is created as a side effect,
     * but folderName's own folder is not.
     */
    public static String getFormFolderPath(Context context, String folderName) {
        return new File(Utilities.getUserFolderPath(context) + "/" + folderName).getPath();
    }

    /**
     * Returns html_forms under the private files directory, creating it if needed. Unlike the
     * media paths, it is shared by all users.
     */
    public static File getFormHtmlPath(Context context) {
        File folder = new File(context.getFilesDir() + "/html_forms");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }

    /**
     * Returns a solid ColorDrawable in the light landing background color.
     */
    public static Drawable getGradientBackgroundDrawable(Activity activity) {
        Resources resources = activity.getResources();
        int lightColor = resources.getColor(R.color.background_login_landing_light);
        resources.getColor(R.color.background_login_landing_dark);
        return new ColorDrawable(lightColor);
    }

    /**
     * Decrypts path through a cipher stream and decodes it as RGB_565. Returns null when the
     * plaintext is not a decodable image, and the stream is closed in finally.
     */
    private static Bitmap getImageBitmap(String path, EncryptDecrypt encryptDecrypt) throws IOException, GeneralSecurityException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        CipherInputStream inputStream = encryptDecrypt.getCipherInputStream(new File(path));
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * Public entry point for reading encrypted images. With createThumbnailIfNecessary, path
     * should be a thumbnail path (encrypted_thumb_...), and a missing thumbnail is first built
     * from its full image before decoding. Any cipher or I/O failure is logged and gives null.
     */
    public static Bitmap getImageBitmap(String path, boolean createThumbnailIfNecessary, boolean imageMode) {
        try {
            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
            if (createThumbnailIfNecessary) {
                Utilities.createThumbnailIfNotExist(path, encryptDecrypt, imageMode);
            }

            return Utilities.getImageBitmap(path, encryptDecrypt);
        }
        catch (GeneralSecurityException | IOException e) {
            Log.error("Error in getImageBitmap(): ", e);
            return null;
        }
    }

    /**
     * Path of a photo: folder, then an optional encrypted_ prefix, resourceName and .jpg; see
     * getBinaryPath.
     */
    public static String getImagePath(Context context, String folderName, String resourceName, boolean createIfNecessary, boolean encrypted) {
        String prefix = encrypted ? "encrypted_" : "";
        return Utilities.getBinaryPath(context, folderName, prefix, resourceName, ".jpg", createIfNecessary);
    }

    /**
     * Draws the launcher icon the same way as getBitmapFromVectorDrawable, without the compat wrap
     * or background. Context.getDrawable needs API 21.
     */
    public static Bitmap getLauncherIconBitmap(Context context) {
        Drawable drawable = context.getDrawable(R.mipmap.ic_launcher);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getLightenColor(int color, double amount) {
        return Color.argb(Color.alpha(color), ((int) Math.min(2.550000000000000e2, ((double) Color.red(color)) + 2.550000000000000e2 * amount)), ((int) Math.min(2.550000000000000e2, ((double) Color.green(color)) + 2.550000000000000e2 * amount)), ((int) Math.min(2.550000000000000e2, ((double) Color.blue(color)) + 2.550000000000000e2 * amount)));
    }

    /**
     * 128 is PackageManager.GET_META_DATA; without this flag metaData is not filled in. Throws
     * NameNotFoundException when the package cannot be found.
     */
    public static final Bundle getManifesetMetadata(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
    }

    /**
     * Maps a content or file URI to a filesystem path where one can be worked out, otherwise null.
     * External storage ids such as primary:DCIM/a.jpg become the external storage directory +
     * /DCIM/a.jpg, and other volumes give null. Download ids are numeric rows of the public
     * downloads provider, and media ids such as image:1234 are looked up by _id in the matching
     * media table.
     */
    @SuppressLint(value={"NewApi"}) public static String getPath(Context context, Uri uri) {
        boolean isKitKat = Build.VERSION.SDK_INT >= 19;
        String path = null;
        if ((isKitKat) && (DocumentsContract.isDocumentUri(context, uri))) {
            if (Utilities.isExternalStorageDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (Utilities.isDownloadsDocument(uri)) {
                // Long.valueOf throws NumberFormatException if the download document id is not a
                // plain number.
                path = Utilities.getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
            }
            else if (Utilities.isMediaDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                path = Utilities.getDataColumn(context, contentUri, "_id=?", new String[] {
                            split[1]
                        });
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For the photos content authority, the last path segment is returned as the path
            // instead of querying _data.
            if (Utilities.isGooglePhotosUri(uri)) {
                path = uri.getLastPathSegment();
            }
            else {
                path = Utilities.getDataColumn(context, uri, null, null);
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Reads the com.google.android.gms.version int from the app's manifest metadata. If the lookup
     * fails, the exception text is returned in place of a version.
     */
    public static String getPlayServicesLibraryVersion(Context context) {
        String version;
        try {
            version = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getInt("com.google.android.gms.version"));
        }
        catch (PackageManager.NameNotFoundException e) {
            version = e.toString();
        }

        return version;
    }

    /**
     * versionName of the installed com.google.android.gms package, or the exception text when it
     * is not installed.
     */
    public static String getPlayServicesVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = e.toString();
        }

        return version;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Masks the size bits of screenLayout with 15, giving 1 for small through 4 for xlarge, or 0
     * when undefined.
     */
    public static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & 15;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes. Returns null for null or empty text, and when
     * hashing fails.
     */
    public static String getSha1Hex(String text) {
        try {
            if (!TextUtils.isEmpty(text)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(text.getBytes("UTF-8"));
                byte[] hash = digest.digest();
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    // (b & 255) + 256 always has three hex digits, so dropping the first leaves a
                    // zero-padded pair. Byte 0x0A gives 266, which is 10a in hex, then 0a.
                    builder.append(Integer.toString((b & 255) + 256, 16).substring(1));
                }

                return builder.toString();
            }
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.error("getSha1Hex(): ", e);
        }

        return null;
    }

    /**
     * The smaller screen side in dp, each side being pixels divided by density. For example,
     * 1080x1920 at density 3 gives 360.
     */
    public static final float getSmallestWidthDp(Context context) {
        return Math.min((Utilities.getScreenWidth(context) / context.getResources().getDisplayMetrics().density), (Utilities.getScreenHeight(context) / context.getResources().getDisplayMetrics().density));
    }

    public static final int getSmallestWidthPixel(Context context) {
        return Math.min(Utilities.getScreenWidth(context), Utilities.getScreenHeight(context));
    }

    /**
     * Looks up the platform status_bar_height dimension by name, and gives 0 when the resource id
     * is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }

        return height;
    }

    /**
     * Thumbnail path for the same resource. With encrypted true, resource 42 gives
     * encrypted_thumb_42.jpg, the same name createAndSaveThumbnail derives from encrypted_42.jpg.
     */
    public static String getThumbnailPath(Context context, String folderName, String resourceName, boolean createIfNecessary, boolean encrypted) {
        return Utilities.getImagePath(context, folderName, "thumb_" + resourceName, createIfNecessary, encrypted);
    }

    /**
     * Returns a new random version-4 UUID on every call, so repeated calls never return a stable
     * device id. context is not used.
     */
    public static synchronized UUID getUniqueId(Context context) {
        return UUID.randomUUID();
    }

    /**
     * Storage root + /userdata/ + the current user id from DataAccess, created if missing. When
     * getDirectoryFolderPath returns an empty string, File resolves the child against a
     * system-dependent default directory.
     */
    public static String getUserFolderPath(Context context) {
        File folder = new File(Utilities.getDirectoryFolderPath(context), "/userdata/" + DataAccess.getInstance().getUserId());
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder.getPath();
    }

    /**
     * Hides the keyboard using the root view's window token with flag 2 (HIDE_NOT_ALWAYS). A null
     * context or view makes this a no-op.
     */
    public static void hideKeyboard(Context context, View view) {
        if ((context != null) && (view != null)) {
            ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(view.getRootView().getWindowToken(), 2);
        }
    }

    /**
     * A color counts as dark when HSV saturation is above 0.35 or value is below 0.7. Pure white
     * (s 0, v 1) is light, and pure red (s 1) is dark.
     */
    public static boolean isDarkColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        return (hsv[1] > 3.500000000000000e-01) || (hsv[2] < 7.000000000000000e-01);
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Full match against the same expression as EMAIL_REGEX_PATTERN, compiled on each call.
     */
    public static boolean isEmailValid(String email) {
        return Pattern.compile("(?i)^[-a-z0-9~!$%^&*_=+}{\\'?]+(\\.[-a-z0-9~!$%^&*_=+}{\\'?]+)*@([a-z0-9_][-a-z0-9_]*(\\.[-a-z0-9_]+)*\\.([a-zA-Z0-9]{1,25}))$").matcher(email).matches();
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True on the brand and model pairs matched by isaSonim or isaKyocera; it moves storage to
     * public Pictures in getDirectoryFolderPath.
     */
    public static boolean isFeaturePhone() {
        return (Utilities.isaSonim()) || (Utilities.isaKyocera());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isNullOrEmpty(String text) {
        return (text == null) || (text.length() == 0);
    }

    /**
     * Detects a Robolectric test run, which reports robolectric as Build.FINGERPRINT.
     */
    public static boolean isRoboUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * A tablet is a device whose screen size class is xlarge (4) or whose smallest width is
     * strictly between 500 and 720 dp. A 600 dp device counts; a 360 dp phone does not.
     */
    public static boolean isTablet() {
        boolean tablet = true;
        boolean xlarge = (MainApp.getAppContext().getResources().getConfiguration().screenLayout & 15) == 4;
        if ((!xlarge) && (!Utilities.isTabletSeven())) {
            tablet = false;
        }

        return tablet;
    }

    public static boolean isTabletSeven() {
        float minWidth = 500f;
        return (Utilities.getSmallestWidthDp(MainApp.getAppContext()) > minWidth) && (Utilities.getSmallestWidthDp(MainApp.getAppContext()) < 720f);
    }

    /**
     * Null-safe: false when the toast or its view is null, otherwise whether that view is
     * currently shown.
     */
    public static boolean isToastShown(Toast toast) {
        return (toast == null) || (toast.getView() == null) ? false : toast.getView().isShown();
    }

    /**
     * Touch is reported unavailable on the isaSonim models regardless of hardware flags; otherwise
     * the touchscreen system feature decides.
     */
    public static boolean isTouchAvailable(Context context) {
        boolean available = true;
        if (Utilities.isaSonim()) {
            available = false;
        }
        else {
            if (!context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
                available = false;
            }
        }

        return available;
    }

    public static boolean isUiTestingEnabled() {
        return false;
    }

    /**
     * Example: (0.0005, -0.0002) counts as zero, while (0.002, 0) does not.
     */
    public static boolean isZeroLatLon(double lat, double lon) {
        return (Math.abs(lat) < ZERO_TOLERANCE) && (Math.abs(lon) < ZERO_TOLERANCE);
    }

    /**
     * Checks whether the upper-cased device serial starts with HT. From API 26 the serial needs
     * READ_PHONE_STATE; without that permission serial is null and the result is false.
     */
    public static final boolean isaHTC(Context context) {
        String serial;
        if (Build.VERSION.SDK_INT >= 26) {
            if (PermissionManager.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                serial = Build.getSerial().toUpperCase();
            }
            else {
                serial = null;
            }
        }
        else {
            serial = Build.SERIAL.toUpperCase();
        }

        return (TextUtils.isEmpty(serial)) || (!serial.startsWith("HT")) ? false : true;
    }

    /**
     * The brand is compared after upper-casing, while the model must match exactly.
     */
    public static final boolean isaKyocera() {
        return (Build.BRAND.toUpperCase().equals("KYOCERA")) && ((Build.MODEL.equals("KYOCERA-E4710")) || (Build.MODEL.equals("E4750")));
    }

    public static final boolean isaSonim() {
        return (Build.BRAND.toUpperCase().equals("SONIM")) && ((Build.MODEL.equals("XP5700")) || (Build.MODEL.equals("XP5800")));
    }

    /**
     * Matches only one of the two models accepted by isaKyocera.
     */
    public static final boolean isaTen4() {
        return (Build.BRAND.toUpperCase().equals("KYOCERA")) && (Build.MODEL.equals("E4750"));
    }

    /**
     * Starts the home screen, which sends the app to the background without finishing activity.
     */
    public static void launchHome(Activity activity) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        activity.startActivity(intent);
    }

    public static String linkifyString(String text) {
        int lastEnd = 0;
        StringBuilder builder = null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            if (builder == null) {
                builder = new StringBuilder(text.length());
            }

            int start = matcher.start();
            int end = matcher.end();
            String url = text.substring(start, end);
            String scheme = (url.startsWith("http://")) || (url.startsWith("https://")) ? "" : "http://";
            builder.append(text.substring(lastEnd, start));
            builder.append(String.format("<a href=\"%s%s\">%s</a>", scheme, url, url));
            lastEnd = end;
        }

        // The builder is created only on the first match, so null here means there were no URLs
        // and the text is returned unchanged.
        if (builder == null) {
            return text;
        }

        int length = text.length();
        // Appends the text that follows the last URL.
        if (lastEnd < length) {
            builder.append(text.substring(lastEnd, length));
        }

        return builder.toString();
    }

    /**
     * 1 m/s is 2.23694 mph, so 10 m/s gives 22.3694.
     */
    public static double metersPerSecToMPH(double ms) {
        return ms * 2.236940000000000e0;
    }

    public static double metersToFeet(double m) {
        return m * 3.280840000000000e0;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks, and returns null when the file does not
     * exist. The stream is closed in finally; a close failure is logged rather than thrown.
     */
    public static byte[] readFileAsByteArray(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            FileInputStream inputStream = new FileInputStream(file);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        return outputStream.toByteArray();
                    }

                    outputStream.write(buffer, 0, read);
                }
            }
            finally {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.error("readFileAsByteArray(): ", e);
                }
            }
        }

        return null;
    }

    /**
     * Reads a text file, decrypting it when encrypted is set, and decodes it with the platform
     * default charset. A missing file or any cipher or I/O error is logged and gives null.
     */
    public static String readFileAsString(String path, boolean encrypted) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path + " not found");
            }

            InputStream inputStream;
            if (encrypted) {
                inputStream = EncryptDecryptFactory.create().getCipherInputStream(file);
            }
            else {
                inputStream = new FileInputStream(path);
            }

            try {
                // The buffer is 10% larger than the file, so its unused tail stays zero bytes;
                // trim below removes them because String.trim treats NUL as whitespace.
                byte[] buffer = new byte[(((int) ((((double) file.length())) * 1.100000000000000e0)))];
                // A single read may return only part of the data
                int offset = 0;
                int read;
                while (offset < buffer.length && (read = inputStream.read(buffer, offset, buffer.length - offset)) != -1) {
                    offset += read;
                }
                // trim also strips leading and trailing spaces and newlines from the real content.
                return new String(buffer).trim();
            }
            finally {
                inputStream.close();
            }
        }
        catch (GeneralSecurityException | IOException e) {
            Log.error("readFileAsString(): ", e);
            return null;
        }
    }

    /**
     * Reads an asset as one string in the default charset, sizing the buffer from available() and
     * doing a single read.
     */
    public static String readStringAsset(String name, AssetManager mgr) throws IOException {
        InputStream inputStream = mgr.open(name);
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();
        return new String(buffer);
    }

    /**
     * Decodes a drawable resource and returns a rotated copy; an angle of 90 swaps width and
     * height.
     */
    public static Bitmap rotate_once(Context context, int imageid, float angle) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageid);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Rounds half up with Math.round: round(3.14159, 2) gives 314.159, then 314, then 3.14. Binary
     * fractions can round .5 cases down; 1.005 times 100 is just under 100.5 and gives 1.0.
     */
    public static double round(double d, int decimalPlace) {
        double factor = Math.pow(10, decimalPlace);
        return Math.round(d * factor) / factor;
    }

    /**
     * Stores a signature under a fresh entity id. It writes an encrypted JPEG at quality 50 to
     * encrypted_<id>.jpg, checks the size, then writes a 0.15-scale thumbnail to
     * encrypted_thumb_<id>.jpg. The id is returned so callers can rebuild both paths with
     * getImagePath and getThumbnailPath.
     */
    public static String saveSignature(Context context, Bitmap bitmap, String folderName) throws IOException, GeneralSecurityException {
        String entityId = String.valueOf(DataAccess.getInstance().getNewEntityId());
        String imagePath = Utilities.getImagePath(context, folderName, entityId, true, true);
        File imageFile = new File(imagePath);
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
        CipherOutputStream outputStream = encryptDecrypt.getCipherOutputStream(new FileOutputStream(imageFile));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            outputStream.flush();
        }
        finally {
            outputStream.close();
        }

        // Runs after close, so the file length includes the final cipher block.
        Utilities.checkZeroSizeImage("Utilities.saveSignature", imagePath);
        Utilities.createAndSaveThumbnail(bitmap, SIGNATURE_THUMBNAIL_SCALE, new File(Utilities.getThumbnailPath(context, folderName, entityId, true, true)), encryptDecrypt, false);
        return entityId;
    }

    /**
     * Scales bitmap uniformly so its height becomes iBoxHeight; box 56 on a 200x112 image gives
     * scale 0.5 and a 100x56 result. When the height already matches, the same object is returned.
     */
    public static Bitmap scaleImageHeight(Bitmap bitmap, int iBoxHeight) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        float scale = (((float) iBoxHeight)) / (((float) height));
        if (scale == 1.000000000000000e0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Fits a logo to the pixel height of the theme's action bar.
     */
    public static Bitmap scaleLogoForActionBar(Context context, Bitmap bitmap) {
        return Utilities.scaleImageHeight(bitmap, Utilities.getActionBarHeightPx(context));
    }

    /**
     * marginPerc is a fraction: 0.05 on a 1080 px wide screen sets both margins to 54 px. The same
     * params object is changed and returned.
     */
    public static final ViewGroup.MarginLayoutParams setLeftRightMarginAsPerc(ViewGroup.MarginLayoutParams lp, Context context, float marginPerc) {
        lp.leftMargin = Math.round(Utilities.getScreenWidth(context) * marginPerc);
        lp.rightMargin = Math.round(marginPerc * Utilities.getScreenWidth(context));
        return lp;
    }

    /**
     * Picks the light or dark style from the accent text color, then colors the toolbar with the
     * accent color. Both colors come as strings from DataAccess and must be accepted by
     * Color.parseColor, which otherwise throws. The toolbar part runs only if the activity's
     * layout already contains R.id.toolbar.
     */
    public static void setTheme(AppCompatActivity activity) {
        IDataAccess dataAccess = DataAccess.getInstance();
        int textColor = Color.parseColor(dataAccess.getAccentTextColor());
        int accentColor = Color.parseColor(dataAccess.getAccentColor());
        // Any opaque text color other than white selects the light theme
        if (textColor < -1) {
            activity.setTheme(R.style.CustomAppBuilderThemeLight);
        }
        else {
            activity.setTheme(R.style.CustomAppBuilderThemeDark);
        }

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            // Title and home affordances are switched off here; setTitle, setTitleBitmap and
            // setTitleCentered switch back on the ones they need.
            actionBar.show();
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            toolbar.setBackgroundDrawable(new ColorDrawable(accentColor));
            toolbar.setTitleTextColor(textColor);
        }
    }

    /**
     * Shows title in the light font as the action bar title with an up arrow, and hides the
     * centered toolbar_title view (visibility 8 is GONE). Does nothing for a null activity,
     * missing action bar or toolbar, or an empty title.
     */
    public static void setTitle(AppCompatActivity activity, String title) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    if (!TextUtils.isEmpty(title)) {
                        SpannableString spannable = new SpannableString(title);
                        // The span covers the whole title; flag 33 is SPAN_INCLUSIVE_EXCLUSIVE.
                        spannable.setSpan(new TypefaceSpan(activity, "Roboto-Light.ttf"), 0, spannable.length(), 33);
                        actionBar.setTitle(spannable);
                        // 0 dp converts to 0 px, so the title sits at the toolbar's start edge.
                        toolbar.setTitleMarginStart(Utilities.convertDpToPixels(0.0F, activity));
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        ((TextView) activity.findViewById(R.id.toolbar_title)).setVisibility(8);
                    }
                }
            }
        }
    }

    /**
     * Sets a bold title 20 dp from the start and, when bitmap is given, shows it as the toolbar
     * logo. The two parts are independent, so an empty title still lets the logo be set.
     */
    public static void setTitleBitmap(AppCompatActivity activity, String strTitle, Bitmap bitmap) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    if (!TextUtils.isEmpty(strTitle)) {
                        SpannableString spannable = new SpannableString(strTitle);
                        spannable.setSpan(new TypefaceSpan(activity, "Roboto-Bold.ttf"), 0, spannable.length(), 33);
                        actionBar.setTitle(spannable);
                        toolbar.setTitleMarginStart(Utilities.convertDpToPixels(20.0F, activity));
                        actionBar.setDisplayShowTitleEnabled(true);
                    }

                    if (bitmap != null) {
                        actionBar.setDisplayShowHomeEnabled(true);
                        actionBar.setDisplayUseLogoEnabled(true);
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        actionBar.setLogo(drawable);
                        int childCount = toolbar.getChildCount();
                        int index;
                        // Find the toolbar's logo view and size it to the action bar
                        for (index = 0; index < childCount; ++index) {
                            View child = toolbar.getChildAt(index);
                            if ((child != null) && (child.getClass() == AppCompatImageView.class)) {
                                AppCompatImageView imageView = ((AppCompatImageView) child);
                                // The identity check picks the view holding this exact drawable
                                // rather than any other image view in the toolbar, and the return
                                // stops after the first match.
                                if (imageView.getDrawable() == drawable) {
                                    TypedArray array = activity.getTheme().obtainStyledAttributes(new int[] {
                                                android.R.attr.actionBarSize
                                            });
                                    float actionBarHeight = array.getDimension(0, 0.0F);
                                    array.recycle();
                                    // The logo height is 80% of the action bar size, truncated, so
                                    // 168 px gives 134 px.
                                    imageView.getLayoutParams().height = ((int) ((((float) (((int) actionBarHeight)))) * 8.000000000000000e-01));
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    imageView.setAdjustViewBounds(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows title in the layout's toolbar_title view (visibility 0 is VISIBLE) instead of the
     * action bar title, and keeps the up arrow. Precondition: the layout has R.id.toolbar_title,
     * since its view is used without a null check.
     */
    public static void setTitleCentered(AppCompatActivity activity, String title) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if ((toolbar != null) && (!TextUtils.isEmpty(title))) {
                    TextView titleView = (TextView) activity.findViewById(R.id.toolbar_title);
                    titleView.setText(title);
                    titleView.setVisibility(0);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Shows a long-duration toast (1 is LENGTH_LONG) and returns it, so the caller can cancel it
     * or test it with isToastShown.
     */
    public static Toast showMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, 1);
        toast.show();
        return toast;
    }

    /**
     * Renders an SVG asset at the requested pixel size by overriding its document width and
     * height. Parse or read failures print a stack trace and return null.
     */
    public static Bitmap svgToBitmap(Context context, String fileName, int width, int height) {
        try {
            SVG svg = SVG.getFromAsset(context.getAssets(), fileName);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        }
        catch (SVGParseException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dispatches on the URI scheme. File URIs, and content URIs that resolve to a path, go to the
     * File-based overload; content URIs without a path are read through a file descriptor that is
     * closed afterwards. Any other scheme returns without doing anything, and a resolved path that
     * does not exist raises FileNotFoundException.
     */
    public static void transferImage(Context context, Uri sourceUri, File destFile, String text, boolean deleteSource) throws IOException, GeneralSecurityException {
        String sourceScheme = sourceUri.getScheme();
        if (sourceScheme.equals("file")) {
            File sourceFile = new File(sourceUri.getPath());
            if (sourceFile.exists()) {
                Utilities.transferImage(context, sourceFile, null, destFile, text, deleteSource);
            }
            else {
                throw new FileNotFoundException("File does not exist");
            }
        }
        else {
            if (sourceScheme.equals("content")) {
                String path = Utilities.getPath(context, sourceUri);
                if (TextUtils.isEmpty(path)) {
                    ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
                    FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                    try {
                        // With a descriptor there is no source file or URI in the core method, so
                        // deleteSource removes nothing in this branch.
                        Utilities.transferImage(context, null, fileDescriptor, destFile, text, deleteSource);
                    }
                    finally {
                        descriptor.close();
                    }
                }
                else {
                    File sourceFile = new File(path);
                    if (sourceFile.exists()) {
                        Utilities.transferImage(context, sourceFile, null, destFile, text, deleteSource);
                    }
                    else {
                        throw new FileNotFoundException("File does not exist");
                    }
                }
            }
        }
    }

    /**
     * Core image import: it resolves the source, measures it, decodes it with a power-of-two
     * sample size, then scales the longer side down to imageSize. It applies EXIF rotation,
     * optionally stamps text, and writes an encrypted JPEG at quality 50 to destFile, followed by
     * its thumbnail. Both bitmaps are recycled before the optional deletion of the source file and
     * its media store row.
     */
    public static void transferImage(Context c, File sourceFile, FileDescriptor sourceFileDescriptor, File destFile, int imageSize, String textToOverlay, boolean deleteSourceFile) throws IOException, GeneralSecurityException {
        Log.debug("transferImage(): Starting transfer - srcFile:{} srcFileDesc:{} destFile:{} imageSize:{} overlayText:{} deleteSourceFile:{}", sourceFile != null ? sourceFile.toString() : "", sourceFileDescriptor != null ? sourceFileDescriptor.toString() : "", destFile.toString(), Integer.valueOf(imageSize), textToOverlay, Boolean.valueOf(deleteSourceFile));
        Uri imageUri = null;
        File imageFile = null;
        // A descriptor takes precedence; the file lookup, including the media store fallback, runs
        // only without one.
        if (sourceFileDescriptor == null) {
            if ((sourceFile != null) && (sourceFile.exists())) {
                imageUri = Uri.fromFile(sourceFile);
                Utilities.checkZeroSizeImage("Utilities.transferImage", sourceFile.getAbsolutePath());
                imageFile = sourceFile;
            }
            else {
                // Fall back to the most recent image in the media store
                String[] projection = new String[] {
                        "_data",
                        "_id"
                };
                Cursor cursor = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                try {
                    int dataColumn = cursor.getColumnIndexOrThrow("_data");
                    int idColumn = cursor.getColumnIndexOrThrow("_id");
                    // moveToLast takes the final row in the provider's default order. An empty
                    // table leaves imageFile null, and the exception below is thrown.
                    if (cursor.moveToLast()) {
                        imageFile = new File(cursor.getString(dataColumn));
                        imageUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getString(idColumn));
                    }
                }
                finally {
                    cursor.close();
                }
            }

            if (imageFile == null) {
                throw new IllegalArgumentException("Cannot transfer image file, _sourceFile is null");
            }
        }

        // EXIF orientation can only be read from a real path, so descriptor sources are treated as
        // upright.
        ExifInterface exif = null;
        if (imageFile != null) {
            exif = new ExifInterface(imageFile.getPath());
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        if (sourceFileDescriptor != null) {
            BitmapFactory.decodeFileDescriptor(sourceFileDescriptor, null, options);
        }
        else {
            FileInputStream boundsStream = new FileInputStream(imageFile);
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            finally {
                boundsStream.close();
            }
        }

        int height = options.outHeight;
        int width = options.outWidth;
        Log.debug("transferImage(): Raw image w={} h={}", Integer.valueOf(width), Integer.valueOf(height));
        // The sample size doubles until both sides fit imageSize, then backs off one step so the
        // decode keeps the longer side at or above imageSize, and the exact scale below does the
        // rest. At 2048, a 5000x3000 image reaches 4 (1250x750), steps back to 2, and decodes at
        // about 2500x1500.
        int sampleSize = 1;
        while ((height > imageSize) || (width > imageSize)) {
            sampleSize *= 2;
            height = options.outHeight / sampleSize;
            width = options.outWidth / sampleSize;
        }

        // There is no back-off when a side lands exactly on imageSize: 4096x2048 stops at 2 with
        // 2048x1024 and keeps it.
        if ((sampleSize > 1) && ((height < imageSize) && (width < imageSize))) {
            sampleSize /= 2;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // A mutable decode lets drawImageOverlayText draw without copying when neither scaling nor
        // rotation creates a new bitmap. inMutable is available from API 11.
        if ((Build.VERSION.SDK_INT > 10) && (!TextUtils.isEmpty(textToOverlay))) {
            options.inMutable = true;
        }

        Bitmap sampledBitmap = null;
        Bitmap finalBitmap = null;
        try {
            if (sourceFileDescriptor != null) {
                sampledBitmap = BitmapFactory.decodeFileDescriptor(sourceFileDescriptor, null, options);
            }
            else {
                FileInputStream imageStream = new FileInputStream(imageFile);
                try {
                    sampledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                }
                finally {
                    imageStream.close();
                }
            }

            height = sampledBitmap.getHeight();
            width = sampledBitmap.getWidth();
            Log.debug("transferImage(): Sampled image w={} h={} size={}", Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(sampledBitmap.getRowBytes() * sampledBitmap.getHeight()));
            // scale is imageSize divided by the longer side, e.g. 2048/2500 = 0.8192, which gives
            // about 2048x1229. A value of 1 or more means the image already fits and is never
            // enlarged.
            float scale = ((float) imageSize);
            if (height > width) {
                scale /= (((float) height));
            }
            else {
                scale /= (((float) width));
            }

            int orientation;
            if (exif != null) {
                orientation = exif.getAttributeInt("Orientation", 1);
            }
            else {
                orientation = 1;
            }

            // EXIF orientations 3, 6 and 8 are the 180, 90 and 270 degree rotations; 1 and the
            // mirrored orientations fall through to 0.
            int rotation;
            if (orientation == 3) {
                rotation = 180;
            }
            else if (orientation == 6) {
                rotation = 90;
            }
            else if (orientation == 8) {
                rotation = 270;
            }
            else {
                rotation = 0;
            }

            // Skipping createBitmap here makes finalBitmap and sampledBitmap the same object,
            // which the finally block has to allow for.
            if (((double) scale) >= 1.0 && rotation == 0) {
                Log.debug("transferImage(): Image scale factor >= 1 and orientation = 0 - skipping final image scale and rotation");
                finalBitmap = sampledBitmap;
            }
            else {
                Matrix matrix = new Matrix();
                if (((double) scale) >= 1.0) {
                    Log.debug("transferImage(): Image scale factor >= 1 - skipping final image scale");
                }
                else {
                    matrix.postScale(scale, scale);
                }

                if (rotation == 0) {
                    Log.debug("transferImage(): Image orientation = 0 - skipping image rotation");
                }
                else {
                    matrix.postRotate((float) rotation);
                }

                // The matrix applies scale first and then rotation, so a 90 degree turn swaps the
                // final width and height.
                finalBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, width, height, matrix, true);
            }

            Log.debug("transferImage(): Final image w={} h={} size={}", Integer.valueOf(finalBitmap.getWidth()), Integer.valueOf(finalBitmap.getHeight()), Integer.valueOf(finalBitmap.getRowBytes() * finalBitmap.getHeight()));
            if (!TextUtils.isEmpty(textToOverlay)) {
                finalBitmap = Utilities.drawImageOverlayText(finalBitmap, textToOverlay);
            }

            // The same encryptDecrypt writes the image and its thumbnail. The thumbnail name is
            // derived from destFile, so destFile's name needs encrypted_ for the two to differ.
            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
            CipherOutputStream outputStream = encryptDecrypt.getCipherOutputStream(new FileOutputStream(destFile));
            try {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            }
            finally {
                outputStream.close();
            }

            // Checked after the stream is closed, so the length is final.
            Utilities.checkZeroSizeImage("Utilities.transferImage", destFile.getAbsolutePath());
            Utilities.createAndSaveThumbnail(finalBitmap, IMAGE_THUMBNAIL_SCALE, destFile, encryptDecrypt, true);
        }
        finally {
            // The isRecycled checks cover finalBitmap being the same object as sampledBitmap, so
            // it is not recycled twice.
            if ((sampledBitmap != null) && (!sampledBitmap.isRecycled())) {
                sampledBitmap.recycle();
            }

            if ((finalBitmap != null) && (!finalBitmap.isRecycled())) {
                finalBitmap.recycle();
            }
        }

        // Deletion happens only after a successful write and removes both the file and its media
        // store entry. An IllegalArgumentException from the resolver is logged instead of thrown.
        if (deleteSourceFile) {
            try {
                if (imageFile != null) {
                    imageFile.delete();
                }
                if (imageUri != null) {
                    c.getContentResolver().delete(imageUri, null, null);
                }
            }
            catch (IllegalArgumentException e) {
                Log.error("transferImage(): ", e);
            }
        }

        Log.debug("transferImage(): Transfer finished");
    }

    /**
     * Tries DEFAULT_IMAGE_SIZE (2048) first; only on OutOfMemoryError does it run System.gc() and
     * retry at DEFAULT_BACKUP_IMAGE_SIZE (1024). A second OutOfMemoryError is logged and rethrown,
     * and other exceptions from the first attempt propagate without a retry.
     */
    public static void transferImage(Context c, File sourceFile, FileDescriptor sourceFileDescriptor, File destFile, String textToOverlay, boolean deleteSourceFile) throws IOException, GeneralSecurityException {
        boolean retryWithLowerResolution;
        try {
            Utilities.transferImage(c, sourceFile, sourceFileDescriptor, destFile, DEFAULT_IMAGE_SIZE, textToOverlay, deleteSourceFile);
            retryWithLowerResolution = false;
        }
        catch (OutOfMemoryError e) {
            Log.error("transferImage(): OOM Error with size {} - trying lower resolution: ", Integer.valueOf(DEFAULT_IMAGE_SIZE), e);
            retryWithLowerResolution = true;
        }

        if (retryWithLowerResolution) {
            try {
                // gc is only a hint, so the first attempt's bitmaps can be reclaimed before the
                // retry allocates new ones.
                System.gc();
                Utilities.transferImage(c, sourceFile, sourceFileDescriptor, destFile, DEFAULT_BACKUP_IMAGE_SIZE, textToOverlay, deleteSourceFile);
            }
            catch (OutOfMemoryError e) {
                Log.error("transferImage(): OOM Error with size {} - giving up: ", Integer.valueOf(DEFAULT_BACKUP_IMAGE_SIZE), e);
                throw e;
            }
        }
    }

    /**
     * Checks the intent's action. When action is non-null, only an exact match counts and actions
     * is ignored; otherwise any entry of actions may match. A null intent, a null action on the
     * intent, or both arguments null give false.
     */
    public static boolean validateIntentAction(Intent intent, String action, String[] actions) {
        if (intent == null) {
            return false;
        }

        String intentAction = intent.getAction();
        if (intentAction == null) {
            return false;
        }

        if (action != null) {
            return intentAction.equals(action);
        }

        if (actions != null) {
            for (String candidate : actions) {
                if (intentAction.equals(candidate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes dataText in the default charset, optionally encrypted, creating parent folders first
     * and replacing any existing file. Failures are only logged, and the method returns normally
     * either way.
     */
    public static void writeFileAsString(String file, String dataText, boolean encrypted) {
        try {
            File outputFile = new File(file);
            File parentFolder = new File(outputFile.getParent());
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            BufferedWriter writer;
            if (encrypted) {
                writer = new BufferedWriter(new OutputStreamWriter(EncryptDecryptFactory.create().getCipherOutputStream(new FileOutputStream(outputFile))));
            }
            else {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
            }

            try {
                writer.write(dataText);
            }
            finally {
                // Closing the writer closes the cipher stream underneath, which writes the final
                // block.
                writer.close();
            }
        }
        catch (GeneralSecurityException | IOException e) {
            Log.error("writeFileAsString(): ", e);
        }
    }

    /**
     * Writes a zip with one entry named after the source's file name. A missing source throws
     * FileNotFoundException before zipFilePath is created.
     */
    public static void zipFile(String sourcePath, String zipFilePath) throws IOException {
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            FileOutputStream fileStream = new FileOutputStream(zipFilePath);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
            try {
                int bufferSize = 0x800;
                byte[] buffer = new byte[bufferSize];
                FileInputStream sourceStream = new FileInputStream(sourceFile);
                BufferedInputStream inputStream = new BufferedInputStream(sourceStream, bufferSize);
                try {
                    String name = sourceFile.getName();
                    zipStream.putNextEntry(new ZipEntry(name));
                    while (true) {
                        int read = inputStream.read(buffer, 0, bufferSize);
                        if (read == -1) {
                            break;
                        }

                        zipStream.write(buffer, 0, read);
                    }
                }
                finally {
                    inputStream.close();
                }
            }
            finally {
                // Closing the zip stream writes the central directory; the inner finally has
                // already closed the source stream.
                zipStream.close();
            }
        }
        else {
            throw new FileNotFoundException(sourcePath + " does not exist");
        }
    }

    /**
     * Zips the direct entries of folderPath into zipFilePath, each under its bare file name, and
     * skips paths ending in suffixExcluded. Missing folders and non-directories throw before the
     * zip file is created.
     */
    public static void zipFolder(String folderPath, String zipFilePath, String suffixExcluded) throws IOException {
        File folder = new File(folderPath);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                FileOutputStream fileStream = new FileOutputStream(zipFilePath);
                ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
                try {
                    File[] files = folder.listFiles();
                    if (files.length > 0) {
                        int bufferSize = 0x800;
                        byte[] buffer = new byte[bufferSize];
                        for (File file : files) {
                            String path = file.getPath();
                            // A null or empty suffix skips nothing; with suffix .zip, data.html is
                            // added but old.zip is skipped.
                            if ((Utilities.isNullOrEmpty(suffixExcluded)) || (!path.endsWith(suffixExcluded))) {
                                FileInputStream sourceStream = new FileInputStream(path);
                                BufferedInputStream inputStream = new BufferedInputStream(sourceStream, bufferSize);
                                try {
                                    String name = file.getName();
                                    zipStream.putNextEntry(new ZipEntry(name));
                                    while (true) {
                                        int read = inputStream.read(buffer, 0, bufferSize);
                                        if (read == -1) {
                                            break;
                                        }

                                        zipStream.write(buffer, 0, read);
                                    }
                                }
                                finally {
                                    inputStream.close();
                                }
                            }
                        }
                    }
                }
                finally {
                    zipStream.close();
                }
            }
            else {
                throw new FileNotFoundException(folderPath + " is not a directory");
            }
        }
        else {
            throw new FileNotFoundException(folderPath + " does not exist");
        }
    }
}
