package zalnebex.com.alarmtimer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

/**
 * Content provider over five SQLite tables, each reachable as a whole-table URI and as a
 * single-row URI ending in a numeric id.
 */
public class AlarmProvider extends ContentProvider {
    private static final boolean DBG = false;

    private static final String TAG = AlarmProvider.class.getName();

    /**
     * Match codes share a tens digit per table, with 0 for the whole table and 1 for a single row;
     * for example ALARM is 10 and ALARM_ID is 11.
     */
    private static final int ALARM = 10;

    private static final int ALARM_ID = 11;

    private static final int DATE = 20;

    private static final int DATE_ID = 21;

    private static final int SETTINGS = 30;

    private static final int SETTINGS_ID = 31;

    private static final int MASTER = 40;

    private static final int MASTER_ID = 41;

    private static final int BILLING = 50;

    private static final int BILLING_ID = 51;

    /**
     * NO_MATCH is returned for any URI not registered below, which every method turns into an
     * IllegalArgumentException.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private AlarmDatabaseHelper mOpenHelper;

    {
        // The "#" patterns accept only a numeric last segment, so the id branches can parse it as
        // a number without further checks.
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "alarm_timer", ALARM);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "alarm_timer/#", ALARM_ID);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "date_alarm", DATE);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "date_alarm/#", DATE_ID);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "settings", SETTINGS);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "settings/#", SETTINGS_ID);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "master", MASTER);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "master/#", MASTER_ID);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "billing", BILLING);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "billing/#", BILLING_ID);
    }

    /**
     * Projection maps list the only columns a caller may name in a query projection; a column
     * added to a table must be added here as well before callers can request it.
     */
    private final HashMap<String, String> mAlarmMap;

    private final HashMap<String, String> mDateMap;

    private final HashMap<String, String> mSettingsMap;

    private final HashMap<String, String> mMasterMap;

    private final HashMap<String, String> mBillingMap;

    {
        mAlarmMap = new HashMap<String, String>();
        mAlarmMap.put("_id", "_id");
        mAlarmMap.put("switch_flg", "switch_flg");
        mAlarmMap.put("vibrate_flg", "vibrate_flg");
        mAlarmMap.put("alarm_clock", "alarm_clock");
        mAlarmMap.put("repeat_type", "repeat_type");
        mAlarmMap.put("select_week", "select_week");
        mAlarmMap.put("snooze_time", "snooze_time");
        mAlarmMap.put("snooze_num", "snooze_num");
        mAlarmMap.put("snooze_counter", "snooze_counter");
        mAlarmMap.put("message", "message");
        mAlarmMap.put("ring_point_address", "ring_point_address");
        mAlarmMap.put("ring_point_label", "ring_point_label");
        mAlarmMap.put("ring_point_longitude", "ring_point_longitude");
        mAlarmMap.put("ring_point_latitude", "ring_point_latitude");
        mAlarmMap.put("ring_point_radius", "ring_point_radius");
        mAlarmMap.put("ring_type", "ring_type");
        mAlarmMap.put("ring_time", "ring_time");
        mAlarmMap.put("music_type", "music_type");
        mAlarmMap.put("song_type", "song_type");
        mAlarmMap.put("song_mediastore_id", "song_mediastore_id");
        mAlarmMap.put("song_name", "song_name");
        mAlarmMap.put("song_uri", "song_uri");
        mAlarmMap.put("alarm_type", "alarm_type");
    }

    {
        mDateMap = new HashMap<String, String>();
        mDateMap.put("_id", "_id");
        mDateMap.put("alarm_id", "alarm_id");
        mDateMap.put("date", "date");
        mDateMap.put("week_number", "week_number");
    }

    {
        mSettingsMap = new HashMap<String, String>();
        mSettingsMap.put("_id", "_id");
        mSettingsMap.put("alarm_stop_count", "alarm_stop_count");
        mSettingsMap.put("snooze_stop_count", "snooze_stop_count");
        mSettingsMap.put("color_number", "color_number");
        mSettingsMap.put("volume_up", "volume_up");
        mSettingsMap.put("silence", "silence");
        mSettingsMap.put("play_end_opt", "play_end_opt");
    }

    {
        mMasterMap = new HashMap<String, String>();
        mMasterMap.put("_id", "_id");
        mMasterMap.put("maintenance", "maintenance");
        mMasterMap.put("vertion_code", "vertion_code");
        mMasterMap.put("date1", "date1");
        mMasterMap.put("date2", "date2");
    }

    {
        mBillingMap = new HashMap<String, String>();
        mBillingMap.put("_id", "_id");
        mBillingMap.put("product_id", "product_id");
        mBillingMap.put("price", "price");
        mBillingMap.put("title", "title");
        mBillingMap.put("description", "description");
        mBillingMap.put("item_type", "item_type");
        mBillingMap.put("order_id", "order_id");
        mBillingMap.put("purchase_token", "purchase_token");
        mBillingMap.put("purchase_state", "purchase_state");
    }

    @Override
    public boolean onCreate() {
        // The database is opened for writing at provider start, so creation or upgrade of the
        // schema happens here rather than on the first query.
        mOpenHelper = AlarmDatabaseHelper.getInstance(getContext());

        mOpenHelper.getWritableDatabase();

        return true;
    }

