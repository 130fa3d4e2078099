/*
 * Holds one alarm or timer entry as public fields that callers read and write directly, with
 * defaults set at declaration so a new instance is a disabled, non-repeating, non-divider entry
 * with no date list. AlarmFragment reads the list of these from the database, appends one extra
 * element with only mIsDivider set as a list marker, and hands them to the adapter. clone() gives
 * a shallow copy.
 */
package zalnebex.com.alarmtimer.element;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.util.AlarmSet;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_NONE;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_SPECIFIED;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_NAME;

public class AlarmElement implements Serializable, Cloneable {

    /**
     * Fixed so that serialized entries keep matching this class while fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    // アラームID
    public long mId = -1;

    // アラームON/OFF
    public boolean mAlarmFlg = false;

    // 削除フラグ
    public boolean mDeleteFlg = false;

    // アラーム時刻 "H:M:S"（タイマーは計測時間）
    public String mAlarmClock;

    // more/less ボタンのチェックフラグ
    public boolean mMoreLessFlg = false;

    // 繰り返し区分
    public int mRepeatType = REPEATE_TYPE_NONE;

    // 日付指定リスト
    public ArrayList<DayData> mDateList = null;

    // 週指定
    public int mWeek = 0;

    // 場所指定 範囲
    public int mLocationRange = 0;

    // 場所指定 住所
    public String mLocationAddress;

    // 場所指定 経度
    public double mLongitude = 0;

    // 場所指定 緯度
    public double mLatitude = 0;

    // 場所指定 ラベル名
    public String mLocationLabel;

    // 秒
    public int mRingtoneTime = 300;

    // 秒 or 分
    public int mRingtoneTimeType = RINGTONE_TIME_SPECIFIED;

    // 着信音起動位置
    public int mRingtoneSoundType = 0;

    // 着信音のID
    public long mRingtoneSoundId = 0;

    // 着信音の名前
    public String mRingtoneSoundName;

    // 着信音のURI
    public Uri mRingtoneSoundUri;

    // 曲の種類
    public int mSongType = SONG_ORDER_NAME;

    // 繰り返し間隔(分)
    public int mSnoozeInterval = 0;

    // 繰り返し回数
    public int mSnoozeNum = 5;

    // 繰り返しカウンター
    public int mSnoozeCounter = 0;

    // バイブレーションフラグ
    public boolean mVibrateFlg = true;

    // アラーム区分 0：通常アラーム　1：タイマーアラーム
    public int mAlarmType = ALARM_TYPE_ALARM;

    // ダイビダ表示
    public boolean mIsDivider = false;

    // アイテムの表示区分
    public int mItemViewType = ALARM_LAYOUT_NORMAL;

    // メッセージ
    public String mMessage;

    // タイマー情報
    public TimerService.TimerControl mTimerControl;

    // アラーム表示時間
    public AlarmSet.DiffDayTime mDiffDayTime;

    public AlarmElement() {}

    /**
     * Object.clone copies every field by value, so the copy and the original share mDateList,
     * mRingtoneSoundUri, mTimerControl and mDiffDayTime; changing the contents of one changes the
     * other. Because this class implements Cloneable, super.clone() does not throw here, and the
     * null return only satisfies the checked exception.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return obj;
    }
}
