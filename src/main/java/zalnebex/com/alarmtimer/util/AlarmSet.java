/*
 * Computes the next ring time of a stored alarm from its repeat type, then registers or cancels it
 * with AlarmManager through a broadcast PendingIntent keyed by the alarm id. getNextAlarm picks
 * one of the per-type calculators, and registerAlarm schedules its result. After a ring,
 * updateSnoozeOrAlarm advances the snooze counter, re-registers the alarm or switches it off, then
 * saves the element through ProviderUtil. recoveryAlarm re-registers switched-on alarms from the
 * database on a worker thread, and getDiffDayTime turns a scheduled time into remaining-time text
 * and a date string.
 */
package zalnebex.com.alarmtimer.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.receive.AlarmReceiver;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_DESIGNATED_DATE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_NONE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_WEEK;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_WEEK_REMOVAL_DATE;

//アラームの登録・解除管理
public class AlarmSet {
    private final String TAG = AlarmSet.class.getName();
    private final boolean DBG = false;

    //コンテキスト
    private Context mContext = null;
    //共通の関数用クラス
    private CommUtil mCommUtil = null;

    //アラーム設定日時までの残り時間の算出結果
    public class DiffDayTime {
        //アラーム設定までの残り時間
        public String diffString;
        //アラーム日時
        public String alarmDateString;
        //アラーム設定までの時差
        public Calendar diffCal;
    }

    //アラーム設定情報セット完了後のコールバックリスナー
    public interface onAlarmRecoveryListener {
        //アラーム設定が完了した際に呼び出されます。
        public void onCompleted();
    }
    //Snooze状態更新後のコールバックリスナ
    public interface OnUpdateSnoozeListener {
        //更新完了した際に呼び出されます。
        void onComplete(boolean isSnooze, Calendar alarmSetCalendar);
    }

    /**
     *
     * @param context コンテキスト
     */
    public AlarmSet(Context context) {
        mContext = context;
        mCommUtil = new CommUtil(context);
    }

