/*
 * Serves five SQLite tables (alarm, date, settings, master and billing) to other components
 * through content URIs. The UriMatcher turns each URI into a table code, and a trailing numeric
 * segment selects a single row by _id. query builds its SELECT with SQLiteQueryBuilder, using a
 * per-table projection map. insert, update and delete write through the helper's writable database
 * and then call notifyChange so that observing cursors refresh. onCreate must run first because
 * every other method uses mOpenHelper, and after shutdown clears it those methods fail with a
 * NullPointerException.
 */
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

public class AlarmProvider extends ContentProvider {
    private static final boolean DBG = false;

    private static final String TAG = AlarmProvider.class.getName();

    /**
     * Codes come in pairs per table: the tens digit names the table, the units digit 0 means the
     * whole table and 1 means one row addressed by id, for example 10 and 11 for alarm.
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
     * The root code is NO_MATCH, so any URI not registered below matches as NO_MATCH and lands in
     * the default branches, which throw IllegalArgumentException.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private AlarmDatabaseHelper mOpenHelper;

    {
        // Each table name is used as the URI path, and "#" only matches a numeric segment, so a
        // URI ending in <alarm table>/5 gives ALARM_ID while one ending in <alarm table>/abc
        // matches nothing.
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.AlarmTable.TABLE_NAME, ALARM);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.AlarmTable.TABLE_NAME + "/#", ALARM_ID);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.DateTable.TABLE_NAME, DATE);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.DateTable.TABLE_NAME + "/#", DATE_ID);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.SettingsTable.TABLE_NAME, SETTINGS);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.SettingsTable.TABLE_NAME + "/#", SETTINGS_ID);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.MasterTable.TABLE_NAME, MASTER);
        mUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.MasterTable.TABLE_NAME + "/#", MASTER_ID);
        // The billing pair is registered with a literal authority and path rather than
        // AlarmContract constants, so these two codes match only URIs carrying exactly that
        // authority and the path "billing".
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "billing", BILLING);
        mUriMatcher.addURI("zalnebex.com.alarmtimer", "billing/#", BILLING_ID);
    }

    /**
     * Each projection map sends a column name to itself. When a map is set, SQLiteQueryBuilder
     * expands a null projection to every mapped column and rejects requested columns that are not
     * in the map, so a new table column can only be queried once it is added here.
     */
    private final HashMap<String, String> mAlarmMap;

    private final HashMap<String, String> mDateMap;

    private final HashMap<String, String> mSettingsMap;

    private final HashMap<String, String> mMasterMap;

    private final HashMap<String, String> mBillingMap;

