/*
 * Runs countdown timers inside a service that clients bind to in-process, keeping one TimerControl
 * per alarm id in a shared map. startTimer creates a CountDown for an entry; each one-second tick
 * updates the remaining time, calls the entry's listener and, while running, refreshes a progress
 * notification that also puts the service in the foreground. When a countdown ends, the entry is
 * marked finished, a timer-ring broadcast goes to AlarmReceiver, and the entry is stopped.
 * getTimerStartAlarmId picks the first running or paused timer, and that choice decides whether
 * binding, unbinding, stopping and task removal keep the service in the foreground or let it stop.
 */
package zalnebex.com.alarmtimer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.receive.AlarmReceiver;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.MyCountDownTimer;

import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_SERVICE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.NOTIFICATION_TAG_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_FINISHED;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_PAUSE;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_START;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_STOP;

public class TimerService extends Service {
    private static final String TAG = "zalnebex.com.alarmtimer.service.TimerService";
    private static final boolean DBG = false;
    private static final boolean TDBG = false;
    /**
     * Returned by getTimerStartAlarmId when no timer is running or paused; other methods compare
     * against it to decide whether to leave the foreground or stop the service.
     */
    public static final int TIMER_START_ID_NON = -100;

    private TimerService mSelf;
    /**
     * Entries stay here after they stop or finish until removeTimer deletes them; only mExeState
     * tells active entries from idle ones.
     */
    private HashMap<Long,TimerControl> mTimerMaps= new HashMap<>();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Last start id from onStartCommand, passed on to the notification's pending intent; stays -1
     * if the service was only bound.
     */
    private int mStartId = -1;
    /**
     * Set while a client is bound; stopTimer skips its delayed stopSelf while this is true.
     */
    private boolean mIsBind = false;
    private boolean mIsBackground = false;
    /**
     * Partial wake lock taken by timerFinish when timers are still active after the client leaves.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mWakeLockForce;
    private CommUtil mCommUtil;

    public TimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Leaving the foreground here lasts only until the next tick of a running timer, because
        // sendProgressNotification calls startForeground again.
        mIsBind = true;
        stopForeground(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mIsBind = true;
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // On unbind the service either stops or keeps running under a wake lock, depending on
        // whether any timer is still active.
        timerFinish();
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task goes through the same stop-or-keep decision as unbinding.
        timerFinish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSelf = this;
        mCommUtil = new CommUtil(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        // Not sticky: if the process is killed the system does not recreate the service, and the
        // in-memory timer map is gone with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every timer with zero delay so no delayed stopSelf is posted, then releases both
        // wake locks.
        stopTimerAll();
        setWakeLock(false);
        releaseForceWakeLock();
        mIsBind = false;
    }

    private void timerFinish() {
        setBackground(true);
        mIsBind = false;
        // With no running or paused timer the service stops itself; otherwise the partial wake
        // lock keeps the CPU awake so countdowns keep ticking without a client.
        if (getTimerStartAlarmId() == TIMER_START_ID_NON) {
            stopForeground(true);
            stopSelf();
        } else {
            setWakeLock(true);
        }
    }

    public void cancelNotification(int notifyId) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    public void prepareAndStartForeground() {
        long timerStartAlarmId = getTimerStartAlarmId();
        // Only the first active timer triggers the self start, since startTimer calls this before
        // adding and starting the new entry. After startForegroundService the platform expects
        // startForeground soon, which notifySendProgress provides from the tick handler.
        if (timerStartAlarmId == TIMER_START_ID_NON) {
            Intent serviceIntent = new Intent(this, TimerService.class);
            serviceIntent.setAction(INTENT_ACTION_TIMER_SERVICE);
            startForegroundService(serviceIntent);
        }
    }

    public void startTimer(TimerControl timerData, OnTimeoutListener li) {
        prepareAndStartForeground();
        mTimerMaps.put(timerData.mAlarmId, timerData);

        timerData.mListener = li;
        // 0: initial, 1: running
        long startTime = timerData.mExeState == TIMER_STATE_STOP ? timerData.mMills:timerData.mMillsCurrent;
        // Cancels an earlier countdown on this entry so two never tick on it at once.
        if (timerData.mCountDownTimer != null) {
            timerData.mCountDownTimer.cancel();
            timerData.mCountDownTimer = null;
        }
        timerData.mExeState = TIMER_STATE_START;
        // Makes the first tick report startTime itself instead of the countdown's value.
        timerData.mIsTimeOutFirst = true;
        timerData.mCountDownTimer = new CountDown(startTime,1000, timerData.mAlarmId) {
            @Override
            public void onTick(long millsCurrent, long alarmId) {
                // The countdown keeps its own alarm id, so ticks for an entry removed by
                // removeTimer are ignored.
                if (mTimerMaps.containsKey(alarmId)) {
                    TimerControl tData = mTimerMaps.get(alarmId);
                    if (tData.mIsTimeOutFirst) {
                        tData.mMillsCurrent = startTime;
                    } else {
                        tData.mMillsCurrent = millsCurrent;
                    }

                    tData.mIsTimeOutFirst = false;
                    // Listeners get ticks only while running; a tick arriving after pause or stop
                    // cancels the countdown below instead.
                    if (tData.mListener != null && tData.mExeState == TIMER_STATE_START) {
                        tData.mListener.onTick(tData);
                    }
                    // 0: stopped, 2: paused
                    if (tData.mExeState == TIMER_STATE_STOP || tData.mExeState == TIMER_STATE_PAUSE) {
                        if (tData.mCountDownTimer != null) {
                            tData.mCountDownTimer.cancel();
                            tData.mCountDownTimer = null;
                        }
                    } else {
                        // The notification shows the timer chosen by getTimerStartAlarmId, which
                        // can be a different active timer than the one that ticked.
                        sendProgressNotification();
                    }
                } else {
                    return;
                }
            }
            @Override
            public void onFinish(long alarmId) {
                TimerControl tData = mTimerMaps.get(alarmId);
                if (tData == null) {
                    return;
                }
                // Resets the remaining time to the full duration so a later start begins from the
                // top.
                tData.mMillsCurrent = tData.mMills;
                // 3: finished
                tData.mExeState = TIMER_STATE_FINISHED;
                if (tData.mListener != null) {
                    tData.mListener.onFinish(tData);
                }
                // Cleared after its single onFinish call so this entry sends the listener nothing
                // more.
                tData.mListener = null;
                // Notify AlarmReceiver that the timer rang
                sendAlarmReceiver(alarmId);
                // The 2000 ms is the delay of the stopSelf that stopTimer posts when no other
                // timer is active and no client is bound.
                stopTimer(tData.mAlarmId,(long)2000);
            }
        };
        timerData.mCountDownTimer.start();
    }

    public void pauseTimer(long alarmId) {
        if (mTimerMaps.containsKey(alarmId)) {
            TimerControl tData = mTimerMaps.get(alarmId);
            // Only a running timer can pause; the last tick's mMillsCurrent is kept for startTimer
            // to resume from.
            if (tData.mExeState == TIMER_STATE_START) {
                if (tData.mCountDownTimer != null) {
                    tData.mCountDownTimer.cancel();
                    tData.mCountDownTimer = null;
                }
                tData.mExeState = TIMER_STATE_PAUSE;
            }
        }
    }

    public void stopTimer(long alarmId, long delay_time) {
        if (mTimerMaps.containsKey(alarmId)){
            TimerControl tData = mTimerMaps.get(alarmId);
            if (tData.mCountDownTimer != null) {
                tData.mCountDownTimer.cancel();
                tData.mCountDownTimer = null;
            }
            tData.mExeState = TIMER_STATE_STOP;
            tData.mMillsCurrent = tData.mMills;
            tData.mListener = null;
            // Checked after this entry is marked stopped, so the foreground ends only when no
            // other timer is running or paused.
            if (getTimerStartAlarmId() == TIMER_START_ID_NON) {
                stopForeground(true);
                // While bound, the service is not stopped here
                if (!mIsBind && delay_time > 0 ) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, delay_time);
                }
            }
        }
    }
    private void stopTimerAll() {
        // Works on a copy of the values rather than iterating the map directly.
        ArrayList<TimerControl> values = new ArrayList<>(mTimerMaps.values());

        for (int count=0; count<values.size(); count++) {
            TimerControl tData = values.get(count);
            stopTimer(tData.mAlarmId, 0);
        }
    }

    public void removeTimer(long alarmId) {
        if (!mTimerMaps.containsKey(alarmId)) {
            return;
        }

        // This check runs before the entry is cancelled and removed, so a running or paused entry
        // being removed still keeps the foreground here.
        if (getTimerStartAlarmId() == TIMER_START_ID_NON) {
            stopForeground(true);
        }

        TimerControl tData = mTimerMaps.get(alarmId);
        if (tData.mCountDownTimer != null) {
            tData.mCountDownTimer.cancel();
            tData.mCountDownTimer = null;
        }
        mTimerMaps.remove(alarmId);
    }

    /**
     * Builds a silent notification on the count-down channel; in the foreground case it becomes
     * the service's foreground notification, otherwise it is posted under a tag with auto-cancel.
     */
    public void notifySend(String iconContentsTxt, String contentsTxt, boolean isForEground, PendingIntent pIntent) {
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(contentsTxt);
        CommUtil commUtil = new CommUtil(this);

        String channelId = getString(R.string.notification_ch_id_count_down);
        String channelName = getString(R.string.notification_ch_name_cont_down);

        String tag = NOTIFICATION_TAG_TIMER;
        commUtil.createNotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        long[] mVPattern = {0};
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_ch_id_count_down))
                .setSmallIcon(R.drawable.ic_notification_app)
                .setDefaults(0)
                .setVibrate(mVPattern) //Silent
                .setStyle(bigText)
                .setContentTitle(iconContentsTxt)
                .setSilent(true)
                .setCategory(Notification.CATEGORY_MESSAGE);

        mBuilder.setContentText(contentsTxt);

        if (pIntent != null) {
            mBuilder.setContentIntent(pIntent);
        }

        Notification n = mBuilder.build();

        if (isForEground) {
            startForeground(R.id.notification_count_down, n);
            return;
        } else {
            // Rebuilt with auto-cancel so tapping the posted notification dismisses it.
            n = mBuilder.setAutoCancel(true).build();
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // startForeground posts without a tag, so this tagged post is a separate notification
            // even though it uses the same id.
            notificationManager.notify(tag, R.id.notification_count_down, n);
        }
    }

    public void notifySendProgress(long id, String iconContentsTxt, String contentsTxt, int max, int curr,
                                  boolean isForEground, PendingIntent pIntent) {
        int icon_id = R.drawable.ic_notification_app;

        CommUtil commUtil = new CommUtil(this);
        String channelId = getString(R.string.notification_ch_id_count_down);
        String channelName = getString(R.string.notification_ch_name_cont_down);

        String tag = NOTIFICATION_TAG_TIMER;
        commUtil.createNotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        long[] mVPattern = {0};

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(contentsTxt);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_ch_id_count_down))
                .setSmallIcon(icon_id)
                .setDefaults(0)
                .setVibrate(mVPattern) //Silent
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentTitle(iconContentsTxt)
                .setStyle(bigText)
                .setSilent(true);

        mBuilder.setContentText(contentsTxt);
        // Determinate bar with curr out of max; sendProgressNotification passes a percentage of
        // 100.
        mBuilder.setProgress(max, curr, false);
        if (pIntent != null) {
            mBuilder.setContentIntent(pIntent);
        }
        Notification n = mBuilder.build();
        if (isForEground) {
            // From API 34 on, startForeground is given the special-use service type explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(R.id.notification_count_down, n);
            } else {
             	startForeground(R.id.notification_count_down, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
            return;
        } else {
            n = mBuilder.setAutoCancel(true).build();
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.notify(tag, R.id.notification_count_down, n);
        }
    }

    private void sendProgressNotification() {
        // Called only from a tick whose timer is running, so getTimerStartAlarmId finds at least
        // that timer and tData is not null.
        long alarmId = getTimerStartAlarmId();
        TimerControl tData = mTimerMaps.get(alarmId);
        // total period including the added/subtracted time
        long mills = tData.mMills + tData.mValuePlusMinus;
        int max=100;
        // Remaining share of the adjusted total: mMills 60000 plus mValuePlusMinus 30000 gives
        // 90000, and 45000 remaining gives 50.
        int curr = (int)((((float)tData.mMillsCurrent/(float)mills)) * 100.0f);
        String strIconText = mCommUtil.countDownTimer(tData.mMillsCurrent);
        notifySendProgress(alarmId, strIconText, getString(R.string.notification_message_timer_2, tData.mTimeoutClock),
			 max, curr, true, mCommUtil.makePendingIntentTimerActivity(mStartId, alarmId));
    }

    // Sorts the timers and returns the alarm id of the first running or paused one
    public long getTimerStartAlarmId() {
        long id = TIMER_START_ID_NON;
        ArrayList<TimerControl> lTimer = new ArrayList<>(mTimerMaps.values());
        ArrayList<TimerControl> lTimerRun = new ArrayList<>();
        ArrayList<TimerControl> lTimerPause = new ArrayList<>();
        lTimer = CommUtil.SortTimerCounter(lTimer);
        // Both branches break, so only the first active timer in sorted order counts; a paused
        // timer sorted before a running one is the one returned.
        for (int count=0; count<lTimer.size(); count++) {
            if (lTimer.get(count).mExeState == TIMER_STATE_START) {
                lTimerRun.add(lTimer.get(count));
                break;
            } else if (lTimer.get(count).mExeState == TIMER_STATE_PAUSE) {
                lTimerPause.add(lTimer.get(count));
                break;
            }
        }
        if (lTimerRun.size() > 0) {
            id = lTimerRun.get(0).mAlarmId;
        } else if (lTimerPause.size() > 0) {
            id = lTimerPause.get(0).mAlarmId;
        }
        return id;
    }

    public HashMap<Long, TimerControl> getTimerMaps() {
        // Returns the service's own map, so changes made by callers act on the live timers.
        return mTimerMaps;
    }

    public TimerControl getTimerControl(long alarmId) {
        if (!mTimerMaps.containsKey(alarmId)) {
            return null;
        }
        return mTimerMaps.get(alarmId);
    }
    public void setTimeoutListener(long alarmId, OnTimeoutListener li) {
        if (mTimerMaps.containsKey(alarmId)) {
            TimerControl tData = mTimerMaps.get(alarmId);
            tData.mListener = li;
        }
    }

    public void sendAlarmReceiver(long alarmId) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction(INTENT_ACTION_TIMER_RING);
        intent.putExtra(INTENT_EXTRA_ID, alarmId);
        sendBroadcast(intent);
    }

    public void setWakeLock(boolean isWake) {
        if (isWake) {
            // At most one partial lock is held; repeat calls do nothing until setWakeLock(false)
            // releases it.
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmTimer::TimerWakelockTag");
                // Acquired without a timeout, so it stays held until setWakeLock(false) runs, as
                // onDestroy does.
                mWakeLock.acquire();
            }
        } else {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }

    public void setForceWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, which needs a screen lock; each
        // call replaces the last lock, and onDestroy releases the one held.
        releaseForceWakeLock();
        mWakeLockForce = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AlarmTimer::TimerWakelockForceTag");
        mWakeLockForce.acquire();
    }

    private void releaseForceWakeLock() {
        // The isHeld check avoids releasing a lock that was never acquired or is already released,
        // which would throw.
        if (mWakeLockForce != null && mWakeLockForce.isHeld()) mWakeLockForce.release();
    }

    public void setBackground(boolean isBackground) {
        mIsBackground = isBackground;
    }

    /**
     * Ties a fixed alarm id to a countdown so the shared tick and finish handlers in startTimer
     * look up the right map entry.
     */
    private abstract class CountDown extends MyCountDownTimer {
        private long mAlarmId;

        public CountDown(long millisInFuture, long countDownInterval, long id) {
            super(millisInFuture, countDownInterval);
            mAlarmId = id;
        }

        @Override
        public void onTick(long millisUntilFinished){
            onTick(millisUntilFinished, mAlarmId);
        }

        @Override
        public void onFinish() {
            onFinish(mAlarmId);
        }

        public abstract void onTick(long millisUntilFinished, long alarmId);
        public abstract void onFinish(long alarmId);
    }

    public class LocalBinder extends Binder {
        /**
         * In-process clients call this after binding to use the service's public methods directly.
         */
        public TimerService getService() {
            return TimerService.this;
        }
    }

    public long addStopTimeInFuture(TimerControl data, long millsInFuture) {
        // Needs a running timer, because pause, stop and finish set mCountDownTimer to null; the
        // value the countdown returns becomes the new remaining time.
        data.mMillsCurrent = data.mCountDownTimer.addStopTimeInFuture(millsInFuture);
        return data.mMillsCurrent;
    }

    /**
     * Per-timer state shared by the service and bound clients: the service writes the countdown
     * fields, and listeners read them on each callback.
     */
    public static class TimerControl {
        public CountDown mCountDownTimer;
        public long mAlarmId = -1;
        /**
         * Full duration in ms; mMillsCurrent is the time remaining and is reset to this value on
         * stop and finish.
         */
        public long mMills = 0;
        public long mMillsCurrent = 0;
        public int mExeState = TIMER_STATE_STOP;
        public boolean mIsEdit = false;
        public OnTimeoutListener mListener;
        /**
         * Text inserted into the progress notification's message.
         */
        public String mTimeoutClock = "";
        public AlarmElement mAlarmElement;
        public boolean mIsTimeOutFirst = false;
        /**
         * Added to mMills only when computing the progress percentage.
         */
        public long mValuePlusMinus = 0;
    }

    /**
     * onTick comes about once a second while the timer runs; onFinish comes once, after which the
     * listener is dropped.
     */
    public interface OnTimeoutListener {
        public void onTick(TimerControl tData);
        public void onFinish(TimerControl tData);
    }
}
