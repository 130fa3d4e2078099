/*
 * Shows a full-screen ringing screen for an alarm or a timer. The alarm id is the numeric fragment
 * of the launching intent's data URI, and the action decides whether it is an alarm or a timer.
 * onCreate applies the stored color theme, wakes and unlocks the screen, then calls init. init
 * loads the alarm row, wires the stop and snooze buttons, and starts a 200 ms tick that drives the
 * ripple flashes and the clock text. At zero, a button's press countdown broadcasts a stop or
 * snooze request to AlarmReceiver and finishes after one second. While paused, a notification
 * leads back here; resuming cancels it, and a ringtone-end broadcast closes the screen.
 */
package zalnebex.com.alarmtimer;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.receive.AlarmReceiver;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_RINGTONE_END;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_SNOOZE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.NOTIFICATION_TAG_RINGTONE;

public class RingAlarmActivity extends AppCompatActivity {
    private static final String TAG = RingAlarmActivity.class.getName();
    private static final boolean DBG = false;
    private RingAlarmActivity mSelf;
    private CommUtil mCommUtil;
    private TextView mAlarmStopBtn;
    private TextView mSnoozeStopBtn;
    private TextView mStopCountText;
    private TextView mAlarmClockText;
    private TextView mAlarmDateText;
    private TextView mMessageText;
    private View mAlarmClockBackground;
    private RippleDrawable mAlarmClockRipple;
    private AlarmElement mAlarmElement;
    private SettingElement mSettings;
    private TextView mTimerTitle;
    /**
     * Index into the ring_clock_background_range dimension array that sets the ripple radius; it
     * advances once per flash cycle and wraps to 0.
     */
    private int mRangePosition = 0;
    /**
     * Counts 200 ms ticks within one flash cycle: ticks 1–9 flash, 10–16 pause, and 17 resets it.
     */
    private int mFlashingCount = 0;
    /**
     * Ticks since the last clock refresh; the fifth tick refreshes the clock and resets it.
     */
    private int mClockCount = 0;
    /**
     * Time value shown in timer mode; 0 means not yet loaded, so the next setClock reads it from
     * the alarm row.
     */
    private long mTimerMills = 0;
    /**
     * Set just before a deliberate finish so that the onPause which follows does not post the
     * return notification.
     */
    private boolean mIsNotNotify = false;
    private Animation mClockAnimation;
    private Animation mMessageAnimation;
    private AlarmSharedPreferences mAlarmSharedPreferences;
    private int mColorNumber;
    private String mAction;
    private Uri mDataUri;
    private long mAlarmId;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAction = getIntent().getAction();
        mSelf = this;
        getIntent().getFlags();
        mDataUri = getIntent().getData();
        // The alarm id travels as the URI fragment; a missing or non-numeric fragment throws here
        // and the screen never appears.
        mAlarmId = Long.valueOf(mDataUri.getFragment());
        setColorNumber();
        TypedArray themes = getResources().obtainTypedArray(R.array.AppTheme);
        // The theme is applied before setContentView so the inflated views pick up the chosen
        // palette; AppTheme1 is used when the entry holds no resource.
        int theme = themes.getResourceId(mColorNumber, R.style.AppTheme1);
        getTheme().applyStyle(theme, true);
        setContentView(R.layout.activity_ring);
        screenOn();
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mAction = intent.getAction();
        // A new ring reuses this instance, so the old tick, animations, notification and receiver
        // are torn down before init creates fresh ones; resetting mTimerMills makes a timer
        // display reload its start value.
        releaseAll();
        unregisterReceiver(mReceiver);
        mTimerMills = 0;
        mDataUri = intent.getData();
        mAlarmId = Long.valueOf(mDataUri.getFragment());
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Removes the notification that onPause posted, since the screen is visible again.
        cancelNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posts a notification leading back here whenever the ring screen leaves the foreground,
        // unless finishSelf has set mIsNotNotify.
        notifyAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init; onNewIntent unregisters the earlier receiver before
        // re-registering, so only one is registered when this runs.
        unregisterReceiver(mReceiver);
        releaseAll();
        screenOff();
    }

    private void init() {
        // Any ringtone-end broadcast closes the screen; the receiver does not look at the intent's
        // contents.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // From API 33 an export flag can be passed to registerReceiver; here the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, new IntentFilter(INTENT_ACTION_RINGTONE_END), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, new IntentFilter(INTENT_ACTION_RINGTONE_END));
        }
        mCommUtil = new CommUtil(this);
        mAlarmStopBtn = findViewById(R.id.alarm_stop_btn);
        mSnoozeStopBtn = findViewById(R.id.snooze_stop_btn);
        mAlarmClockText = findViewById(R.id.clock_text);
        mAlarmDateText = findViewById(R.id.date_text);
        mAlarmClockBackground = findViewById(R.id.clock_text_background);
        mMessageText = findViewById(R.id.message_text);
        mTimerTitle = findViewById(R.id.ring_title);
        mStopCountText = findViewById(R.id.alarm_counter_text);
        mStopCountText.setVisibility(View.INVISIBLE);
        setColor();
        // Read after setColor replaced the background, so the palette's drawable is the one that
        // flashes; the cast requires that drawable to be a RippleDrawable.
        mAlarmClockRipple = (RippleDrawable) mAlarmClockBackground.getBackground();
        // 0 = alarm, 1 = timer
        int alarmMode;
        if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
            mTimerTitle.setText(R.string.activity_title_alarm);
            alarmMode = ALARM_TYPE_ALARM;
        } else {
            mTimerTitle.setText(R.string.activity_title_timer);
            alarmMode = ALARM_TYPE_TIMER;
        }
        AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(this);
        ArrayList<AlarmElement> alarms = helper.queryAlarmList(mAlarmId, alarmMode, null);
        // With no matching row init stops here: no button listeners and no tick, so the screen
        // stays static until a ringtone-end broadcast arrives or the user leaves.
        if (alarms.size() == 0) {
            return;
        }
        mAlarmElement = alarms.get(0);
        mSettings = helper.querySettings();
        setClock();
        mMessageText.setText(mAlarmElement.mMessage);
        mMessageAnimation = mCommUtil.startAnimation(mMessageText, R.anim.scale_in);
        mAlarmSharedPreferences = new AlarmSharedPreferences(this);
        // Both counters are reset to the configured press counts on every init, so each new ring
        // starts its countdown afresh.
        mAlarmSharedPreferences.setAlarmStopNum(mSettings.mAlarmStopNum);
        mAlarmSharedPreferences.setSnoozeStopNum(mSettings.mSnoozeStopNum);

        if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
            mSnoozeStopBtn.setVisibility(View.VISIBLE);
        } else {
            mSnoozeStopBtn.setVisibility(View.INVISIBLE);
        }
        mAlarmStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
                    // Each press lowers the stored counter by one, and the count text appears on
                    // the first press. With mAlarmStopNum 3, the presses show 2 and 1; the third
                    // press reaches 0, disables both buttons, blinks this one, sends the stop
                    // action and finishes after 1 s. A setting of 1 stops on the first press.
                    int alarmStopNum = mAlarmSharedPreferences.getAlarmStopNum();
                    if (alarmStopNum == mSettings.mAlarmStopNum) {
                        mStopCountText.setVisibility(View.VISIBLE);
                    }
                    alarmStopNum--;
                    mStopCountText.setText(getString(R.string.ring_stop_num, alarmStopNum));
                    mCommUtil.startAnimation(mStopCountText, R.anim.zoom_in);
                    mAlarmSharedPreferences.setAlarmStopNum(alarmStopNum);
                    if (alarmStopNum <= 0) {
                        mStopCountText.setVisibility(View.INVISIBLE);
                        mAlarmStopBtn.setEnabled(false);
                        mSnoozeStopBtn.setEnabled(false);
                        mCommUtil.startAnimation(mAlarmStopBtn, R.anim.alpha_tenmetu_2);
                        sendStopAlarmSound(mAlarmId, INTENT_ACTION_ALARM_STOP);
                        finishSelf(1000);
                    }
                } else {
                    // Timers stop on a single press and keep no counter.
                    mAlarmStopBtn.setEnabled(false);
                    mSnoozeStopBtn.setEnabled(false);
                    mCommUtil.startAnimation(mAlarmStopBtn, R.anim.alpha_tenmetu_2);
                    sendStopAlarmSound(mAlarmId, INTENT_ACTION_TIMER_STOP);
                    finishSelf(1000);
                }
            }
        });

        mSnoozeStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same countdown as the stop button, driven by the separate snooze counter.
                int snoozeStopNum = mAlarmSharedPreferences.getSnoozeStopNum();
                if (snoozeStopNum == mSettings.mSnoozeStopNum) {
                    mStopCountText.setVisibility(View.VISIBLE);
                }
                snoozeStopNum--;
                mStopCountText.setText(getString(R.string.ring_stop_num, snoozeStopNum));
                mCommUtil.startAnimation(mStopCountText, R.anim.zoom_in);
                mAlarmSharedPreferences.setSnoozeStopNum(snoozeStopNum);
                if (snoozeStopNum <= 0) {
                    mStopCountText.setVisibility(View.INVISIBLE);
                    mAlarmStopBtn.setEnabled(false);
                    mSnoozeStopBtn.setEnabled(false);
                    mCommUtil.startAnimation(mSnoozeStopBtn, R.anim.alpha_tenmetu_2);
                    // Snooze is sent only while snoozes remain: with mSnoozeNum 3, counters 0–2
                    // snooze and 3 stops the alarm, and mSnoozeNum 0 always stops it.
                    String action = (mAlarmElement.mSnoozeNum > 0 && mAlarmElement.mSnoozeCounter < mAlarmElement.mSnoozeNum) ? INTENT_ACTION_SNOOZE : INTENT_ACTION_ALARM_STOP;
                    sendStopAlarmSound(mAlarmId, action);
                    finishSelf(1000);
                }
            }
        });
        mAlarmClockBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Ticks every 200 ms and animates the ripple on each tick. The clock text refreshes on
        // every fifth tick, which is 1 s.
        mCommUtil.startTimer(0, 200, new CommUtil.OnTimerListener() {
            @Override
            public void onTimeout() {
                startRippleAnimation();
                mClockCount++;
                if (mClockCount > 4) {
                    setClock();
                    mClockCount = 0;
                }
            }
        });
    }

    /**
     * Picks button, ring and text colors from parallel resource arrays indexed by the stored color
     * number, falling back to the first palette's resources when an entry is undefined.
     */
    private void setColor() {
        TypedArray colors = getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray resouce = getResources().obtainTypedArray(R.array.oval_ripple_ring);
        TypedArray btnResource = getResources().obtainTypedArray(R.array.btn_ripple_enable_1);
        TypedArray btnColor = getResources().obtainTypedArray(R.array.colorAccent);
        int accentCol = colors.getColor(mColorNumber, getColor(R.color.colorPrimary2));
        int ovalRsrc = resouce.getResourceId(mColorNumber, R.drawable.oval_ripple_ring_1);
        int btnRsrc = btnResource.getResourceId(mColorNumber, R.drawable.btn_ripple_new_1);
        int btnCol = btnColor.getColor(mColorNumber, getColor(R.color.colorPrimary1));
        mAlarmStopBtn.setBackgroundResource(btnRsrc);
        mSnoozeStopBtn.setBackgroundResource(btnRsrc);
        mAlarmClockBackground.setBackgroundResource(ovalRsrc);
        mAlarmStopBtn.setTextColor(btnCol);
        mSnoozeStopBtn.setTextColor(btnCol);
        mStopCountText.setTextColor(accentCol);
        mAlarmClockText.setTextColor(accentCol);
        mAlarmDateText.setTextColor(accentCol);
        mMessageText.setTextColor(accentCol);
        mTimerTitle.setTextColor(accentCol);
    }

    /**
     * Stops everything init started and cancels the notification; because mCommUtil is nulled,
     * init must run again before setClock or the tick can be used.
     */
    private void releaseAll() {
        cancelNotification();
        if (mCommUtil != null) {
            mCommUtil.stopTimer();
        }
        if (mClockAnimation != null) {
            mClockAnimation.cancel();
        }
        if (mMessageAnimation != null) {
            mMessageAnimation.cancel();
        }
        mCommUtil = null;
        mClockAnimation = null;
        mMessageAnimation = null;
    }

    /**
     * Reverts what screenOn set, so the window no longer turns the screen on, shows over the lock
     * screen or keeps the screen on.
     */
    private void screenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(false);
        setTurnScreenOn(false);
    }

    private void screenOn() {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On devices reporting the manufacturer OPPO the keyguard dismissal is not requested,
        // though the window still shows over the lock screen.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.equals("OPPO")) return;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Asks the system to dismiss the keyguard; each callback only defers to the default
        // behavior.
        km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissError() {
                super.onDismissError();
            }

            @Override
            public void onDismissSucceeded() {
                super.onDismissSucceeded();
            }

            @Override
            public void onDismissCancelled() {
                super.onDismissCancelled();
            }
        });
    }

    /**
     * Refreshes the date and clock text. Alarms show the current wall-clock time; timers count up
     * one second per call from the alarm row's stored time. The tick calls this every 1 s, so a
     * loaded value of 180000 becomes 181000 one second later, each formatted by convertTimeToStr.
     * Any exception is printed and the texts keep their previous values.
     */
    private void setClock() {
        try {
            Calendar calendar = Calendar.getInstance();
            String dateFormat = getString(R.string.format_month_moth_day_week_1);
            SimpleDateFormat simpleDate = new SimpleDateFormat(dateFormat);
            String date = simpleDate.format(calendar.getTime());
            String timeFormat = null;
            String time = null;
            if (INTENT_ACTION_ALARM_RING.equals(mAction)) {
                timeFormat = getString(R.string.format_hour_minute_4);
                SimpleDateFormat dateFormatter = new SimpleDateFormat(timeFormat);
                time = dateFormatter.format(calendar.getTime());
            } else {
                if (mTimerMills == 0) {
                    mTimerMills = mCommUtil.convertTimeToValue(mAlarmElement.mAlarmClock);
                } else {
                    mTimerMills = mTimerMills + 1000;
                }
                time = mCommUtil.convertTimeToStr(mTimerMills, true);
            }
            mAlarmClockText.setText(time);
            mAlarmDateText.setText(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every 200 ms tick. Ticks 1–9 press the ripple and release it 50 ms later, giving
     * nine quick flashes; ticks 10–16 leave it idle; tick 17 resets the count and moves to the
     * next radius. A cycle thus lasts 17 ticks, 3.4 s, and the radius is reapplied from the
     * current position on every tick.
     */
    private void startRippleAnimation() {
        TypedArray tArray = getResources().obtainTypedArray(R.array.ring_clock_background_range);
        int range = tArray.getDimensionPixelSize(mRangePosition, 0);
        mAlarmClockRipple.setRadius(range);
        mFlashingCount++;
        if (mFlashingCount <= 9) {
            mAlarmClockRipple.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAlarmClockRipple.setState(new int[]{});
                }
            }, 50);
        } else if (mFlashingCount >= 17) {
            mFlashingCount = 0;
            mRangePosition++;
            if (mRangePosition >= tArray.length()) {
                mRangePosition = 0;
            }
        }
    }

    /**
     * Posts a silent, high-importance alarm notification whose tap reopens this activity with the
     * same action and data URI.
     */
    private void notifyAlarm() {
        // Nothing rings when init found no row.
        if (mIsNotNotify || mAlarmElement == null) return;
        Calendar calendar = Calendar.getInstance();
        String timeFormat = getString(R.string.format_hour_minute_3);
        SimpleDateFormat simpleDate = new SimpleDateFormat(timeFormat);
        String formatTime = simpleDate.format(calendar.getTime());
        Intent i = new Intent();
        i.setClass(mSelf, RingAlarmActivity.class);
        i.setAction(mAction);
        i.setData(mDataUri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 31 a PendingIntent must declare its mutability. The request code is always 0,
        // but the data URI takes part in intent matching, so different alarms keep separate
        // PendingIntents while UPDATE_CURRENT refreshes a matching one.
        int pendingIntentFlag = (Build.VERSION.SDK_INT >= 31) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, pendingIntentFlag);
        StringBuilder titleStr = new StringBuilder();
        titleStr.append(getString(R.string.notification_title_alarm));
        // The title carries the time of posting in brackets after the fixed alarm title.
        titleStr.append("【").append(formatTime).append("】");
        String message = "";
        if (mAlarmElement.mMessage != null) {
            message = mAlarmElement.mMessage;
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
        CommUtil commUtil = new CommUtil(this);
        commUtil.createNotificationChannel(getString(R.string.notification_ch_id_alarm_ring), getString(R.string.notification_ch_name_alarm_ring), NotificationManager.IMPORTANCE_HIGH);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getString(R.string.notification_ch_id_alarm_ring))
                        .setSmallIcon(R.drawable.ic_notification_app)
                        .setContentTitle(titleStr.toString())
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(style)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setSilent(true)
                        .setContentIntent(pendingIntent);
        builder.setContentText(message);
        Notification notification = builder.build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Tag plus alarm id identify this notification, matching cancelNotification; the long id
        // is narrowed to int for both.
        manager.notify(NOTIFICATION_TAG_RINGTONE, (int) mAlarmId, notification);
    }

    private void cancelNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.cancel(NOTIFICATION_TAG_RINGTONE, (int) mAlarmId);
    }

    /**
     * Delays finish so the blink animation can play; mIsNotNotify is set first, so the onPause
     * triggered by finish posts nothing. The Handler binds to the calling thread's looper, the
     * main thread when reached from a click.
     */
    private void finishSelf(long mills) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsNotNotify = true;
                finish();
            }
        }, mills);
    }

    /**
     * Reads the palette index chosen in settings; the theme and every color lookup here use it.
     */
    private void setColorNumber() {
        AlarmSharedPreferences sharedPref = new AlarmSharedPreferences(this);
        mColorNumber = sharedPref.getColorNumber();
    }

    /**
     * Sends an explicit broadcast to AlarmReceiver carrying the alarm id; the action selects alarm
     * stop, timer stop or snooze.
     */
    private void sendStopAlarmSound(long alarmId, String action) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra(INTENT_EXTRA_ID, alarmId);
        sendBroadcast(intent);
    }
}
