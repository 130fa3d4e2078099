/*
 * Runs as a WorkManager ListenableWorker that rings, stops or snoozes alarms and timers, and
 * reschedules alarms after boot or package replacement, choosing its branch from the WORKER_ACTION
 * input string. startWork wraps startCommand in a CallbackToFutureAdapter future, so the work
 * finishes only when a path calls callback.onResponse. Stop, timer-stop, boot-recovery and unknown
 * actions call it when their own work completes; ring actions wait until playback ends or the
 * ringtone-time runnable fires. Ringing posts a full-screen notification, starts playback through
 * CommUtil with an optional volume-ramp timer, and may start vibration. The WORKER_ID_1 progress
 * value carries the ringing id and is reset to -1 when ringing ends or the work is stopped, and
 * stopAll tears down the sound, vibration and timers on each of those paths.
 */
package zalnebex.com.alarmtimer.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.RingAlarmActivity;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.receive.AlarmReceiver;
import zalnebex.com.alarmtimer.util.AlarmSet;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.GpsLocation;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_LIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_RINGTONE_END;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_SNOOZE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_SNOOZE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_TYPE;
import static zalnebex.com.alarmtimer.util.AlarmCode.NOTIFICATION_TAG_RINGTONE_FINISH;
import static zalnebex.com.alarmtimer.util.AlarmCode.NOTIFICATION_TAG_SERVICE;
import static zalnebex.com.alarmtimer.util.AlarmCode.ONESHOT_TIMER_RINGTONE_OBSERVER;
import static zalnebex.com.alarmtimer.util.AlarmCode.PLAY_END_OPT_ALARM_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.REQUEST_ALARM_LIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_END;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_SPECIFIED;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_ACTION;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_ID_1;

/**
 * Each run of this worker handles exactly one action, and the fields below hold that run's state
 * for the asynchronous callbacks that finish it.
 */
public class AlarmWorker extends ListenableWorker {

    private final String TAG = AlarmWorker.class.getName();
    private final boolean DBG = false;

    private AlarmWorker mSelf;
    /**
     * Reloaded from the database at the start of every startCommand call; playMusic reads silence
     * and ramp length from it, and musicEndStop reads the play-end option.
     */
    private SettingElement mSettings;
    /**
     * Set only for the five alarm and timer actions; the boot and package-replaced path leaves it
     * null and never reaches the methods that dereference it.
     */
    private AlarmElement mAlarmElement;

    private final int GPS_RETRY_MAX_NUM = 5;
    private GpsLocation mGpsLocation;
    private CommUtil mCommUtil;
    /**
     * notifyAlarm and musicEndStop compare this with INTENT_ACTION_ALARM_RING to tell an alarm run
     * from a timer run after startCommand has returned.
     */
    private String mAction = null;
    /**
     * Cast to int, this is both the notification id and the request code of the per-alarm
     * broadcast PendingIntents, so posting and cancelling must use the same cast value.
     */
    private long mAlarmId = -1;
    /**
     * Paired by key with mOneshotRunnables: stopAll looks up the runnable under each handler's
     * key, so both maps must be filled together.
     */
    private HashMap<String, Handler> mOneshotTimers = new HashMap<>();
    private HashMap<String, Runnable> mOneshotRunnables = new HashMap<>();
    /**
     * Non-null only while vibration started by startVibrator is running; cancelVibrator resets it.
     */
    private Vibrator mVibrator;
    private final IBinder mBinder = new LocalBinder();

    /**
     * mTimeNo is the id returned by CommUtil.startTimer for the volume ramp, mVolumeUp the volume
     * reached so far, and mVolumeUpCount the ramp tick about to run.
     */
    private int mTimeNo = 0;
    private float mVolumeUp = 0;
    private int mVolumeUpCount = 0;

    public AlarmWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    private int mGpsRetryCounter = 0;

