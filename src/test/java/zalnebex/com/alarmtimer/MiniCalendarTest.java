/*
 * Builds a month view off screen at a fixed size, draws it, and taps chosen pixels to see which
 * day, if any, the listener reports and the view adds to its selection. Rows are weeks of seven
 * starting on Sunday, so a tap at x, y hits cell (y - 50) / 100 * 7 + x / 100. The day in that
 * cell is the cell number minus the lead plus one.
 */
package zalnebex.com.alarmtimer;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.view.MiniCalendarView;
import zalnebex.com.alarmtimer.widget.MiniCalendarAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The month view of the date dialog, 700 x 650 px: a 50 px head, then cells of 100 x 100 px. */
@RunWith(RobolectricTestRunner.class)
public class MiniCalendarTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<DayData> mChosen = new ArrayList<>();

    private MiniCalendarView calendar(boolean selectable, Calendar month, DayData... selected) {
        MiniCalendarView view = selectable
                ? new MiniCalendarView(mApp, Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.dateSelectDrawable, "@drawable/calendar_day_select").build())
                : new MiniCalendarView(mApp);
        // List.of is unmodifiable; the ArrayList lets the selection grow when a day is tapped.
        view.setSelectDays(new ArrayList<>(List.of(selected)));
        view.setOnClickListener((day, isSelected) -> { if (isSelected) mChosen.add(day); });
        view.layout(0, 0, 700, 650);
        show(view, month);
        return view;
    }

    private static void show(MiniCalendarView view, Calendar month) {
        view.setTitle(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, null);
        view.draw(new Canvas(Bitmap.createBitmap(700, 650, Bitmap.Config.ARGB_8888)));
    }

    private static void tap(MiniCalendarView view, float downX, float upX, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up are 50 ms apart at the same y, while x may differ between them.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, downX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, upX, y, 0));
    }

    /** The first of the month that is months away from this one. */
    private static Calendar month(int months) {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, months);
        return month;
    }

    private static DayData day(Calendar month, int dayOfMonth) {
        DayData day = new DayData();
        day.mCalendar = (Calendar) month.clone();
        day.mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }

    /** Cells before the 1st in the first row. */
    private static int lead(Calendar month) {
        // Sunday is 1 in Calendar, so a month starting on Sunday has no lead cells and one
        // starting on Saturday has six.
        return month.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Test
    public void aViewWithoutSelectionDrawsAndPastDaysCannotBeChosen() {
        // This view has no select drawable and one selected day in the shown month; it only has to
        // draw without throwing.
        calendar(false, month(12), day(month(12), 10));

        Calendar past = month(-2);
        MiniCalendarView view = calendar(true, past);
        // x 350, y 300 hits column 3 of row 2, a day two months back, so the tap selects nothing.
        tap(view, 350, 350, 300);
        assertTrue(mChosen.isEmpty());
        assertTrue(view.getSelectDays().isEmpty());
    }

    @Test
    public void aTapIsTakenAtTheRightEdgeAndBesideTheSameDayOfAnotherMonth() {
        Calendar month = month(12);
        // Row 2, Saturday: always inside the month.
        int saturday = 2 * 7 + 6 - lead(month) + 1;
        // Example: a month starting on Tuesday has lead 2, so the day is 14 + 6 - 2 + 1 = 19. The
        // already selected day is that date a month later.
        MiniCalendarView view = calendar(true, month, day(month(13), saturday));
        // The up event at x 703 falls 3 px past the 700 px width, yet it still counts as a tap on
        // column 6.
        tap(view, 698, 703, 300);
        assertEquals(1, mChosen.size());
        assertEquals(saturday, mChosen.get(0).mCalendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(month.get(Calendar.MONTH), mChosen.get(0).mCalendar.get(Calendar.MONTH));
        assertEquals(2, view.getSelectDays().size());
    }

    @Test
    public void aRowWithNoNextMonthDaysTakesTapsAfterAMonthThatHadThem() {
        Calendar shortRow = null;
        Calendar fullRow = null;
        // Scans forward from next month for one month whose days fill cell 34 and one whose cell
        // 34 holds a day of the month after.
        for (int months = 1; shortRow == null || fullRow == null; months++) {
            Calendar month = month(months);
            boolean full = lead(month) + month.getActualMaximum(Calendar.DAY_OF_MONTH) >= 35;
            if (full && fullRow == null) fullRow = month;
            if (!full && shortRow == null) shortRow = month;
        }
        MiniCalendarView view = calendar(true, shortRow);
        show(view, fullRow);
        // x 650, y 500 hits row 4, column 6, which is cell 34; with lead 5 that is day 30.
        tap(view, 650, 650, 500);
        assertEquals(1, mChosen.size());
        assertEquals(34 - lead(fullRow) + 1, mChosen.get(0).mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /** A date of this month, late in the day, is on the first page while the clock reads before noon. */
    @Test
    public void aDateIsOnItsMonthsPageWhateverItsHour() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Picks the GMT offset that makes local time about 06:00. For example, 20:00 UTC gives
            // +10, and 17:00 UTC gives 13, which becomes -11; 23:00 that day is then still today
            // and PM.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            int offset = Math.floorMod(6 - utcHour, 24);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
            Calendar evening = Calendar.getInstance();
            evening.set(Calendar.HOUR_OF_DAY, 23);
            assertEquals(Calendar.PM, evening.get(Calendar.AM_PM));
            // The first page must hold this date whatever its hour.
            assertEquals(0, new MiniCalendarAdapter(null, null).getPosition(evening));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
