/*
 * Plain JUnit checks under Robolectric, without the AppHost rule. They cover CommUtil's parsing
 * and formatting of clock strings and milliseconds, and its repeating timers, which are checked by
 * idling the main looper. They also cover TimerService, built directly by Robolectric: start,
 * pause and stop of a TimerControl, and the wake lock that replaces itself and is released when
 * the service is destroyed.
 */
package zalnebex.com.alarmtimer;

import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.util.CommUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The time conversions and timers of CommUtil, and the timer states and wake locks of TimerService. */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own CommUtil on the
     * application context.
     */
    private final CommUtil mCommUtil = new CommUtil(RuntimeEnvironment.getApplication());

    @Test
    public void clockStringsConvertToFieldsAndMilliseconds() {
        assertArrayEquals(new int[]{7, 30, 5}, CommUtil.convertClockTime("07:30:05"));
        // Parsing stops at the first field that is not a number: the hours stay 7, and that field
        // and the ones after it are 0.
        assertArrayEquals(new int[]{7, 0, 0}, CommUtil.convertClockTime("07:xx:05"));
        // 1 h 30 min gives 5,400,000 ms; a single bad field, or null, gives 0 for the whole value.
        assertEquals(5_400_000, mCommUtil.convertTimeToValue("01:30:00"));
        assertEquals(0, mCommUtil.convertTimeToValue("01:3x:00"));
        assertEquals(0, mCommUtil.convertTimeToValue(null));
    }

    @Test
    public void millisecondsShowAsTheShortestFormThatHoldsThem() {
        // The form depends on the size: 3,725,000 ms is 1 h 2 min 5 s, so hours are shown; 65,000
        // ms drops the hours; 5,999 ms is under a minute and shows only whole seconds. The true
        // flag forces the hours.
        assertEquals("01:02:05", mCommUtil.convertTimeToStr(3_725_000, false));
        assertEquals("01:05", mCommUtil.convertTimeToStr(65_000, false));
        assertEquals("5s", mCommUtil.convertTimeToStr(5_999, false));
        assertEquals("00:01:05", mCommUtil.convertTimeToStr(65_000, true));
        // The countdown rounds to the nearest second: 3,723.4 s shows 1:02:03, and 59.6 s rounds
        // up to 1:00.
        assertEquals("1:02:03", mCommUtil.countDownTimer(3_723_400));
        assertEquals("1:01", mCommUtil.countDownTimer(61_000));
        assertEquals("1:00", mCommUtil.countDownTimer(59_600));
    }

    @Test
    public void onlyARunningTimerPausesAndAStoppedOneGoesBackToItsFullTime() {
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        TimerService.TimerControl timer = new TimerService.TimerControl();
        timer.mAlarmId = 4;
        timer.mMills = 60_000;
        assertEquals(TimerService.TIMER_START_ID_NON, service.getTimerStartAlarmId());
        service.startTimer(timer, null);
        assertEquals(4, service.getTimerStartAlarmId());
        // The states are 1 running, 2 paused and 0 stopped, as the assertions below show.
        assertEquals(1, timer.mExeState);
        service.pauseTimer(4);
        assertEquals(2, timer.mExeState);
        timer.mMillsCurrent = 42_000;
        // Pausing a timer that is already paused leaves it paused and does not resume it; it also
        // stays the started timer.
        service.pauseTimer(4);
        assertEquals(2, timer.mExeState);
        assertEquals(4, service.getTimerStartAlarmId());
        service.stopTimer(4, 0);
        assertEquals(0, timer.mExeState);
        // Stop resets the remaining time from the paused 42,000 back to the full mMills of 60,000
        // and clears the started id.
        assertEquals(60_000, timer.mMillsCurrent);
        assertEquals(TimerService.TIMER_START_ID_NON, service.getTimerStartAlarmId());
    }

    @Test
    public void aScreenWakeLockIsReplacedAndLetGoWithTheService() {
        ServiceController<TimerService> controller = Robolectric.buildService(TimerService.class).create();
        controller.get().setForceWakeLock();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.get().setForceWakeLock();
        // A second call lets go of the first wake lock and holds a new one, so at most one is held
        // at a time.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stoppingOneTimerAndThenAllStopsTheOthersToo() throws Exception {
        // A one-element array, so the lambda can change the count.
        int[] ticks = new int[1];
        mCommUtil.startTimer(0, 50, () -> { });
        mCommUtil.startTimer(0, 50, () -> ticks[0]++);
        // Both timers were started under id 0. After stopTimer(0) and then stopTimer() with no
        // argument, neither may tick: the count read after the first idle must not grow by the
        // second.
        mCommUtil.stopTimer(0);
        mCommUtil.stopTimer();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int stoppedAt = ticks[0];
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stoppedAt, ticks[0]);
    }
}