    /**
     * Bridges the asynchronous completion paths to the future's completer: onResponse resolves it
     * with a Result, and onFailure fails it with the exception.
     */
    private interface Callback {
        void onFailure(IOException e);
        void onResponse(Result result);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // getFuture runs this lambda at once; the returned callback serves only as the future's
        // debug label, while completion comes later through the callback's methods.
        return CallbackToFutureAdapter.getFuture(completer -> {
            Callback callback = new Callback() {
                @Override
                public void onFailure(IOException e) {
                    completer.setException(e);
                }

                @Override
                public void onResponse(Result result) {
                    completer.set(result);
                }
            };
            startCommand(callback);
            return callback;
        });
    }

    @Override
    public void onStopped() {
        // Publishing -1 tells progress observers that nothing is ringing any more, before the
        // sound and timers are torn down.
        setProgressAsync(new Data.Builder()
                .putLong(WORKER_ID_1, -1)
                .build());
        stopAll();
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Returns an already completed future, since the foreground information is built
        // synchronously by CommUtil.
        SettableFuture<ForegroundInfo> future = SettableFuture.create();
        future.set(new CommUtil(getApplicationContext()).createForegroundInfo());
        return future;
    }

    /**
     * mCommUtil and mSettings are created here, so every later helper depends on this call having
     * run first.
     */
    public void startCommand(Callback callback) {
        mCommUtil = new CommUtil(getApplicationContext());
        Data data = getInputData();
        String action = mAction = data.getString(WORKER_ACTION);
        AlarmDatabaseHelper db = AlarmDatabaseHelper.getInstance(getApplicationContext());
        // Settings are queried fresh on each run, so changes made while idle take effect on the
        // next ring.
        mSettings = db.querySettings();

        // Alarm読み込み
        if (INTENT_ACTION_ALARM_RING.equals(action) ||
                INTENT_ACTION_TIMER_RING.equals(action) ||
                INTENT_ACTION_ALARM_STOP.equals(action) ||
                INTENT_ACTION_SNOOZE.equals(action) ||
                INTENT_ACTION_TIMER_STOP.equals(action)) {
            // A missing id reads as 0, which is then looked up like any other id.
            mAlarmId = data.getLong(WORKER_ID_1,0);
            // Ring, stop and snooze of an alarm select ALARM_TYPE_ALARM; TIMER_RING and TIMER_STOP
            // select ALARM_TYPE_TIMER. For example, INTENT_ACTION_TIMER_STOP matches none of the
            // three tested actions, so the type is TIMER.
            int alarmType = !(INTENT_ACTION_ALARM_RING.equals(action) ||
                    INTENT_ACTION_ALARM_STOP.equals(action) ||
                    INTENT_ACTION_SNOOZE.equals(action)) ? ALARM_TYPE_TIMER : ALARM_TYPE_ALARM;
            ArrayList<AlarmElement> list = db.queryAlarmList(mAlarmId, alarmType, null);
            // With no matching row the work fails before any notification, sound or broadcast
            // happens.
            if (list == null || list.size() == 0) {
                Log.e(TAG, "startCommand() queryAlarmList error  <<list = null or size = 0>>");
                callback.onResponse(Result.failure());
                return;
            }
            mAlarmElement = list.get(0);
        }

        // Actionの分岐
        if (INTENT_ACTION_ALARM_RING.equals(action) || INTENT_ACTION_TIMER_RING.equals(action)) {
            // The id is published before the notification and sound start, so observers learn
            // which alarm is ringing.
            setProgressAsync(new Data.Builder()
                    .putLong(WORKER_ID_1, mAlarmId)
                    .build());
            notifyAlarm();
            // The callback is handed on so the future completes only when playback ends or the
            // ringtone-time limit fires.
            playMusic(mAlarmElement, callback);
            startVibrator();

        } else if (INTENT_ACTION_ALARM_STOP.equals(action) || INTENT_ACTION_SNOOZE.equals(action)) {
            // Removes the ringing notification that notifyAlarm posted under the same tag and id.
            notifyCancel(NOTIFICATION_TAG_SERVICE, (int)mAlarmId);
            boolean snooze = INTENT_ACTION_SNOOZE.equals(action);
            sendRingtoneEnd(0, mAlarmId, snooze);
            // The future completes inside AlarmSet's listener, after the schedule update and the
            // follow-up notification.
            updateAlarmOrSnooze(mAlarmElement, snooze, callback);

        } else if (INTENT_ACTION_TIMER_STOP.equals(action)) {
            notifyCancel(NOTIFICATION_TAG_SERVICE, (int)mAlarmId);
            notificationTimerStop(mAlarmElement);

            // Timer stop has no asynchronous step, so the work succeeds at once.
            callback.onResponse(Result.success());

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // No alarm row is loaded on this path; recoveryAlarm works from the stored list and
            // the work succeeds in its completion listener.
            AlarmSet alarmSet = new AlarmSet(getApplicationContext());
            alarmSet.recoveryAlarm(new AlarmSet.onAlarmRecoveryListener(){
                public void onCompleted() {
                    callback.onResponse(Result.success());
                }
            });
        } else {
            callback.onResponse(Result.failure());
        }
    }