    /**
     * その日の繰り返しアラームの日時を取得
     * @param now 設定基準の日時
     * @param alarmTime 設定希望の時間
     * @return
     */
    private Calendar getAlarmDateTime(Calendar now, String alarmTime) {

        // The cut-off is the current moment, not the now argument, so a later base date passed in
        // keeps its day as long as it lies in the future.
        Calendar clearTime = Calendar.getInstance();
        //以下のメソッドで数値が増加していく箇所をCalendar.clearを使ってクリアする。
        clearTime.clear(Calendar.MILLISECOND);

        Calendar cal = (Calendar) now.clone();
        int[] timearray = CommUtil.convertClockTime(alarmTime);
        cal.set(Calendar.HOUR_OF_DAY, timearray[0]);
        cal.set(Calendar.MINUTE, timearray[1]);
        cal.set(Calendar.SECOND, timearray[2]);
        cal.clear(Calendar.MILLISECOND);
        // A time at or before the current second moves to the next day. For example, at 10:00 an
        // alarm of 09:30 gives 09:30 tomorrow, and an alarm of exactly 10:00:00 also moves a day.
        if (cal.getTimeInMillis() <= clearTime.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }

    /**
     * 曜日繰り返しアラームの情報を設定
     * @param now  現在時間
     * @param item アラーム設定情報
     * @return 設定日時
     */
    private Calendar getWeekAlarm(Calendar now, AlarmElement item) {
        //アラームの時間を設定する
        Calendar ret = getAlarmDateTime(now, item.mAlarmClock);
        // From that first candidate day the loop steps forward one day at a time, doubling the bit
        // and wrapping from Saturday (64) to Sunday (1), until the day's bit is in mWeek. Example:
        // a Thursday candidate (16) with mWeek 2 (Monday) advances four days. With mWeek 0 nothing
        // matches, and the result is the same weekday seven days later.
        int weekNum = getWeekBit(ret);
        //曜日ビットは日曜(1)～土曜(64)
        for (int i = 0; i < 7; i++) {
            if ((item.mWeek & weekNum) == 0) {
                ret.add(Calendar.DAY_OF_MONTH, 1);
                weekNum *= 2;
                if (weekNum > 64) weekNum = 1;
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Same walk as getWeekAlarm, but it tests one weekday bit supplied by getExclusionDate instead
     * of the whole mWeek mask.
     */
    private Calendar getWeekNearDate( int week, Calendar now, AlarmElement item) {

        //アラームの時間を設定する
        Calendar ret = getAlarmDateTime(now, item.mAlarmClock);
        int weekNum = getWeekBit(ret);
        //曜日ビットは日曜(1)～土曜(64)
        for (int i = 0; i < 7; i++) {
            if ((week & weekNum) == 0) {
                ret.add(Calendar.DAY_OF_MONTH, 1);
                weekNum *= 2;
                if (weekNum > 64) weekNum = 1;
            } else {
                break;
            }
        }
        return ret;
    }


    /**
     * Maps Calendar's weekday to the one-bit-per-day mask used by mWeek, from Sunday 1 to Saturday
     * 64.
     */
    private int getWeekBit(Calendar cal) {
        int wday = 0;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                wday = 1;
                break;
            case Calendar.MONDAY:
                wday = 2;
                break;
            case Calendar.TUESDAY:
                wday = 4;
                break;
            case Calendar.WEDNESDAY:
                wday = 8;
                break;
            case Calendar.THURSDAY:
                wday = 16;
                break;
            case Calendar.FRIDAY:
                wday = 32;
                break;
            case Calendar.SATURDAY:
                wday = 64;
                break;
        }

        return wday;
    }


    /**
     * 指定日アラーム情報を設定
     * @param item アラーム情報
     */
    private Calendar getDesignatedDateAlarm(AlarmElement item ) {
        // Dates are tried in list order, and the first whose date at the alarm time lies after the
        // current moment is returned. The result is the earliest future date only if mDateList is
        // sorted. An empty list, or one with only past dates, gives null.
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();


        int[] timearray = CommUtil.convertClockTime(item.mAlarmClock);
        next.set(Calendar.HOUR_OF_DAY, timearray[0]);
        next.set(Calendar.MINUTE, timearray[1]);
        next.set(Calendar.SECOND, timearray[2]);
        Calendar cal;
        for(int i = 0 ; i <item.mDateList.size(); i++ ) {
            next.set(item.mDateList.get(i).mCalendar.get(Calendar.YEAR), item.mDateList.get(i).mCalendar.get(Calendar.MONTH),item.mDateList.get(i).mCalendar.get(Calendar.DAY_OF_MONTH) );
            now.clear(Calendar.MILLISECOND);
            next.clear(Calendar.MILLISECOND);
            if (next.getTimeInMillis() > now.getTimeInMillis()) {
                cal = next;
                return cal;
            }
        }
        return null;
    }

    /**
     *  除外日アラーム情報を設定
     * @param now 基準の日時
     * @param item  アラーム情報
     * @return 設定日時
     */
    private Calendar getExclusionDate(Calendar now, AlarmElement item ) {
        Calendar cal;
        //アラームを鳴らす曜日リストを取得
        if (item.mDateList== null) return null ;
        // Collects each weekday bit set in mWeek; mWeek 10 (Monday 2 plus Wednesday 8) gives [2,
        // 8].
        ArrayList<Integer> selectWeek = new ArrayList<>();
        int weekbit = 1;
        for (int index = 0;index < 7; index++) {
            boolean checked = 0 != (item.mWeek & weekbit);
            if (checked) {
                selectWeek.add(new Integer(weekbit));
            }
            weekbit *= 2;
        }

        //曜日が該当している日時リストを取得する
        ArrayList<Calendar> dateCalList = new ArrayList<>();
        Calendar checkCal = (Calendar)now.clone();

            for(int week=0;week < selectWeek.size();week++) {
                int counter = 0;
                boolean finished = false;
                // The nearest occurrence of each chosen weekday is compared with every excluded
                // date at the alarm time. On an exact match the search restarts from the following
                // day, so an excluded Monday is replaced by the Monday after it. A weekday that is
                // still matching after 365 skips contributes no candidate.
                Calendar searchCal = getWeekNearDate(selectWeek.get(week), checkCal, item);
                while(true) {
                    boolean isTouch = false;
                    //除外日に該当する日の判定を行う
                    for(int date = 0; date < item.mDateList.size(); date++) {
                        Calendar cal1 = (Calendar) item.mDateList.get(date).mCalendar.clone();
                        int[] vs = CommUtil.convertClockTime(item.mAlarmClock);
                        cal1.set(Calendar.HOUR_OF_DAY, vs[0]);
                        cal1.set(Calendar.MINUTE, vs[1]);
                        cal1.set(Calendar.SECOND, vs[2]);
                        searchCal.clear(Calendar.MILLISECOND);
                        cal1.clear(Calendar.MILLISECOND);
                        if (searchCal.getTimeInMillis() == cal1.getTimeInMillis()) {
                            Calendar nextCal = (Calendar)searchCal.clone();
                            nextCal.add(Calendar.DAY_OF_MONTH, 1);
                            searchCal = getWeekNearDate(selectWeek.get(week), nextCal, item);
                            isTouch = true;
                            break;
                        }
                    }
                    if (isTouch) counter++;
                    else {
                        dateCalList.add(searchCal);
                        finished = true;
                    }
                    //何回か試してもヒットするものがなければ先に進む。
                    if (finished || counter >= 365) break;
                }
            }


        //直近の繰り返し日時を算出
        if (dateCalList.size() > 0) {
            // Each remaining weekday has one candidate, and the first entry as ordered by
            // CommUtil.SortCalendar is returned. With no candidates (mWeek 0, or every weekday
            // dropped) the result is null.
            cal = CommUtil.SortCalendar(dateCalList).get(0);
        } else {
            cal = null;
        }

        return  cal;
    }


    /**
     * 毎月繰り返しアラーム情報を設定
     * @param item アラーム情報
     */
    private Calendar getMonthlyAlarm(AlarmElement item) {
        // Day numbers from mDateList are tried in list order within the current month at the alarm
        // time, and the first one after the current moment is kept.
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();

        int[] timearray = CommUtil.convertClockTime(item.mAlarmClock);
        next.set(Calendar.HOUR_OF_DAY, timearray[0]);
        next.set(Calendar.MINUTE, timearray[1]);
        next.set(Calendar.SECOND, timearray[2]);

        boolean findflg = false;
        for(int i = 0 ; i < item.mDateList.size() ; i++ ) {
            next.set(Calendar.DAY_OF_MONTH, item.mDateList.get(i).mCalendar.get(Calendar.DAY_OF_MONTH));
            now.clear(Calendar.MILLISECOND);
            next.clear(Calendar.MILLISECOND);
            if (next.getTimeInMillis() > now.getTimeInMillis()) {
                findflg = true;
                break;
            }
        }
        // When no day remains this month, the calendar moves one month ahead and the list is tried
        // again. For example, on the 20th with days [5, 15] the result is the 5th of next month.
        // An empty list fails both passes and gives null.
        if (!findflg) next.add(Calendar.MONTH, 1);
        for(int i = 0 ; i < item.mDateList.size() ; i++ ) {
            next.set(Calendar.DAY_OF_MONTH, item.mDateList.get(i).mCalendar.get(Calendar.DAY_OF_MONTH));
            now.clear(Calendar.MILLISECOND);
            next.clear(Calendar.MILLISECOND);
            if (next.getTimeInMillis() > now.getTimeInMillis()) {
                findflg = true;
                break;
            }
        }
        return (findflg) ? next : null;
    }


    /**
     * 現在時刻のSnooze後の設定時刻を算出する
     * @param now
     * @param item
     * @return Calendar
     */
    private Calendar getSnoozeAlarm(Calendar now,  AlarmElement item ) {
        // Snooze times count from today's alarm time, not from the moment of ringing. With an
        // alarm at 07:00, mSnoozeInterval 5 and mSnoozeCounter 2, the result is 07:10.
        // updateSnoozeOrAlarm raises the counter before this runs, so each snooze lands one
        // interval later.
        Calendar next = (Calendar)now.clone();

        int[] timearray = CommUtil.convertClockTime(item.mAlarmClock);
        next.set(Calendar.HOUR_OF_DAY, timearray[0]);
        next.set(Calendar.MINUTE, timearray[1]);
        next.set(Calendar.SECOND, timearray[2]);


        next.add(Calendar.MINUTE, (item.mSnoozeInterval * item.mSnoozeCounter));
        next.clear(Calendar.MILLISECOND);
        return next;
    }

    /**
     * 次のアラーム日時を取得.
     * @param item 対象アラーム
     * @param isSnooze
     * @return 取得した日時
     */
    public Calendar getNextAlarm(AlarmElement item, boolean isSnooze ) {
        // A snooze ignores the repeat type and depends only on the alarm time and the snooze
        // counter.
        Calendar next = null;
        Calendar now = Calendar.getInstance();
        if (isSnooze) {
            next = getSnoozeAlarm(now, item);
        } else {
            // REPEATE_TYPE_NONE rings once, WEEK on chosen weekdays, WEEK_REMOVAL_DATE on those
            // weekdays less excluded dates and DESIGNATED_DATE on chosen dates. Every other value
            // is treated as monthly. Types 2, 3 and monthly can return null.
            switch(item.mRepeatType) {
                case REPEATE_TYPE_NONE: {
                    //毎日
                    next = getAlarmDateTime(now, item.mAlarmClock);
                }
                break;
                case REPEATE_TYPE_WEEK: {
                    //曜日指定
                    next = getWeekAlarm(now, item);
                }
                break;
                case REPEATE_TYPE_WEEK_REMOVAL_DATE: {
                    //除外日指定
                    next = getExclusionDate(now, item);
                }
                break;
                case REPEATE_TYPE_DESIGNATED_DATE: {
                    //日付指定
                    next = getDesignatedDateAlarm( item);
                }
                break;
                default: {
                    next= getMonthlyAlarm( item);
                }
                break;
            }
        }
        return next;
    }

    /**
     * アラーム情報をもとにAlarmManagerに登録する
     *
     *
     * @param item    登録するアラーム情報
     * @param isSnooze 再スヌース始動の場合true
     */
    public Calendar registerAlarm(AlarmElement item,  boolean isSnooze) {
        // If either exact-alarm permission is granted, setAlarmClock is used, which schedules an
        // exact alarm that the system also shows as the next alarm clock. Otherwise
        // setAndAllowWhileIdle is used, which can fire while the device is idle but is not exact.
        int result2 =  ContextCompat.checkSelfPermission(mContext,Manifest.permission.SCHEDULE_EXACT_ALARM);
        int result3 =  ContextCompat.checkSelfPermission(mContext,Manifest.permission.USE_EXACT_ALARM);
        Calendar calendar = getNextAlarm(item, isSnooze);
        // When no next time exists, or the system refuses it, nothing is registered and null is
        // returned.
        if ( calendar!= null) {
            try {
                // The PendingIntent's request code is the alarm id, so registering the same alarm
                // again replaces its earlier schedule instead of adding a second one.
                PendingIntent pi = createBroadcastPendingIntent(item);
                AlarmManager alarmMgr =
                        (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // アラーム時間になったら呼ばれるようにAlarmMangerを設定

                if(result2 == PackageManager.PERMISSION_GRANTED || result3 == PackageManager.PERMISSION_GRANTED) {
                    alarmMgr.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null),
                            pi);
                }else{
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                }
            } catch (SecurityException e) {
                // A refused registration sets no alarm, so it returns null like a missing time.
                calendar = null;
            }
        }
        return calendar;
    }

    /**
     * アラームを登録解除する
     * @param item
     */
    public void cancelAlarm(AlarmElement item )
    {
        AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is rebuilt with the same receiver, action and request code as at
        // registration, which lets both cancel calls match the scheduled alarm. Extras take no
        // part in that match.
        PendingIntent pi = createBroadcastPendingIntent(item);
        pi.cancel();
        alarmMgr.cancel(pi);
    }


    /**
     * AlarmManagerに渡すブロードキャストのインテントを作成します。
     * @param item  登録するアラーム情報
     * @return 生成したPendingIntent
     */
    public PendingIntent createBroadcastPendingIntent(AlarmElement item) {
        Intent intent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
        intent.setAction(INTENT_ACTION_ALARM_RING);
        intent.putExtra(INTENT_EXTRA_ID, item.mId);

        int flg = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API level S a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. FLAG_UPDATE_CURRENT refreshes the id extra of an existing matching intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flg = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pi = PendingIntent.getBroadcast(mContext.getApplicationContext(), (int)item.mId, intent, flg);
        return pi;
    }

    /**
     * Snooze状態更新
     * @param isSnooze
     * @param item
     * @param listener
     * @return
     */
    public Calendar updateSnoozeOrAlarm(boolean isSnooze, AlarmElement item, final OnUpdateSnoozeListener listener) {

        Calendar _retCalendar = null;
        boolean _retIsSnooze = false;

        // Limited snooze example: with mSnoozeNum 3 the counter goes from 0 to 1, 1 to 2 and 2 to
        // 3, snoozing each time. The next call, at 3, resets the counter to 0 and ends snoozing.
        if (isSnooze) {
            //スヌーズ動作中
            if (item.mSnoozeNum > 0) {
                //最大スヌーズ指定が1回以上の場合
                if (item.mSnoozeCounter >= item.mSnoozeNum) {
                    item.mSnoozeCounter = 0;
                } else {
                    _retIsSnooze = true;
                    item.mSnoozeCounter++;
                }
                //引数の項目からAlarmManagerに登録
                if (_retIsSnooze || item.mRepeatType != REPEATE_TYPE_NONE) {
                    // Schedules either the next snooze time or, for a repeating alarm whose
                    // snoozes are used up, its next regular time. A one-shot alarm that is out of
                    // snoozes is instead cancelled and switched off.
                    _retCalendar = registerAlarm(item, _retIsSnooze);
                } else {
                    cancelAlarm(item);
                    item.mAlarmFlg = false;
                }
            } else {
                //最大スヌーズ指定が無限かOFFの場合
                if (item.mSnoozeCounter >= Integer.MAX_VALUE) {
                    // With mSnoozeNum 0 or below there is no limit: every call snoozes, and the
                    // counter wraps to 0 only once it has reached Integer.MAX_VALUE.
                    item.mSnoozeCounter = 0;
                } else {
                    item.mSnoozeCounter++;
                }
                _retIsSnooze = true;
                _retCalendar = registerAlarm(item, _retIsSnooze);
            }
        } else {
            // A ring that is not snoozed resets the counter. A one-shot alarm is then cancelled
            // and switched off. A repeating alarm is rescheduled for its next regular time, or
            // switched off when there is none.
            item.mSnoozeCounter = 0;
            //ブロードキャストを再登録
            if (item.mRepeatType == REPEATE_TYPE_NONE) {
                cancelAlarm(item);
                item.mAlarmFlg = false;
            } else {
                _retCalendar = registerAlarm(item, _retIsSnooze);
                //該当日時がない場合、スイッチOFF
                if (_retCalendar == null) {
                    item.mAlarmFlg = false;
                }
            }
        }
        //DB更新
        final boolean _retIsSnooze2 = _retIsSnooze;
        // These are final copies so the anonymous callback can capture them. The listener receives
        // the same flag and calendar that this method returns.
        final Calendar _retCalendar2 = _retCalendar;

        // The mSnoozeCounter and mAlarmFlg changes made above reach the database only through this
        // update, and the listener is called from its completion callback.
        ProviderUtil pu = new ProviderUtil(mContext);
        pu.updateAlarm(item, new ProviderUtil.onProviderListener() {
            @Override
            public void onComplete(long id) {
                if (listener != null) {
                    listener.onComplete(_retIsSnooze2, _retCalendar2);
                }
            }
        });

        return _retCalendar;
    }

    /**
     * DBに登録されているアラーム情報を元にアラームの登録を行う。
     * アラーム設定が終わったら、メインスレッドでlistenerを呼び出す
     * @param listener
     */
    public void recoveryAlarm(final onAlarmRecoveryListener listener)
    {
        // The handler is bound to the main looper, so onCompleted runs on the main thread while
        // the query and the registrations run on the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        final AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(mContext);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> where = new ArrayList<String>();
                where.add("switch_flg = 1");
                // Only ALARM_TYPE_ALARM rows with switch_flg = 1 are loaded, and each is
                // registered as a normal ring. A null result from registerAlarm is not acted on,
                // and nothing is written back.
                ArrayList<AlarmElement> list = helper.queryAlarmList(-1,ALARM_TYPE_ALARM, where);

                for (int index = 0; index < list.size(); index++) {
                    AlarmElement element =  list.get(index);
                    registerAlarm( element , false);
                }
                // This is posted after the loop, so onCompleted fires only after every
                // registration attempt has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onCompleted();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * アラーム設定日時までの差を算出する（いまのところ日時まで）
     * @param now
     * @return
     */
    public DiffDayTime getDiffDayTime(Calendar now)
    {
        // now is the scheduled alarm time, not the current time; a null value returns null.
        if(now == null) return null;

        //アラームの日時を調整する
        DiffDayTime ddt = new DiffDayTime();

        SimpleDateFormat format = new SimpleDateFormat(mContext.getString(R.string.format_yyyy_mm_dd_1));
        //アラーム日付フォーマット
        ddt.alarmDateString = format.format(now.getTime());

        //以下、アラームの時間を算出する

        //現在日時Calendar
        Calendar cal = Calendar.getInstance();

        // The difference is split into whole days plus the hours, minutes and seconds left over,
        // and the largest non-zero unit picks the format. For example, 90,061,000 ms is 1 day 1 h
        // 1 min 1 s, which uses diff_day_time_1 with 1 and 1. A past time gives negative parts and
        // falls into the seconds format, so -5000 ms shows -5.
        long diffMill = now.getTimeInMillis() - cal.getTimeInMillis();
        long sec = diffMill / 1000 % 60;
        long minute = diffMill / 60000 % 60;
        long hour = diffMill / 3600000 % 24;
        long day = diffMill / (1000 * 60 * 60 * 24);
        if (day <=0 && hour <= 0 && minute <= 0) {
            ddt.diffString = mContext.getString(R.string.diff_day_time_4, sec);
        }else if (day <= 0 && hour <= 0 && minute > 0){
            ddt.diffString = mContext.getString(R.string.diff_day_time_3, minute, sec);
        }else if (day <= 0 && hour > 0){
            ddt.diffString = mContext.getString(R.string.diff_day_time_2, hour, minute);
        }else  if (day > 0){
            ddt.diffString = mContext.getString(R.string.diff_day_time_1, day, hour);
        }else {
            ddt.diffString ="";
        }

        return ddt;
    }
}
