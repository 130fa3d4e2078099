/*
 * Defines the table names, column names, content URIs and MIME types that AlarmDatabaseHelper uses
 * to build and query its SQLite schema. Each table has an interface of column names and a final
 * class that mixes in BaseColumns (for _ID) and the column interfaces that apply to it. Every
 * table class builds its content URI by appending its table name to BASE_CONTENT_URI. It builds
 * its two MIME types by appending the table name to ContentResolver's directory and item cursor
 * prefixes. AlarmBaseColumns is shared by the settings, alarm and date classes, so those names
 * resolve to the same strings through each of them.
 */
package zalnebex.com.alarmtimer.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds no state; every member is a static constant or a nested type of constants.
 */
public class AlarmContract
{
    // The authority for the alarm provider
    public static final String AUTHORITY = "zalnebex.com.alarmtimer";

    // The content:// style URL for the top-level alarm authority
    public static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY);

    // マスタテーブル
    public static interface MasterColumns
    {
        /**
         * The helper's CHECK constraint limits this column to 0 or 1, with a default of 0.
         */
        public static final String MAINTENANCE = "maintenance"; // メンテナンス状態
        public static final String VERSION_CODE = "vertion_code"; // ツールバージョン
        /**
         * Filled with the creation date when the database is first created; DATE2 stays null until
         * written elsewhere.
         */
        public static final String DATE1 = "date1"; // メンテナンス終了日時
        public static final String DATE2 = "date2"; // ウェルカムメッセージ表示日
    }

    public static final class MasterTable implements BaseColumns, MasterColumns
    {
        public static final String TABLE_NAME = "master";
        public static final Uri CONTENT_URI =
                Uri.parse(BASE_CONTENT_URI + "/" + TABLE_NAME);

        /**
         * With the platform prefix this becomes "vnd.android.cursor.dir/master", and the item type
         * below becomes "vnd.android.cursor.item/master".
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME;
    }

    // 設定テーブル
    public static interface SettingsColumns
    {
        /**
         * New databases get a default of 3 here and 5 for SNOOZE_STOP_COUNT.
         */
        public static final String ALARM_STOP_COUNT = "alarm_stop_count"; // アラーム鳴動停止カウント
        public static final String SNOOZE_STOP_COUNT = "snooze_stop_count"; // スヌーズ停止カウント
        public static final String COLOR_NUMBER = "color_number"; // 背景色番号
        public static final String PLAY_END_OPT = "play_end_opt"; // オプションボリュームアップしない設定
    }

    /**
     * The settings CREATE statement defines only VOLUME_UP and SILENCE from AlarmBaseColumns, so
     * only those two shared names are real columns of this table.
     */
    public static final class SettingsTable implements BaseColumns, AlarmBaseColumns, SettingsColumns
    {
        public static final String TABLE_NAME = "settings";
        public static final Uri CONTENT_URI =
                Uri.parse(BASE_CONTENT_URI + "/" + TABLE_NAME);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME;
    }

    // アラーム共通項目テーブル
    public static interface AlarmBaseColumns
    {
        /**
         * In the settings table the helper reads this as an int, not as a boolean.
         */
        public static final String VOLUME_UP = "volume_up"; // ボリュームアップする/しない
        public static final String SILENCE = "silence"; // 無音再生する/しない
        public static final String MUSIC_TYPE = "music_type"; // 着信音タイプ (デバイスプリセット/マイミュージック）
        public static final String SONG_TYPE = "song_type"; // MP3/OGGタイプ
        public static final String SONG_MEDIASTORE_ID = "song_mediastore_id"; // メディアストアID
        public static final String SONG_NAME = "song_name"; // タイトル名
        public static final String SONG_URI = "song_uri"; // Uri
        public static final String RING_TIME = "ring_time"; // 鳴動時間
        /**
         * The alarm table defaults this to 2 and RING_TIME to 300.
         */
        public static final String RING_TYPE = "ring_type"; // 鳴動タイプ (回数/時間)
        public static final String RING_STOP_AFTER = "ring_stop_after"; // 鳴動時間
        public static final String SNOOZE_TIME = "snooze_time"; // スヌーズ間隔
        public static final String SNOOZE_NUM = "snooze_num"; // スヌーズ回数
        public static final String TOTAL_NUM = "total_num"; // スヌーズ合計回数
    }

    // アラームテーブル
    public static interface AlarmColumns
    {
        /**
         * The CHECK constraint allows only 0 or 1, with a default of 0; the helper maps 1 to true
         * and anything else to false.
         */
        public static final String SWITCH_FLG = "switch_flg"; // 有効／無効
        public static final String VIBRATE_FLG = "vibrate_flg"; // バイブレーションの有無
        public static final String ALARM_CLOCK = "alarm_clock"; // アラーム時間
        public static final String REPEAT_TYPE = "repeat_type"; // リピートタイプ
        public static final String SELECT_WEEK = "select_week"; // 曜日
        public static final String SNOOZE_COUNTER = "snooze_counter"; // スヌーズカウンター
        public static final String MESSAGE = "message"; // メモ
        public static final String RING_POINT_ADDRESS = "ring_point_address"; // 住所
        public static final String RING_POINT_LABEL = "ring_point_label"; // ラベル
        /**
         * Stored as TEXT but read back with getDouble, so values must be numeric text; the same
         * holds for latitude.
         */
        public static final String RING_POINT_LONGITUDE = "ring_point_longitude"; // 経度
        public static final String RING_POINT_LATITUDE = "ring_point_latitude"; // 緯度
        public static final String RING_POINT_RADIUS = "ring_point_radius"; // 鳴動半径
        /**
         * Per the helper's docs, 0 is an alarm and 1 is a timer; the alarm count query counts only
         * 0.
         */
        public static final String ALARM_TYPE = "alarm_type"; // アラームタイプ（アラーム/タイマー）
        /**
         * This column and REMAINING_TIME were added in database version 2, through ALTER
         * statements for older databases.
         */
        public static final String TIMER_STATE = "timer_state"; // タイマーの状態
        public static final String REMAINING_TIME = "remaining_time"; // タイマーの残り時間
    }

    public static final class AlarmTable implements BaseColumns, AlarmBaseColumns, AlarmColumns
    {
        public static final String TABLE_NAME = "alarm_timer";
        public static final Uri CONTENT_URI =
                Uri.parse(BASE_CONTENT_URI + "/" + TABLE_NAME);
        /**
         * Name of the trigger that removes date_alarm rows whose alarm_id matches a deleted
         * alarm_timer row.
         */
        public static final String TRIGGER_NAME_1 = "delete_alarm_date";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME;
    }

    // 日付テーブル
    public static interface DateColumns
    {
        /**
         * Holds the _ID of an alarm_timer row; no foreign key is declared, and cleanup relies on
         * the delete trigger.
         */
        public static final String ALARM_ID = "alarm_id"; // アラームID
        /**
         * Stored as TEXT in the app's date format resource; queryDateList splits it on "-" into
         * year, month and day.
         */
        public static final String DATE = "date"; // 日付
        public static final String WEEK_NUMBER = "week_number"; // 曜日番号
    }

    public static final class DateTable implements BaseColumns, AlarmBaseColumns, DateColumns
    {
        public static final String TABLE_NAME = "date_alarm";
        public static final Uri CONTENT_URI =
                Uri.parse(BASE_CONTENT_URI + "/" + TABLE_NAME);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME;
    }

    // 支払いテーブル
    public static interface BillingColumns
    {
        public static final String PRODUCT_ID = "product_id"; // プロダクトID
        public static final String PRICE = "price"; // 価格
        public static final String TITLE = "title"; // タイトル
        public static final String DESCRIPTION = "description"; // 詳細
        public static final String ITEM_TYPE = "item_type"; // 購入区分
        public static final String ORDER_ID = "order_id"; // 購入ID (REFERENCE_ID)
        public static final String PURCHASE_TIME = "purchase_time"; // 購入時刻
        public static final String PURCHASE_TOKEN = "purchase_token"; // トークン
        /**
         * The column is created with a default of -1, so a row whose state was never set holds
         * neither 0 nor 1.
         */
        public static final String PURCHASE_STATE = "purchase_state"; // 状態 (0 = 購入, 1 = キャンセル)
    }

    public static final class BillingTable implements BaseColumns, BillingColumns
    {
        public static final String TABLE_NAME = "billing";
        public static final Uri CONTENT_URI =
                Uri.parse(BASE_CONTENT_URI + "/" + TABLE_NAME);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_NAME;
    }
}
