/*
 * Robolectric tests of AlarmSet.getNextAlarm for repeat types 0 to 4 and for a snooze, with each
 * expected time worked out from the current clock. The alarm helper builds an AlarmElement from a
 * repeat type, a clock string and dates, and nextTime turns the result into milliseconds. Expected
 * values come from AlarmTabTest's next and nextDay, so both files agree on what "the next 07:00"
 * means. Results depend on the wall clock at run time.
 */
package zalnebex.com.alarmtimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.util.AlarmSet;

import static org.junit.Assert.assertEquals;
import static zalnebex.com.alarmtimer.AlarmTabTest.next;
import static zalnebex.com.alarmtimer.AlarmTabTest.nextDay;

/** AlarmSet's next time for each repeat kind, relative to now. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {
    private final AlarmSet mAlarmSet = new AlarmSet(RuntimeEnvironment.getApplication());
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Each date is wrapped in its own DayData, in argument order.
     */
    private static AlarmElement alarm(int repeatType, String clock, Calendar... dates) {
        AlarmElement alarm = new AlarmElement();
        alarm.mRepeatType = repeatType;
        alarm.mAlarmClock = clock;
        alarm.mDateList = new ArrayList<>();
        for (Calendar date : dates) {
            DayData day = new DayData();
            day.mCalendar = date;
            alarm.mDateList.add(day);
        }
        return alarm;
    }

    /**
     * Keeps the current time of day and only moves the date.
     */
    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private long nextTime(AlarmElement alarm) {
        // false asks for the alarm time rather than a snooze; a null result becomes -1 so that "no
        // next time" can be asserted.
        Calendar next = mAlarmSet.getNextAlarm(alarm, false);
        return next == null ? -1 : next.getTimeInMillis();
    }

    @Test
    public void aTimeOfDayThatHasComeMovesToTomorrowAndWeekdaysToTheNextChosenDay() {
        Calendar now = Calendar.getInstance();
        // The clock equals the current second, so the expected time is tomorrow at that second
        // with milliseconds zeroed: a time equal to now counts as already passed.
        String clock = String.format("%02d:%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), nextTime(alarm(0, clock)));

        AlarmElement weekly = alarm(1, "07:00:00");
        // Weekday bits start at Sunday: DAY_OF_WEEK 1 to 7 maps to bits 0 to 6, so for example a
        // Wednesday (4) gives 1 << 3 = 8.
        weekly.mWeek = 1 << (daysFromNow(3).get(Calendar.DAY_OF_WEEK) - 1);
        assertEquals(nextDay(7, 0, day -> day.get(Calendar.DAY_OF_WEEK) == daysFromNow(3).get(Calendar.DAY_OF_WEEK)),
                nextTime(weekly));
    }

    @Test
    public void chosenDatesTakeTheFirstToComeAndNoneWhenAllHavePassed() {
        // Of the dates -3, +2 and +5 days from now, the past one is skipped and +2 is the first to
        // come.
        assertEquals(nextDay(7, 0, day -> day.get(Calendar.DAY_OF_YEAR) == daysFromNow(2).get(Calendar.DAY_OF_YEAR)),
                nextTime(alarm(3, "07:00:00", daysFromNow(-3), daysFromNow(2), daysFromNow(5))));
        assertEquals(-1, nextTime(alarm(3, "07:00:00", daysFromNow(-3), daysFromNow(-1))));
    }

    @Test
    public void excludedDatesAreSkippedWeekAfterWeek() {
        // Type 2 repeats on one weekday, two days ahead, with dates +2 and +9 excluded. Those are
        // that weekday this week and next week, so the alarm lands on +16; once the list is
        // cleared it lands on +2.
        AlarmElement alarm = alarm(2, "07:00:00", daysFromNow(2), daysFromNow(9));
        alarm.mWeek = 1 << (daysFromNow(2).get(Calendar.DAY_OF_WEEK) - 1);
        assertEquals(nextDay(7, 0, day -> day.get(Calendar.DAY_OF_YEAR) == daysFromNow(16).get(Calendar.DAY_OF_YEAR)),
                nextTime(alarm));
        alarm.mDateList.clear();
        assertEquals(nextDay(7, 0, day -> day.get(Calendar.DAY_OF_YEAR) == daysFromNow(2).get(Calendar.DAY_OF_YEAR)),
                nextTime(alarm));
    }

    @Test
    public void aMonthlyDayThatHasPassedMovesToNextMonth() {
        // Midnight on the first of this month has already passed, so the expected time is midnight
        // on the first of next month.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar expected = (Calendar) first.clone();
        expected.add(Calendar.MONTH, 1);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), nextTime(alarm(4, "00:00:00", first)));
    }

    @Test
    public void aSnoozeRingsIntervalTimesCountMinutesAfterTheAlarmTime() {
        // Interval 5 times counter 2 adds 10 minutes to 07:00, giving 07:10 today, whether or not
        // 07:00 has passed.
        AlarmElement alarm = alarm(0, "07:00:00");
        alarm.mSnoozeInterval = 5;
        alarm.mSnoozeCounter = 2;
        Calendar snooze = mAlarmSet.getNextAlarm(alarm, true);
        assertEquals(7, snooze.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, snooze.get(Calendar.MINUTE));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), snooze.get(Calendar.DAY_OF_YEAR));
    }
}