    /**
     * Called from onStopped and from both end paths of ringing. Removing the pending one-shot
     * runnable here keeps a ringtone-time observer from running musicEndStop a second time after
     * playback has already ended.
     */
    public void stopAll() {
        if (mOneshotTimers != null && mOneshotRunnables != null) {
            Iterator i = mOneshotTimers.keySet().iterator();
            while (i.hasNext() == true) {
                String key = (String) i.next();
                Handler handler = mOneshotTimers.get(key);
                Runnable runnable = mOneshotRunnables.get(key);
                handler.removeCallbacks(runnable);
            }
        }
        stopMusic();
        cancelVibrator();
        if (mCommUtil != null) {
            mCommUtil.stopTimer();
        }
    }

    // アラーム通知
    private void notifyAlarm() {
        String time = "";
        // An alarm shows the current clock time in the app's hour-minute format, while a timer
        // shows its configured duration converted through CommUtil.
        if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dfNow = new SimpleDateFormat(getApplicationContext().getString(R.string.format_hour_minute_3));
            time = dfNow.format(cal.getTime());
        } else {
            long timer = mCommUtil.convertTimeToValue(mAlarmElement.mAlarmClock);
            time = mCommUtil.convertTimeToStr(timer, true);
        }

        Intent ringAlarmIntent = createRingAlarmIntent();
        int pendingFLG;
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later ring with an equal intent reuses
        // this PendingIntent and replaces its extras.
        PendingIntent ringAlarmPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, ringAlarmIntent, pendingFLG);

        // All three are built for every ring, but only the stop and snooze pair (alarm) or the
        // timer-stop one (timer) are attached below.
        PendingIntent alarmStopIntenet = createAlarmOrSnoozePendingIntent(mAlarmId, INTENT_ACTION_ALARM_STOP);
        PendingIntent alarmSnoozeIntenet = createAlarmOrSnoozePendingIntent(mAlarmId, INTENT_ACTION_SNOOZE);
        PendingIntent timerStopIntenet = createAlarmOrSnoozePendingIntent(mAlarmId, INTENT_ACTION_TIMER_STOP);

        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        powerManager.isInteractive();

        // The title is the type title followed by the time in brackets; an alarm ringing at 07:30
        // shows the alarm title then 【07:30】 in the format_hour_minute_3 form.
        int titleId = (mAlarmElement.mAlarmType == ALARM_TYPE_ALARM)
                ? R.string.notification_title_alarm : R.string.notification_title_timer_2;
        StringBuilder title = new StringBuilder();
        title.append(getApplicationContext().getString(titleId));
        title.append("【"); title.append(time); title.append("】");
        // A null message becomes empty text, so the big-text style and content text are never
        // given null.
        String message = (mAlarmElement.mMessage != null) ? mAlarmElement.mMessage : "";
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(message);

        String ringCh = getApplicationContext().getString(R.string.notification_ch_id_alarm_ring);
        new CommUtil(getApplicationContext()).createNotificationChannel(ringCh,
                getApplicationContext().getString(R.string.notification_ch_name_alarm_ring),
                NotificationManager.IMPORTANCE_HIGH);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), ringCh)
                        .setSmallIcon(R.drawable.ic_notification_app)
                        .setContentTitle(title.toString())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(textStyle)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        ;
        notificationBuilder.setContentText(message);

        // Alarms offer stop and snooze; timers offer only stop, which goes through the TIMER_STOP
        // branch of startCommand.
        if (mAlarmElement.mAlarmType == ALARM_TYPE_ALARM) {
            notificationBuilder.addAction(R.drawable.ic_alarm_num,
                    getApplicationContext().getString(R.string.ring_stop), alarmStopIntenet);
            notificationBuilder.addAction(R.drawable.ic_snooze,
                    getApplicationContext().getString(R.string.ring_snooze_stop), alarmSnoozeIntenet);
        } else {
            notificationBuilder.addAction(R.drawable.ic_count_down_timer,
                    getApplicationContext().getString(R.string.ring_stop), timerStopIntenet);
        }
        // Passing true marks the full-screen intent as high priority, so RingAlarmActivity can be
        // launched over other content.
        notificationBuilder.setFullScreenIntent(ringAlarmPendingIntent, true);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
                getApplicationContext().getSystemService(NotificationManager.class);
        // The tag and id pair must match the notifyCancel calls in startCommand and musicEndStop
        // for the ringing notification to be removed.
        notificationManager.notify(NOTIFICATION_TAG_SERVICE, (int) mAlarmId, notification);
    }

    // 通知送信
    public void notifySend(String title, String message, PendingIntent pendingIntent) {
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(message);

        String informationCh = getApplicationContext().getString(R.string.notification_ch_id_alarm_info);
        new CommUtil(getApplicationContext()).createNotificationChannel(informationCh,
                getApplicationContext().getString(R.string.notification_ch_name_alarm_info),
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), informationCh)
                        .setSmallIcon(R.drawable.ic_notification_app)
                        .setContentTitle(title)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(textStyle)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(true)
                ;
        notificationBuilder.setContentText(message);
        // Without a PendingIntent the notification has no tap action.
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
                getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.notify(NOTIFICATION_TAG_RINGTONE_FINISH, (int) mAlarmId, notification);
    }

    private void notifyCancel(String tag, int id) {
        NotificationManager notificationManager =
                getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.cancel(tag, id);
    }

    /**
     * Opens AlarmActivity on the alarm list with the given id; CLEAR_TOP brings an existing
     * instance forward instead of stacking another.
     */
    public PendingIntent makePendingIntentAlarmActivity(long id) {
        Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
        intent.setAction(INTENT_ACTION_ALARM_LIST);
        intent.putExtra(INTENT_EXTRA_ID, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int pendingFLG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // REQUEST_ALARM_LIST keeps this PendingIntent separate from the request-code-0 ones built
        // for the ring notification.
        return PendingIntent.getActivity(getApplicationContext(), REQUEST_ALARM_LIST, intent, pendingFLG);
    }

    /**
     * The starting volume is 100 unless silence is on or a ramp is configured, in which case it
     * starts at 0. Playback loops unless the ringtone time type is RINGTONE_TIME_END, which plays
     * the sound once so that its end triggers onPlayEnd.
     */
    public void playMusic (AlarmElement element, Callback callback) {
        if (mCommUtil != null) {
            float volume = (!mSettings.mSilence && (mSettings.mVolumeUp == 0)) ? 100 : 0;
            boolean isLoop = (element.mRingtoneTimeType != RINGTONE_TIME_END);
            mCommUtil.playMusic(element.mRingtoneSoundUri, volume, isLoop, new CommUtil.onMusicListener() {
                @Override
                public void onPlayEnd() {
                    // Natural end of playback: reset the progress id, tear everything down, then
                    // finish through musicEndStop with the same callback.
                    setProgressAsync(new Data.Builder().putLong(WORKER_ID_1, -1).build());
                    stopAll();
                    musicEndStop(callback);
                }
            });

            // The ramp adds 1/mVolumeUp per tick until mVolumeUp ticks have run. For example, with
            // mVolumeUp 5 each tick adds 100/5/100 = 0.2, giving 0.2, 0.4, 0.6, 0.8 and 1.0 on
            // ticks 1 to 5, and tick 6 stops the timer. Silence skips the ramp, so the volume
            // stays at 0.
            if (!mSettings.mSilence && (mSettings.mVolumeUp > 0)) {
                mVolumeUp = 0;
                mVolumeUpCount = 1;
                mTimeNo = mCommUtil.startTimer(0, 1000, new CommUtil.OnTimerListener() {
                    @Override
                    public void onTimeout() {
                        if (mVolumeUpCount <= mSettings.mVolumeUp) {
                            float volume = 100.0F / mSettings.mVolumeUp / 100.0F;
                            mVolumeUp = mVolumeUp + volume;
                            setVolume(mVolumeUp);
                        } else if (mCommUtil != null) {
                            mCommUtil.stopTimer(mTimeNo);
                        }
                        mVolumeUpCount++;
                    }
                });
            }

            // プレイ時間
            if (mAlarmElement.mRingtoneTimeType == RINGTONE_TIME_SPECIFIED) {
                mOneshotTimers.put(ONESHOT_TIMER_RINGTONE_OBSERVER,
                        new Handler(Looper.getMainLooper()));
                mOneshotRunnables.put(ONESHOT_TIMER_RINGTONE_OBSERVER,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs the same teardown and finish sequence as onPlayEnd, which
                                // ends a looping ringtone after the configured time.
                                setProgressAsync(new Data.Builder()
                                        .putLong(WORKER_ID_1, -1)
                                        .build());
                                stopAll();
                                musicEndStop(callback);
                            }
                        });
                mOneshotTimers.get(ONESHOT_TIMER_RINGTONE_OBSERVER)
                        .postDelayed(mOneshotRunnables.get(ONESHOT_TIMER_RINGTONE_OBSERVER), mAlarmElement.mRingtoneTime * 1000);
            }
        }
    }

    public void stopMusic() {
        if (mCommUtil == null) {
            return;
        }
        mCommUtil.stopMusic();
    }

    /**
     * Forwards the ramp's fractional values to CommUtil; nothing happens before startCommand has
     * created it.
     */
    public void setVolume(float left) {
        if (mCommUtil == null) {
            return;
        }
        mCommUtil.setVolume(left);
    }

    /**
     * Waveform timings alternate off and on starting with off: 0 ms wait, 1000 ms on, 400 off, 600
     * on, 400 off, 600 on. Repeat index 2 replays the pattern from the first 400 ms pause until
     * cancelVibrator runs. USAGE_ALARM attributes let it play as alarm vibration.
     */
    private void startVibrator() {
        if (mAlarmElement.mVibrateFlg) {
            long[] mVibratePattern = { 0, 1000, 400, 600, 400, 600 };
            VibrationEffect effect = VibrationEffect.createWaveform(mVibratePattern, 2);
            mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            mVibrator.vibrate(effect, audioAttributes);
        }
    }

    /**
     * mVibrator is cleared even when it was null, so a second call does nothing.
     */
    private void cancelVibrator() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        mVibrator = null;
    }

    /**
     * The action mirrors the element's type so RingAlarmActivity knows whether it shows an alarm
     * or a timer; the data URI comes from CommUtil for this alarm id.
     */
    private Intent createRingAlarmIntent() {
        Uri uri = mCommUtil.makeAlarmRingtoneUri(1, mAlarmId);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), RingAlarmActivity.class);
        if (mAlarmElement.mAlarmType == ALARM_TYPE_ALARM) {
            intent.setAction(INTENT_ACTION_ALARM_RING);
        } else {
            intent.setAction(INTENT_ACTION_TIMER_RING);
        }
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Builds the broadcast sent to AlarmReceiver when a notification action is tapped, carrying
     * the alarm id as INTENT_EXTRA_ID.
     */
    private PendingIntent createAlarmOrSnoozePendingIntent(long id, String action) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra(INTENT_EXTRA_ID, id);
        int pendingFLG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFLG = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The three notification actions differ in action, and the alarm id is the request code,
        // so every ringing alarm keeps its own PendingIntents. FLAG_UPDATE_CURRENT replaces
        // INTENT_EXTRA_ID only on the one of the same alarm and action.
        return PendingIntent.getBroadcast(getApplicationContext(), (int) id, intent, pendingFLG);
    }

    /**
     * AlarmSet updates the stored schedule as a snooze or a stop and reports back. The listener
     * then builds the result notification and completes the work, so success is reported only
     * after the update has finished.
     */
    private void updateAlarmOrSnooze(AlarmElement element, boolean isSnooze, Callback callback) {
        AlarmSet alarmSet = new AlarmSet(getApplicationContext());
        alarmSet.updateSnoozeOrAlarm(isSnooze, element, new AlarmSet.OnUpdateSnoozeListener() {
            @Override
            public void onComplete(boolean snooze, Calendar calendar) {
                int messageId = (snooze) ? R.string.message_ring_snooze_stop : R.string.message_ring_alarm_stop;
                String title = getApplicationContext().getString(R.string.notification_title_alarm_2);
                String msg = "";
                // With a next time the text has the stop or snooze line, a newline, then the
                // next-ring line in month-day-hour-minute form. A null calendar leaves only the
                // first line. A non-empty alarm message is then appended on its own line in 【】
                // brackets.
                if (calendar != null) {
                    SimpleDateFormat nextTime = new SimpleDateFormat(getApplicationContext().getString(R.string.format_month_day_hour_minute_1));
                    msg = new StringBuilder()
                            .append(getApplicationContext().getString(messageId))
                            .append("\n")
                            .append(getApplicationContext().getString(R.string.message_ring_alarm_next, nextTime.format(calendar.getTime()))).toString();
                } else {
                    msg = getApplicationContext().getString(messageId);
                }
                PendingIntent pendingIntent = makePendingIntentAlarmActivity(element.mId);
                String message = (element.mMessage != null) ? element.mMessage : "";
                if (!message.isEmpty()) {
                    msg = new StringBuilder()
                            .append(msg)
                            .append("\n【")
                            .append(message)
                            .append("】").toString();
                }
                notifySend(title, msg, pendingIntent);
                callback.onResponse(Result.success());
            }
        });
    }

    /**
     * With a null element nothing is posted and only the title is returned. Otherwise the
     * timer-stop text, plus the message in 【】 when it is non-empty, is posted with a PendingIntent
     * to the timer screen and returned.
     */
    public String notificationTimerStop(AlarmElement element) {
        String title = getApplicationContext().getString(R.string.notification_title_timer_2);

        if (element == null) {
            return title;
        }

        String message = (element.mMessage != null) ? element.mMessage : "";

        String msg = getApplicationContext().getString(R.string.message_ring_timer_stop);
        if (!message.isEmpty()) {
            msg = new StringBuilder()
                    .append(msg)
                    .append("\n【")
                    .append(message)
                    .append("】").toString();
        }

        notifySend(title, msg, mCommUtil.makePendingIntentTimerActivity(1, element.mId));
        return msg;
    }

    /**
     * Implicit broadcast telling other components that ringing ended. Callers pass type 0 for
     * alarms and 1 for timers, and snooze only for alarms.
     */
    private void sendRingtoneEnd(int type, long id, boolean snooze) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_RINGTONE_END);
        intent.putExtra(INTENT_EXTRA_TYPE, type);
        intent.putExtra(INTENT_EXTRA_ID, id);
        intent.putExtra(INTENT_EXTRA_SNOOZE, snooze);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Finishes a ring that ended on its own. An alarm is treated like a user stop or snooze, while
     * a timer is treated like a timer stop, and each then posts its result notification.
     */
    private void musicEndStop(Callback callback) {
        if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
            // A play-end option equal to PLAY_END_OPT_ALARM_STOP records the alarm as stopped; any
            // other value makes it snooze.
            boolean snooze = (mSettings.mPlayEndOpt != PLAY_END_OPT_ALARM_STOP);
            sendRingtoneEnd(0, mAlarmId, snooze);
            notifyCancel(NOTIFICATION_TAG_SERVICE, (int)mAlarmId);
            updateAlarmOrSnooze(mAlarmElement, snooze, callback);
        } else {
            notifyCancel(NOTIFICATION_TAG_SERVICE, (int)mAlarmId);
            notificationTimerStop(mAlarmElement);
            sendRingtoneEnd(1, mAlarmId, false);
            callback.onResponse(Result.success());
        }
    }

    /**
     * Lets a holder of mBinder get this worker instance directly.
     */
    public class LocalBinder extends Binder {
        public AlarmWorker getWorker() {
            return AlarmWorker.this;
        }
    }



}