    {
        mAlarmMap = new HashMap<String, String>();
        mAlarmMap.put(AlarmContract.AlarmTable._ID, AlarmContract.AlarmTable._ID);
        mAlarmMap.put(AlarmContract.AlarmTable.SWITCH_FLG, AlarmContract.AlarmTable.SWITCH_FLG);
        mAlarmMap.put(AlarmContract.AlarmTable.VIBRATE_FLG, AlarmContract.AlarmTable.VIBRATE_FLG);
        mAlarmMap.put(AlarmContract.AlarmTable.ALARM_CLOCK, AlarmContract.AlarmTable.ALARM_CLOCK);
        mAlarmMap.put(AlarmContract.AlarmTable.REPEAT_TYPE, AlarmContract.AlarmTable.REPEAT_TYPE);
        mAlarmMap.put(AlarmContract.AlarmTable.SELECT_WEEK, AlarmContract.AlarmTable.SELECT_WEEK);
        mAlarmMap.put(AlarmContract.AlarmTable.SNOOZE_TIME, AlarmContract.AlarmTable.SNOOZE_TIME);
        mAlarmMap.put(AlarmContract.AlarmTable.SNOOZE_NUM, AlarmContract.AlarmTable.SNOOZE_NUM);
        mAlarmMap.put(AlarmContract.AlarmTable.SNOOZE_COUNTER, AlarmContract.AlarmTable.SNOOZE_COUNTER);
        mAlarmMap.put(AlarmContract.AlarmTable.MESSAGE, AlarmContract.AlarmTable.MESSAGE);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_POINT_ADDRESS, AlarmContract.AlarmTable.RING_POINT_ADDRESS);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_POINT_LABEL, AlarmContract.AlarmTable.RING_POINT_LABEL);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_POINT_LONGITUDE, AlarmContract.AlarmTable.RING_POINT_LONGITUDE);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_POINT_LATITUDE, AlarmContract.AlarmTable.RING_POINT_LATITUDE);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_POINT_RADIUS, AlarmContract.AlarmTable.RING_POINT_RADIUS);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_TYPE, AlarmContract.AlarmTable.RING_TYPE);
        mAlarmMap.put(AlarmContract.AlarmTable.RING_TIME, AlarmContract.AlarmTable.RING_TIME);
        mAlarmMap.put(AlarmContract.AlarmTable.MUSIC_TYPE, AlarmContract.AlarmTable.MUSIC_TYPE);
        mAlarmMap.put(AlarmContract.AlarmTable.SONG_TYPE, AlarmContract.AlarmTable.SONG_TYPE);
        mAlarmMap.put(AlarmContract.AlarmTable.SONG_MEDIASTORE_ID, AlarmContract.AlarmTable.SONG_MEDIASTORE_ID);
        mAlarmMap.put(AlarmContract.AlarmTable.SONG_NAME, AlarmContract.AlarmTable.SONG_NAME);
        mAlarmMap.put(AlarmContract.AlarmTable.SONG_URI, AlarmContract.AlarmTable.SONG_URI);
        mAlarmMap.put(AlarmContract.AlarmTable.ALARM_TYPE, AlarmContract.AlarmTable.ALARM_TYPE);
    }

    {
        mDateMap = new HashMap<String, String>();
        mDateMap.put(AlarmContract.DateTable._ID, AlarmContract.DateTable._ID);
        mDateMap.put(AlarmContract.DateTable.ALARM_ID, AlarmContract.DateTable.ALARM_ID);
        mDateMap.put(AlarmContract.DateTable.DATE, AlarmContract.DateTable.DATE);
        mDateMap.put(AlarmContract.DateTable.WEEK_NUMBER, AlarmContract.DateTable.WEEK_NUMBER);
    }

    {
        mSettingsMap = new HashMap<String, String>();
        mSettingsMap.put(AlarmContract.SettingsTable._ID, AlarmContract.SettingsTable._ID);
        mSettingsMap.put(AlarmContract.SettingsTable.ALARM_STOP_COUNT, AlarmContract.SettingsTable.ALARM_STOP_COUNT);
        mSettingsMap.put(AlarmContract.SettingsTable.SNOOZE_STOP_COUNT, AlarmContract.SettingsTable.SNOOZE_STOP_COUNT);
        mSettingsMap.put(AlarmContract.SettingsTable.COLOR_NUMBER, AlarmContract.SettingsTable.COLOR_NUMBER);
        mSettingsMap.put(AlarmContract.SettingsTable.VOLUME_UP, AlarmContract.SettingsTable.VOLUME_UP);
        mSettingsMap.put(AlarmContract.SettingsTable.SILENCE, AlarmContract.SettingsTable.SILENCE);
        mSettingsMap.put(AlarmContract.SettingsTable.PLAY_END_OPT, AlarmContract.SettingsTable.PLAY_END_OPT);
    }

    {
        mMasterMap = new HashMap<String, String>();
        mMasterMap.put(AlarmContract.MasterTable._ID, AlarmContract.MasterTable._ID);
        mMasterMap.put(AlarmContract.MasterTable.MAINTENANCE, AlarmContract.MasterTable.MAINTENANCE);
        mMasterMap.put(AlarmContract.MasterTable.VERSION_CODE, AlarmContract.MasterTable.VERSION_CODE);
        mMasterMap.put(AlarmContract.MasterTable.DATE1, AlarmContract.MasterTable.DATE1);
        mMasterMap.put(AlarmContract.MasterTable.DATE2, AlarmContract.MasterTable.DATE2);
    }

    {
        // Billing columns are listed as literal names, matching the literal "billing" table name
        // used in every method below.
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
        // The helper is created once per provider instance, and query, insert, update and delete
        // all use this field.
        mOpenHelper = AlarmDatabaseHelper.getInstance(getContext());

        // The returned database is discarded; opening it eagerly makes SQLiteOpenHelper run any
        // create or upgrade step at provider start instead of during the first client call.
        mOpenHelper.getWritableDatabase();

        return true;
    }

    @Override
    public void shutdown() {
        // The null check makes a second shutdown call do nothing instead of closing the helper
        // twice.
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
        // For the five whole-table codes only the table and column map are set, so the caller's
        // selection and arguments pass through unchanged. The table comes from the URI and never
        // from caller input.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                qb.setTables(AlarmContract.AlarmTable.TABLE_NAME);
                qb.setProjectionMap(mAlarmMap);
                break;

            case DATE:
                qb.setTables(AlarmContract.DateTable.TABLE_NAME);
                qb.setProjectionMap(mDateMap);
                break;

            case SETTINGS:
                qb.setTables(AlarmContract.SettingsTable.TABLE_NAME);
                qb.setProjectionMap(mSettingsMap);
                break;

            case MASTER:
                qb.setTables(AlarmContract.MasterTable.TABLE_NAME);
                qb.setProjectionMap(mMasterMap);
                break;

            case BILLING:
                qb.setTables("billing");
                qb.setProjectionMap(mBillingMap);
                break;

            case ALARM_ID:
                qb.setTables(AlarmContract.AlarmTable.TABLE_NAME);
                qb.setProjectionMap(mAlarmMap);
                qb.appendWhere("_id=?");
                // Example: a URI ending in <alarm table>/7 with selection "switch_flg=?" and args
                // {"1"} leaves args as {"7", "1"}, matching the builder's "_id=? AND
                // (switch_flg=?)" order.
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case DATE_ID:
                qb.setTables(AlarmContract.DateTable.TABLE_NAME);
                qb.setProjectionMap(mDateMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case SETTINGS_ID:
                qb.setTables(AlarmContract.SettingsTable.TABLE_NAME);
                qb.setProjectionMap(mSettingsMap);
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
                break;

            case MASTER_ID:
                qb.setTables(AlarmContract.MasterTable.TABLE_NAME);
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

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Grouping and having are not supported through this provider, so both are passed as null.
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // The request URI becomes the cursor's notification URI, so the cursor learns of changes
        // that insert, update and delete report through notifyChange.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Whole-table codes return the contract's CONTENT_TYPE (a dir type), and row codes return
        // CONTENT_ITEM_TYPE (an item type). The two billing types are written as literals of the
        // same form.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                return AlarmContract.AlarmTable.CONTENT_TYPE;
            case DATE:
                return AlarmContract.DateTable.CONTENT_TYPE;
            case SETTINGS:
                return AlarmContract.SettingsTable.CONTENT_TYPE;
            case MASTER:
                return AlarmContract.MasterTable.CONTENT_TYPE;
            case BILLING:
                return "vnd.android.cursor.dir/billing";
            case ALARM_ID:
                return AlarmContract.AlarmTable.CONTENT_ITEM_TYPE;
            case DATE_ID:
                return AlarmContract.DateTable.CONTENT_ITEM_TYPE;
            case SETTINGS_ID:
                return AlarmContract.SettingsTable.CONTENT_ITEM_TYPE;
            case MASTER_ID:
                return AlarmContract.MasterTable.CONTENT_ITEM_TYPE;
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

        // Only whole-table URIs are accepted. A row URI such as one ending in /5 reaches the
        // default branch and throws, because the new row's id comes from the database.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
                table = AlarmContract.AlarmTable.TABLE_NAME;
                contentUri = AlarmContract.AlarmTable.CONTENT_URI;
                break;

            case DATE:
                table = AlarmContract.DateTable.TABLE_NAME;
                contentUri = AlarmContract.DateTable.CONTENT_URI;
                break;

            case SETTINGS:
                table = AlarmContract.SettingsTable.TABLE_NAME;
                contentUri = AlarmContract.SettingsTable.CONTENT_URI;
                break;

            case MASTER:
                table = AlarmContract.MasterTable.TABLE_NAME;
                contentUri = AlarmContract.MasterTable.CONTENT_URI;
                break;

            case BILLING:
                table = "billing";
                // The stored table name is the literal "billing", but the returned URI is built
                // from AlarmContract.BillingTable.CONTENT_URI.
                contentUri = AlarmContract.BillingTable.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The values are copied before the insert, so the caller's object is passed to the
        // database only as a copy. Null input becomes an empty set. With a null nullColumnHack an
        // empty row cannot be inserted, so db.insert returns -1 and the SQLException below is
        // thrown.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        long rowId = db.insert(table, null, values);
        // db.insert returns -1 on failure. Any positive row id is appended to the content URI, so
        // row 12 gives CONTENT_URI/12.
        if (rowId > 0) {
            result = ContentUris.withAppendedId(contentUri, rowId);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Observers are notified with the new row's URI rather than the request URI.
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table;

        // Whole-table and row URIs resolve to the same table here; the difference is applied to
        // the where clause below.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
            case ALARM_ID:
                table = AlarmContract.AlarmTable.TABLE_NAME;
                break;
            case DATE:
            case DATE_ID:
                table = AlarmContract.DateTable.TABLE_NAME;
                break;
            case SETTINGS:
            case SETTINGS_ID:
                table = AlarmContract.SettingsTable.TABLE_NAME;
                break;
            case MASTER:
            case MASTER_ID:
                table = AlarmContract.MasterTable.TABLE_NAME;
                break;
            case BILLING:
            case BILLING_ID:
                table = "billing";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String where;

        // For row URIs the id is parsed from the last path segment and ANDed with the caller's
        // selection. For example, id 3 and selection "switch_flg=1" give "(_id = 3) AND
        // (switch_flg=1)", and a null selection leaves just "_id = 3". Unlike query, the id is
        // written into the clause as a literal, so selectionArgs only fill the caller's own
        // placeholders.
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

        // For a whole-table URI with a null selection, the where clause is null and every row in
        // the table is deleted.
        int result = db.delete(table, where, selectionArgs);

        // The notification uses the request URI and is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table;

        // The table is chosen the same way as in delete, so a row URI and its whole-table URI
        // write to the same table.
        switch (mUriMatcher.match(uri)) {
            case ALARM:
            case ALARM_ID:
                table = AlarmContract.AlarmTable.TABLE_NAME;
                break;
            case DATE:
            case DATE_ID:
                table = AlarmContract.DateTable.TABLE_NAME;
                break;
            case SETTINGS:
            case SETTINGS_ID:
                table = AlarmContract.SettingsTable.TABLE_NAME;
                break;
            case MASTER:
            case MASTER_ID:
                table = AlarmContract.MasterTable.TABLE_NAME;
                break;
            case BILLING:
            case BILLING_ID:
                table = "billing";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String where;

        // Row URIs are restricted the same way as in delete, with the literal _id ANDed in front
        // of any caller selection. A whole-table URI with a null selection updates every row.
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

        // The values go to the database without a copy. SQLiteDatabase.update throws
        // IllegalArgumentException when they are null or empty, and the returned count is the
        // number of rows changed.
        int result = db.update(table, values, where, selectionArgs);

        // As in delete, observers of the request URI are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

}
