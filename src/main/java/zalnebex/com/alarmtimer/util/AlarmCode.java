/*
 * Gathers the app's shared constants in one holder, grouped into intent extras and actions,
 * notification tags, preference file and key names, worker keys, layout and display codes, dialog
 * kinds, sound and repeat options, permission and activity request codes, and billing values.
 * AlarmSharedPreferences takes SHARED_FILE_EDIT and the SHARED_KEY/SHEARED_KEY strings from here,
 * so those strings decide where settings are saved on the device. Each intent action string is the
 * ALARM_AUTHORITY text followed by ".ACTION_" and a suffix. Most int groups number their options
 * from 0 upward. Values can repeat across groups, so a code only has meaning together with the
 * group it is compared against.
 */
package zalnebex.com.alarmtimer.util;

/**
 * Intent actions and extras are matched by exact string, so each value must stay identical
 * everywhere it is sent and received. Renaming a preference key strands the value already saved
 * under the old key. ALARM_LAYOUT_DIVIDER is 100, which keeps it distinct from the 0 to 3 layout
 * codes. DISPLAY_TYPE_NORMAL to DISPLAY_TYPE_TIMER share the values 0 to 3 with the ALARM_LAYOUT
 * constants of the same suffix. Their 0 equals the default returned by getDisplayType() when
 * nothing is saved. SNOOZE_MAX_NUM_UNLIMITED gives 0 the meaning "no limit" rather than a count of
 * zero.
 */
public class AlarmCode {

    //  アラーム権限.
    public static final String ALARM_AUTHORITY = "zalnebex.com.alarmtimer";
    //  アラーム種別.
    public static final String ALARM_SCHEME = "alarm";
    //  アラーム種別.
    public static final String ALARM_PATH = "ringtone";

    //  アラームタイマー種別.
    public static final int ALARM_TYPE_ALARM = 0;
    //  アラームタイマー種別.
    public static final int ALARM_TYPE_TIMER = 1;



    // ------------------------------------------------------------------------------------------
    //  Intent.
    // ------------------------------------------------------------------------------------------
    //  アラーム種別.
    public static final String INTENT_EXTRA_TYPE = "INTENT_EXTRA_TYPE";
    //  アラームID.
    public static final String INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
    //  アラーム名称.
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    //  アラーム時間.
    public static final String INTENT_EXTRA_CLOCK = "INTENT_EXTRA_CLOCK";
    //  アラームスヌーズ.
    public static final String INTENT_EXTRA_SNOOZE = "INTENT_EXTRA_SNOOZE";
    //  URI.
    public static final String INTENT_EXTRA_URI = "INTENT_EXTRA_URI";
    //  要素.
    public static final String INTENT_EXTRA_ELEMENT = "INTENT_EXTRA_ELEMENT";


    // ------------------------------------------------------------------------------------
    //  Intent alarm.
    // ------------------------------------------------------------------------------------
    //  マニュアル画面.
    public static final String INTENT_ACTION_MANUAL = "zalnebex.com.alarmtimer.ACTION_MANUAL";
    //  アラームリスト画面.
    public static final String INTENT_ACTION_ALARM_LIST = "zalnebex.com.alarmtimer.ACTION_ALARM_LIST";
    //  タイマーリスト画面.
    public static final String INTENT_ACTION_TIMER = "zalnebex.com.alarmtimer.ACTION_TIMER";
    //  設定画面.
    public static final String INTENT_ACTION_SETTINGS = "zalnebex.com.alarmtimer.ACTION_SETTINGS";

    //  曲リスト設定.
    public static final String INTENT_ACTION_SONG_LIST = "zalnebex.com.alarmtimer.ACTION_SONG_LIST";

    //  アラームリスト画面 着信.
    public static final String INTENT_ACTION_ALARM_RING = "zalnebex.com.alarmtimer.ACTION_ALARM_RING";
    //  アラームリスト画面 スヌーズ（着信）.
    public static final String INTENT_ACTION_SNOOZE = "zalnebex.com.alarmtimer.ACTION_SNOOZE";
    //  アラーム無視.
    public static final String INTENT_ACTION_RINGTONE_END = "zalnebex.com.alarmtimer.ACTION_RINGTONE_END";
    //  アラーム停止.
    public static final String INTENT_ACTION_ALARM_STOP = "zalnebex.com.alarmtimer.ACTION_ALARM_STOP";

