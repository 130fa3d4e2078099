/*
 * Robolectric tests of the timer tab. Each test first opens the tab with timerTab, then startTimer
 * sets the three NumberPickers and presses start. The row is stored in the database, read back
 * through timers, and run by TimerService, which AppHost exposes as sService. The tests check the
 * countdown in the row and in the foreground notification, pause, resume and reset from the row
 * icons, deletion by swipe, the message, ringing at zero through RingTest's helpers, and that the
 * timer keeps running while the app is paused. control finds the first row's TimerControl by its
 * row id.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.NumberPicker;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.service.TimerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnebex.com.alarmtimer.AlarmTabTest.row;
import static zalnebex.com.alarmtimer.AlarmTabTest.text;

@RunWith(RobolectricTestRunner.class)
public class TimerTabTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aTimerIsStoredStartedAndCountsDownInItsRowAndNotification() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 1, 5);
        List<AlarmElement> timers = timers(activity);
        assertEquals(1, timers.size());
        // 0 h, 1 min and 5 s are stored as the "HH:mm:ss" text "00:01:05".
        assertEquals("00:01:05", timers.get(0).mAlarmClock);
        AppHost.advance(3000);
        String left = text(row(activity, 0), R.id.item_clock_text);
        // After about 3 s of a 65 s timer, the row must show somewhere from 1:00 to 1:03, which
        // leaves room for the start delay and for rounding.
        assertTrue(left, left.matches("1:0[0-3]"));
        Notification notification = shadowOf(AppHost.sService).getLastForegroundNotification();
        // The foreground notification's title shows the same text as the row.
        assertEquals(left, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void zeroTimeStartsNothing() throws Exception {
        Activity activity = timerTab();
        // With all three pickers at 0 nothing is stored; startTimer's wait loop is skipped for a
        // zero time.
        startTimer(activity, 0, 0, 0);
        assertTrue(timers(activity).isEmpty());
        assertTrue(activity.findViewById(R.id.alarm_data_nothing).isShown());
    }

    @Test
    public void aTimerPausesResumesAndResetsFromItsRow() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 1, 0);
        // The clock icon toggles between pause and resume; while paused, the row text stays the
        // same over 3 s.
        row(activity, 0).findViewById(R.id.item_clock_icon).performClick();
        String paused = text(row(activity, 0), R.id.item_clock_text);
        AppHost.advance(3000);
        assertEquals(paused, text(row(activity, 0), R.id.item_clock_text));
        assertEquals(2, control(activity).mExeState);
        row(activity, 0).findViewById(R.id.item_clock_icon).performClick();
        AppHost.advance(3000);
        assertEquals(1, control(activity).mExeState);
        // The timer started at 60,000 ms and was paused at once. After resuming, more than 2 s
        // must come off it in the 3 s that pass.
        assertTrue(control(activity).mMillsCurrent < 58_000);
        row(activity, 0).findViewById(R.id.item_reset_icon).performClick();
        AppHost.advance(500);
        assertEquals(0, control(activity).mExeState);
        // Reset stops the timer and shows its full time again.
        assertEquals("1:00", text(row(activity, 0), R.id.item_clock_text));
    }

    @Test
    public void aStoppedTimerIsDeletedBySwipeButARunningOneStays() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 1, 0);
        AlarmTabTest.swipeRight(activity, 0);
        AppHost.advance(9000);
        // A running timer survives the swipe. The wait is the same as in the stopped case below,
        // so only the timer state differs.
        assertEquals(1, timers(activity).size());
        row(activity, 0).findViewById(R.id.item_reset_icon).performClick();
        AppHost.advance(500);
        AlarmTabTest.swipeRight(activity, 0);
        AppHost.advance(9000);
        assertTrue(timers(activity).isEmpty());
    }

    @Test
    public void aTimersMessageIsStored() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 1, 0);
        row(activity, 0).findViewById(R.id.item_message_btn).performClick();
        AlarmTabTest.enter("Tea");
        assertEquals("Tea", timers(activity).get(0).mMessage);
    }

    @Test
    public void atZeroTheTimerRingsAndItsStopNotificationOpensTheTimer() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 0, 5);
        long id = timers(activity).get(0).mId;
        AppHost.advance(6000);
        Notification ringing = RingTest.notification("NOTIFICATION_TAG_SERVICE");
        // A ringing timer's notification has one action, where an alarm's has two.
        assertEquals(1, ringing.actions.length);
        assertTrue(AppHost.playing() != null);
        Activity screen = RingTest.openRingScreen();
        assertEquals("Timer", text(screen.getWindow().getDecorView(), R.id.ring_title));
        screen.findViewById(R.id.alarm_stop_btn).performClick();
        AppHost.advance(1500);
        assertTrue(screen.isFinishing());
        assertEquals(null, AppHost.playing());
        Notification stopped = RingTest.notification("NOTIFICATION_TAG_RINGTONE_FINISH");
        assertEquals("The timer stopped.", RingTest.text(stopped));
        // The stop notification opens AlarmActivity with ACTION_TIMER and the timer's row id,
        // which brings up the timer tab with that row.
        stopped.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("zalnebex.com.alarmtimer.ACTION_TIMER", open.getAction());
        assertEquals(id, open.getLongExtra("INTENT_EXTRA_ID", -1));
        Activity reopened = AppHost.start(AlarmActivity.class, open);
        AppHost.advance(1000);
        BottomNavigationView navigation = reopened.findViewById(R.id.bottom_nav_view);
        assertEquals(R.id.navigation_timer, navigation.getSelectedItemId());
        assertTrue(row(reopened, 0).findViewById(R.id.item_alarm_ringtone).isShown());
    }

    @Test
    public void aTimerLeftRingingReopensAsATimerAndItsRingNotificationGoesWithTheSound() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 0, 5);
        AppHost.advance(6000);
        RingTest.notification("NOTIFICATION_TAG_SERVICE").fullScreenIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The ring screen is paused but not stopped, which posts the NOTIFICATION_TAG_RINGTONE
        // notification for returning to it, with the timer ring action.
        Robolectric.buildActivity(RingAlarmActivity.class, intent).setup().pause();
        Intent reopen = shadowOf(RingTest.notification("NOTIFICATION_TAG_RINGTONE").contentIntent).getSavedIntent();
        assertEquals("zalnebex.com.alarmtimer.ACTION_TIMER_RING", reopen.getAction());
        // When the sound ends by itself, the ringing notification goes away and the finish
        // notification says the timer stopped.
        AppHost.advance(305_000);
        assertEquals(null, AppHost.playing());
        assertEquals(null, RingTest.notificationOrNull("NOTIFICATION_TAG_SERVICE"));
        assertEquals("The timer stopped.", RingTest.text(RingTest.notification("NOTIFICATION_TAG_RINGTONE_FINISH")));
    }

    @Test
    public void aTimerKeepsRunningWhileTheAppIsLeft() throws Exception {
        Activity activity = timerTab();
        startTimer(activity, 0, 1, 0);
        AppHost.pause();
        // While the app is paused a wake lock is held, so the timer keeps counting; resuming lets
        // go of it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHost.advance(10_000);
        AppHost.resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        long left = control(activity).mMillsCurrent;
        // Of 60 s, at least 10 s must have gone; the lower bound of 45,000 leaves room for the
        // time startTimer advanced before the pause.
        assertTrue(String.valueOf(left), left > 45_000 && left <= 50_000);
    }

    static TimerService.TimerControl control(Activity activity) {
        // Looks up the first timer row's id in the running service; this needs a timer started
        // through startTimer.
        return AppHost.sService.getTimerControl(timers(activity).get(0).mId);
    }

    /**
     * Launches the app, allows its permissions and switches to the timer tab, giving it 500 ms to
     * load its list.
     */
    static Activity timerTab() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.allowRequestedPermissions(activity);
        activity.findViewById(R.id.navigation_timer).performClick();
        AppHost.advance(500);
        return activity;
    }

    static void startTimer(Activity activity, int hours, int minutes, int seconds) throws Exception {
        ((NumberPicker) activity.findViewById(R.id.time_number_1)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.time_number_2)).setValue(minutes);
        ((NumberPicker) activity.findViewById(R.id.time_number_3)).setValue(seconds);
        // The pickers hold hours, minutes and seconds in that order.
        activity.findViewById(R.id.time_start_btn).performClick();
        AppHost.advance(600);
        // The row starts its timer half a second after the list has been read again.
        for (int wait = 0; wait < 20 && AppHost.sService.getTimerStartAlarmId() == TimerService.TIMER_START_ID_NON
                && hours + minutes + seconds > 0; wait++) {
            // The loop waits at most 20 × 100 ms = 2 s more, and stops as soon as the service
            // reports a started timer.
            AppHost.advance(100);
        }
    }

    static List<AlarmElement> timers(Activity activity) {
        // These are the arguments this test uses to read the timer rows.
        return AlarmDatabaseHelper.getInstance(activity).queryAlarmList(-1, 1, null);
    }
}
