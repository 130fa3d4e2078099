/*
 * Creates, upgrades and reads the app's SQLite database, whose table and column names come from
 * AlarmContract. onCreate builds five tables and a trigger that deletes an alarm's date rows when
 * the alarm row is deleted, then seeds one master row and one settings row. onUpgrade only handles
 * the step from version 1 to 2 by adding two timer columns. Callers share one instance through
 * getInstance and read alarms through queryAlarmList, which converts each row with
 * getAlarmElementCursor and, for date-based repeat types, loads date rows through queryDateList.
 * insertDate writes date rows in one multi-row INSERT and deleteDate removes them.
 */
package zalnebex.com.alarmtimer.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.element.SettingElement;

import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_DESIGNATED_DATE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_WEEK_REMOVAL_DATE;

/**
 * ツールデータベースヘルパ
 */
public class AlarmDatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = AlarmDatabaseHelper.class.getName();
    private static final boolean DBG = false;

    // データベースバージョン
    private static final int DATABASE_VERSION = 2;

    // データベース名定数
    private static final String DATABASE_NAME = "alarmtimer.db";

    // アラームテーブル作成SQL
    private static final String CREATE_TABLE_ALARM = "CREATE TABLE "
            + AlarmContract.AlarmTable.TABLE_NAME + " ("
            + AlarmContract.AlarmTable._ID + " INTEGER PRIMARY KEY, "
            + AlarmContract.AlarmTable.SWITCH_FLG + " INTEGER DEFAULT 0 CHECK(" + AlarmContract.AlarmTable.SWITCH_FLG + " IN (0, 1)), "
            + AlarmContract.AlarmTable.VIBRATE_FLG + " INTEGER DEFAULT 1 CHECK(" + AlarmContract.AlarmTable.VIBRATE_FLG + " IN (0, 1)), "
            + AlarmContract.AlarmTable.ALARM_CLOCK + " TEXT,"
            + AlarmContract.AlarmTable.REPEAT_TYPE + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.SELECT_WEEK + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.SNOOZE_TIME + " INTEGER DEFAULT 10, "
            + AlarmContract.AlarmTable.SNOOZE_NUM + " INTEGER DEFAULT 5, "
            + AlarmContract.AlarmTable.SNOOZE_COUNTER + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.MESSAGE + " TEXT, "
            + AlarmContract.AlarmTable.RING_POINT_ADDRESS + " TEXT ,"
            + AlarmContract.AlarmTable.RING_POINT_LABEL + " TEXT, "
            + AlarmContract.AlarmTable.RING_POINT_LONGITUDE + " TEXT, "
            + AlarmContract.AlarmTable.RING_POINT_LATITUDE + " TEXT, "
            + AlarmContract.AlarmTable.RING_POINT_RADIUS + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.RING_TYPE + " INTEGER DEFAULT 2, "
            + AlarmContract.AlarmTable.RING_TIME + " INTEGER DEFAULT 300, "
            + AlarmContract.AlarmTable.MUSIC_TYPE + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.SONG_TYPE + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.SONG_MEDIASTORE_ID + " INTEGER DEFAULT 0, "
            + AlarmContract.AlarmTable.SONG_NAME + " TEXT, "
            + AlarmContract.AlarmTable.SONG_URI + " TEXT,"
            + AlarmContract.AlarmTable.ALARM_TYPE + " INTEGER DEFAULT 0,"
            + AlarmContract.AlarmTable.TIMER_STATE + " INTEGER DEFAULT 0,"
            + AlarmContract.AlarmTable.REMAINING_TIME + " TEXT);";

    // 日付テーブル作成SQL
    private static final String CREATE_TABLE_DATE = "CREATE TABLE "
            + AlarmContract.DateTable.TABLE_NAME + " ("
            + AlarmContract.DateTable._ID + " INTEGER PRIMARY KEY, "
            + AlarmContract.DateTable.ALARM_ID + " INTEGER, "
            + AlarmContract.DateTable.DATE + " TEXT, "
            + AlarmContract.DateTable.WEEK_NUMBER + " INTEGER);";

    // 設定テーブル作成SQL
    private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE "
            + AlarmContract.SettingsTable.TABLE_NAME + " ("
            + AlarmContract.SettingsTable._ID + " INTEGER PRIMARY KEY, "
            + AlarmContract.SettingsTable.ALARM_STOP_COUNT + " INTEGER DEFAULT 3, "
            + AlarmContract.SettingsTable.SNOOZE_STOP_COUNT + " INTEGER DEFAULT 5, "
            + AlarmContract.SettingsTable.COLOR_NUMBER + " INTEGER DEFAULT 0, "
            + AlarmContract.SettingsTable.PLAY_END_OPT + " INTEGER DEFAULT 0, "
            + AlarmContract.SettingsTable.VOLUME_UP + " INTEGER DEFAULT 0, "
            + AlarmContract.SettingsTable.SILENCE + " INTEGER DEFAULT 0 CHECK(" + AlarmContract.SettingsTable.SILENCE + " IN (0, 1)));";

    // マスタテーブル作成SQL
    private static final String CREATE_TABLE_MASTER = "CREATE TABLE "
            + AlarmContract.MasterTable.TABLE_NAME + " ("
            + AlarmContract.MasterTable._ID + " INTEGER PRIMARY KEY, "
            + AlarmContract.MasterTable.MAINTENANCE + " INTEGER DEFAULT 0 CHECK(" + AlarmContract.MasterTable.MAINTENANCE + " IN (0, 1)), "
            + AlarmContract.MasterTable.VERSION_CODE + " INTEGER DEFAULT 1, "
            + AlarmContract.MasterTable.DATE1 + " TEXT, "
            + AlarmContract.MasterTable.DATE2 + " TEXT);";

    // 支払いテーブル作成SQL
    private static final String CREATE_TABLE_BILLING = "CREATE TABLE "
            + AlarmContract.BillingTable.TABLE_NAME + " ("
            + AlarmContract.BillingTable._ID + " INTEGER PRIMARY KEY, "
            + AlarmContract.BillingTable.PRODUCT_ID + " TEXT, "
            + AlarmContract.BillingTable.PRICE + " TEXT, "
            + AlarmContract.BillingTable.TITLE + " TEXT, "
            + AlarmContract.BillingTable.DESCRIPTION + " TEXT, "
            + AlarmContract.BillingTable.ITEM_TYPE + " TEXT, "
            + AlarmContract.BillingTable.ORDER_ID + " TEXT, "
            + AlarmContract.BillingTable.PURCHASE_TOKEN + " TEXT, "
            + AlarmContract.BillingTable.PURCHASE_STATE + " INTEGER DEFAULT -1);";

    // トリガー作成SQL
    private static final String CREATE_TRIGGER_ALARM_DATE = "CREATE TRIGGER "
            + AlarmContract.AlarmTable.TRIGGER_NAME_1 + " DELETE ON " + AlarmContract.AlarmTable.TABLE_NAME
            + " BEGIN DELETE FROM " + AlarmContract.DateTable.TABLE_NAME
            + " WHERE " + AlarmContract.DateTable.ALARM_ID + " = old." + AlarmContract.AlarmTable._ID + ";"
            + " END;";

    // テーブルアップデートSQL
    private static final String ALTER_TABLE_ALARM_1 = "ALTER TABLE " + AlarmContract.AlarmTable.TABLE_NAME
                + " ADD COLUMN " + AlarmContract.AlarmColumns.TIMER_STATE + " INTEGER DEFAULT 0";
    private static final String ALTER_TABLE_ALARM_2 = "ALTER TABLE " + AlarmContract.AlarmTable.TABLE_NAME
            + " ADD COLUMN " + AlarmContract.AlarmColumns.REMAINING_TIME + " TEXT";

    // シングルトン
    private static AlarmDatabaseHelper sSingleton = null;
    /**
     * Used to load the date format string resource and to look up the device's default alarm
     * ringtone.
     */
    private final Context mContext;

    /**
     * Built lazily on the first call; synchronized, so two threads making the first call at once
     * still get a single instance. Later calls ignore the context argument.
     */
    public static synchronized AlarmDatabaseHelper getInstance(Context context)
    {
        if (sSingleton == null)
        {
            sSingleton = new AlarmDatabaseHelper(context);
        }
        return sSingleton;
    }

    /**
     * The constructor is public, so an instance created directly does not share the singleton.
     */
    public AlarmDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // テーブル作成
        db.execSQL(CREATE_TABLE_MASTER);
        // Settings must exist before initSettingsDataSet inserts into it at the end of onCreate.
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL(CREATE_TABLE_ALARM);
        db.execSQL(CREATE_TABLE_DATE);
        // The trigger created next is attached to alarm_timer, so it must come after that table is
        // created.
        db.execSQL(CREATE_TABLE_BILLING);

        // トリガー作成
        db.execSQL(CREATE_TRIGGER_ALARM_DATE);

        // マスタテーブルの初期データ登録
        initMasterDataSet(db);

        // 設定テーブルの初期データ登録
        initSettingsDataSet(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any other version pair does nothing. Fresh installs go through onCreate, whose alarm
        // CREATE already includes TIMER_STATE and REMAINING_TIME.
        if ((oldVersion == 1) && (newVersion == 2)) updateNewVersion2(db);
    }

    /**
     * バージョン２へアップデート
     *
     * @param db データースベース
     */
    private void updateNewVersion2(SQLiteDatabase db)
    {
        // テーブルアップデート
        db.execSQL(ALTER_TABLE_ALARM_1);
        // SQLite fills the new columns on existing rows from their declarations: TIMER_STATE
        // becomes 0 and REMAINING_TIME null.
        db.execSQL(ALTER_TABLE_ALARM_2);
    }

    // マスタテーブルに現在日付を登録
    private long initMasterDataSet(SQLiteDatabase db)
    {
        Calendar calendar = Calendar.getInstance();
        // The same pattern is used by insertDate, and queryDateList expects it to produce year,
        // month and day separated by "-".
        SimpleDateFormat sf = new SimpleDateFormat(mContext.getString(R.string.db_save_date_format));
        String date = sf.format(calendar.getTime());

        // Only DATE1 is given, so MAINTENANCE takes 0, VERSION_CODE takes 1 and DATE2 stays null
        // from the table defaults.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + AlarmContract.MasterTable.TABLE_NAME
                + " (" + AlarmContract.MasterTable.DATE1 + ")" + " VALUES (?)");
        try
        {
            statement.bindString(1, date);

            return statement.executeInsert();
        }
        finally
        {
            // Runs even if binding or the insert throws, so the compiled statement is always
            // released.
            statement.close();
        }
    }

    /**
     * 設定テーブルの初期データ登録
     *
     * @param db データースベース
     * @return 登録した行ID
     */
    private long initSettingsDataSet(SQLiteDatabase db)
    {
        // Only SILENCE is named; every other column takes its default: alarm stop 3, snooze stop
        // 5, color 0, play end option 0, volume up 0. querySettings depends on this row existing.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + AlarmContract.SettingsTable.TABLE_NAME
                + " (" + AlarmContract.SettingsTable.SILENCE + ") VALUES (0)");
        try
        {
            return statement.executeInsert();
        }
        finally
        {
            statement.close();
        }
    }

    /**
     * 日付を登録
     *
     * @param id アラームID
     * @param dayList 日付リスト
     */
    public void insertDate(long id, ArrayList<DayData> dayList)
    {
        // A null or empty list returns before any SQL is built, so nothing is written.
        if ((dayList != null) && (dayList.size() != 0))
        {
            // INSERT INTO table(column1, column2 ,column3, ...) VALUES (value1, value2, value3, ...);
            StringBuilder builder;
            // The loop below appends one placeholder group per day. For three days the result ends
            // in "VALUES (?, ?, ?),(?, ?, ?),(?, ?, ?)", with nine parameters.
            String sql = String.format("INSERT INTO %s(%s,%s,%s) VALUES ",
                    AlarmContract.DateTable.TABLE_NAME,
                    AlarmContract.DateTable.ALARM_ID,
                    AlarmContract.DateTable.DATE,
                    AlarmContract.DateTable.WEEK_NUMBER);

            // SQL作成
            for (int i = 0; i < dayList.size(); i++)
            {
                // Each pass copies the previous sql and adds one group; only the first group has
                // no leading comma.
                builder = new StringBuilder();
                builder.append(sql);
                if (i == 0)
                {
                    builder.append("(?, ?, ?)");
                }
                else
                {
                    builder.append(",(?, ?, ?)");
                }
                sql = builder.toString();
            }

            // getWritableDatabase may open or create the database, which can run onCreate or
            // onUpgrade first.
            SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
            SimpleDateFormat sf = new SimpleDateFormat(mContext.getString(R.string.db_save_date_format));
            try
            {
                // k is the zero-based offset of the current group's first placeholder, while
                // SQLite placeholders are numbered from 1.
                for (int i = 0, k = 0; i < dayList.size(); i++)
                {
                    // The same alarm id is bound into every group, so all rows belong to one
                    // alarm.
                    statement.bindLong((k + 1), id);                // アラームID
                    statement.bindString((k + 2), sf.format(dayList.get(i).mCalendar.getTime()));
                    // k is advanced before the third bind, so k itself is that index. For i=0 the
                    // binds are 1, 2 and 3; for i=1 they are 4, 5 and 6.
                    k += 3;
                    statement.bindLong(k, dayList.get(i).mWeekNumber);
                }
                // A single execution inserts every row. The returned row id is not used.
                statement.executeInsert();
            }
            finally
            {
                statement.close();
            }
        }
    }

    /**
     * 日付を削除
     *
     * @param id アラームID
     */
    public void deleteDate(long id)
    {
        // Deletes every date row of the alarm and does nothing if there are none. Calling this
        // before insertDate replaces an alarm's list instead of adding to it.
        SQLiteStatement statement = getWritableDatabase().compileStatement("DELETE FROM " + AlarmContract.DateTable.TABLE_NAME +
                " WHERE " + AlarmContract.DateTable.ALARM_ID + " = ?");
        try
        {
            statement.bindLong(1, id);
            // The number of deleted rows is not used.
            statement.executeUpdateDelete();
        }
        finally
        {
            statement.close();
        }
    }

    // データを１件抽出しアラーム要素を返します。
    private AlarmElement getAlarmElementCursor(Cursor cursor, Uri uri, String title)
    {
        // Reads only the row the cursor is positioned on; the caller moves and closes the cursor.
        // uri and title are the fallback sound for device-preset rows without a stored URI.
        AlarmElement element = new AlarmElement();

        // Columns are found by name, which works because queryAlarmList selects every column with
        // SELECT *.
        element.mId = cursor.getLong(cursor.getColumnIndex(AlarmContract.AlarmTable._ID));

        // Only a stored 1 becomes true; every other value becomes false.
        if (cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SWITCH_FLG)) == 1)
        {
            element.mAlarmFlg = true;
        }
        else
        {
            element.mAlarmFlg = false;
        }

        if (cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.VIBRATE_FLG)) == 1)
        {
            element.mVibrateFlg = true;
        }
        else
        {
            element.mVibrateFlg = false;
        }

        element.mAlarmClock = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.ALARM_CLOCK));
        element.mRepeatType = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.REPEAT_TYPE));
        element.mWeek = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SELECT_WEEK));
        element.mSnoozeInterval = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SNOOZE_TIME));
        element.mSnoozeNum = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SNOOZE_NUM));
        element.mSnoozeCounter = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SNOOZE_COUNTER));
        element.mMessage = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.MESSAGE));
        element.mLocationAddress = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_POINT_ADDRESS));
        element.mLocationLabel = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_POINT_LABEL));
        // The column is TEXT, so getDouble depends on SQLite converting the stored text to a
        // number.
        element.mLongitude = cursor.getDouble(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_POINT_LONGITUDE));
        element.mLatitude = cursor.getDouble(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_POINT_LATITUDE));
        element.mLocationRange = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_POINT_RADIUS));
        element.mRingtoneTimeType = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_TYPE));
        element.mRingtoneTime = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.RING_TIME));
        element.mRingtoneSoundType = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.MUSIC_TYPE));
        element.mSongType =  cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.SONG_TYPE));
        element.mRingtoneSoundId = cursor.getLong(cursor.getColumnIndex(AlarmContract.AlarmTable.SONG_MEDIASTORE_ID));
        element.mRingtoneSoundName = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.SONG_NAME));
        String song_uri = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmTable.SONG_URI));
        // A stored URI is used whenever it is non-empty, whatever the music type.
        if ((song_uri != null) && (!song_uri.isEmpty()))
        {
            element.mRingtoneSoundUri = Uri.parse(song_uri);
        }
        else
        {
            element.mRingtoneSoundUri = null;
            // Only music type 0, the device preset per the contract, falls back to the default
            // alarm sound and its title. Other types keep a null URI and the stored name.
            if (element.mRingtoneSoundType == 0)
            {
                // デバイスプリセットの場合は初期値を設定
                element.mRingtoneSoundUri = uri;
                element.mRingtoneSoundName = title;
            }
        }

        // 日付指定のリピートタイプの場合のみ日付リストを取得
        if ((element.mRepeatType == REPEATE_TYPE_WEEK_REMOVAL_DATE) ||
                (element.mRepeatType == REPEATE_TYPE_DESIGNATED_DATE) ||
                (element.mRepeatType == REPEATE_TYPE_MONTH))
        {
            // Runs a second query for each such row while the outer cursor is still open. Other
            // repeat types leave mDateList as the element already had it.
            element.mDateList = queryDateList(element.mId);
        }

        // アラームタイプ
        element.mAlarmType = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmTable.ALARM_TYPE));

        return element;
    }

    /**
     * アラーム情報を取得
     *
     * @param id アラームID
     * @param alarmType アラームタイプ(0:アラーム,1:タイマー)
     * @return アラーム要素配列
     */
    public ArrayList<AlarmElement> queryAlarmList(long id, int alarmType, ArrayList<String> conditionsList)
    {
        int i;
        String sql;
        ArrayList<AlarmElement> alarmList = new ArrayList<>();
        String[] args;
        ArrayList<String> argsList = new ArrayList<>();

        argsList.add(String.valueOf(alarmType));
        // A positive id narrows the query to that single alarm; 0 or a negative id returns every
        // row of the type.
        if (id > 0)
        {
            sql = "SELECT * FROM " + AlarmContract.AlarmTable.TABLE_NAME + " WHERE " + AlarmContract.AlarmColumns.ALARM_TYPE + " = ?" +
                    " AND " + AlarmContract.AlarmTable._ID + " = ?";
            // Added after alarmType so the argument order matches the two placeholders in the
            // WHERE clause.
            argsList.add(String.valueOf(id));
        }
        else
        {
            sql = "SELECT * FROM " + AlarmContract.AlarmTable.TABLE_NAME + " WHERE " + AlarmContract.AlarmColumns.ALARM_TYPE + " = ?";
        }

        // その他条件
        if (conditionsList != null)
        {
            for (i = 0; i < conditionsList.size(); i++)
            {
                // Each condition is pasted in as raw SQL and cannot use "?" placeholders, because
                // argsList only holds the type and the id. For example, ["switch_flg = 1"] gives
                // "... WHERE alarm_type = ? AND switch_flg = 1 ORDER BY alarm_clock".
                sql += " AND " + conditionsList.get(i);
            }
        }

        // ソート条件
        sql += " ORDER BY " + AlarmContract.AlarmTable.ALARM_CLOCK;

        // 条件引数の作成
        args = argsList.toArray(new String[argsList.size()]);

        // alarm_clock is a TEXT column, so rows are ordered by string comparison of its values.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try
        {
            // An empty result skips the ringtone lookup and returns an empty list.
            if (cursor.moveToFirst())
            {
                // デバイスの初期アラーム音を取っておく
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); // TYPE_ALARM を取っておく
                // The default alarm sound is looked up once per query and passed to every row, not
                // once per row.
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                String name = ringtone.getTitle(mContext);

                do
                {
                    alarmList.add(getAlarmElementCursor(cursor, uri, name));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            // Closed in finally, so the cursor is released even if converting a row throws.
            cursor.close();
        }

        return alarmList;
    }

    /**
     * 日付リストを取得
     *
     * @param id アラームID
     * @return 日付配列
     */
    public ArrayList<DayData> queryDateList(long id)
    {
        DayData data;
        ArrayList<DayData> dataList = new ArrayList<>();
        String sql = " SELECT * FROM " + AlarmContract.DateTable.TABLE_NAME +
                " WHERE " + AlarmContract.DateTable.ALARM_ID + " = ?";
        String[] args = {String.valueOf(id)};
        // Dates are returned in the order SQLite yields them; no ORDER BY is applied.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    data = new DayData();

                    data.mId = c.getLong(c.getColumnIndex(AlarmContract.DateTable._ID));
                    data.mAlarmId = c.getLong(c.getColumnIndex(AlarmContract.DateTable.ALARM_ID));
                    // The stored text must split into at least three numeric parts: year, month
                    // from 1 to 12, and day.
                    String[] pDate = c.getString(c.getColumnIndex(AlarmContract.DateTable.DATE)).split("-");
                    data.mCalendar = Calendar.getInstance();
                    // One is subtracted because Calendar months start at 0, so a stored month of
                    // 12 becomes 11. set(y, m, d) changes only those fields, so the hour, minute,
                    // second and millisecond remain those of the moment getInstance was called.
                    data.mCalendar.set(Integer.valueOf(pDate[0]), Integer.valueOf(pDate[1]) - 1, Integer.valueOf(pDate[2]));
                    data.mWeekNumber = c.getInt(c.getColumnIndex(AlarmContract.DateTable.WEEK_NUMBER));

                    dataList.add(data);
                }
                while (c.moveToNext());
            }
        }
        finally
        {
            c.close();
        }

        return dataList;
    }

    /**
     * 設定情報を取得
     *
     * @return 設定要素
     */
    public SettingElement querySettings()
    {
        SettingElement element = new SettingElement();
        // Every row is read, and each one overwrites the same element, so the last row wins. With
        // no rows the element keeps its constructor defaults.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + AlarmContract.SettingsTable.TABLE_NAME, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    element.mId = cursor.getLong(cursor.getColumnIndex(AlarmContract.SettingsTable._ID));
                    element.mAlarmStopNum = cursor.getInt(cursor.getColumnIndex(AlarmContract.SettingsTable.ALARM_STOP_COUNT));
                    element.mSnoozeStopNum = cursor.getInt(cursor.getColumnIndex(AlarmContract.SettingsTable.SNOOZE_STOP_COUNT));
                    // Here any non-zero value means true, unlike the alarm flags, where only 1
                    // does.
                    if (cursor.getInt(cursor.getColumnIndex(AlarmContract.SettingsTable.SILENCE)) == 0)
                    {
                        element.mSilence = false;
                    }
                    else
                    {
                        element.mSilence = true;
                    }

                    element.mVolumeUp = cursor.getInt(cursor.getColumnIndex(AlarmContract.SettingsTable.VOLUME_UP));
                    element.mPlayEndOpt = cursor.getInt(cursor.getColumnIndex(AlarmContract.SettingsTable.PLAY_END_OPT));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return element;
    }

    /**
     * アラーム登録件数を取得
     */
    public int getAlarmCounter()
    {
        int counter = 0;
        // Counts only rows of ALARM_TYPE 0, so timers are excluded. COUNT always returns one row,
        // even when there are no alarms.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + AlarmContract.AlarmTable._ID + ") AS _count FROM " +
                AlarmContract.AlarmTable.TABLE_NAME +
                " WHERE " + AlarmContract.AlarmColumns.ALARM_TYPE + " = 0", null);
        try
        {
            if (cursor.moveToFirst())
            {
                // The "_count" alias from the SELECT is how the column is found.
                counter = cursor.getInt(cursor.getColumnIndex("_count"));
            }
        }
        catch (Exception e)
        {
            // A failure while reading is printed and 0 is returned. A failure in rawQuery itself
            // happens before the try and is not caught.
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return counter;
    }

    /**
     * アラームIDの日付登録件数を取得
     */
    public int getDataCounter(long id)
    {
        int counter = 0;
        String[] args = {String.valueOf(id)};
        // For example, this returns 3 after insertDate stored a three-day list for this id and
        // nothing else was added.
        String sql = "SELECT COUNT(" + AlarmContract.DateTable._ID + ") AS _count FROM " + AlarmContract.DateTable.TABLE_NAME +
                " WHERE " + AlarmContract.DateTable.ALARM_ID + " = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try
        {
            if (cursor.moveToFirst())
            {
                counter = cursor.getInt(cursor.getColumnIndex("_count"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return counter;
    }
}