    //  タイマー（カウントダウン）開始 開いたPage.
    public static final String INTENT_ACTION_COUNT_DOWN_START = "zalnebex.com.alarmtimer.ACTION_COUNT_DOWN_START";
    //  タイマー（カウントダウン）停止 開いたPage.
    public static final String INTENT_ACTION_COUNT_DOWN_PAUSE = "zalnebex.com.alarmtimer.ACTION_COUNT_DOWN_PAUSE";
    //  タイマー着信アラーム画面.
    public static final String INTENT_ACTION_TIMER_RING = "zalnebex.com.alarmtimer.ACTION_TIMER_RING";
    //  タイマー停止.
    public static final String INTENT_ACTION_TIMER_STOP = "zalnebex.com.alarmtimer.ACTION_TIMER_STOP";

    //  サービス.
    public static final String INTENT_ACTION_TIMER_SERVICE = "zalnebex.com.alarmtimer.ACTION_TIMER_SERVICE";
        /**
         * Timer states run 0 to 3 in the order stop, start, pause, finished. STOP is 0, so an int
         * that was never assigned reads as the stop state.
         */
        public static final int TIMER_STATE_STOP = 0;
        public static final int TIMER_STATE_START = 1;
        public static final int TIMER_STATE_PAUSE = 2;
        public static final int TIMER_STATE_FINISHED = 3;

    // ------------------------------------------------------------------------------------------
    //  Notification.
    // ------------------------------------------------------------------------------------------
    //  タグ.
    public static final String NOTIFICATION_TAG_SERVICE = "NOTIFICATION_TAG_SERVICE";
    //  タグ.
    public static final String NOTIFICATION_TAG_ALARM_RECOVERY = "NOTIFICATION_TAG_ALARM_RECOVERY";
    //  タグ.
    public static final String NOTIFICATION_TAG_RINGTONE = "NOTIFICATION_TAG_RINGTONE";
    //  タグ.
    public static final String NOTIFICATION_TAG_RINGTONE_FINISH = "NOTIFICATION_TAG_RINGTONE_FINISH";
    //  タグ.
    public static final String NOTIFICATION_TAG_TIMER = "NOTIFICATION_TAG_TIMER";


    // ------------------------------------------------------------------------------------------
    //  Shared.
    // ------------------------------------------------------------------------------------------
    //  共有設定ファイル名.
    public static final String SHARED_FILE_EDIT = "AlarmPreferences";

    //  色.
    public static final String SHARED_KEY_COLOR_NUMBER = "SHARED_KEY_COLOR_NUMBER";
    //  表示スタイル.
    public static final String SHARED_KEY_DISPLAY_TYPE = "SHARED_KEY_DISPLAY_TYPE";
    //  アラームの繰り返し停止.
    public static final String SHARED_KEY_ALARM_STOP_NUM = "SHARED_KEY_ALARM_STOP_NUM";
    //  スヌーズの繰り返し停止.
    public static final String SHARED_KEY_SNOOZE_STOP_NUM = "SHARED_KEY_SNOOZE_STOP_NUM";

    //	インタースティシャル表示確認.
    public static final String SHEARED_KEY_INTERSTITIAL_VALUE = "SHEARED_KEY_INTERSTITIAL_VALUE";



    // ------------------------------------------------------------------------------------------
    //  Bundle.
    // ------------------------------------------------------------------------------------------
    public static final String BUNDLE_KEY_ALARM_ID = "BUNDLE_KEY_ALARM_ID";

    // ------------------------------------------------------------------------------------------
    //  Worker.
    // ------------------------------------------------------------------------------------------
    public static final String WORKER_ID_1 = "WORKER_ID_1";
    /**
     * Each worker key and tag string equals its own constant name, so the value seen at runtime
     * maps straight back to the constant here.
     */
    public static final String WORKER_STATE = "WORKER_STATE";
    public static final String WORKER_ACTION = "WORKER_ACTION";
    public static final String WORKER_ACTION_2 = "WORKER_ACTION_2";
    public static final String WORKER_TAG_RING = "WORKER_TAG_RING";
    public static final String WORKER_TAG_RING_STOP = "WORKER_TAG_RING_STOP";
    public static final String WORKER_TAG_TIMER = "WORKER_TAG_TIMER";
    public static final String WORKER_TAG_OTHER = "WORKER_TAG_OTHER";

    /**
     * Key for a time value, kept beside the other worker strings.
     */
    public static final String WORKER_TIME = "WORKER_TIME";



    // ------------------------------------------------------------------------------------------
    //  Layout.
    // ------------------------------------------------------------------------------------------
    //  メニュー画面レイアウト 通常.
    public static final int MENU_LAYOUT_NORMAL = 0;


    //  画面レイアウト 通常.
    public static final int SETTING_LAYOUT_NORMAL   = 0;
    //  画面レイアウト 音量.
    public static final int SETTING_LAYOUT_VOLUME   = 1;

