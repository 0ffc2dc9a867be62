/*
 * Keeps app-wide settings in a single SQLite row whose _id is 0. The constructor opens the table
 * through Table with the versioned column list and inserts that row when the table is empty, and
 * the writes here then target it. Besides branding, login and help-shown values, the row holds an
 * entity ID counter: saveSetup stores a base and a maximum, and getNewEntityId hands out the base
 * and increments it. Both methods take entityIdLock, so a setup write cannot land between the
 * counter's read and its increment. The tracking schedule is kept as JSON text and rebuilt into a
 * model when read.
 */
package com.sollaren.customappbuilder.data;

import static com.sollaren.customappbuilder.data.TableRow.DbType.INT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.LONG;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY;
import static com.sollaren.customappbuilder.data.TableRow.DbType.TEXT;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.FALSE;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.TRUE;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.transport.EntityIdCounterRefreshJob;

import java.util.Locale;

public class SettingsTable extends Table {
    /**
     * Column names. Those without the private modifier can be read elsewhere in the package, or
     * beyond for the public ones. The private keys below are reached only through this class's
     * methods.
     */
    static final String KEY_ACCENT_COLOR = "accent_color";
    static final String KEY_ACCENT_TEXT_COLOR = "accent_text_color";
    static final String KEY_APP_VERSION_CODE = "app_version_code";
    static final String KEY_BRUSH_COLOR = "brush_color";
    static final String KEY_BRUSH_SIZE = "brush_size";
    static final String KEY_BRUSH_STYLE = "brush_style";
    static final String KEY_BUTTON_COLOR = "button_color";
    static final String KEY_BUTTON_TEXT_COLOR = "button_text_color";
    static final String KEY_COMPANY_NAME = "company_name";
    static final String KEY_FORM_HELP_SHOWN = "form_help_shown";
    static final String KEY_FORM_OPTIONS_HELP_SHOWN = "form_options_help_shown";
    static final String KEY_FORM_TIME_HELP_SHOWN = "form_time_help_shown";
    static final String KEY_HISTORY_DATA_PURGED_AT = "history_data_purged_at";
    static final String KEY_LAST_SETTINGS_REFRESH_AT_MS = "last_settings_refresh_at";
    static final String KEY_LAYOUT = "layout";
    static final String KEY_LARGE_LOGO_URL = "large_logo_url";
    static final String KEY_LOGGING_OUT = "logging_out";
    static final String KEY_LOGO_URI = "logo_uri";
    static final String KEY_MAIN_MENU_HELP_SHOWN = "main_menu_help_shown";
    static final String KEY_MEDIUM_LOGO_URL = "medium_logo_url";
    static final String KEY_MESSAGES_LAST_MODIFIED = "messages_last_modified";
    static final String KEY_ORDER_LIST_HELP_SHOWN = "order_list_help_shown";
    static final String KEY_PASSWORD_EXPIRATION_DAYS = "password_expiration_days";
    static final String KEY_PASSWORD_EXPIRATION_DAYS_SHOWN = "password_expiration_days_shown";
    static final String KEY_SELECTED_CULTURE = "selected_culture";
    static final String KEY_SMALL_LOGO_URL = "small_logo_url";
    static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    static final String KEY_TRACKING_INTERVAL = "tracking_interval";
    static final String KEY_TRANSFER_LIST_HELP_SHOWN = "transfer_list_help_shown";
    static final String KEY_TRANSFER_LIST_SORT_OPTIONS = "transfer_list_sort_options";
    static final String KEY_USERS_LAST_MODIFIED = "users_last_modified";
    static final String KEY_USER_ID = "user_id";
    public static final String KEY_DRIVER_PUNCH_TIME = "driver_punch_time";
    public static final String KEY_HANDSET_SECURITY_LEVEL = "handset_security_level";
    static final String KEY_CREW_TIMEKEEPING_HELP_SHOWN = "crew_timekeeping_help_shown";
    static final String KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN = "crew_timekeeping_add_remove_help_shown";
    static final String KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS = "crew_timekeeping_landing_list_sort_options";
    static final String KEY_CARD_READER_SERIAL_NUMBER = "card_reader_serial_number";
    static final String KEY_PAYMENT_INTENT_INFO = "payment_intent_info";
    static final String KEY_LAST_DEVICE_TIME_CHECK_AT_MS = "last_device_time_check_at";

