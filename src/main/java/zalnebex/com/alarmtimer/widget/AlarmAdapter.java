/*
 * Drives a RecyclerView list of alarm and countdown timer rows. Each row is drawn in one of five
 * layouts, chosen per position from the display mode and the row's expanded flag. Each click
 * handler stores the row id in a view tag and looks the position up again when it fires; it then
 * opens a CommUtil dialog, changes the AlarmElement in mDataList, writes it through ProviderUtil
 * and, for alarms, schedules or cancels it through AlarmSet. TimerService reports countdown
 * progress back through onTick and onFinish, and a one-second CommUtil timer refreshes the
 * remaining-time text of enabled alarm rows. The list, the single expanded row, the pending
 * removal and the color index are shared state that every redraw reads, and the RecyclerView,
 * activity, root fragment and timer service setters have to be called before the handlers that
 * dereference them run.
 */
package zalnebex.com.alarmtimer.widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.fragment.AlarmFragment;
import zalnebex.com.alarmtimer.fragment.AlarmRootFragment;
import zalnebex.com.alarmtimer.fragment.TimerFragment;
import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.AlarmSet;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_DIVIDER;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_SIMPLE;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_SMALL;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_SIMPLE;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_SMALL;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_MESSAGE;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_RINGTONE_TIME;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_SNOOZE_INTERVAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_SNOOZE_NUM;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_LOCATION;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_STORAGE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_DESIGNATED_DATE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_NONE;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_WEEK;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_WEEK_REMOVAL_DATE;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_SOUND_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_SOUND_NOTIFICATION;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_SOUND_RINGTONE;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_SOUND_SONG;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_END;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_SPECIFIED;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_UNLIMITED;
import static zalnebex.com.alarmtimer.util.AlarmCode.SNOOZE_MAX_NUM_UNLIMITED;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_NAME;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_PAUSE;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_START;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_STOP;

/**
 * Implements the TimerService timeout callbacks because changeTimerStartPause passes this adapter
 * to startTimer. onTick and onFinish then redraw whichever row currently carries the timer's alarm
 * id.
 */