    //  画面レイアウト 通常.
    public static final int ALARM_LAYOUT_NORMAL   = 0;
    //  画面レイアウト 簡易.
    public static final int ALARM_LAYOUT_SIMPLE   = 1;
    //  画面レイアウト 小.
    public static final int ALARM_LAYOUT_SMALL   = 2;
    //  画面レイアウト タイマー.
    public static final int ALARM_LAYOUT_TIMER   = 3;

    //  分割線.
    public static final int ALARM_LAYOUT_DIVIDER   = 100;
        //  画面タイプ 全画面.
        public static final int DISPLAY_TYPE_NORMAL   = 0;
        //  画面タイプ 簡易.
        public static final int DISPLAY_TYPE_SIMPLE   = 1;
        //  画面タイプ 小.
        public static final int DISPLAY_TYPE_SMALL   = 2;
        //  画面タイプ タイマー.
        public static final int DISPLAY_TYPE_TIMER   = 3;

    //  画面レイアウト 通常.
    public static final int SONG_LAYOUT_NORMAL   = 0;
    //  画面レイアウト タブ.
    public static final int SONG_LAYOUT_TAB   = 1;
    //  ソートタイプ 名前.
    public static final int SONG_ORDER_NAME   = 0;
    //  ソートタイプ 歌手.
    public static final int SONG_ORDER_ARTIST   = 1;
    //  ソートタイプ アルバム.
    public static final int SONG_ORDER_ALBUM   = 2;


    // ------------------------------------------------------------------------------------------
    //  Dialog.
    // ------------------------------------------------------------------------------------------
    //  ロングクリック編集 アラーム.
    public static final int EDIT_DIALOG_ALARM_CLOCK = 0;
    //  ロングクリック編集 着信時間.
    public static final int EDIT_DIALOG_RINGTONE_TIME = 1;
    //  ロングクリック編集 スヌーズ間隔.
    public static final int EDIT_DIALOG_SNOOZE_INTERVAL = 2;
    //	ロングクリック編集 スヌーズ回数.
    public static final int EDIT_DIALOG_SNOOZE_NUM = 3;

    //  ロングクリック編集 メッセージ.
    public static final int EDIT_DIALOG_MESSAGE = 4;

    //  スヌーズ最大回数 無制限.
    public static final int SNOOZE_MAX_NUM_UNLIMITED = 0;


    // ------------------------------------------------------------------------------------------
    //  Billing DB.
    // ------------------------------------------------------------------------------------------
    //  登録状態 0：データに無し 1：新規追加 2：更新.
    public static final int BILLING_DB_NOT_REGISTER = 0;
    /**
     * Together with BILLING_DB_NOT_REGISTER these three codes are 0, 1 and 2, as the comment above
     * the group spells out.
     */
    public static final int BILLING_DB_INSERT = 1;
    public static final int BILLING_DB_UPDATE = 2;



    // ------------------------------------------------------------------------------------------
    //  SOUND.
    // ------------------------------------------------------------------------------------------
    public static final int RINGTONE_SOUND_ALARM   = 1;
    /**
     * Sound sources are numbered 1 to 4. Zero belongs to none of them, so an unassigned int never
     * matches a real source.
     */
    public static final int RINGTONE_SOUND_RINGTONE   = 2;
    public static final int RINGTONE_SOUND_NOTIFICATION   = 3;
    public static final int RINGTONE_SOUND_SONG   = 4;


    // ------------------------------------------------------------------------------------------
    //  Calendar.
    // ------------------------------------------------------------------------------------------
    public static final int REPEATE_TYPE_NONE   = 0;
    /**
     * Repeat kinds take the values 0 to 4, starting with REPEATE_TYPE_NONE at 0. A zero value
     * therefore means the alarm has no repeat.
     */
    public static final int REPEATE_TYPE_WEEK   = 1;
    public static final int REPEATE_TYPE_WEEK_REMOVAL_DATE   = 2;
    public static final int REPEATE_TYPE_DESIGNATED_DATE   = 3;
    public static final int REPEATE_TYPE_MONTH   = 4;

    /**
     * Ringing-duration modes run 0 to 2. Zero is the unlimited mode, so a default int means no
     * time limit.
     */
    public static final int RINGTONE_TIME_UNLIMITED   = 0;
    public static final int RINGTONE_TIME_END   = 1;
    public static final int RINGTONE_TIME_SPECIFIED   = 2;