    private static final String KEY_BACKGROUND_TEXT_COLOR = "background_text_color";
    private static final String KEY_BUTTON_IMAGE_COLOR = "button_image_color";
    private static final String KEY_COUNTER_BASE = "counter_base";
    private static final String KEY_COUNTER_MAX = "counter_max";
    private static final String KEY_LOGIN_TOKEN = "login_token";
    private static final String KEY_MODIFIED = "modified";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_THEME = "theme";
    private static final String KEY_TRACKING_SCHEDULE = "tracking_schdule";
    private static final String KEY_USERNAME = "user_name";

    public static final String TABLE_NAME = "settings";
    public static final String TAG = "SettingsTable";
    /**
     * Named only in tableDef, where its version-4 row carries TableRow.Delete.TRUE instead of a
     * type and nullability.
     */
    private static final String _KEY_BACKGROUND_COLOR = "background_color";
    /**
     * Matches the highest version number used in tableDef (16); a new column needs a higher number
     * both here and in its row.
     */
    private static final int TABLE_VERSION = 16;

    /**
     * Guards the read, increment and write of counter_base in getNewEntityId, and the counter
     * write in saveSetup.
     */
    private final Object entityIdLock;

    /**
     * Each row starts with a version number that TABLE_VERSION is matched against, then the column
     * name, SQL type, nullability and, where given, a default. open() passes the whole array to
     * Table together with TABLE_VERSION.
     */
    private TableRow[] tableDef = new TableRow[]
            {
                    new TableRow(1, "_id", PRIMARY_KEY, FALSE),
                    new TableRow(1, KEY_USERNAME, TEXT, TRUE, ""),
                    new TableRow(1, KEY_PASSWORD, TEXT, TRUE, ""),
                    new TableRow(1, KEY_LOGIN_TOKEN, TEXT, TRUE, ""),
                    new TableRow(1, KEY_COMPANY_NAME, TEXT, TRUE, "ExampleCo"),
                    new TableRow(1, KEY_ACCENT_COLOR, TEXT, TRUE, "#fff57921"),
                    new TableRow(1, KEY_ACCENT_TEXT_COLOR, TEXT, TRUE, "#ffffffff"),
                    new TableRow(1, KEY_BUTTON_COLOR, TEXT, TRUE, "#FF58BAED"),
                    new TableRow(1, KEY_BUTTON_TEXT_COLOR, TEXT, TRUE, "#ffffffff"),
                    new TableRow(1, KEY_BUTTON_IMAGE_COLOR, TEXT, TRUE, "#ffffffff"),
                    new TableRow(1, KEY_BACKGROUND_TEXT_COLOR, TEXT, TRUE, "#ff000000"),
                    new TableRow(1, KEY_LAYOUT, TEXT, TRUE, "Grid"),
                    new TableRow(1, KEY_SMALL_LOGO_URL, TEXT, TRUE, ""),
                    new TableRow(1, KEY_MEDIUM_LOGO_URL, TEXT, TRUE, ""),
                    new TableRow(1, KEY_LARGE_LOGO_URL, TEXT, TRUE, ""),
                    new TableRow(1, KEY_LOGO_URI, TEXT, TRUE, ""),
                    new TableRow(1, KEY_MODIFIED, LONG, TRUE),
                    new TableRow(1, KEY_COUNTER_BASE, LONG, FALSE, 0),
                    new TableRow(1, KEY_COUNTER_MAX, LONG, FALSE, 0),
                    new TableRow(1, KEY_THEME, INT, FALSE, 1),
                    new TableRow(1, KEY_BRUSH_COLOR, INT, FALSE, Color.RED),
                    new TableRow(1, KEY_BRUSH_SIZE, INT, FALSE, 0),
                    new TableRow(1, KEY_BRUSH_STYLE, INT, FALSE, 0),
                    new TableRow(1, KEY_USER_ID, TEXT, FALSE, 0),
                    new TableRow(1, KEY_MESSAGES_LAST_MODIFIED, TEXT, TRUE),
                    new TableRow(1, KEY_USERS_LAST_MODIFIED, TEXT, TRUE),
                    new TableRow(1, KEY_TRACKING_ENABLED, INT, TRUE),
                    new TableRow(1, KEY_TRACKING_INTERVAL, INT, TRUE),
                    new TableRow(2, KEY_MAIN_MENU_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(2, KEY_FORM_OPTIONS_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(2, KEY_FORM_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(3, KEY_ORDER_LIST_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(4, _KEY_BACKGROUND_COLOR, TableRow.Delete.TRUE),
                    new TableRow(5, KEY_FORM_TIME_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(6, KEY_SELECTED_CULTURE, TEXT, TRUE),
                    new TableRow(7, KEY_HISTORY_DATA_PURGED_AT, LONG, TRUE, 0),
                    new TableRow(8, KEY_APP_VERSION_CODE, INT, TRUE, 0),
                    new TableRow(9, KEY_LAST_SETTINGS_REFRESH_AT_MS, LONG, TRUE, 0),
                    new TableRow(10, KEY_TRANSFER_LIST_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(10, KEY_TRANSFER_LIST_SORT_OPTIONS, TEXT, TRUE),
                    new TableRow(11, KEY_TRACKING_SCHEDULE, TEXT, TRUE),
                    new TableRow(12, KEY_LOGGING_OUT, INT, FALSE, 0),
                    new TableRow(13, KEY_PASSWORD_EXPIRATION_DAYS, INT, FALSE, -1),
                    new TableRow(13, KEY_PASSWORD_EXPIRATION_DAYS_SHOWN, INT, FALSE, -1),
                    new TableRow(14, KEY_DRIVER_PUNCH_TIME, LONG, TRUE, 0),
                    new TableRow(15, KEY_HANDSET_SECURITY_LEVEL, TEXT, TRUE),
                    new TableRow(16, KEY_CREW_TIMEKEEPING_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(16, KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN, INT, TRUE, 0),
                    new TableRow(16, KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS, TEXT, TRUE),
                    new TableRow(16, KEY_CARD_READER_SERIAL_NUMBER, TEXT, TRUE),
                    new TableRow(16, KEY_PAYMENT_INTENT_INFO, TEXT, TRUE),
                    new TableRow(16, KEY_LAST_DEVICE_TIME_CHECK_AT_MS, LONG, TRUE, 0)
            };

    /**
     * open() runs from the constructor, so the table and its seeded row exist as soon as the
     * object does. The lock is assigned before that call.
     */
    SettingsTable(Database db) {
        super(db);
        entityIdLock = new Object();
        open();
    }

    /**
     * Returns the stored counter_base and saves base + 1, then starts EntityIdCounterRefreshJob
     * when the range runs low. Example: base 960 and max 1000 give available 950. Because 960 >
     * 950, the job starts, 960 is returned and 961 is stored.
     */
    long getNewEntityId() {
        final Long newId;
        final String entityStr;
        entityStr = String.format(Locale.US, "select %s,%s from %s",
                KEY_COUNTER_BASE, KEY_COUNTER_MAX, TABLE_NAME);
        // Holding the lock across the query, the increment and the update keeps two callers from
        // receiving the same base.
        synchronized (entityIdLock) {
            final Cursor entityCursor;
            entityCursor = checkCursor(database.get().rawQuery(entityStr, null));
            // When checkCursor yields null, the counter cannot be read, so the method throws
            // rather than return an ID.
            if (entityCursor == null) {
                throw new IllegalStateException("Could not obtain entity ID counter values");
            }
            final long base;
            final long max;
            try {
                base = entityCursor.getLong(entityCursor.getColumnIndex(KEY_COUNTER_BASE));
                max = entityCursor.getLong(entityCursor.getColumnIndex(KEY_COUNTER_MAX));
            } finally {
                entityCursor.close();
            }
            newId = base;
            final String updateStr;
            // The update has no where clause, so it writes every row. open() seeds only one row.
            updateStr = String.format(Locale.US, "update %s set %s=%d",
                    TABLE_NAME, KEY_COUNTER_BASE, (base + 1));
            database.get().execSQL(updateStr);
            final long available;
            available = max - 50;
            // The job starts once the base passes max - 50, or when the base is negative while
            // available is positive. Example: base -3 and max 100 give available 50 > 0, so the
            // job starts.
            if ((newId > available) || ((newId < 0) && (available > 0))) {
                EntityIdCounterRefreshJob.startJob();
            }
        }
        return newId;
    }

    /**
     * A null or empty stored string yields a fresh TrackingSchedule. Otherwise the JSON is parsed
     * with BaseModel.fromJson.
     */
    TrackingSchedule getTrackingSchedule() {
        final String jsonString = getString(KEY_TRACKING_SCHEDULE);
        if (!TextUtils.isEmpty(jsonString)) {
            return BaseModel.fromJson(jsonString, TrackingSchedule.class);
        }
        return new TrackingSchedule();
    }

    /**
     * Calling this again does not add a second row, because of the getCount() check.
     */
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
        // Insert the initial record if it does not exist
        if (getCount() == 0) {
            final ContentValues values;
            values = new ContentValues();
            // _id 0 is the row that saveGpsSettings and saveSetup select with "_id= 0". Only _id
            // is set here, so the other columns keep what the schema gives them.
            values.put("_id", 0);
            database.get().insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Writes the enabled flag, the schedule's interval in its own column, and the whole schedule
     * as JSON into row 0. A null gpsSettings or a null schedule throws NullPointerException.
     */
    void saveGpsSettings(GpsSettings gpsSettings) {
        final ContentValues values;
        values = new ContentValues();
        // ContentValues holds this as a Boolean, which the INT column receives as 1 or 0.
        values.put(KEY_TRACKING_ENABLED, gpsSettings.isEnabled());
        values.put(KEY_TRACKING_INTERVAL, gpsSettings.getTrackingSchedule().getInterval());
        values.put(KEY_TRACKING_SCHEDULE, gpsSettings.getTrackingSchedule().toJson());
        database.get().update(TABLE_NAME, values, "_id= 0", null);
    }

    /**
     * Copies the company name, theme colors, layout, logo URLs, counter range, security level and
     * user ID from the Setup into row 0.
     */
    void saveSetup(Setup setup) {
        final ContentValues values;
        values = new ContentValues();
        values.put("_id", 0);
        values.put(KEY_COMPANY_NAME, setup.getCompanyName());
        values.put(KEY_ACCENT_COLOR, setup.getTheme().getAccentColor());
        values.put(KEY_ACCENT_TEXT_COLOR, setup.getTheme().getAccentTextColor());
        values.put(KEY_BUTTON_COLOR, setup.getTheme().getButtonColor());
        values.put(KEY_BUTTON_TEXT_COLOR, setup.getTheme().getButtonTextColor());
        values.put(KEY_LAYOUT, setup.getLayout());
        values.put(KEY_SMALL_LOGO_URL, setup.getSmallLogoUrl());
        values.put(KEY_MEDIUM_LOGO_URL, setup.getMediumLogoUrl());
        values.put(KEY_LARGE_LOGO_URL, setup.getLargeLogoUrl());
        // Writing counter_base here resets the point from which getNewEntityId continues counting.
        values.put(KEY_COUNTER_BASE, setup.getCounterBase());
        values.put(KEY_COUNTER_MAX, setup.getCounterMax());
        // Written only when present, so a null level leaves the stored value unchanged. The enum's
        // name() is what gets stored.
        if(setup.getHandsetSecurityLevel() != null) {
            values.put(KEY_HANDSET_SECURITY_LEVEL, setup.getHandsetSecurityLevel().name());
        }
        values.put(KEY_USER_ID, setup.getUserId());
        // Held so this write of counter_base and counter_max cannot fall between getNewEntityId's
        // read and its increment.
        synchronized (entityIdLock) {
            database.get().update(TABLE_NAME, values, "_id= 0", null);
        }
    }
}