public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> implements TimerService.OnTimeoutListener {
    private final String TAG = AlarmAdapter.class.getName();
    private final boolean DBG = false;
    private final boolean VDBG = false;

    /**
     * Holds one row that has been taken out of the list but not yet deleted, together with the
     * index it had, so that restorationRemoveAlarm can put it back in the same slot or removeAlarm
     * can delete it for good.
     */
    public class WaitingRemoveAlarm {
        public AlarmElement element;
        public int position;

        /**
         * The private constructor still lets the enclosing adapter create instances, because Java
         * gives an outer class access to its inner class's private members, while code outside
         * cannot.
         */
        private WaitingRemoveAlarm() {}
    }

    /**
     * One holder class serves every layout. findViewById returns null for any id the inflated
     * layout does not contain, so which fields are non-null depends on the layout chosen in
     * onCreateViewHolder, and that is why many setters below check for null first.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Switch mAlarmOnOff;

        public ImageView mMoreLessBtn;
        public LinearLayout mAlarmClockBtn;
        public TextView mAlarmClock;
        public TextView mAlarmClockSecond;
        public ImageView mAlarmIcon;
        public TextView mAlarmMessage;

        public View mWeekDateBtn;
        public View mWeekBtn;
        public TextView mWeekType;
        public TextView mWeek;

        public View mLocationRoot;
        public TextView mLocationAddress;
        public TextView mLocationLabel;
        public TextView mLocationRange;

        public View mDateBtn;
        public TextView mDateType;
        public TextView mDate;

        public TextView mWeek2;
        public TextView mDate2;

        public TextView mRepeatType;
        public TextView mRepeatValue;

        public View mSnoozeRoot;
        public View mSnoozeIntervalBtn;
        public ImageView mSnoozeIcon;
        public TextView mSnoozeIntervalTitle;
        public TextView mSnoozeInterval;
        public View mSnoozeNumBtn;
        public ImageView mSnoozeNumIcon;
        public TextView mSnoozeNumTitle;
        public TextView mSnoozeNum;

        public View mRingtoneRoot;
        public View mRingtoneSoundBtn;
        public ImageView mRingtoneSouncIcon;
        public TextView mRingtoneSoundTitle;
        public TextView mRingtoneSound;
        public View mRingtoneTimeBtn;
        public ImageView mRingtoneTimeIcon;
        public TextView mRingtoneTimeTitle;
        public TextView mRingtoneTime;

        public View mMessageVibRoot;
        public ImageView mMessageIcon;
        public View mMessageBtn;
        public TextView mMessage;
        public CheckBox mVibrate;

        public TextView mRemainingTime;

        public TextView mWeekDay;
        public TextView mDateSmall;
        public View mAlarmClockRootSmall;

        public View mTimerRoot;
        public ImageView mTimerResetIcon;
        public View mTimerProgressRoot;
        public ProgressBar mTimerProgressBar;
        public View mDivider0;
        public View mDivider1;
        public View mTimerUpDownRoot;
        public TextView mTimerUp;
        public TextView mTimerDown;

        /**
         * Looks up every view the adapter may touch from the single row view; the casts only run
         * on ids that exist, because a missing id yields null and casting null does not throw.
         */
        public ViewHolder( View v ) {
            super( v );

            mAlarmOnOff = (Switch)v.findViewById(R.id.item_alarm_onoff );

            mMoreLessBtn = (ImageView)v.findViewById(R.id.item_more_less_btn );
            mAlarmClockBtn = (LinearLayout)v.findViewById(R.id.item_clock_btn );
            mAlarmClock = (TextView)v.findViewById(R.id.item_clock_text );

            mAlarmClockSecond = (TextView)v.findViewById(R.id.item_second_text );
            mAlarmIcon = (ImageView)v.findViewById( R.id.item_clock_icon );
            mAlarmMessage = (TextView) v.findViewById( R.id.item_clock_message_text );

            mWeekDateBtn = v.findViewById( R.id.item_alarm_date );

            mWeekBtn = v.findViewById( R.id.item_week_btn );
            mWeekType = (TextView) v.findViewById( R.id.item_type_week );
            mWeek = (TextView) v.findViewById( R.id.item_week_text );

            mLocationRoot = v.findViewById( R.id.item_alarm_location );
            mLocationAddress = (TextView)v.findViewById( R.id.item_location_text );
            mLocationLabel = (TextView)v.findViewById( R.id.item_ravel_text );
            mLocationRange = (TextView)v.findViewById( R.id.item_range_text );

            mDateBtn = v.findViewById( R.id.item_day_btn );
            mDateType = (TextView)v.findViewById( R.id.item_type_day );
            mDate = (TextView) v.findViewById( R.id.item_day_text );

            mWeek2 = (TextView)v.findViewById( R.id.item_week2_text );
            mDate2 = (TextView) v.findViewById( R.id.item_day2_text );

            mRepeatType = (TextView)v.findViewById( R.id.item_repeat_type );
            mRepeatValue = (TextView) v.findViewById( R.id.item_repeat_value );

            mSnoozeRoot = v.findViewById( R.id.item_alarm_snooze );
            mSnoozeIntervalBtn = v.findViewById(R.id.item_snooze_interval_btn );
            mSnoozeIcon = (ImageView)v.findViewById(R.id.item_snooze_interval_icon );
            mSnoozeIntervalTitle = (TextView) v.findViewById(R.id.item_snooze_interval_title );
            mSnoozeInterval = (TextView) v.findViewById(R.id.item_snooze_interval_text );

            mSnoozeNumBtn = v.findViewById( R.id.item_snooze_num_btn );
            mSnoozeNumIcon = (ImageView)v.findViewById(R.id.item_snooze_num_icon );
            mSnoozeNumTitle = (TextView) v.findViewById(R.id.item_snooze_num_title );
            mSnoozeNum = (TextView) v.findViewById(R.id.item_snooze_num_text );

            mRingtoneRoot = v.findViewById( R.id.item_alarm_ringtone );
            mRingtoneSoundBtn = v.findViewById(R.id.item_ringtone_song_btn );
            mRingtoneSouncIcon = (ImageView)v.findViewById( R.id.item_ringtone_song_icon );
            mRingtoneSoundTitle = (TextView) v.findViewById( R.id.item_ringtone_song_title );
            mRingtoneSound = (TextView) v.findViewById( R.id.item_ringtone_song_text );
            mRingtoneTimeBtn = v.findViewById( R.id.item_ringtone_time_btn );
            mRingtoneTimeIcon = (ImageView)v.findViewById( R.id.item_ringtone_time_icon );
            mRingtoneTimeTitle = (TextView) v.findViewById( R.id.item_ringtone_time_title );
            mRingtoneTime = (TextView) v.findViewById( R.id.item_ringtone_time_text );

            mMessageVibRoot = v.findViewById( R.id.item_alarm_message_vib );
            mMessageIcon = (ImageView)v.findViewById( R.id.item_message_icon );
            mMessageBtn = v.findViewById( R.id.item_message_btn );
            mMessage = (TextView)v.findViewById( R.id.item_message_text );
            mVibrate = (CheckBox)v.findViewById( R.id.item_vibrate );
            mRemainingTime = (TextView) v.findViewById( R.id.item_remaining_time_text );

            mWeekDay = (TextView) v.findViewById( R.id.item_week_day_text );
            mDateSmall = (TextView)v.findViewById( R.id.item_day_small_text );

            mAlarmClockRootSmall = v.findViewById( R.id.item_alarm_clock );
            mTimerRoot = v.findViewById( R.id.item_timer_close );
            mTimerResetIcon = (ImageView)v.findViewById( R.id.item_reset_icon );
            mTimerProgressRoot = v.findViewById( R.id.item_timer_progress );
            mTimerProgressBar = (ProgressBar)v.findViewById( R.id.item_timer_progressbar );

            mDivider0 = v.findViewById( R.id.item_divider_0 );
            mDivider1 = v.findViewById( R.id.item_divider_1 );

            mTimerUpDownRoot = v.findViewById( R.id.item_timer_up_down );
            mTimerUp = (TextView)v.findViewById( R.id.item_timer_up );
            mTimerDown = (TextView)v.findViewById( R.id.item_timer_down );
        }
    }

    /**
     * Also cast to AppCompatActivity when the calendar dialogs are opened in createRepeatDialog,
     * so the adapter has to be built with an activity context for those repeat choices to work.
     */
    private Context mContext;
    /**
     * The list is held by reference: getDataList hands the same object out, and setDataList swaps
     * it in without copying. Besides the stored alarm data, each element carries per-row UI state
     * (mMoreLessFlg, mItemViewType, mDiffDayTime) that the drawing code reads.
     */
    private ArrayList<AlarmElement> mDataList = new ArrayList<>();

    private LayoutInflater mLayoutInflater;
    private OnRecyclerListener mListener;

    /**
     * Dereferenced without a null check by timer rows, by removal of non-alarm rows and by the
     * +30/-10 buttons, so setTimerService must run before any of those paths.
     */
    private TimerService mTimerService;
    /**
     * Cast to AlarmFragment or TimerFragment depending on the row's alarm type in
     * mOnProviderListener, and cast to TimerFragment after a timer edit is saved, so the fragment
     * type has to match the rows in the list.
     */
    private AlarmRootFragment mAlarmRootFragment;

    /**
     * Read by getItemViewType to pick a layout and by setDisplayType to decide whether the
     * remaining-time ticker runs.
     */
    private int mDisplayType = DISPLAY_TYPE_NORMAL;
    /**
     * Pixel size applied to both the width and the height of the clock button in the simple layout
     * by setAlarmClock, so that button is square.
     */
    private int mSimpleClockSize = 0;
    /**
     * Index into every color and ripple resource array used by setColor and setMoreLess; reloaded
     * from preferences by changeColorNumber.
     */
    private int mColorNumber = 0;

    /**
     * At most one pending removal exists; waitingRemoveAlarm commits an older one before it stores
     * a new one.
     */
    private WaitingRemoveAlarm mWaitingRemoveAlarm;

    private CommUtil mCommUtil;
    private ProviderUtil mProviderUtil;

    // DB更新完了後にリストを再読込みしてContentObserverを再登録する
    private ProviderUtil.onProviderListener mOnProviderListener = new ProviderUtil.onProviderListener() {
        @Override
        public void onComplete(long id) {
            // The position is found by id here because the list can be reloaded or reordered
            // between the provider write and this callback.
            int position = getPosition(id);
            if( mDataList.get(position).mAlarmType == ALARM_TYPE_ALARM ) {
                ((AlarmFragment)mAlarmRootFragment).setAlarmList(id, null);
            } else {
                ((TimerFragment)mAlarmRootFragment).setTimerList(id, null);
            }
            // Turns the content observer back on; setSongFile turned it off before starting the
            // write that ends in this callback.
            mAlarmActivity.registerContentObserver(null);
        }
    };

    public void setTimerService(TimerService timerService) { mTimerService = timerService; }
    public WaitingRemoveAlarm getWaitingRemoveAlarm() { return mWaitingRemoveAlarm; }
    /**
     * Rereads the saved color index and rebinds every row, since colors are applied only while
     * binding in setColor.
     */
    public void changeColorNumber() {
        AlarmSharedPreferences sharedPreferences = new AlarmSharedPreferences(mContext);
        mColorNumber = sharedPreferences.getColorNumber();
        notifyDataSetChanged();
    }

    /**
     * Reads the color index once here; later preference changes reach the rows only through
     * changeColorNumber.
     */
    public AlarmAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from( mContext );
        mCommUtil = new CommUtil(mContext);
        mProviderUtil = new ProviderUtil( mContext );
        AlarmSharedPreferences sharedPreferences = new AlarmSharedPreferences(mContext);
        mColorNumber = sharedPreferences.getColorNumber();
    }

    public static interface OnRecyclerListener {
        public void onRecyclerClicked(View v, AlarmElement elem, int pos );
    }

    private AlarmActivity mAlarmActivity;
    /**
     * The activity is needed for permission requests, the song picker and content observer
     * control; none of those calls check it for null.
     */
    public void setAlarmActivity( AlarmActivity activity ) { mAlarmActivity = activity; }
    /**
     * Stored as the base type and cast later to the concrete fragment type that matches the rows.
     */
    public void setAlarmRootFragment(AlarmRootFragment fragment) { mAlarmRootFragment = fragment; }

    /**
     * Takes effect the next time a simple-layout row is bound.
     */
    public void setSimpleClockSize(int size) { mSimpleClockSize = size; }
    /**
     * Collapses every row, because getItemViewType would otherwise keep an expanded row in its
     * expanded layout under the new mode. The one-second remaining-time ticker runs in every mode
     * except the timer mode. The method does not rebind rows; the caller has to notify the
     * adapter.
     */
    public void setDisplayType( int type ) {
        mDisplayType = type;

        // More更新中とすべてもどす
        for( int i = 0; i < mDataList.size(); ++i ) { mDataList.get(i).mMoreLessFlg = false; }

        // リアルタイムに残り時間を更新するタイマーチェック
        if( mDisplayType != DISPLAY_TYPE_TIMER ) { startMonitorRemainingTime(); }
        else { stopMonitorRemainingTime(); }
    }
    /**
     * Linear scan for the first element whose id matches. When no element matches, including on an
     * empty list, it returns 0, the first index.
     */
    public int getPosition(long id) {
        for( int i = 0; i < mDataList.size(); ++i ) {
            if( mDataList.get(i).mId == id ) { return i; }
        }
        return 0;
    }
    /**
     * Returns the id of the first expanded row, or -1 when all rows are collapsed; changeMoreLess
     * keeps at most one row expanded.
     */
    public long getItemOpenAlarmId() {
        for( int i = 0; i < mDataList.size(); ++i ) {
            if( mDataList.get(i).mMoreLessFlg == false ) { continue; }
            return mDataList.get(i).mId;
        }
        return -1;
    }

    /**
     * Same scan as getItemOpenAlarmId but returns the index; getItemViewType uses it to find the
     * pair that opens in the simple mode.
     */
    public int getItemOpenPosition() {
        for( int i = 0; i < mDataList.size(); ++i ) {
            if( mDataList.get(i).mMoreLessFlg == false ) { continue; }
            return i;
        }
        return -1;
    }

    /**
     * Returns the live list, not a copy, so callers that change it also change what the adapter
     * draws.
     */
    public ArrayList<AlarmElement> getDataList() { return mDataList; }

    /**
     * The id is turned into a position only when the delayed runnable runs, so the scroll goes to
     * where the row sits after any insert, removal or reload that happened during the delay.
     */
    public void scrollPosition(long id, long delay) {
        new Handler( Looper.getMainLooper() ).postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = getPosition(id);
                smoothScroll( position );
            }
        }, delay);
    }

    /**
     * Set for 550 ms after each smoothScrollBy, 50 ms longer than the 500 ms animation;
     * redrawRemainingTime does nothing while it is set, so the text updates do not disturb the
     * scroll.
     */
    private boolean mIsScroll = false;
    /**
     * Scrolls so that the target row's top meets the list's top. It first finds the first row that
     * has a holder. It then walks row by row toward the target, adding or subtracting the heights
     * of bound rows, and finally scrolls by that distance plus the first row's current top. It
     * returns the index where the walk stopped, or -1 when the position is negative or no row is
     * bound.
     */
    public int smoothScroll( int position ) {
        if( position < 0 ){ return -1; }
        RecyclerView.ViewHolder pivotvh = null;
        int firstVisibleItem = 0;
        // Finds the lowest index that currently has a laid-out holder; that row acts as the pivot
        // whose top offset is added at the end.
        for( firstVisibleItem = 0; firstVisibleItem < getDataList().size(); firstVisibleItem++ ) {
            pivotvh = mRecyclerView.findViewHolderForLayoutPosition( firstVisibleItem );
            if( pivotvh != null ) { break; }
        }
        if( pivotvh == null ){ return -1; }

        int bottom = 0;
        int lastPosition = -1;
        RecyclerView.ViewHolder vh = null;
        // Target below the pivot: add the height of each row between the pivot and the target. The
        // walk ends early at the first row with no holder.
        if( firstVisibleItem < position ) {
            while (firstVisibleItem < position) {
                vh = mRecyclerView.findViewHolderForAdapterPosition(firstVisibleItem);
                if (vh == null) {
                    break;
                }
                // lastPosition holds the previous row's top, so rows that share the same top are
                // counted once. It starts at -1, so the first row always counts unless its top
                // happens to be -1.
                if (lastPosition != vh.itemView.getTop()) {
                    bottom += vh.itemView.getHeight();
                }
                lastPosition = vh.itemView.getTop();
                firstVisibleItem += 1;
            }
        }
        else {
            // Target above the pivot: subtract the heights of the rows above, walking back to the
            // target or until index 0 or a row with no holder is reached.
            while (firstVisibleItem > position) {
                if (firstVisibleItem - 1 < 0) {
                    break;
                }
                vh = mRecyclerView.findViewHolderForAdapterPosition(firstVisibleItem - 1);
                if (vh == null) {
                    break;
                }
                if (lastPosition != vh.itemView.getTop()) {
                    bottom -= vh.itemView.getHeight();
                }
                lastPosition = vh.itemView.getTop();
                firstVisibleItem -= 1;
            }
        }
        // When the walk could not reach the target because a row in between has no holder, its
        // height is unknown, so the scroll is left to RecyclerView's own smoothScrollToPosition.
        if( firstVisibleItem != position ) {
            mRecyclerView.smoothScrollToPosition( position );
            return firstVisibleItem;
        }

        // The pivot's top is usually zero or negative when it is partly scrolled off. Example:
        // pivot at index 2 with top -40, target 4, rows 2 and 3 each 200 px tall: bottom is 400 -
        // 40 = 360, so the list moves up by 360 px.
        bottom += pivotvh.itemView.getTop();
        mRecyclerView.smoothScrollBy( 0, bottom, new AccelerateDecelerateInterpolator(), 500 );
        mIsScroll = true;
        new Handler( Looper.getMainLooper() ).postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsScroll = false;

            }
        }, 550);
        return firstVisibleItem;
    }

    /**
     * Commits the pending removal, if there is one. An alarm is cancelled through AlarmSet and a
     * timer is removed from TimerService; in both cases the row is then deleted from the provider
     * and the pending slot is cleared. With nothing pending it does nothing.
     */
    public void removeAlarm() {
        if( mWaitingRemoveAlarm != null ) {
            if( mWaitingRemoveAlarm.element.mAlarmType == ALARM_TYPE_ALARM ) {
                AlarmSet alarmSet = new AlarmSet(mContext);
                alarmSet.cancelAlarm(mWaitingRemoveAlarm.element);
            } else { mTimerService.removeTimer( mWaitingRemoveAlarm.element.mId ); }

            mProviderUtil.deleteAlarm(mWaitingRemoveAlarm.element.mId);
            mWaitingRemoveAlarm = null;
        }
    }
    /**
     * Commits the pending removal and then closes the fragment's undo snackbar, in that order, so
     * the snackbar cannot bring back a row that is already deleted.
     */
    public void executeRemoveAlarm(){
        removeAlarm();
        mAlarmRootFragment.wattingSnackBarDismiss();
    }
    /**
     * Undo path: puts the held element back at its old index, rebinds every row, and scrolls to it
     * 300 ms later, after the new layout has been done.
     */
    public void restorationRemoveAlarm(){
        if( mWaitingRemoveAlarm != null ) {
            mDataList.add(mWaitingRemoveAlarm.position, mWaitingRemoveAlarm.element);
            notifyDataSetChanged();
            scrollPosition(mDataList.get(mWaitingRemoveAlarm.position).mId, 300);
            mWaitingRemoveAlarm = null;
        }
    }

    /**
     * Takes the row out of the list right away and keeps it pending, so the list shows it gone
     * while an undo is still possible. An earlier pending row is deleted for good first, because
     * only one slot exists. notifyItemRemoved animates just that row instead of rebinding all of
     * them.
     */
    public void waitingRemoveAlarm( int pos ) {
        if( mWaitingRemoveAlarm != null ) { removeAlarm(); }

        mWaitingRemoveAlarm = new WaitingRemoveAlarm();
        mWaitingRemoveAlarm.position = pos;
        mWaitingRemoveAlarm.element = mDataList.get( pos );
        mDataList.remove( pos );
        notifyItemRemoved( pos );
    }

    private RecyclerView mRecyclerView;
    /**
     * Required by smoothScroll, by every findViewHolderForAdapterPosition lookup and by the
     * snackbars, none of which check for null.
     */
    public void setRecyclerView( RecyclerView view ) { mRecyclerView = view; }

    /**
     * Replaces the list reference without notifying the adapter; the caller has to trigger a
     * redraw.
     */
    public void setDataList( ArrayList<AlarmElement> list ) {
        mDataList = list;
    }

    /**
     * Forwards to CommUtil so that the activity can cancel a GPS step in the location dialog.
     */
    public void cancelGps() { mCommUtil.locationDialogGpsCancel(); }

    // 配色の設定
    private void setColor( ViewHolder holder, int position) {
        // Applies the current color index to one row. Each color and ripple comes from a typed
        // array indexed by mColorNumber. Enabled or disabled tones follow mAlarmFlg for alarm rows
        // and the paused state for timer rows, and branches are chosen by the element's
        // mItemViewType, so getItemViewType must already have run for this position.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray typedArray2 = mContext.getResources().obtainTypedArray(R.array.disable_color_1);
        TypedArray typedArray3 = mContext.getResources().obtainTypedArray( R.array.oval_ripple_out_side );
        // TypedArray.getColor and getResourceId return the given default when the array has no
        // usable entry at mColorNumber, so an index outside an array falls back to these colors
        // instead of throwing.
        int color = typedArray.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2) );
        int disableColor = typedArray2.getColor( mColorNumber, mContext.getColor( R.color.disable_color_black_1) );
        int ripple = typedArray3.getResourceId(mColorNumber, R.drawable.oval_ripple_new_11);

        if( holder.mMoreLessBtn != null ) {
            // The more/less arrow takes the accent color when the alarm is on and the disabled
            // color when it is off.
            if (mDataList.get(position).mAlarmFlg) { holder.mMoreLessBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN); }
            else { holder.mMoreLessBtn.setColorFilter(disableColor, PorterDuff.Mode.SRC_IN); }
        }
        // Only these two layout types are given the oval ripple behind the more/less button here;
        // timer rows get their own ripple just below.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ||
            mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SIMPLE ) { holder.mMoreLessBtn.setBackgroundResource( ripple ); }

        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SIMPLE ) {
            holder.mRepeatType.setBackgroundResource( ripple );
            holder.mRepeatValue.setBackgroundResource( ripple );
        }

        // Timer rows use the gradient oval ripple behind the play/pause icon, the reset icon and
        // the up/down buttons; the last three are null-checked because not every layout has them.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_TIMER ) {
            int ripple2 = mContext.getResources().obtainTypedArray(R.array.oval_ripple_enable_1).getResourceId(mColorNumber, R.drawable.oval_ripple_gradation_1);
            holder.mAlarmIcon.setBackgroundResource( ripple2 );
            if( holder.mTimerResetIcon != null ) { holder.mTimerResetIcon.setBackgroundResource( ripple2 ); }
            if( holder.mTimerUp != null ) { holder.mTimerUp.setBackgroundResource( ripple2 ); }
            if( holder.mTimerDown != null ) { holder.mTimerDown.setBackgroundResource( ripple2 ); }
        }

        TypedArray typedArray4 = mContext.getResources().obtainTypedArray( R.array.item_ripple_no_underLine );
        TypedArray typedArray5 = mContext.getResources().obtainTypedArray( R.array.item_ripple_underLine );

        int noUnderLine = typedArray4.getResourceId(mColorNumber, R.drawable.item_ripple_no_under_line_1);
        int underLine = typedArray5.getResourceId(mColorNumber, R.drawable.item_ripple_new_1);

        // Expanded rows get backgrounds without the underline on their header parts, and collapsed
        // rows get the underlined ones. A collapsed timer keeps the top part without underline
        // while it is running or paused, and uses the underlined one only when stopped.
        if( mDataList.get(position).mMoreLessFlg ) {
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mAlarmClockRootSmall.setBackgroundResource(noUnderLine);
                holder.mWeekDateBtn.setBackgroundResource(noUnderLine);
            }
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ) {
                holder.mWeekDateBtn.setBackgroundResource(noUnderLine);
            }

            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_TIMER ) {
                holder.mTimerRoot.setBackgroundResource(noUnderLine);
                holder.mTimerProgressRoot.setBackgroundResource(noUnderLine);
            }

        } else {
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mAlarmClockRootSmall.setBackgroundResource(underLine);
            }
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ) {
                holder.mWeekDateBtn.setBackgroundResource(underLine);
            }
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_TIMER ) {
                if( mDataList.get(position).mTimerControl.mExeState == TIMER_STATE_STOP ) {
                    holder.mTimerRoot.setBackgroundResource(underLine);
                } else {
                    holder.mTimerRoot.setBackgroundResource( noUnderLine );
                }
                holder.mTimerProgressRoot.setBackgroundResource(underLine);
            }
        }

        // The snooze, ringtone, message and vibrate parts exist only in the non-simple layouts,
        // and timer layouts have no snooze part, so those views are touched only for the matching
        // types.
        if( mDataList.get( position ).mItemViewType != ALARM_LAYOUT_SIMPLE ) {
            if( mDataList.get( position ).mItemViewType != ALARM_LAYOUT_TIMER ) {
                holder.mSnoozeIntervalBtn.setBackgroundResource(noUnderLine);
                holder.mSnoozeNumBtn.setBackgroundResource(noUnderLine);
            }

            holder.mRingtoneSoundBtn.setBackgroundResource(noUnderLine);
            holder.mRingtoneTimeBtn.setBackgroundResource(noUnderLine);
            holder.mMessageBtn.setBackgroundResource(underLine);
            holder.mVibrate.setBackgroundResource(underLine);
        }

        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            holder.mAlarmClock.setBackgroundResource( noUnderLine );
        }

        TypedArray typedArray6 = mContext.getResources().obtainTypedArray( R.array.btn_ripple_enable_1 );
        TypedArray typedArray7 = mContext.getResources().obtainTypedArray( R.array.btn_ripple_disable_1 );
        TypedArray typedArray8 = mContext.getResources().obtainTypedArray(R.array.oval_ripple_enable_1);
        TypedArray typedArray9 = mContext.getResources().obtainTypedArray(R.array.oval_ripple_disable_1);

        int btnRipple = typedArray6.getResourceId(mColorNumber, R.drawable.btn_ripple_new_1);
        int disableBtnRipple = typedArray7.getResourceId(mColorNumber, R.drawable.btn_ripple_disable_new_1);
        int ovalRipple = typedArray8.getResourceId(mColorNumber, R.drawable.oval_ripple_gradation_1);
        int disableOvalRipple = typedArray9.getResourceId(mColorNumber, R.drawable.oval_ripple_disable_new_1);

        // The clock area's background is the enabled or the disabled ripple for the alarm's on/off
        // state: a rectangular button in the normal layout, an oval in the simple one, and the
        // icon in the small one.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ) {
            if (mDataList.get(position).mAlarmFlg) { holder.mAlarmClockBtn.setBackgroundResource(btnRipple); }
            else { holder.mAlarmClockBtn.setBackgroundResource(disableBtnRipple); }
        } else if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SIMPLE ) {
            if( mDataList.get(position).mAlarmFlg ) { holder.mAlarmClockBtn.setBackgroundResource(ovalRipple); }
            else { holder.mAlarmClockBtn.setBackgroundResource(disableOvalRipple); }
        } else if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            if( mDataList.get(position).mAlarmFlg ) { holder.mAlarmIcon.setBackgroundResource(ovalRipple); }
            else { holder.mAlarmIcon.setBackgroundResource(disableOvalRipple); }
        }

        // Normal and simple rows color their clock, seconds, icon and message with the accent
        // color whatever the on/off state; only the remaining time uses the second accent array.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ||
            mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SIMPLE ) {
            TypedArray typedArray10 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
            TypedArray typedArray11 = mContext.getResources().obtainTypedArray(R.array.colorAccent);
            int textColor = typedArray10.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2) );
            int iconColor = typedArray11.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary1) );
            holder.mRemainingTime.setTextColor(textColor);
            holder.mAlarmClock.setTextColor(iconColor);
            holder.mAlarmClockSecond.setTextColor(iconColor);
            holder.mAlarmIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN );
            holder.mAlarmMessage.setTextColor(iconColor);

        } else if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            int textColor = 0;
            int iconColor = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor( mColorNumber, mContext.getColor( R.color.colorPrimary1) );
            if( mDataList.get( position ).mAlarmFlg == true ) {
                textColor = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2) );
            } else { textColor = disableColor; }
            holder.mAlarmClock.setTextColor( textColor );
            holder.mAlarmIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            holder.mAlarmClockSecond.setTextColor( textColor );

            holder.mAlarmMessage.setTextColor(textColor);
            holder.mRemainingTime.setTextColor(textColor);

        } else {
            int textColor = 0;
            int iconColor = 0;
            // Timer rows are drawn in the disabled color while paused; the progress bar tint
            // follows the same text color.
            if( mDataList.get( position ).mTimerControl.mExeState == TIMER_STATE_PAUSE ) {
                textColor = disableColor; iconColor = disableColor;
            } else {
                textColor = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor( mColorNumber, mContext.getColor( R.color.colorAccent1));
                iconColor = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor( mColorNumber, mContext.getColor( R.color.colorPrimary1));
            }
            holder.mAlarmClock.setTextColor( textColor );
            holder.mAlarmIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            holder.mTimerResetIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            holder.mAlarmMessage.setTextColor( textColor );
            holder.mRemainingTime.setTextColor( textColor );
            holder.mTimerProgressBar.setProgressTintList( ColorStateList.valueOf( textColor ) );
        }

        // Both dividers use the accent color; a layout without them simply skips them.
        TypedArray typedArray12 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        int dividerColor = typedArray12.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2));
        if( holder.mDivider0 != null ) { holder.mDivider0.setBackgroundColor( dividerColor ); }
        if( holder.mDivider1 != null ) { holder.mDivider1.setBackgroundColor( dividerColor ); }

        TypedArray accentBaseArray = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        int enableColor = accentBaseArray.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2));
        TypedArray disableBaseArray = mContext.getResources().obtainTypedArray(R.array.disable_color_1);
        int disableColorBase = disableBaseArray.getColor( mColorNumber, mContext.getColor( R.color.disable_color_black_1));
        int enableColor2 = mContext.getResources().obtainTypedArray(R.array.colorAccent).getColor( mColorNumber, mContext.getColor( R.color.colorPrimary1));

        int color5 = enableColor;
        // color5 is the accent when the alarm is on and the disabled base color when it is off; it
        // is used for every repeat, date and settings label below.
        if( mDataList.get( position ).mAlarmFlg == false ) { color5 = disableColorBase; }
        if( holder.mWeekType != null ) { holder.mWeekType.setTextColor( color5 ); }
        if( holder.mWeek != null ) { holder.mWeek.setTextColor( color5 ); }
        if( holder.mWeek2 != null ) { holder.mWeek2.setTextColor( color5 ); }
        if( holder.mWeekDay != null ) { holder.mWeekDay.setTextColor( color5 ); }

        if( holder.mRepeatType != null ) { holder.mRepeatType.setTextColor( color5 ); }
        if( holder.mRepeatValue != null ) { holder.mRepeatValue.setTextColor( color5 ); }

        if( holder.mDateType != null ) { holder.mDateType.setTextColor( color5 ); }
        if( holder.mDate != null ) { holder.mDate.setTextColor( color5 ); }

        if( holder.mDate2 != null ) { holder.mDate2.setTextColor( color5 ); }
        if( holder.mDateSmall != null ) { holder.mDateSmall.setTextColor( color5 ); }

        // The up/down timer buttons always use the accent color and do not depend on any on/off
        // flag.
        if( holder.mTimerUp != null ) { holder.mTimerUp.setTextColor( enableColor2 ); }
        if( holder.mTimerDown != null ) { holder.mTimerDown.setTextColor( enableColor2 ); }

        if( mDataList.get( position ).mItemViewType != ALARM_LAYOUT_SIMPLE ) {
            if( mDataList.get(position).mItemViewType != ALARM_LAYOUT_TIMER ) {
                holder.mSnoozeIntervalTitle.setTextColor(color5);
                holder.mSnoozeInterval.setTextColor( color5 );
                holder.mSnoozeIcon.setColorFilter( color5, PorterDuff.Mode.SRC_IN );
            }


            if( mDataList.get(position).mItemViewType != ALARM_LAYOUT_TIMER ) {
                holder.mSnoozeNumTitle.setTextColor(color5);
                holder.mSnoozeNum.setTextColor( color5 );
                holder.mSnoozeNumIcon.setColorFilter( color5, PorterDuff.Mode.SRC_IN );
            }


            holder.mRingtoneSoundTitle.setTextColor(color5);
            holder.mRingtoneSound.setTextColor( color5 );
            holder.mRingtoneSouncIcon.setColorFilter( color5, PorterDuff.Mode.SRC_IN );

            holder.mRingtoneTimeTitle.setTextColor(color5);
            holder.mRingtoneTime.setTextColor( color5 );
            holder.mRingtoneTimeIcon.setColorFilter( color5, PorterDuff.Mode.SRC_IN );

            holder.mMessage.setHintTextColor(disableColorBase);
            holder.mMessage.setTextColor(color5);
            holder.mMessageIcon.setColorFilter( color5, PorterDuff.Mode.SRC_IN );

            // The vibrate label is in the accent color only when vibration and the alarm are both
            // on; if either is off it takes the disabled text color.
            int color4 = enableColor;
            if( mDataList.get( position ).mVibrateFlg == false ) { color4 = disableBaseArray.getColor( mColorNumber, mContext.getColor( R.color.text_color_new_1 )); }
            else {
                if( mDataList.get( position ).mAlarmFlg != true ) {
                    color4 = disableBaseArray.getColor( mColorNumber, mContext.getColor( R.color.text_color_new_1 ) );
                }
            }
            holder.mVibrate.setTextColor(color4);

            // The checkbox tint follows the alarm's on/off state alone, whatever the vibrate flag
            // is.
            int color6;
            if( mDataList.get( position ).mAlarmFlg ) {
                color6 = accentBaseArray.getColor( mColorNumber, mContext.getColor( R.color.colorPrimary2) );
            } else { color6 = disableBaseArray.getColor( mColorNumber, mContext.getColor( R.color.text_color_new_1) ); }

            // The state list has a single entry for the enabled state, so the chosen color applies
            // while the checkbox is enabled.
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_enabled}, // enabled
            };

            int[] colors = new int[] { color6 };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            holder.mVibrate.setButtonTintList( colorStateList );
        }
    }

    /**
     * Simple rows only swap the arrow icon; they have no detail sections to show or hide.
     */
    private void setMoreLessSimple(ViewHolder holder, int position ) {
        if( mDataList.get(position).mMoreLessFlg ) {
            holder.mMoreLessBtn.setImageResource( R.drawable.ic_less );
        } else { holder.mMoreLessBtn.setImageResource( R.drawable.ic_more ); }
    }

    /**
     * Shows or hides the detail sections of a row in the normal, small or timer layout. Expanded
     * rows show snooze, ringtone and message/vibrate, allow six date lines instead of two, switch
     * from the upper divider to the lower one and get the themed item background. Collapsed rows
     * hide those sections and go back to a transparent background.
     */
    private void setMoreLess( ViewHolder holder, int position, int itemViewType ) {
        if( mDataList.get(position).mMoreLessFlg ) {
            if( holder.mMoreLessBtn != null ) { holder.mMoreLessBtn.setImageResource(R.drawable.ic_less); }
            if( holder.mLocationRoot != null ) { holder.mLocationRoot.setVisibility(View.GONE); }
            if( holder.mSnoozeRoot != null ) { holder.mSnoozeRoot.setVisibility( View.VISIBLE ); }
            holder.mRingtoneRoot.setVisibility( View.VISIBLE );
            holder.mMessageVibRoot.setVisibility(View.VISIBLE);

            if( holder.mDate != null ) { holder.mDate.setMaxLines( 6 ); }
            if( holder.mDivider0 != null ) { holder.mDivider0.setVisibility( View.GONE ); }
            if( holder.mDivider1 != null ) { holder.mDivider1.setVisibility( View.VISIBLE ); }

            if( holder.mTimerUpDownRoot != null ) {
                // The +30/-10 buttons are shown only while the timer is running, since addTimer
                // works on a running countdown.
                if( mDataList.get(position).mTimerControl.mExeState != TIMER_STATE_START ) {
                    holder.mTimerUpDownRoot.setVisibility( View.GONE );
                } else { holder.mTimerUpDownRoot.setVisibility( View.VISIBLE ); }

            }
            // The background color comes from the item background array at the current color
            // index, with item_background_1 as the fallback.
            int color = mContext.getResources().obtainTypedArray(R.array.item_background_color).getColor( mColorNumber, mContext.getColor( R.color.item_background_1 ) );
            holder.itemView.setBackgroundColor( color );
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ||
                    mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ) { holder.mWeekDateBtn.setVisibility( View.VISIBLE ); }

        } else {
            if( holder.mMoreLessBtn != null ) { holder.mMoreLessBtn.setImageResource(R.drawable.ic_more); }
            if( holder.mLocationRoot != null ) { holder.mLocationRoot.setVisibility(View.GONE); }
            if( holder.mSnoozeRoot != null ) { holder.mSnoozeRoot.setVisibility( View.GONE ); }
            holder.mRingtoneRoot.setVisibility( View.GONE );
            holder.mMessageVibRoot.setVisibility(View.GONE);

            if( holder.mDate != null ) { holder.mDate.setMaxLines( 2 ); }
            if( holder.mDivider0 != null ) { holder.mDivider0.setVisibility( View.VISIBLE ); }
            if( holder.mDivider1 != null ) { holder.mDivider1.setVisibility( View.GONE ); }

            if( holder.mTimerUpDownRoot != null ) { holder.mTimerUpDownRoot.setVisibility( View.GONE ); }

            holder.itemView.setBackgroundColor( mContext.getColor(android.R.color.transparent) );
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ||
                    mDataList.get( position ).mItemViewType == ALARM_LAYOUT_NORMAL ) { holder.mWeekDateBtn.setVisibility( View.GONE ); }
        }
    }

    /**
     * Draws the icon, the time and the message of an alarm row. The icon is the shaking snooze
     * icon while an enabled alarm has snoozed at least once, the off icon when the alarm is
     * disabled, and the normal alarm icon otherwise.
     */
    private void setAlarmClock(ViewHolder holder, int position) {
        // A recycled holder may still be running the shake animation from another row, so it is
        // cleared before a new icon is chosen.
        holder.mAlarmIcon.clearAnimation();

        // スヌーズ中はアイコンをスヌーズに変更
        if( mDataList.get(position).mAlarmFlg && mDataList.get( position ).mSnoozeCounter > 0 ) {
            holder.mAlarmIcon.setImageResource( R.drawable.ic_snooze );
            mCommUtil.startAnimation( holder.mAlarmIcon, R.anim.shake );
        } else if(!mDataList.get(position).mAlarmFlg ) { holder.mAlarmIcon.setImageResource( R.drawable.ic_alarm_off ); }
        else { holder.mAlarmIcon.setImageResource( R.drawable.ic_alarm_num ); }

        String clock = "";
        String second = "";
        // The first two values fill the hour-minute format and the third fills the seconds format
        // below.
        int[] clockTime = CommUtil.convertClockTime(mDataList.get(position).mAlarmClock);

        clock = mContext.getString( R.string.format_hour_minute_1, clockTime[0],clockTime[1] );
        second = mContext.getString( R.string.format_second_1, clockTime[2] );
        holder.mAlarmClock.setText(clock);
        holder.mAlarmClockSecond.setText(second);

        // In the small layout the message under the clock is hidden while the row is expanded; the
        // other layouts always show it.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            if( mDataList.get( position ).mMoreLessFlg ) { holder.mAlarmMessage.setText( null ); }
            else { holder.mAlarmMessage.setText(mDataList.get(position).mMessage); }
        } else { holder.mAlarmMessage.setText(mDataList.get(position).mMessage); }

        // The layout params object is changed in place; the new square size takes effect when the
        // row is next laid out.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SIMPLE ) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mAlarmClockBtn.getLayoutParams();
            params.height = mSimpleClockSize;
            params.width = mSimpleClockSize;
        }
    }

    /**
     * Chooses the repeat text by repeat type. The type that combines weekdays with removal dates
     * draws both the weekday text and the date text. Any type not listed is handled by
     * setRepeatMonthDate.
     */
    private void setRepeat( ViewHolder holder, int position ) {
        switch( mDataList.get(position).mRepeatType ) {
            case REPEATE_TYPE_NONE:
                setRepeatDay( holder, position );
                break;
            case REPEATE_TYPE_WEEK:
                setRepeatWeek( holder, position );
                break;
            case REPEATE_TYPE_WEEK_REMOVAL_DATE:
                setRepeatWeek( holder, position );
                setRepeatDate( holder, position );
                break;
            case REPEATE_TYPE_DESIGNATED_DATE:
                setRepeatDate(holder, position);
                break;
            default:
                setRepeatMonthDate(holder, position);
                break;
        }
    }

    /**
     * Rows with no repeat show "today" or "tomorrow", depending on CommUtil.isToday for the
     * alarm's clock string. Normal and small rows put it in the week button and hide the date
     * button; simple rows put it in the repeat type text and clear the value.
     */
    private void setRepeatDay( ViewHolder holder, int position ) {
        if( mCommUtil.isToday( mDataList.get(position).mAlarmClock ) == true ) {
            if (mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                    mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mWeekType.setText(R.string.week_date_type_today);

                if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                    // The small layout hides its one-line summary while expanded, because the week
                    // button shows the same text there.
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeekDay.setText( null ); }
                    else { holder.mWeekDay.setText(R.string.week_date_type_today); }
                }  else {
                    holder.mDate2.setText(null);
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeek2.setText( null ); }
                    else { holder.mWeek2.setText(R.string.week_date_type_today); } }
            } else {
                holder.mRepeatType.setText(R.string.week_date_type_today);
                holder.mRepeatValue.setText(null);
            }
        } else {
            if (mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                    mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL) {
                holder.mWeekType.setText(R.string.week_date_type_tomorrow);

                if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeekDay.setText( null ); }
                    else { holder.mWeekDay.setText(R.string.week_date_type_tomorrow); }
                } else {
                    holder.mDate2.setText(null);
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeek2.setText( null ); }
                    else { holder.mWeek2.setText(R.string.week_date_type_tomorrow); }
                }
            } else {
                holder.mRepeatType.setText(R.string.week_date_type_tomorrow);
                holder.mRepeatValue.setText(null);
            }
        }

        if (mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            holder.mWeek.setText(null);
            // Visibility is changed only when it differs, so a rebind that keeps the same repeat
            // type does not change visibility again.
            if( holder.mDateBtn.getVisibility() != View.GONE ) {
                holder.mDateBtn.setVisibility( View.GONE );
            }
             if( holder.mWeekBtn.getVisibility() != View.VISIBLE ) {
                holder.mWeekBtn.setVisibility( View.VISIBLE );
             }
        }
        if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_SMALL ) {
            holder.mDateSmall.setText( null );
        }
    }

    /**
     * Every-week rows: when all days are selected the title alone is shown; otherwise "every week"
     * plus the day list from CommUtil.convertWeek. Normal and small rows show the week button and
     * hide the date button; setRepeatDate may show the date button again afterwards for the
     * combined type.
     */
    private void setRepeatWeek( ViewHolder holder, int position ) {
        String title = null;
        String desc = null;

        // 127: 全曜日が選択されている
        boolean isEveryDay = mDataList.get(position).mWeek == 127;
        if( isEveryDay ) {
            title = mContext.getString(R.string.week_date_type_every_day);
        } else {
            title = mContext.getString(R.string.week_date_type_every_week);
            desc = mCommUtil.convertWeek(mDataList.get(position).mWeek);
        }

        if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            if( holder.mDateBtn.getVisibility() != View.GONE ) {
                holder.mDateBtn.setVisibility( View.GONE );
            }
            if( holder.mWeekBtn.getVisibility() != View.VISIBLE ) {
                holder.mWeekBtn.setVisibility( View.VISIBLE );
            }

            holder.mWeekType.setText(title);
            holder.mWeek.setText(desc);

            // The collapsed small layout shows one summary line: the title when every day is
            // selected, otherwise the day list.
            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeekDay.setText( null ); }
                else {
                    if (isEveryDay) {
                        holder.mWeekDay.setText(title);
                    } else {
                        holder.mWeekDay.setText(desc);
                    }
                }
            } else {
                // Expanded normal rows clear the short summary lines. Collapsed plain-weekly rows
                // show the title and the day list; for the combined type only one line is shown
                // here, because setRepeatDate then writes the dates into mDate2.
                if( mDataList.get( position ).mMoreLessFlg ) {
                    holder.mWeek2.setText( null );
                    holder.mDate2.setText( null );
                }
                else if( mDataList.get( position ).mRepeatType == REPEATE_TYPE_WEEK ) {
                    holder.mWeek2.setText(title);
                    if( isEveryDay ) { holder.mDate2.setText( null ); }
                    else { holder.mDate2.setText(desc); }
                } else {
                    if (isEveryDay) {
                        holder.mWeek2.setText(title);
                    } else {
                        holder.mWeek2.setText( desc );
                    }
                }
            }
        } else {
            // Simple rows: plain weekly shows title and day list in two views; the combined type
            // shows a single line here and gets its dates from setRepeatDate.
            if( mDataList.get( position ).mRepeatType == REPEATE_TYPE_WEEK ) {
                holder.mRepeatType.setText(title);
                holder.mRepeatValue.setText(desc);
            } else {
                if (isEveryDay) {
                    holder.mRepeatType.setText(title);
                } else {
                    holder.mRepeatType.setText(desc);
                }
            }
        }

        if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_SMALL ) {
            holder.mDateSmall.setText( null );
        }
    }

    /**
     * Shows date-based repeats. For the designated-date type the week button is hidden and the
     * label is "designated date". For the combined weekly-with-removal type both buttons stay
     * visible at the same fixed height and the label is "removal date". The dates shown are the
     * element's list as filtered by CommUtil.getTodayAfterDates.
     */
    private void setRepeatDate( ViewHolder holder, int position ) {
        if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
            mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            if( holder.mDateBtn.getVisibility() != View.VISIBLE ) {
                holder.mDateBtn.setVisibility( View.VISIBLE );
            }
        }

        if( mDataList.get(position).mRepeatType == REPEATE_TYPE_DESIGNATED_DATE ) {
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                if( holder.mWeekBtn.getVisibility() != View.GONE ) {
                    holder.mWeekBtn.setVisibility( View.GONE );
                }
                holder.mDateType.setText(R.string.week_date_type_designated_date);

                if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeekDay.setText( null ); }
                    else { holder.mWeekDay.setText(R.string.week_date_type_designated_date); }
                } else {
                    holder.mDate2.setText(null);
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeek2.setText( null ); }
                    else { holder.mWeek2.setText(R.string.week_date_type_designated_date); }
                }
            } else { holder.mRepeatType.setText(R.string.week_date_type_designated_date); }
        } else {
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                // Both the date button and the week button are given the same height from
                // item_size_date_1, so the two stacked parts line up.
                int height = mContext.getResources().getDimensionPixelSize( R.dimen.item_size_date_1 );
                holder.mDateBtn.setMinimumHeight( height );
                holder.mWeekBtn.getLayoutParams().height = height;
                if( holder.mWeekBtn.getVisibility() != View.VISIBLE ) {
                    holder.mWeekBtn.setVisibility( View.VISIBLE );
                }
                holder.mDateType.setText(R.string.week_date_type_removal_date);
            }
        }

        String title = null;

        ArrayList<DayData> days = mCommUtil.getTodayAfterDates(mDataList.get(position));

        // 削除された場合等で有効な日付がない場合はOFFにして指定日を空にする
        if( days == null || days.size() == 0 ) {
            // The flag is cleared before setChecked(false). The switch listener installed in
            // onBindViewHolder then sees the checked state equal to the stored flag and returns,
            // so this redraw neither writes to the provider nor cancels anything.
            mDataList.get(position).mAlarmFlg = false;
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ) {
                holder.mAlarmOnOff.setChecked( false );
                holder.mDate.setText( mContext.getString( R.string.message_no_specified_dates ) );
            } else if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mDate.setText( mContext.getString( R.string.message_no_specified_dates ) );
                if( mDataList.get(position).mMoreLessFlg ) { holder.mDateSmall.setText( null ); }
                else { holder.mDateSmall.setText( mContext.getString( R.string.message_no_specified_dates ) ); }
            }
            else { holder.mRepeatValue.setText( mContext.getString( R.string.message_no_specified_dates ) ); }
        } else {
            // convertDates formats the filtered list for the given repeat type; the expanded row
            // shows up to six lines of it and the collapsed row two.
            title = mCommUtil.convertDates(mDataList.get(position).mRepeatType, days);
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mDate.setText(title);
                if( mDataList.get( position ).mMoreLessFlg ) { holder.mDate.setMaxLines( 6 ); }
                else { holder.mDate.setMaxLines( 2 ); }

                if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_SMALL ) {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mDateSmall.setText( null ); }
                    else { holder.mDateSmall.setText( title ); }
                } else {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mDate2.setText( null ); }
                    else { holder.mDate2.setText( title ); }
                }
            } else {
                holder.mRepeatValue.setText( title );
            }
        }
    }

    /**
     * Handles every repeat type not named in setRepeat. It uses the element's mDateList as stored,
     * without the today filter that setRepeatDate applies. With no dates it turns the row off in
     * memory and shows the no-dates message.
     */
    private void setRepeatMonthDate(ViewHolder holder, int position ) {
        if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
            mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            if( holder.mDateBtn.getVisibility() != View.VISIBLE ) {
                holder.mDateBtn.setVisibility( View.VISIBLE );
            }
            if( holder.mWeekBtn.getVisibility() != View.GONE ) {
                holder.mWeekBtn.setVisibility( View.GONE );
            }
            holder.mDateType.setText(R.string.week_date_type_month);

            if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeekDay.setText( null ); }
                else { holder.mWeekDay.setText(R.string.week_date_type_month); }
            } else {
                if( mDataList.get( position ).mMoreLessFlg ) { holder.mWeek2.setText( null ); }
                else { holder.mWeek2.setText(R.string.week_date_type_month); }
            }
        } else { holder.mRepeatType.setText(R.string.week_date_type_month); }

        // The small layout's summary line is cleared at this point, which overwrites the label set
        // just above.
        if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
            holder.mWeekDay.setText( null );
        }

        if( mDataList.get(position).mDateList == null || mDataList.get(position).mDateList.size() == 0 ) {
            // 不正値の場合は、指定日なしを表示
            mDataList.get(position).mAlarmFlg = false;
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ) {
                holder.mAlarmOnOff.setChecked(false);
                holder.mDate.setText( mContext.getString( R.string.message_no_specified_dates ) );
                holder.mDate2.setText( mContext.getString(R.string.message_no_specified_dates ) );
            } else if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ){
                holder.mDate.setText( mContext.getString( R.string.message_no_specified_dates ) );
                if( mDataList.get(position).mMoreLessFlg ) { holder.mDateSmall.setText( null ); }
                else { holder.mDateSmall.setText( mContext.getString( R.string.message_no_specified_dates ) ); }
            }
            else { holder.mRepeatValue.setText( mContext.getString( R.string.message_no_specified_dates ) ); }

        } else {
            // Formats the stored dates for display; the expanded and collapsed line limits are the
            // same as in setRepeatDate.
            String title = mCommUtil.convertDates(mDataList.get(position).mRepeatType, mDataList.get(position).mDateList );
            if( mDataList.get(position).mItemViewType == ALARM_LAYOUT_NORMAL ||
                mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                holder.mDate.setText(title);
                if( mDataList.get( position ).mMoreLessFlg ) { holder.mDate.setMaxLines( 6 ); }
                else { holder.mDate.setMaxLines( 2 ); }

                if( mDataList.get( position ).mItemViewType == ALARM_LAYOUT_SMALL ) {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mDateSmall.setText( null ); }
                    else { holder.mDateSmall.setText( title ); }
                } else {
                    if( mDataList.get( position ).mMoreLessFlg ) { holder.mDate2.setText( null ); }
                    else { holder.mDate2.setText( title ); }
                }
            } else {
                holder.mRepeatValue.setText( title );
            }
        }
    }
    /**
     * A location is treated as set only when it has a non-empty label; otherwise all three texts
     * are cleared, even if an address or range is stored.
     */
    public void setLocation( ViewHolder holder, int position ) {
        if (mDataList.get(position).mLocationLabel == null ||
                mDataList.get(position).mLocationLabel.isEmpty()) {
            holder.mLocationAddress.setText(null);
            holder.mLocationLabel.setText(null);
            holder.mLocationRange.setText(null);
        } else {
            holder.mLocationAddress.setText(mDataList.get(position).mLocationAddress);
            holder.mLocationLabel.setText(mDataList.get(position).mLocationLabel);
            holder.mLocationRange.setText( mContext.getString(R.string.format_meter, mDataList.get(position).mLocationRange) );
        }
    }

    public void setSnoozeInterval( ViewHolder holder, int position ) {
        holder.mSnoozeIntervalTitle.setText( R.string.item_title_snooze_interval );
        // The interval is shown in minutes with format_minute_1, the same unit the snooze interval
        // edit dialog asks for.
        holder.mSnoozeInterval.setText(mContext.getString(R.string.format_minute_1, mDataList.get(position).mSnoozeInterval));
    }

    public void setSnoozeMaxNum( ViewHolder holder, int position ) {
        holder.mSnoozeNumTitle.setText( R.string.item_title_snooze_num );

        // 回数ゼロの場合は無制限
        if (mDataList.get(position).mSnoozeNum == SNOOZE_MAX_NUM_UNLIMITED) {
            holder.mSnoozeNum.setText( mContext.getString(R.string.snooze_max_num_unlimited) );
        } else {
            holder.mSnoozeNum.setText(mContext.getString(R.string.format_num_1, mDataList.get(position).mSnoozeNum));
        }
    }

    public void setRingtoneSound( ViewHolder holder, int position ) {
        holder.mRingtoneSoundTitle.setText( R.string.item_title_ringtone_song );
        // Limits the sound name to two lines, since song titles can be long.
        holder.mRingtoneSound.setMaxLines( 2 );
        holder.mRingtoneSound.setText( mDataList.get( position ).mRingtoneSoundName );
    }

    /**
     * The ringtone time is kept in seconds. The two fixed types show their own text; any other
     * type shows minutes when the value divides by 60 and seconds otherwise.
     */
    public void setRingtoneTime( ViewHolder holder, int position ) {
        holder.mRingtoneTimeTitle.setText(R.string.item_title_ringtone_time );
        String time = null;
        switch( mDataList.get(position).mRingtoneTimeType ) {
            case RINGTONE_TIME_UNLIMITED:
                time = mContext.getString( R.string.ringtone_time_unlimited );
                break;
            case RINGTONE_TIME_END:
                time = mContext.getString( R.string.ringtone_time_end );
                break;
            default:
                // Example: 180 is shown as 3 with the minute format; 45 is shown as 45 with the
                // seconds format.
                if( mDataList.get(position).mRingtoneTime % 60 == 0 ) { time = mContext.getString( R.string.format_minute_1, mDataList.get(position).mRingtoneTime/60 ); }
                else { time = mContext.getString( R.string.format_second_1, mDataList.get(position).mRingtoneTime ); }
                break;
        }
        holder.mRingtoneTime.setText( time );
    }

    /**
     * Opens the location editor with the row's current values; the row is updated and saved only
     * when the result passes the checks below.
     */
    private void createLocationDialog( int pos ) {
        AlarmElement elem = mDataList.get(pos);

        mCommUtil.createLocationDialog(elem.mLocationAddress, elem.mLocationLabel, elem.mLocationRange,
                elem.mLongitude, elem.mLatitude, new CommUtil.onRingToneLocationListener() {
                    @Override
                    public void onComplete(String addr, String label, int range, double lon, double lat) {
                        // An empty address, or a longitude or latitude of exactly 0.0, is refused
                        // with a snackbar and nothing is saved.
                        if( addr == null || addr.isEmpty() || lon == 0.0d || lat == 0.0d ) {
                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString(R.string.message_no_address), 0,
                                    0, 2, 0.0f, null );
                            return;
                        }

                        if( label == null || label.isEmpty() ) {
                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString(R.string.message_no_label), 0,
                                    0, 2, 0.0f, null );
                            return;
                        }

                        // The range must be at least 100; for example 50 is refused and 100 is
                        // accepted.
                        if( range < 100 ) {
                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString(R.string.message_err_range), 0,
                                    0, 2, 0.0f, null );
                            return;
                        }

                        // The row is updated in memory first and then written with no completion
                        // listener.
                        mDataList.get(pos).mLocationAddress = addr;
                        mDataList.get(pos).mLocationLabel = label;
                        mDataList.get(pos).mLocationRange = range;
                        mDataList.get(pos).mLongitude = lon;
                        mDataList.get(pos).mLatitude = lat;
                        mProviderUtil.updateAlarm( mDataList.get(pos), null );
                    }
                });

    }

    /**
     * type has to be one of the three system sound types, because it indexes both arrays as
     * type-1; those three constants map in order onto alarm, ringtone and notification, and any
     * value outside that range would throw.
     */
    private void createRingtoneListDialog( int type, int pos ) {
        int[] ringtoneTypeList = { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION };
        int[] titleArray = { R.string.ringtone_sound_alarm, R.string.ringtone_sound_ringtone, R.string.ringtone_sound_notification };

        int ringtoneType = ringtoneTypeList[type-1];

        ArrayList<MusicElement> musicList = mProviderUtil.getRingtoneList(ringtoneType);

        int title = titleArray[type-1];
        // CommUtil finds which list entry matches the saved sound id, so that the dialog opens
        // with that entry already checked.
        int checkItem = mCommUtil.getRingtoneCheckItem(musicList, mDataList.get(pos).mRingtoneSoundId );

        mCommUtil.createRingtoneChoiceDialog(title, musicList, checkItem, new CommUtil.onChoiceListener() {
            @Override
            public void onComplete(int position) {
                // Picking a system sound sets the song order type back to SONG_ORDER_NAME, then
                // saves the title, id and URI of the chosen entry.
                mDataList.get( pos ).mRingtoneSoundType = type;
                mDataList.get( pos ).mRingtoneSoundName = musicList.get(position).mTitle;
                mDataList.get( pos ).mRingtoneSoundId = musicList.get( position ).mId;
                mDataList.get( pos ).mRingtoneSoundUri = musicList.get( position ).mUri;
                mDataList.get( pos ).mSongType = SONG_ORDER_NAME;
                mProviderUtil.updateAlarm( mDataList.get( pos ), null );
            }
        });
    }

    /**
     * Choosing a song from the device needs the storage permission. Without it the permission is
     * requested and the method returns, so the user has to pick the option again after granting
     * it.
     */
    private void createSongOrderTypeList( AlarmElement element ) {
        if( ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mCommUtil.requestPermissions( mAlarmActivity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE_STORAGE);
            return;
        }

        mCommUtil.createSingleChoiceDialog(R.string.item_title_song_order, mContext.getResources().getStringArray(R.array.song_order_choice_list),
                element.mSongType, new CommUtil.onChoiceListener() {
                    @Override
                    public void onComplete(int order) {
                        // A copy of the element is kept because the picker activity returns later
                        // through setSongFile, which finds the row again by the copy's id.
                        mSongSelectingAlarm = (AlarmElement)element.clone();
                        mAlarmActivity.startSongListActivity(element.mRingtoneSoundId, order);
                    }
                });
    }

    /**
     * Set only by createSongOrderTypeList; setSongFile reads it and does nothing while it is null.
     */
    private AlarmElement mSongSelectingAlarm;
    /**
     * Called when the song picker returns. The row is found by the id of the clone saved in
     * createSongOrderTypeList. Sound type 4 marks a song from the device, and order is the chosen play
     * order. The content observer is
     * off during the write, and mOnProviderListener reloads the list and turns it back on.
     */
    public void setSongFile( long id, String name, Uri uri, int order ) {
        if( mSongSelectingAlarm != null ) {
            int pos = getPosition( mSongSelectingAlarm.mId );

            mDataList.get(pos).mRingtoneSoundType = RINGTONE_SOUND_SONG;
            mDataList.get(pos).mRingtoneSoundName = name;
            mDataList.get(pos).mRingtoneSoundId = id;
            mDataList.get(pos).mRingtoneSoundUri = uri;
            mDataList.get(pos).mSongType = order;

            // The observer has to be off before the write starts; mOnProviderListener turns it
            // back on after reloading the list.
            mAlarmActivity.unregisterContentObserver();

            if( mDataList.get(pos).mAlarmType == ALARM_TYPE_ALARM ) {
                mProviderUtil.updateAlarm(mDataList.get(pos), mOnProviderListener);
            } else {
                // Timer rows are saved through the countdown timer path instead of updateAlarm,
                // with the same completion listener.
                mProviderUtil.insertUpdateCountDownTimer(true, mDataList.get(pos), mOnProviderListener);
            }
        }
    }

    /**
     * Opens the repeat type chooser preset to the current type. The index the dialog returns is
     * compared directly with the repeat type constants, so the choice list's order has to match
     * their values. Every branch resets the snooze counter, saves the alarm and its dates, and
     * registers the alarm again with a message when it is on.
     */
    public void createRepeatDialog(int pos) {
        int type = mDataList.get( pos ).mRepeatType;
        mCommUtil.createSingleChoiceDialog( R.string.item_title_repeat, mContext.getResources().getStringArray(R.array.repeat_choice_list),
                                                type, new CommUtil.onChoiceListener() {
                    @Override
                    public void onComplete(int position) {
                        switch( position ) {
                            case REPEATE_TYPE_NONE: {
                                mDataList.get(pos).mDateList = null;
                                mDataList.get(pos).mWeek = 0;
                                mDataList.get(pos).mRepeatType = position;
                                mDataList.get(pos).mSnoozeCounter = 0;
                                mProviderUtil.updateAlarm( mDataList.get( pos ), null );
                                mProviderUtil.updateDate(mDataList.get(pos), null);
                                if (mDataList.get(pos).mAlarmFlg) {
                                    AlarmSet set = new AlarmSet(mContext);
                                    Calendar c = set.registerAlarm(mDataList.get(pos), false);
                                    makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                                }
                                break;
                            }
                            case REPEATE_TYPE_WEEK: {
                                int week = mDataList.get(pos).mWeek;
                                // The current weekdays are preloaded only when the row already
                                // uses this repeat type; otherwise the week picker starts empty.
                                if( mDataList.get(pos).mRepeatType != position ) { week = 0; }
                                mCommUtil.createWeekChoiceDialog(week, new CommUtil.onWeekChoiceListener() {
                                    @Override
                                    public void onComplete(int week) {
                                        // Confirming with no weekday selected is refused with a
                                        // snackbar, and the row keeps its old settings.
                                        if( week == 0 ) {
                                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_choice_week )
                                                        , 0, 0, 2, 0.0f, null);
                                            return;
                                        }

                                        mDataList.get(pos).mDateList = null;
                                        mDataList.get(pos).mWeek = week;
                                        mDataList.get(pos).mRepeatType = position;
                                        mDataList.get(pos).mSnoozeCounter = 0;
                                        mProviderUtil.updateAlarm( mDataList.get( pos ), null );
                                        mProviderUtil.updateDate(mDataList.get(pos), null);

                                        if (mDataList.get(pos).mAlarmFlg) {
                                            AlarmSet set = new AlarmSet(mContext);
                                            Calendar c = set.registerAlarm(mDataList.get(pos), false);
                                            makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                                        }
                                    }
                                });
                                break;
                            }
                            case REPEATE_TYPE_WEEK_REMOVAL_DATE: {
                                int week = mDataList.get(pos).mWeek;
                                if( mDataList.get(pos).mRepeatType != position ) { week = 0; }
                                mCommUtil.createWeekChoiceDialog( week, new CommUtil.onWeekChoiceListener() {
                                            @Override
                                            public void onComplete(int week) {
                                                if( week == 0 ) {
                                                    mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_choice_week)
                                                                , 0, 0, 2, 0.0f, null );
                                                    return;
                                                }

                                                ArrayList<DayData> list = mDataList.get(pos).mDateList;
                                                // Saved dates are offered again only when the row
                                                // already has this same repeat type.
                                                if( mDataList.get(pos).mRepeatType != position ) { list = null; }

                                                mCommUtil.createMiniCalendarDialog( position, (AppCompatActivity)mContext,
                                                        list, new CommUtil.onDateChoiceListener() {
                                                        @Override
                                                        public void onComplete(ArrayList<DayData> dates) {
                                                            // The chosen dates are filtered on a copy, so the
                                                            // row stays unchanged when none of them survive the
                                                            // filter.
                                                            AlarmElement elem = (AlarmElement)mDataList.get(pos).clone();
                                                            elem.mDateList = dates;
                                                            ArrayList<DayData> todayFollowings = mCommUtil.getTodayAfterDates(elem);

                                                            if( todayFollowings == null || todayFollowings.size() == 0 ) {
                                                                mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_choice_date )
                                                                                            , 0, 0, 2, 0.0f, null );
                                                                return;
                                                            }

                                                            // Only the filtered dates are kept, so the stored
                                                            // list holds what getTodayAfterDates returned.
                                                            mDataList.get(pos).mDateList = todayFollowings;

                                                            mDataList.get(pos).mWeek = week;
                                                            mDataList.get(pos).mRepeatType = position;
                                                            mDataList.get(pos).mSnoozeCounter = 0;
                                                            mProviderUtil.updateAlarm( mDataList.get( pos ), null );
                                                            mProviderUtil.updateDate(mDataList.get(pos), null);

                                                            if (mDataList.get(pos).mAlarmFlg) {
                                                                AlarmSet set = new AlarmSet(mContext);
                                                                Calendar c = set.registerAlarm(mDataList.get(pos), false);
                                                                makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                                                            }
                                                        }
                                                });
                                            }
                                        });
                                break;
                            }
                            case REPEATE_TYPE_DESIGNATED_DATE: {
                                ArrayList<DayData> list = mDataList.get(pos).mDateList;
                                if( mDataList.get(pos).mRepeatType != position ) { list = null; }

                                mCommUtil.createMiniCalendarDialog(position, ((AppCompatActivity) mContext),
                                        list, new CommUtil.onDateChoiceListener() {
                                            @Override
                                            public void onComplete(ArrayList<DayData> dates) {
                                                AlarmElement elem = (AlarmElement)mDataList.get(pos).clone();
                                                elem.mDateList = dates;
                                                ArrayList<DayData> todayFollowings = mCommUtil.getTodayAfterDates(elem);

                                                if( todayFollowings == null || todayFollowings.size() == 0 ) {
                                                    mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_choice_date )
                                                                                , 0, 0, 2, 0.0f, null );
                                                    return;
                                                }

                                                // Designated dates clear the weekday mask to 0 and
                                                // keep only the filtered dates.
                                                mDataList.get(pos).mDateList = todayFollowings;
                                                mDataList.get(pos).mWeek = 0;
                                                mDataList.get(pos).mRepeatType = position;
                                                mDataList.get(pos).mSnoozeCounter = 0;
                                                mProviderUtil.updateAlarm( mDataList.get(pos), null );
                                                mProviderUtil.updateDate( mDataList.get(pos), null );

                                                if( mDataList.get(pos).mAlarmFlg ) {
                                                    AlarmSet set = new AlarmSet( mContext );
                                                    Calendar c = set.registerAlarm( mDataList.get(pos), false );
                                                    makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                                                }
                                            }
                                        });


                                break;
                            }
                            default: {
                                ArrayList<DayData> list = mDataList.get(pos).mDateList;
                                if( mDataList.get(pos).mRepeatType != position ) { list = null; }

                                mCommUtil.createMiniCalendarDialog(position,
                                                        ((AppCompatActivity) mContext), list, new CommUtil.onDateChoiceListener() {
                                            @Override
                                            public void onComplete(ArrayList<DayData> dates) {
                                                // This branch checks only that some dates were
                                                // chosen; it does not run the today filter used by
                                                // the two date branches above.
                                                if( dates == null || dates.size() == 0 ) {
                                                    mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_choice_date )
                                                                                , 0, 0, 2, 0.0f, null );
                                                    return;
                                                }

                                                mDataList.get(pos).mDateList = dates;
                                                mDataList.get(pos).mWeek = 0;
                                                mDataList.get(pos).mRepeatType = position;
                                                mDataList.get(pos).mSnoozeCounter = 0;
                                                mProviderUtil.updateAlarm( mDataList.get( pos ), null );
                                                mProviderUtil.updateDate(mDataList.get(pos), null);
                                                if (mDataList.get(pos).mAlarmFlg) {
                                                    AlarmSet set = new AlarmSet(mContext);
                                                    Calendar c = set.registerAlarm(mDataList.get(pos), false);
                                                    makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                                                }
                                            }
                                        });
                                break;
                            }
                        }
                    }
                });
    }


    /**
     * Shared handler for the repeat views; it reads the row id from the clicked view's tag.
     */
    private void clickRepeatBtn(View v ) {
        long id = (long)v.getTag(R.id.tag_key_id);
        int position = getPosition( id );
        if( position < 0 ) {
            return;
        }
        createRepeatDialog( position );
    }
    /**
     * Turning an alarm on or off also resets its snooze counter. The state is saved first, then
     * the alarm is registered (giving the next ring time) or cancelled, and a message is shown.
     */
    private void changeAlarmOnOff( AlarmElement element, boolean flag ) {
        element.mAlarmFlg = flag;
        element.mSnoozeCounter = 0;
        mProviderUtil.updateAlarm( element, null );

        Calendar c = null;
        AlarmSet alarmSet = new AlarmSet( mContext );
        if( flag ) { c = alarmSet.registerAlarm( element, false ); }
        else { alarmSet.cancelAlarm( element ); }
        makeAlarmOnOffMessage(element.mAlarmFlg, c);
    }

    /**
     * Toggles this row and collapses any other open row, so at most one is expanded. Every row is
     * rebound because getItemViewType depends on the open row, and in the simple mode it also
     * changes the layout of the open row's partner. The scroll to the row is delayed 300 ms so it
     * runs after the new layout.
     */
    private void changeMoreLess( int position ) {
        mDataList.get(position).mMoreLessFlg = !mDataList.get(position).mMoreLessFlg;
        for( int i = 0; i < mDataList.size(); ++i ) {
            if( mDataList.get(i).mMoreLessFlg && i != position ) {
                mDataList.get(i).mMoreLessFlg = false;
            }
        }
        notifyDataSetChanged();
        scrollPosition(mDataList.get(position).mId, 300);
    }

    /**
     * Opens a time picker with the current hour, minute and second. Setting a time always turns
     * the alarm on and clears snooze, saves, registers the alarm, shows the message and scrolls to
     * the row.
     */
    private void changeAlarmClock(int pos) {
        int[] clockTimes = CommUtil.convertClockTime(mDataList.get(pos).mAlarmClock);
        mCommUtil.createNumberClockDialog(clockTimes, new CommUtil.onTimePickerListener() {
            @Override
            public void onTimeSet(int hour, int minute, int second) {
                String time = null;
                // The three values are turned into the clock string with format_hour_minute_0;
                // convertClockTime later reads that string back into the same three numbers.
                time = mContext.getString( R.string.format_hour_minute_0, hour, minute, second );
                mDataList.get(pos).mAlarmClock = time;
                mDataList.get(pos).mSnoozeCounter = 0;

                mDataList.get(pos).mAlarmFlg = true;

                mProviderUtil.updateAlarm(mDataList.get(pos), null);
                AlarmSet set = new AlarmSet(mContext);
                Calendar c = set.registerAlarm(mDataList.get(pos), false);
                makeAlarmOnOffMessage(mDataList.get(pos).mAlarmFlg, c);
                scrollPosition(mDataList.get(pos).mId, 300);
            }
        });
    }

    /**
     * Shows how long until the next ring when the alarm is on, a failure text when AlarmSet
     * returns no time difference, or the off text. Two seconds later it always shows a centered
     * toast with the swipe hint as well.
     */
    public void makeAlarmOnOffMessage(boolean set, Calendar c) {
        AlarmSet alarmSet = new AlarmSet(mContext);
        String msg;
        if (set) {
            AlarmSet.DiffDayTime diff = alarmSet.getDiffDayTime(c);
            if (diff != null) {
                msg = mContext.getString(R.string.alarm_on_message, diff.diffString);
            } else {
                msg = mContext.getString(R.string.message_alarm_set_failed);
            }
        } else {
            msg = mContext.getString(R.string.alarm_off_message);
        }
        mCommUtil.makeSnackbar(mRecyclerView, msg, 0, 0, 3, 0.0f, null);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText( mContext, R.string.item_delete_right_swipe, Toast.LENGTH_LONG );
                toast.setGravity( Gravity.CENTER, 0, 0 );
                toast.show();
            }
        }, 2000);
    }

    /**
     * Adds nothing to the default behavior; listeners and tags are replaced on the next bind.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Records whether the CommUtil one-second timer is running, so that start and stop run only
     * once.
     */
    private boolean mIsSmallStartTimer = false;

    /**
     * Stops the shared CommUtil timer only if this adapter started it.
     */
    public void stopMonitorRemainingTime() {
        if( mIsSmallStartTimer == true ) { mCommUtil.stopTimer(); }
        mIsSmallStartTimer = false;
    }
    /**
     * Calling it again while the timer is running does nothing. Otherwise redrawRemainingTime runs
     * right away (delay 0) and then every 1000 ms.
     */
    public void startMonitorRemainingTime() {
        if( mIsSmallStartTimer == true ) return;

        mIsSmallStartTimer = true;
        mCommUtil.startTimer(0, 1000, new CommUtil.OnTimerListener() {
            @Override
            public void onTimeout() { redrawRemainingTime(); }
        });
    }

    /**
     * For each enabled row it works out the next ring, counting snooze when the counter is above
     * zero, and updates the remaining-time text. Rows without a bound holder are skipped. Nothing
     * runs while a programmatic smooth scroll is in progress.
     */
    private void redrawRemainingTime() {
        if( mIsScroll == true ) { return; }
        AlarmSet set = new AlarmSet( mContext );

        for( int i = 0; i < mDataList.size(); ++i ) {
            if( mDataList.get(i).mAlarmFlg == false ) { continue; }

            boolean isSnoozeCheck = mDataList.get(i).mSnoozeCounter > 0 ? true : false;
            Calendar c = set.getNextAlarm(mDataList.get(i), isSnoozeCheck);
            if (c != null) {
                AlarmSet.DiffDayTime diff = set.getDiffDayTime(c);
                if( diff != null ) {
                    ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( i );

                    if( holder != null ) {
                        try {
                            // The text is set only when the formatted difference differs from the
                            // cached one, so most one-second ticks do not touch the view.
                            // mDiffDayTime holds the last value drawn.
                            if (mDataList.get(i).mDiffDayTime == null ||
                                !diff.diffString.equals(mDataList.get(i).mDiffDayTime.diffString)) {
                                holder.mRemainingTime.setText(diff.diffString);
                                mDataList.get(i).mDiffDayTime = diff;
                            }
                        } catch (NullPointerException e) { e.printStackTrace(); }
                    }
                }
            }
        }
    }

    /**
     * Play/pause for a timer row. It does nothing for a zero or negative duration or when the row
     * has no bound holder. Pausing hides the up/down buttons and the finish time. Starting hands
     * the control to TimerService with this adapter as listener and shows the finish time from
     * addClockCountDownTimer.
     */
    public void changeTimerStartPause( int position ) {
        TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
        if( timerControl == null ) {
            Log.e(TAG, "changeTimerStartPause() timerControl NULL  position = " + position);
            return;
        }

        if( timerControl.mMills <= 0 ) { return; }
        ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
        if( holder == null ) { return; }

        holder.mTimerResetIcon.setImageResource(R.drawable.ic_timer_stop);

        holder.mTimerProgressBar.setVisibility( View.VISIBLE );

        // Pausing clears mTimeoutClock as well as the text, so a later bind shows no finish time
        // for the paused timer.
        if( timerControl.mExeState == TIMER_STATE_START ) {
            holder.mTimerUpDownRoot.setVisibility( View.GONE );
            holder.mAlarmIcon.setImageResource( R.drawable.ic_play_white );
            mTimerService.pauseTimer( mDataList.get(position).mId );
            holder.mRemainingTime.setText(null);

            timerControl.mTimeoutClock = "";

        } else {
            if( mDataList.get( position ).mMoreLessFlg == true ) { holder.mTimerUpDownRoot.setVisibility( View.VISIBLE ); }
            holder.mAlarmIcon.setImageResource(R.drawable.ic_pause_white);
            mTimerService.startTimer( timerControl, this );
            // The finish time is computed from the remaining milliseconds, so a timer resumed
            // after a pause shows when the rest will run out.
            timerControl.mTimeoutClock = mCommUtil.addClockCountDownTimer(timerControl.mMillsCurrent);
            holder.mRemainingTime.setText(timerControl.mTimeoutClock);

            // 編集モードからの起動でデータをDBに保存
            mDataList.get(position).mAlarmClock = mCommUtil.convertTimeToStr( timerControl.mMills, true );

            // A timer started from edit mode is saved with the observer off. The list is then
            // reloaded, and the scroll and the observer restart wait for the reload to finish.
            if( timerControl.mIsEdit == true ) {
                mAlarmActivity.unregisterContentObserver();
                mProviderUtil.insertUpdateCountDownTimer(true, mDataList.get(position), new ProviderUtil.onProviderListener() {
                    @Override
                    public void onComplete(final long id) {
                        ((TimerFragment)mAlarmRootFragment).setTimerList( id, new AlarmActivity.OnSetListener() {
                            @Override
                            public void onSetComplete() {
                                scrollPosition( id, 300 );
                                mAlarmActivity.registerContentObserver( null );
                            }
                        });
                    }
                });
            }
        }
        // The edit flag is cleared on both paths, so only the first start after an edit saves to
        // the provider.
        timerControl.mIsEdit = false;
        setColor( holder, position );
        setTimerProgress( null, position );
    }

    /**
     * Sets the progress bar to the remaining share of the total. The total is the base duration
     * plus any +/- adjustment. Example: mMills 60000 plus one +30000 gives 90000, and 45000
     * remaining gives 50. Any exception, such as a null holder for a row not on screen, is caught
     * and printed, so the call does nothing for such rows.
     */
    private void setTimerProgress( ViewHolder holderInit, int position ) {
        try {
            TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
            long max = timerControl.mMills + timerControl.mValuePlusMinus;

            int percent = (int) (((float) timerControl.mMillsCurrent / (float) max) * 100);
            ViewHolder holder = holderInit;
            if (holder == null) {
                holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
            }

            if (timerControl.mExeState == TIMER_STATE_STOP) { holder.mTimerProgressRoot.setVisibility(View.GONE); }
            else { holder.mTimerProgressRoot.setVisibility(View.VISIBLE); }
            holder.mTimerProgressBar.setMax(100);
            holder.mTimerProgressBar.setProgress( percent );

        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Stops the service timer, restores both the current and total milliseconds from the stored
     * clock string, and clears the adjustment, finish time and first-timeout flag before the row
     * is redrawn as stopped.
     */
    private void changeTimerReset( int position ) {
        TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
        mTimerService.stopTimer( timerControl.mAlarmId, 100 );

        // Chained assignment: mMills gets the converted value first, and mMillsCurrent is then set
        // to the same value.
        timerControl.mMillsCurrent = timerControl.mMills = mCommUtil.convertTimeToValue( mDataList.get(position).mAlarmClock );
        timerControl.mTimeoutClock = "";
        timerControl.mValuePlusMinus = 0;
        timerControl.mIsTimeOutFirst = false;

        ViewHolder holder = setCountDownTimer( timerControl.mAlarmId, timerControl.mMillsCurrent, null );

        if( holder != null ) {
            holder.mTimerUpDownRoot.setVisibility(View.GONE);
            holder.mAlarmIcon.setImageResource(R.drawable.ic_play_white);
            holder.mRemainingTime.setText(null);
            setColor(holder, position);
            holder.mTimerProgressBar.setProgress(0);
            holder.mTimerProgressRoot.setVisibility(View.GONE);
        }


        timerControl.mIsEdit = false;
    }

    /**
     * Draws the countdown text and the play or pause icon for the row with this id. When no holder
     * is passed, the bound one is looked up. It returns the holder used, or null when the row is
     * not on screen.
     */
    private ViewHolder setCountDownTimer( long id, long mills, ViewHolder holder ) {
        String timer = mCommUtil.countDownTimer(mills);
        int position = getPosition( id );

        ViewHolder viewHolder = holder;
        if( viewHolder == null ) {
            viewHolder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );
        }

        if( viewHolder != null ) {
            viewHolder.mAlarmClock.setText( timer );

            if( mDataList.get(position).mTimerControl.mExeState == TIMER_STATE_START ) {
                viewHolder.mAlarmIcon.setImageResource( R.drawable.ic_pause_white );
            } else {
                viewHolder.mAlarmIcon.setImageResource( R.drawable.ic_play_white );
            }
        }

        return viewHolder;
    }

    /**
     * Picks the layout file for the view type; any type without its own case, such as the divider,
     * gets the divider layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = null;
        switch(viewType) {
            case ALARM_LAYOUT_NORMAL:
                card = mLayoutInflater.inflate( R.layout.item_alarm, parent, false );
                break;
            case ALARM_LAYOUT_SIMPLE:
                card = mLayoutInflater.inflate( R.layout.item_alarm_clock_simple, parent, false );
                break;
            case ALARM_LAYOUT_SMALL:
                card = mLayoutInflater.inflate( R.layout.item_alarm_small, parent, false );
                break;
            case ALARM_LAYOUT_TIMER:
                card = mLayoutInflater.inflate( R.layout.item_timer_main, parent, false );
                break;
            default:
                card = mLayoutInflater.inflate( R.layout.item_alarm_divider, parent, false );
                break;
        }
        return new ViewHolder( card );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position ) {
        // Reads the layout type that getItemViewType stored on the element; the numbers 0 to 3
        // below are compared against that value.
        int itemViewType = mDataList.get(position).mItemViewType;
        long id = 0;

        holder.itemView.setTag(R.id.tag_key_view_type, itemViewType);
        // Rows with any other type only record their type and are disabled; nothing else is bound
        // for them.
        if( itemViewType != 0 &&
            itemViewType != 1 &&
            itemViewType != 2 &&
            itemViewType != 3 ) {

            holder.itemView.setEnabled(false);
            return;

        } else { holder.itemView.setEnabled( true ); }

        setColor(holder, position);

        //{{{　　アラームOFF/ON処理
        if( itemViewType == 0 ) {
            id = mDataList.get(position).mId;
            holder.mAlarmOnOff.setTag(R.id.tag_key_id, new Long(id));
            // The listener is installed before setChecked, so the new listener handles the change
            // and not the one from the holder's previous row. Its check that the state equals the
            // stored flag makes that programmatic setChecked a no-op.
            holder.mAlarmOnOff.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    long id = (long) compoundButton.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }

                    if (isChecked == mDataList.get(position).mAlarmFlg ) { return; }
                    changeAlarmOnOff(mDataList.get(position), isChecked );
                }
            });

            holder.mAlarmOnOff.setChecked(mDataList.get(position).mAlarmFlg);
        } else if( itemViewType == 1 || itemViewType == 2 ) {
            id = mDataList.get(position).mId;
            holder.mAlarmIcon.setTag(R.id.tag_key_id, new Long(id));
            holder.mAlarmIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int pos = getPosition(id);
                    if (pos < 0) {
                        return;
                    }

                    // Type 1 and 2 rows have no switch; tapping the icon flips the stored on/off
                    // flag.
                    boolean alarmFlg = mDataList.get(pos).mAlarmFlg ? false : true;
                    changeAlarmOnOff(mDataList.get(pos), alarmFlg);
                }
            });

        } else {
            // Type 3 rows use the icon as play/pause for their countdown.
            id = mDataList.get(position).mId;
            holder.mAlarmIcon.setTag(R.id.tag_key_id, new Long(id));
            holder.mAlarmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int pos = getPosition(id);
                    if (pos < 0) {
                        return;
                    }

                    changeTimerStartPause( pos );
                }
            });
        }
        //}}

        //{{ More/Less 処理
        if( itemViewType == 0 || itemViewType == 2 || itemViewType == 3 ) {
            // Types 0, 2 and 3 have detail sections to show or hide; type 1 only swaps the arrow
            // icon.
            setMoreLess(holder, position, itemViewType);
        } else { setMoreLessSimple( holder, position ); }

        // Types 0 and 1 expand through the arrow button; other rows expand when the whole item
        // view is tapped.
        if( itemViewType == 1 || itemViewType == 0 ) {
            id = mDataList.get(position).mId;
            holder.mMoreLessBtn.setTag(R.id.tag_key_id, new Long(id));
            holder.mMoreLessBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }

                    changeMoreLess(position);
                }
            });
        } else {
            id = mDataList.get( position ).mId;
            holder.itemView.setTag( R.id.tag_key_id, new Long( id ) );
            holder.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }

                    changeMoreLess(position);
                }
            });
        }
        //}}

        //{{{ Clock 処理
        if( itemViewType != 3 ) {
            // Every type except 3 shows an alarm clock; types 0 and 1 make the whole clock button
            // tappable, while the other layouts make only the clock text tappable.
            setAlarmClock(holder, position);

            if (itemViewType == 0 || itemViewType == 1) {
                id = mDataList.get(position).mId;
                holder.mAlarmClockBtn.setTag(R.id.tag_key_id, new Long(id));
                holder.mAlarmClockBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long id = (long) v.getTag(R.id.tag_key_id);
                        int position = getPosition(id);
                        if (position < 0) {
                            return;
                        }

                        changeAlarmClock(position);
                    }
                });
            } else {
                id = mDataList.get(position).mId;
                holder.mAlarmClock.setTag(R.id.tag_key_id, new Long(id));
                holder.mAlarmClock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long id = (long) v.getTag(R.id.tag_key_id);
                        int position = getPosition(id);
                        if (position < 0) {
                            return;
                        }

                        changeAlarmClock(position);
                    }
                });
            }

            // The remaining time is drawn at bind time and cached in mDiffDayTime, so the
            // one-second ticker changes the text only once the value differs.
            if (mDataList.get(position).mAlarmFlg) {
                boolean isSnoozeCheck = mDataList.get(position).mSnoozeCounter > 0 ? true : false;
                AlarmSet set = new AlarmSet(mContext);
                Calendar c = set.getNextAlarm(mDataList.get(position), isSnoozeCheck);
                AlarmSet.DiffDayTime diff = set.getDiffDayTime(c);
                if (diff != null) {
                    mDataList.get(position).mDiffDayTime = diff;
                    holder.mRemainingTime.setText(diff.diffString);
                }
            } else {
                holder.mRemainingTime.setText(null);
            }
        }
        // タイマー機能
        else {
            // Timer rows draw their current countdown and show the finish time only while running;
            // the reset icon is a clear icon when stopped and a stop icon otherwise.
            TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
            setCountDownTimer( timerControl.mAlarmId, timerControl.mMillsCurrent, holder );

            if( mDataList.get(position).mMoreLessFlg == true ) { holder.mAlarmMessage.setText( null ); }
            else { holder.mAlarmMessage.setText(mDataList.get(position).mMessage); }

            if( timerControl.mExeState == TIMER_STATE_START ) {
                String curRemainingTime = mCommUtil.addClockCountDownTimer(timerControl.mMillsCurrent);
                holder.mRemainingTime.setText(curRemainingTime); }
            else { holder.mRemainingTime.setText( null ); }

            if(  timerControl.mExeState == TIMER_STATE_STOP ) {
                holder.mTimerResetIcon.setImageResource( R.drawable.ic_clear );
            } else { holder.mTimerResetIcon.setImageResource( R.drawable.ic_timer_stop ); }

            holder.mTimerResetIcon.setTag(R.id.tag_key_id, new Long(mDataList.get(position).mId));
            holder.mTimerResetIcon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }
                    TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
                    if( timerControl == null ) { return; }

                    // On a stopped timer the icon deletes the row through the fragment's undo
                    // flow; on a running or paused one it resets the timer.
                    if( timerControl.mExeState == TIMER_STATE_STOP ) {
                        mAlarmRootFragment.waitingRemoveAlarm(position);

                    } else {
                        // タイマーリセット
                        changeTimerReset( position );
                        ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );

                        holder.mTimerResetIcon.setImageResource( R.drawable.ic_clear );
                    }
                }
            });

            // The holder is passed in because during bind the lookup by adapter position may not
            // yet give this holder.
            setTimerProgress( holder, position );

            holder.mTimerUp.setTag(R.id.tag_key_id, new Long(mDataList.get(position).mId));
            holder.mTimerUp.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }
                    TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
                    ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );
                    if( timerControl == null || holder == null ) { return; }

                    // +30秒
                    timerControl.mValuePlusMinus += 30*1000;
                    // The adjustment is added before addTimer, so setTimerProgress divides by the
                    // larger total. Two +30 s taps and one -10 s tap leave mValuePlusMinus at
                    // 50000.
                    addTimer( timerControl, holder, 30*1000 );
                }
            });
            holder.mTimerDown.setTag(R.id.tag_key_id, new Long(mDataList.get(position).mId));
            holder.mTimerDown.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }
                    TimerService.TimerControl timerControl = mDataList.get(position).mTimerControl;
                    ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );
                    if( timerControl == null || holder == null ) { return; }

                    // -10秒
                    timerControl.mValuePlusMinus += -10*1000;

                    // The same accumulation with a negative step; each tap lowers the progress
                    // bar's total by 10000 ms.
                    addTimer( timerControl, holder, -10*1000 );
                }
            });
        }
        //}}

        //{{{  Week Day 処理
        if( itemViewType != 3 ) {
            // Repeat texts are drawn for all non-timer rows. Types 0 and 2 open the repeat dialog
            // from the whole week/date area; type 1 opens it from either of its two repeat text
            // views.
            setRepeat(holder, position);

            if( itemViewType == 0 || itemViewType == 2 ) {
                id = mDataList.get( position ).mId;
                holder.mWeekDateBtn.setTag( R.id.tag_key_id, new Long( id ) );
                holder.mWeekDateBtn.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick( View v ) {  clickRepeatBtn( v ); }
                } );
            } else {
                id = mDataList.get(position).mId;
                holder.mRepeatType.setTag(R.id.tag_key_id, new Long(id));
                holder.mRepeatType.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickRepeatBtn(v);
                    }
                });
                id = mDataList.get(position).mId;
                holder.mRepeatValue.setTag(R.id.tag_key_id, new Long(id));
                holder.mRepeatValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickRepeatBtn(v);
                    }
                });
            }
        }
        //}}

        if( itemViewType == 1 ) { return; }

        //{{{　Location 処理
        if( itemViewType != 3 ) {
            // Binds the location part for types 0 and 2; type 1 rows have already returned above
            // and type 3 rows skip this part.
            setLocation( holder, position );
            id = mDataList.get( position ).mId;
            holder.mLocationRoot.setTag( R.id.tag_key_id, new Long( id ) );
            holder.mLocationRoot.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    long id = (long) v.getTag( R.id.tag_key_id );
                    int pos = getPosition( id );
                    if( pos < 0 ) {
                        return;
                    }

                    // Both coarse and fine location are needed; if either is missing, both are
                    // requested and the click ends, so the user has to tap again after granting.
                    if( ContextCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {

                        mCommUtil.requestPermissions( mAlarmActivity, new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
                                                PERMISSION_REQUEST_CODE_LOCATION );
                        return;
                    }

                    // With no saved label the editor opens directly; otherwise a list offers edit
                    // (0), clear (1) or show on map (any other index).
                    if( mDataList.get(pos).mLocationLabel == null || mDataList.get(pos).mLocationLabel.length() == 0 ) {
                        createLocationDialog( pos );
                        return;
                    }

                    mCommUtil.createListDialog(R.string.item_title_location, R.array.ringtone_location_choice_list,
                            new CommUtil.onChoiceListener() {
                                @Override
                                public void onComplete(int which) {
                                    switch (which) {
                                        case 0:
                                            createLocationDialog(pos);
                                            return;
                                        case 1:
                                            // Clearing resets all five location fields, including
                                            // the coordinates to 0.0 and the range to 0, then
                                            // saves the row.
                                            mDataList.get(pos).mLocationAddress = null;
                                            mDataList.get(pos).mLocationLabel = null;
                                            mDataList.get(pos).mLocationRange = 0;
                                            mDataList.get(pos).mLongitude = 0.0d;
                                            mDataList.get(pos).mLatitude = 0.0d;
                                            mProviderUtil.updateAlarm(mDataList.get(pos), null);
                                            return;
                                        default:
                                            mCommUtil.startGoogleMap(mDataList.get(pos).mLatitude, mDataList.get(pos).mLongitude);
                                            return;
                                    }
                                }
                            });
                }
            } );
        }
        //}}

        //{{{ Snooze & Ringtone 処理

        if( itemViewType != 3 ) {
            // Snooze settings are bound only for types 0 and 2, since the timer layout has no
            // snooze part.
            setSnoozeInterval( holder, position );
            id = mDataList.get(position).mId;
            holder.mSnoozeIntervalBtn.setTag(R.id.tag_key_id, new Long(id));
            holder.mSnoozeIntervalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }

                    mCommUtil.createEditDailog(EDIT_DIALOG_SNOOZE_INTERVAL, R.string.item_title_snooze_interval,
                            R.string.dialog_unit_minute, mDataList.get(position).mSnoozeInterval, 0, 0, null, new CommUtil.onEditListener() {
                                @Override
                                public void onComplete(String msg, int id) {
                                    if( msg == null || msg.isEmpty() ) {
                                        mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_values)
                                            , 0, 0, 2, 0.0f, null );
                                        return;
                                    }

                                    // Text that is not a whole number in int range counts as 0.
                                    // Zero and negative minutes are refused.
                                    int interval = 0;
                                    try { interval = Integer.valueOf(msg); } catch (NumberFormatException e) { e.printStackTrace(); }
                                    if( interval <= 0 ) {
                                        mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_err_values)
                                                                , 0, 0, 2, 0.0f, null );
                                        return;
                                    }

                                    mDataList.get(position).mSnoozeInterval = interval;
                                    mProviderUtil.updateAlarm(mDataList.get(position), null);
                                }
                            });
                }
            });

            setSnoozeMaxNum(holder, position);
            id = mDataList.get(position).mId;
            holder.mSnoozeNumBtn.setTag(R.id.tag_key_id, new Long(id));
            holder.mSnoozeNumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (long) v.getTag(R.id.tag_key_id);
                    int position = getPosition(id);
                    if (position < 0) {
                        return;
                    }
                    // Index 0 of the snooze count list means unlimited and index 1 a fixed count;
                    // the dialog opens on the matching entry.
                    int type = 1;

                    if (mDataList.get(position).mSnoozeNum == SNOOZE_MAX_NUM_UNLIMITED) {
                        type = 0;
                    }

                    mCommUtil.createSingleChoiceDialog(R.string.item_title_snooze_num,
                            mContext.getResources().getStringArray(R.array.snooze_max_num_choice_list), type,
                            new CommUtil.onChoiceListener() {
                                @Override
                                public void onComplete(int type) {
                                    if (type == 1) {
                                        mCommUtil.createEditDailog(EDIT_DIALOG_SNOOZE_NUM, R.string.item_title_snooze_num,
                                                R.string.dialog_unit_num, mDataList.get(position).mSnoozeNum, 0, 0, null, new CommUtil.onEditListener() {
                                                    @Override
                                                    public void onComplete(String msg, int id) {
                                                        if (msg == null || msg.isEmpty()) {
                                                            mCommUtil.makeSnackbar(mRecyclerView, mContext.getString(R.string.message_no_values)
                                                                    , 0, 0, 2, 0.0f, null);
                                                            return;
                                                        }

                                                        // The entered count must be above 0, because 0 is
                                                        // kept for unlimited. Text out of int range counts as 0.
                                                        int num = 0;
                                                        try { num = Integer.valueOf(msg); } catch (NumberFormatException e) { e.printStackTrace(); }

                                                        if (num <= 0) {
                                                            mCommUtil.makeSnackbar(mRecyclerView, mContext.getString(R.string.message_err_values)
                                                                    , 0, 0, 2, 0.0f, null);
                                                            return;
                                                        }
                                                        mDataList.get(position).mSnoozeNum = num;
                                                        mProviderUtil.updateAlarm(mDataList.get(position), null);
                                                    }
                                                });

                                    }
                                    // 無制限
                                    else {
                                        // Choosing unlimited stores 0 directly, with no edit
                                        // dialog.
                                        mDataList.get(position).mSnoozeNum = 0;
                                        mProviderUtil.updateAlarm(mDataList.get(position), null);
                                    }
                                }
                            });
                }
            });
        }

        // Ringtone settings are bound for every type that reaches this point, timer rows included.
        setRingtoneSound(holder, position);
        id = mDataList.get( position ).mId;
        holder.mRingtoneSoundBtn.setTag( R.id.tag_key_id, new Long( id ) );
        holder.mRingtoneSoundBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                long id = (long) v.getTag( R.id.tag_key_id );
                int position = getPosition( id );
                if( position < 0 ) {
                    return;
                }

                int type = mDataList.get( position ).mRingtoneSoundType;

                mCommUtil.createSingleChoiceDialog( R.string.item_title_ringtone_song,
                    mContext.getResources().getStringArray( R.array.ringtone_sound_choice_list ), type, new CommUtil.onChoiceListener() {
                        @Override
                        public void onComplete( int type ) {
                            // The chosen index is compared with the sound type constants; the
                            // three system sound types go to the system list, the song type goes
                            // to the device song flow, and anything else selects the default alarm
                            // sound.
                            if( type == RINGTONE_SOUND_ALARM || type == RINGTONE_SOUND_RINGTONE || type == RINGTONE_SOUND_NOTIFICATION ) {
                                createRingtoneListDialog( type, position );

                            } else if( type == RINGTONE_SOUND_SONG ) {
                                // 端末内の曲
                                createSongOrderTypeList( mDataList.get( position ) );
                            } else {
                                // 端末のデフォルトアラーム音
                                Uri uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
                                // The default alarm sound's title is read from the system ringtone
                                // for that URI and saved as the row's sound name.
                                Ringtone tone = RingtoneManager.getRingtone( mContext, uri );
                                final String name = tone.getTitle( mContext );

                                mDataList.get( position ).mRingtoneSoundType = type;
                                mDataList.get( position ).mRingtoneSoundName = name;
                                // An id of -1 marks that no list entry was picked, so
                                // getRingtoneCheckItem has no saved id to match when the list
                                // dialog next opens.
                                mDataList.get( position ).mRingtoneSoundId = -1L;
                                mDataList.get( position ).mRingtoneSoundUri = uri;
                                mDataList.get( position ).mSongType = SONG_ORDER_NAME;

                                mProviderUtil.updateAlarm( mDataList.get( position ), null );
                            }
                        }
                    } );
            }
        } );

        setRingtoneTime( holder, position );
        id = mDataList.get( position ).mId;
        holder.mRingtoneTimeBtn.setTag( R.id.tag_key_id, new Long( id ) );
        holder.mRingtoneTimeBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                long id = (long) v.getTag( R.id.tag_key_id );
                int position = getPosition( id );
                if( position < 0 ) {
                    return;
                }

                mCommUtil.createSingleChoiceDialog( R.string.item_title_ringtone_time,
                    mContext.getResources().getStringArray( R.array.ringtone_time_choice_list ),
                    mDataList.get( position ).mRingtoneTimeType, new CommUtil.onChoiceListener() {
                        @Override
                        public void onComplete( final int type ) {
                            // Only the specified-time choice asks for a number; the other choices
                            // store their type and set the time to 0.
                            if( type == RINGTONE_TIME_SPECIFIED ) {
                                int unitId = R.string.dialog_unit_second;
                                if( mDataList.get( position ).mRingtoneTime % 60 == 0 ) {
                                    unitId = R.string.dialog_unit_minute;
                                }
                                mCommUtil.createEditDailog( EDIT_DIALOG_RINGTONE_TIME, R.string.item_title_ringtone_time,
                                        unitId, mDataList.get( position ).mRingtoneTime, 0, 0, null, new CommUtil.onEditListener() {
                                    @Override
                                    public void onComplete( String msg, int id ) {
                                        if( msg == null || msg.isEmpty() ) {
                                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_no_values)
                                                                        , 0, 0, 2, 0.0f, null );
                                            return;
                                        }

                                        int time = 0;
                                        try {
                                            time = Integer.valueOf( msg );
                                            // Values of zero or below are refused. Text that is
                                            // not a whole number ends in the catch below with the
                                            // same error message.
                                            if( time <= 0 ) {
                                                mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_err_values)
                                                                        , 0, 0, 2, 0.0f, null );
                                                return;
                                            }
                                            // With the seconds unit the value must be below 60;
                                            // with the minutes unit it is turned into seconds.
                                            if( id == R.id.dialog_radio_second ) {
                                                if( time >= 60 ) {
                                                    mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_err_values)
                                                                                , 0, 0, 2, 0.0f, null );
                                                    return;
                                                }
                                            } else {
                                                // Example: entering 2 with the minutes unit stores
                                                // 120, which setRingtoneTime later shows as 2
                                                // minutes.
                                                time = time * 60;
                                            }

                                            mDataList.get( position ).mRingtoneTimeType = type;
                                            mDataList.get( position ).mRingtoneTime = time;
                                        } catch( Exception e ) {
                                            e.printStackTrace();
                                            mCommUtil.makeSnackbar( mRecyclerView, mContext.getString( R.string.message_err_values)
                                                                            , 0, 0, 2, 0.0f, null );
                                            return;
                                        }
                                        mProviderUtil.updateAlarm( mDataList.get( position ), null );
                                    }
                                });
                            } else {
                                mDataList.get( position ).mRingtoneTimeType = type;
                                mDataList.get( position ).mRingtoneTime = 0;
                                mProviderUtil.updateAlarm( mDataList.get( position ), null );
                            }
                        }
                    } );
            }
        } );

        //}}

        //{{  Message & Vibrator ON/OFF 処理
        holder.mMessage.setText(mDataList.get(position).mMessage);
        // The message editor stores whatever text the dialog returns and saves it; the text shown
        // in the row comes from the next bind.
        id = mDataList.get( position ).mId;
        holder.mMessageBtn.setTag( R.id.tag_key_id, new Long( id ) );
        holder.mMessageBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = (long) v.getTag(R.id.tag_key_id);
                int position = getPosition(id);
                if ( position < 0 ) {
                    return;
                }

                mCommUtil.createEditDailog(EDIT_DIALOG_MESSAGE, R.string.item_title_message, 0, 0, 0, 0,
                        mDataList.get(position).mMessage, new CommUtil.onEditListener() {
                            @Override
                            public void onComplete(String msg, int id) {
                                mDataList.get(position).mMessage = msg;
                                ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );
                                mProviderUtil.updateAlarm(mDataList.get(position), null);
                            }
                        });
            }
        } );

        // Like the switch, the vibrate listener is installed before setChecked and ignores a state
        // that matches the stored flag.
        id = mDataList.get( position ).mId;
        holder.mVibrate.setTag( R.id.tag_key_id, new Long( id ) );
        holder.mVibrate.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                long id = (long) buttonView.getTag(R.id.tag_key_id);
                int position = getPosition( id );
                if( position < 0 ) { return; }

                ViewHolder holder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition( position );
                if( isChecked == mDataList.get(position).mVibrateFlg ) { return; }

                mDataList.get(position).mVibrateFlg = isChecked;
                mProviderUtil.updateAlarm( mDataList.get(position), null );

                // Turning vibration off only saves the flag; turning it on also gives a one-second
                // vibration at the default strength.
                if( isChecked != true ) { return; }

                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        });

        holder.mVibrate.setChecked(mDataList.get(position).mVibrateFlg);
        //}}
    }

    @Override
    public int getItemCount() { return mDataList.size(); }

    /**
     * Chooses the layout for a position and also writes it into the element's mItemViewType, which
     * onBindViewHolder and the drawing methods read. A divider always wins, then the timer mode,
     * then the row's expanded flag, and only then the display mode.
     */
    @Override
    public int getItemViewType(int position) {
        if( mDataList.get(position).mIsDivider == true ) {
            mDataList.get(position).mItemViewType = ALARM_LAYOUT_DIVIDER;
            return ALARM_LAYOUT_DIVIDER;
        }

        // タイマー
        if( mDisplayType == DISPLAY_TYPE_TIMER ) {
            mDataList.get(position).mItemViewType = ALARM_LAYOUT_TIMER;
            return ALARM_LAYOUT_TIMER;
        }

        // An expanded row uses the small layout in the small mode and the normal layout in every
        // other mode.
        if( mDataList.get(position).mMoreLessFlg ) {
            if( mDisplayType == DISPLAY_TYPE_SMALL ) {
                mDataList.get(position).mItemViewType = ALARM_LAYOUT_SMALL;
                return ALARM_LAYOUT_SMALL;
            }
            else {
                mDataList.get(position).mItemViewType = ALARM_LAYOUT_NORMAL;
                return ALARM_LAYOUT_NORMAL;
            }
        }

        switch( mDisplayType ) {
            // 通常タイプのアラーム
            case DISPLAY_TYPE_NORMAL: {
                mDataList.get(position).mItemViewType = ALARM_LAYOUT_NORMAL;
                return ALARM_LAYOUT_NORMAL;
            }
            // 2個をペアで表示するタイプのアラーム
            case DISPLAY_TYPE_SIMPLE: {
                // 2コ一組のペアとして処理を行う
                int pairMaxIndex = getItemOpenPosition();

                // 開いているアラームがない場合全てPair_Simple型
                if( pairMaxIndex == -1 ) {
                    mDataList.get(position).mItemViewType = ALARM_LAYOUT_SIMPLE;
                    return ALARM_LAYOUT_SIMPLE;
                } else {
                    // Rows are paired as (0,1), (2,3) and so on, and both rows of the open row's
                    // pair use the normal layout. Example: open row 5 gives index 2, minIndex 4
                    // and maxIndex 5, so rows 4 and 5 are normal and all others simple.
                    int index = pairMaxIndex/2;
                    int minIndex = index*2;
                    int maxIndex = (index+1)*2 -1;
                    if( minIndex <= position && position <= maxIndex ) {
                        // 開いているアラームがあった場合の処理
                        mDataList.get(position).mItemViewType = ALARM_LAYOUT_NORMAL;
                        return ALARM_LAYOUT_NORMAL;
                    } else {
                        mDataList.get(position).mItemViewType = ALARM_LAYOUT_SIMPLE;
                        return ALARM_LAYOUT_SIMPLE;
                    }
                }
            }
            // Every other display mode uses the small layout; the value 2 returned here is the one
            // onBindViewHolder checks for its small-layout branches.
            default: {
                mDataList.get(position).mItemViewType = ALARM_LAYOUT_SMALL;
                return 2;
            }
        }
    }

    /**
     * Called on each service tick; both redraws find the row by alarm id and skip it quietly when
     * it is not on screen.
     */
    @Override
    public void onTick( TimerService.TimerControl timerControl ) {
        setCountDownTimer( timerControl.mAlarmId, timerControl.mMillsCurrent, null );
        setTimerProgress( null, getPosition(timerControl.mAlarmId) );
    }
    /**
     * At the finish the row shows zero and a full bar. 500 ms later the same holder is recolored
     * and shows whatever mMillsCurrent the control then holds, the bar is emptied and hidden, the
     * icon becomes the clear icon and the up/down buttons are hidden.
     */
    @Override
    public void onFinish( TimerService.TimerControl timerControl ) {
        ViewHolder holder = setCountDownTimer( timerControl.mAlarmId, 0, null );
        if( holder != null ) {
            holder.mRemainingTime.setText( null );
            holder.mTimerProgressBar.setProgress( 100 );
            new Handler( Looper.getMainLooper() ).postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = getPosition(timerControl.mAlarmId);
                    setColor( holder, pos );
                    setCountDownTimer( timerControl.mAlarmId, timerControl.mMillsCurrent, null );
                    holder.mTimerProgressBar.setProgress( 0 );
                    holder.mTimerProgressRoot.setVisibility(View.GONE);
                    holder.mTimerResetIcon.setImageResource( R.drawable.ic_clear );
                    holder.mTimerUpDownRoot.setVisibility(View.GONE);
                }
            }, 500);
        }
    }

    /**
     * Asks the service to move the end time by value milliseconds, then redraws the finish time
     * and the countdown from the control's current milliseconds; the caller has already added
     * value to mValuePlusMinus.
     */
    private void addTimer( TimerService.TimerControl timerControl, ViewHolder holder, long value ) {
        mTimerService.addStopTimeInFuture( timerControl, value );
        timerControl.mTimeoutClock = mCommUtil.addClockCountDownTimer(timerControl.mMillsCurrent);
        holder.mRemainingTime.setText(timerControl.mTimeoutClock);
        setCountDownTimer( timerControl.mAlarmId, timerControl.mMillsCurrent, null );
    }
}
