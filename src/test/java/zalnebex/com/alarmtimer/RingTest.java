/*
 * Robolectric tests that take an alarm from its scheduled PendingIntent through ringing to stop or
 * snooze. They check the notifications, the ring screen, playback, vibration, the stored alarm row
 * and what is left in AlarmManager. Most tests begin with ring(), which launches the app through
 * AppHost, adds an alarm with the message "Wake up" and fires it. openRingScreen follows the
 * ringing notification's full-screen intent into RingAlarmActivity. AppHost moves time forward
 * (advance, settle) and exposes the current player. AlarmTabTest's helpers do the list edits and
 * the schedule queries.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.receive.AlarmReceiver;
import zalnebex.com.alarmtimer.util.ProviderUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnebex.com.alarmtimer.AlarmTabTest.addAlarm;
import static zalnebex.com.alarmtimer.AlarmTabTest.alarms;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    /**
     * JUnit needs the rule as a public field; the static AppHost helpers used below depend on the
     * state this rule sets up for each test.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void anAlarmRingsWithItsNotificationSoundAndVibration() throws Exception {
        Activity activity = ring();
        Notification ringing = notification("NOTIFICATION_TAG_SERVICE");
        // The order matters: Stop is at index 0 and Snooze at index 1, and later tests send
        // actions[0] to stop and actions[1] to snooze.
        assertEquals(2, ringing.actions.length);
        assertEquals("Stop", ringing.actions[0].title.toString());
        assertEquals("Snooze", ringing.actions[1].title.toString());
        Intent ringScreen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(RingAlarmActivity.class.getName(), ringScreen.getComponent().getClassName());
        // The fragment is the alarm's row id, 1 for the first row added to a fresh database; the
        // test near the end uses #99 for a row that does not exist.
        assertEquals("alarm://zalnebex.com.alarmtimer/ringtone1#1", ringScreen.getData().toString());
        // The player must be playing the ringtone URI stored on the alarm row, not some fixed
        // sound.
        assertEquals(alarms(activity).get(0).mRingtoneSoundUri, AppHost.playing().getSourceUri());
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void theRingScreenStopsAfterTheSetNumberOfTaps() throws Exception {
        Activity activity = ring();
        // The time is read before and after opening the screen, so the clock check still passes if
        // the minute changes in between.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        Activity screen = openRingScreen();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals("Wake up", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Alarm", ((TextView) screen.findViewById(R.id.ring_title)).getText().toString());
        String clock = ((TextView) screen.findViewById(R.id.clock_text)).getText().toString();
        assertTrue(clock, clock.equals(before) || clock.equals(after));
        assertEquals(new SimpleDateFormat("EEE, MMMM d").format(new Date()), ((TextView) screen.findViewById(R.id.date_text)).getText().toString());
        TextView counter = screen.findViewById(R.id.alarm_counter_text);
        screen.findViewById(R.id.alarm_stop_btn).performClick();
        // Three taps are needed: the counter reads "2 more taps" after the first and "1 more taps"
        // after the second, and only the third one stops the alarm.
        assertEquals("2 more taps", counter.getText().toString());
        screen.findViewById(R.id.alarm_stop_btn).performClick();
        assertEquals("1 more taps", counter.getText().toString());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.alarm_stop_btn).performClick();
        // The stop takes effect after a delay, so time is moved 1.5 s before the screen, sound and
        // notifications are checked.
        AppHost.advance(1500);
        assertTrue(screen.isFinishing());
        assertNull(AppHost.playing());
        assertNull(notificationOrNull("NOTIFICATION_TAG_SERVICE"));
        assertEquals("The alarm stopped.\n【Wake up】", text(notification("NOTIFICATION_TAG_RINGTONE_FINISH")));
        AlarmElement alarm = alarms(activity).get(0);
        // A one-shot alarm is switched off when stopped, and no AlarmManager entry is left for it.
        assertFalse(alarm.mAlarmFlg);
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theNotificationsSnoozeClosesTheRingScreenAndRingsAgainAfterTheInterval() throws Exception {
        Activity activity = ring();
        Activity screen = openRingScreen();
        // Snooze is sent from the notification while the ring screen is open; settle delivers it
        // before time moves, so the screen is already finishing.
        notification("NOTIFICATION_TAG_SERVICE").actions[1].actionIntent.send();
        AppHost.settle();
        assertTrue(screen.isFinishing());
        AppHost.advance(1500);
        assertNull(AppHost.playing());
        AlarmElement alarm = alarms(activity).get(0);
        assertEquals(1, alarm.mSnoozeCounter);
        // Worked example: a stored alarm of "06:59:00" gives an expected snooze at 07:09:00 today,
        // ten minutes later, to the millisecond.
        Calendar snooze = clock(alarm.mAlarmClock);
        snooze.add(Calendar.MINUTE, 10);
        assertEquals(snooze.getTimeInMillis(), AlarmTabTest.nextScheduled(activity));
        assertTrue(text(notification("NOTIFICATION_TAG_RINGTONE_FINISH")).startsWith("The alarm is snoozed.\nNext: "));
    }

    @Test
    public void aSnoozeWithNoSnoozesLeftStopsInstead() throws Exception {
        Activity activity = ring();
        // The row's snooze-number dialog is set with choice 1 and the value "1"; after that the
        // first snooze is still taken, and the counter reads 1.
        AlarmTabTest.row(activity, 0).findViewById(R.id.item_snooze_num_btn).performClick();
        AlarmTabTest.choose(1);
        AlarmTabTest.enter("1");
        notification("NOTIFICATION_TAG_SERVICE").actions[1].actionIntent.send();
        AppHost.advance(1500);
        assertEquals(1, alarms(activity).get(0).mSnoozeCounter);
        // This fires the snooze that the first Snooze scheduled, so the alarm rings a second time.
        shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        AppHost.advance(1000);
        Activity screen = openRingScreen();
        TextView counter = screen.findViewById(R.id.alarm_counter_text);
        // While snoozed, the stop button needs five taps: the first four show 4, 3, 2 and 1 more
        // taps, and the fifth one acts.
        for (int tap = 4; tap > 0; tap--) {
            screen.findViewById(R.id.snooze_stop_btn).performClick();
            assertEquals(tap + " more taps", counter.getText().toString());
        }
        screen.findViewById(R.id.snooze_stop_btn).performClick();
        AppHost.advance(1500);
        AlarmElement alarm = alarms(activity).get(0);
        // Because no snoozes are left, the fifth tap stops the alarm instead: the counter goes
        // back to 0 and the alarm is switched off.
        assertEquals(0, alarm.mSnoozeCounter);
        assertFalse(alarm.mAlarmFlg);
        assertTrue(text(notification("NOTIFICATION_TAG_RINGTONE_FINISH")).startsWith("The alarm stopped."));
    }

    @Test
    public void stoppingARepeatingAlarmSchedulesItsNextTime() throws Exception {
        Activity activity = ring();
        // These steps open the row's date setting, pick choice 1 and confirm it with the dialog's
        // other button, which makes this alarm repeat.
        AlarmTabTest.row(activity, 0).findViewById(R.id.item_alarm_date).performClick();
        AlarmTabTest.choose(1);
        AppHost.advance(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_other).performClick();
        AppHost.advance(500);
        notification("NOTIFICATION_TAG_SERVICE").actions[0].actionIntent.send();
        AppHost.advance(1500);
        AlarmElement alarm = alarms(activity).get(0);
        // Unlike a one-shot alarm, a repeating one stays on after Stop and is scheduled at next(h,
        // m), the next time that clock time comes round.
        assertTrue(alarm.mAlarmFlg);
        Calendar time = clock(alarm.mAlarmClock);
        assertEquals(AlarmTabTest.next(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)),
                AlarmTabTest.nextScheduled(activity));
        assertTrue(text(notification("NOTIFICATION_TAG_RINGTONE_FINISH")).startsWith("The alarm stopped.\nNext: "));
    }

    @Test
    public void whenTheSoundEndsByItselfThePlayEndSettingChoosesStopOrSnooze() throws Exception {
        Activity activity = ring();
        // Time is moved far enough that the sound ends by itself. With the stored play-end option
        // the alarm then stops and is switched off.
        AppHost.advance(305_000);
        assertNull(AppHost.playing());
        assertFalse(alarms(activity).get(0).mAlarmFlg);

        SettingElement settings = AlarmDatabaseHelper.getInstance(activity).querySettings();
        // With mPlayEndOpt set to 1, the sound ending by itself snoozes the alarm instead of
        // stopping it.
        settings.mPlayEndOpt = 1;
        new ProviderUtil(activity).updateSettings(settings, null);
        // The alarm was switched off in the first half of the test, so its row switch is turned on
        // again to get a new AlarmManager entry to fire.
        AlarmTabTest.row(activity, 0).findViewById(R.id.item_alarm_onoff).performClick();
        AppHost.advance(500);
        shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        AppHost.advance(305_000);
        assertEquals(1, alarms(activity).get(0).mSnoozeCounter);
        assertTrue(alarms(activity).get(0).mAlarmFlg);
    }

    @Test
    public void twoAlarmsRingingTogetherEachStopOnlyThemselves() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.allowRequestedPermissions(activity);
        addAlarm(activity, 6, 0);
        addAlarm(activity, 6, 0);
        // Both go off in the same moment, before either ring has started.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarm.operation.send();
        }
        AppHost.advance(1000);
        int ringing = 0;
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (!"NOTIFICATION_TAG_SERVICE".equals(posted.getTag())) continue;
            ringing++;
            for (Notification.Action action : posted.getNotification().actions) {
                // Each action's INTENT_EXTRA_ID equals the notification id, so stopping or
                // snoozing from one notification can only reach its own alarm.
                assertEquals(posted.getId(), shadowOf(action.actionIntent).getSavedIntent().getLongExtra("INTENT_EXTRA_ID", -1));
            }
        }
        assertEquals(2, ringing);
    }

    @Test
    public void aRingScreenForARowThatIsGoneShowsNothingAndPostsNothing() throws Exception {
        Activity activity = AppHost.launch();
        // No alarm row with id 99 exists. Running the screen through its whole lifecycle must not
        // post the NOTIFICATION_TAG_RINGTONE notification that a paused ring screen otherwise
        // shows.
        Intent intent = new Intent("zalnebex.com.alarmtimer.ACTION_ALARM_RING", Uri.parse("alarm://zalnebex.com.alarmtimer/ringtone1#99"))
                .setClass(activity, RingAlarmActivity.class);
        Robolectric.buildActivity(RingAlarmActivity.class, intent).setup().pause().stop().destroy();
        assertNull(notificationOrNull("NOTIFICATION_TAG_RINGTONE"));
    }

    @Test
    public void gradualVolumeRisesStepByStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingElement settings = AlarmDatabaseHelper.getInstance(app).querySettings();
        // A nonzero mVolumeUp turns on the gradual volume; settle lets the settings write finish
        // before the alarm rings.
        settings.mVolumeUp = 5;
        new ProviderUtil(app).updateSettings(settings, null);
        AppHost.settle();
        ring();
        float first = AppHost.playing().getLeftVolume();
        // Real time passes here, not only looper time; settle then runs whatever the volume
        // stepping has queued meanwhile.
        Thread.sleep(2500);
        AppHost.settle();
        float later = AppHost.playing().getLeftVolume();
        // The first volume must be below full and must rise later; both values are put in the
        // failure message.
        assertTrue(first + " then " + later, first < 1f && later > first);
    }

    @Test
    public void afterARebootEveryAlarmThatIsOnIsScheduledAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ProviderUtil(app).insertAlarmClock(6, 0, 0, null);
        new ProviderUtil(app).insertAlarmClock(7, 0, 0, null);
        AppHost.settle();
        ContentValues off = new ContentValues();
        off.put("switch_flg", 0);
        // The 07:00 row is switched off directly in the provider; alarm_clock is stored as
        // "HH:mm:ss" text, so the where clause matches that form.
        app.getContentResolver().update(AlarmContract.AlarmTable.CONTENT_URI, off, "alarm_clock = '07:00:00'", null);
        // Sending BOOT_COMPLETED to AlarmReceiver stands for a restart: only the row still
        // switched on, 06:00, must be scheduled, at its next occurrence.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
        AppHost.advance(1000);
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(manager).getScheduledAlarms().size());
        assertEquals(AlarmTabTest.next(6, 0), shadowOf(manager).getNextScheduledAlarm().triggerAtTime);
    }

    /** Adds an alarm with a message at the minute that has just passed, and rings it through
     *  AlarmManager, as at that time. */
    static Activity ring() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.allowRequestedPermissions(activity);
        Calendar time = Calendar.getInstance();
        // The alarm is set to the minute before now, so when its PendingIntent is sent it is as if
        // that time had just come.
        time.add(Calendar.MINUTE, -1);
        addAlarm(activity, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        AlarmTabTest.row(activity, 0).findViewById(R.id.item_message_btn).performClick();
        AlarmTabTest.enter("Wake up");
        shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // One second lets the ring start and post NOTIFICATION_TAG_SERVICE, which every caller
        // looks up next.
        AppHost.advance(1000);
        return activity;
    }

    /**
     * Sends the ringing notification's full-screen intent and builds the activity it asked to
     * start, the way the system would open the ring screen.
     */
    static Activity openRingScreen() throws Exception {
        notification("NOTIFICATION_TAG_SERVICE").fullScreenIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = AppHost.start(RingAlarmActivity.class, intent);
        return screen;
    }

    /**
     * Returns the first active notification with this tag, or null if there is none, so tests can
     * assert that a notification is gone.
     */
    static Notification notificationOrNull(String tag) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (tag.equals(posted.getTag())) return posted.getNotification();
        }
        return null;
    }

    /**
     * Fails with the tag as its message if no notification has it.
     */
    static Notification notification(String tag) {
        Notification notification = notificationOrNull(tag);
        assertNotNull(tag, notification);
        return notification;
    }

    static String text(Notification notification) {
        // Reads the notification body; throws NullPointerException if the notification has no text
        // extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Turns a stored "HH:mm:ss" string into today's date at that time, with milliseconds zeroed so
     * it can be compared exactly with AlarmManager trigger times. For example "06:59:00" gives
     * today at 06:59:00.000. A string without three parts throws.
     */
    static Calendar clock(String hms) {
        String[] parts = hms.split(":");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        today.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        today.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }
}