    //  再生終了時の動作.
    public static final int PLAY_END_OPT_ALARM_STOP   = 0;
    /**
     * With PLAY_END_OPT_ALARM_STOP at 0, only two end-of-playback actions exist, and 1 selects
     * snoozing.
     */
    public static final int PLAY_END_OPT_SNOOZE   = 1;

    //  曲再生状態.
    public static final int SONG_STATE_STOP   = 0;
    /**
     * Song play states use the same ordering as the first three timer states: 0 stopped, 1
     * playing, 2 paused.
     */
    public static final int SONG_STATE_PLAY   = 1;
    public static final int SONG_STATE_PAUSE   = 2;

    //  ページ表示タイプ.
    public static final int TIMER_PAGE_TYPE_NON   = 0;
    /**
     * The values let the page types act as two bit flags: PREVIOUS is 1, NEXT is 2, and BOTH is 3,
     * which equals 1 | 2. NON at 0 has neither bit set.
     */
    public static final int TIMER_PAGE_TYPE_PREVIOUS   = 1;
    public static final int TIMER_PAGE_TYPE_NEXT   = 2;
    public static final int TIMER_PAGE_TYPE_BOTH = 3;

    //  タイマーパス.
    public static final String TIMER_PATH = "countdown_timer";


    // ------------------------------------------------------------------------------------------
    //  Permission.
    // ------------------------------------------------------------------------------------------
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 500;
    /**
     * Permission request codes are 500 to 502. They sit apart from the 100-range activity request
     * codes, so a callback can tell which request it answers.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 501;
    public static final int PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS = 502;


    // ------------------------------------------------------------------------------------------
    //  Activity Request.
    // ------------------------------------------------------------------------------------------
    public static final int REQUEST_BILLING_BUY = 100;
    /**
     * Activity request codes run 100 to 106 with 103 unused. REQUEST_BILLING_BUY at 100 and
     * REQUEST_SONG_LIST at 101 share their numbers with the two result codes below.
     */
    public static final int REQUEST_SONG_LIST = 101;
    public static final int REQUEST_SETTINGS = 102;
    public static final int REQUEST_MANUAL = 104;
    public static final int REQUEST_ALARM_LIST = 105;
    public static final int REQUEST_TIMER_LIST = 106;

    // ------------------------------------------------------------------------------------------
    //  Activity Result.
    // ------------------------------------------------------------------------------------------
    public static final int RESULT_BILLING_BUY_START = 100;
    /**
     * RESULT_BILLING_BUY_START is 100 and RESULT_BILLING_CONSUME_START is 101, matching the first
     * two request codes. A check must therefore compare these against the result code, not the
     * request code.
     */
    public static final int RESULT_BILLING_CONSUME_START = 101;


    // ------------------------------------------------------------------------------------------
    //  One shot timer.
    // ------------------------------------------------------------------------------------------
    public static final String ONESHOT_TIMER_RINGTONE_OBSERVER     = "ONESHOT_TIMER_RINGTONE_OBSERVER";
    /**
     * Like the worker keys, these one-shot timer names are strings equal to their own constant
     * names.
     */
    public static final String ONESHOT_TIMER_SERVICE_FINISH     = "ONESHOT_TIMER_SERVICE_FINISH";


    // ------------------------------------------------------------------------------------------
    //  Alarm GPS Observer.
    // ------------------------------------------------------------------------------------------
    public static final String ONESHOT_TIMER_GPS_OBSERVER = "ONESHOT_TIMER_GPS_OBSERVER";
    /**
     * Names the GPS observer and its retry, following the same one-shot naming pattern as the
     * timer strings above.
     */
    public static final String ONESHOT_TIMER_GPS_RETRY = "ONESHOT_TIMER_GPS_RETRY";



    // ------------------------------------------------------------------------------------------
    //  Google Billing.
    // ------------------------------------------------------------------------------------------
    //  アイテムID.
    public static final String BILLING_PRODUCT_ID_PREMIUM01 = "premium01";

    /**
     * "inapp" and "subs" are the product type strings that Google Play Billing uses for one-time
     * products and subscriptions.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Purchase states are not in ascending order by meaning: NOT_PURCHASE is -1, RETURN is 0,
     * PURCHASE is 1 and CANCEL is 2. Compare them only for equality, never by size.
     */
    public static final int PURCHASE_STATE_PURCHASE = 1;
    public static final int PURCHASE_STATE_CANCEL = 2;
    public static final int PURCHASE_STATE_RETURN = 0;
    public static final int PURCHASE_STATE_NOT_PURCHASE = -1;

    //  Intent.
    public static final String INTENT_EXTRA_PURCHASE_PAYLOAD = "AlarmTimer_PAYLOAD_2019";

}