    @Override
    public void shutdown() {
        // Clearing the helper makes a second shutdown call do nothing.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Single-row URIs restrict the query with "_id=?" and pass the id from the URI as a bound
        // argument. The builder puts that clause before the caller's selection, so the id goes
        // ahead of any caller arguments, which may be none.
        if (selectionArgs == null) selectionArgs = new String[0];
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                qb.setTables("alarm_timer");
                qb.setProjectionMap(mAlarmMap);
                break;

            case DATE:
                qb.setTables("date_alarm");
                qb.setProjectionMap(mDateMap);
                break;

            case SETTINGS:
                qb.setTables("settings");
                qb.setProjectionMap(mSettingsMap);
                break;

            case MASTER:
                qb.setTables("master");
                qb.setProjectionMap(mMasterMap);
                break;

            case BILLING:
                qb.setTables("billing");
                qb.setProjectionMap(mBillingMap);
                break;

            case ALARM_ID:
                qb.setTables("alarm_timer");
                qb.setProjectionMap(mAlarmMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case DATE_ID:
                qb.setTables("date_alarm");
                qb.setProjectionMap(mDateMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case SETTINGS_ID:
                qb.setTables("settings");
                qb.setProjectionMap(mSettingsMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case MASTER_ID:
                qb.setTables("master");
                qb.setProjectionMap(mMasterMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case BILLING_ID:
                qb.setTables("billing");
                qb.setProjectionMap(mBillingMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A readable database is enough here because the query only reads.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registering the request URI lets observers of this URI receive the notifications sent by
        // insert, update and delete.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // "dir" types describe whole-table URIs and "item" types single-row URIs, matching the two
        // match codes of each table.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                return "vnd.android.cursor.dir/alarm_timer";
            case DATE:
                return "vnd.android.cursor.dir/date_alarm";
            case SETTINGS:
                return "vnd.android.cursor.dir/settings";
            case MASTER:
                return "vnd.android.cursor.dir/master";
            case BILLING:
                return "vnd.android.cursor.dir/billing";
            case ALARM_ID:
                return "vnd.android.cursor.item/alarm_timer";
            case DATE_ID:
                return "vnd.android.cursor.item/date_alarm";
            case SETTINGS_ID:
                return "vnd.android.cursor.item/settings";
            case MASTER_ID:
                return "vnd.android.cursor.item/master";
            case BILLING_ID:
                return "vnd.android.cursor.item/billing";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri result;

        String table;

        Uri contentUri;

        // Inserts are accepted only on whole-table URIs; a single-row URI falls through to the
        // unknown-URI error.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                table = "alarm_timer";
                contentUri = AlarmContract.AlarmTable.CONTENT_URI;
                break;

            case DATE:
                table = "date_alarm";
                contentUri = AlarmContract.DateTable.CONTENT_URI;
                break;

            case SETTINGS:
                table = "settings";
                contentUri = AlarmContract.SettingsTable.CONTENT_URI;
                break;

            case MASTER:
                table = "master";
                contentUri = AlarmContract.MasterTable.CONTENT_URI;
                break;

            case BILLING:
                table = "billing";
                contentUri = AlarmContract.BillingTable.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // The caller's values are copied, and null is treated as an empty set of values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so any non-positive row
        // id is turned into an SQLException here.
        long rowId = db.insert(table, null, values);
        if (rowId > 0) {
            result = ContentUris.withAppendedId(contentUri, rowId);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // The notification names the new row's URI built from the table's contract URI, not the
        // request URI.
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table;

        // Whole-table and single-row URIs map to the same table; they differ only in the WHERE
        // clause built below.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
            case ALARM_ID:
                table = "alarm_timer";
                break;
            case DATE:
            case DATE_ID:
                table = "date_alarm";
                break;
            case SETTINGS:
            case SETTINGS_ID:
                table = "settings";
                break;
            case MASTER:
            case MASTER_ID:
                table = "master";
                break;
            case BILLING:
            case BILLING_ID:
                table = "billing";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String where;

        // For a single-row URI the id becomes "_id = <id>" and is combined with the caller's
        // selection by AND. For a whole-table URI the caller's selection is used alone, so a null
        // selection deletes every row.
        if (mUriMatcher.match(uri) == ALARM_ID
                || mUriMatcher.match(uri) == DATE_ID
                || mUriMatcher.match(uri) == SETTINGS_ID
                || mUriMatcher.match(uri) == BILLING_ID
                || mUriMatcher.match(uri) == MASTER_ID)
        {
            where = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        } else {
            where = selection;
        }

        int result = db.delete(table, where, selectionArgs);

        // The request URI is notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table;

        // Same table mapping as delete: whole-table and single-row URIs select the same table and
        // differ only in the WHERE clause.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
            case ALARM_ID:
                table = "alarm_timer";
                break;
            case DATE:
            case DATE_ID:
                table = "date_alarm";
                break;
            case SETTINGS:
            case SETTINGS_ID:
                table = "settings";
                break;
            case MASTER:
            case MASTER_ID:
                table = "master";
                break;
            case BILLING:
            case BILLING_ID:
                table = "billing";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String where;

        // As in delete, a single-row URI limits the update to that id as well as the caller's
        // selection, and a whole-table URI with a null selection updates every row.
        if (mUriMatcher.match(uri) == ALARM_ID
                || mUriMatcher.match(uri) == DATE_ID
                || mUriMatcher.match(uri) == SETTINGS_ID
                || mUriMatcher.match(uri) == BILLING_ID
                || mUriMatcher.match(uri) == MASTER_ID)
        {
            where = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        } else {
            where = selection;
        }

        int result = db.update(table, values, where, selectionArgs);

        // The request URI is notified even when the update changed no rows.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

}
