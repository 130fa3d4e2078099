/*
 * Feeds a ViewPager one MiniCalendarPageFragment per month. Page 0 is the current month and page n
 * is n months later. getCalendar maps a page to the first day of its month, and getPosition maps a
 * date back to its page. With the month repeat type, the pager shows a single fixed page instead.
 */
package zalnebex.com.alarmtimer.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.fragment.MiniCalendarPageFragment;
import zalnebex.com.alarmtimer.fragment.MiniCalendarlDialogFragment;

import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;
import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_NONE;

public class MiniCalendarAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = MiniCalendarAdapter.class.getName();
    private final static boolean DBG = false;

    public static final int MAX_PAGE_NUM = 1000;
    private int mRepeatType = REPEATE_TYPE_NONE;

    private MiniCalendarlDialogFragment mMiniCalendarlDialogFragment;

    public void setRepeatType(int type) { mRepeatType = type; }
    public int getRepeatType() { return mRepeatType; }

    public MiniCalendarAdapter(FragmentManager fm, MiniCalendarlDialogFragment fragment) {
        super(fm);
        mMiniCalendarlDialogFragment = fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return MiniCalendarPageFragment.newInstance(getCalendar(position), mMiniCalendarlDialogFragment);
    }

    @Override
    public int getCount() {
        // Month repeat mode has one page; otherwise there are MAX_PAGE_NUM pages running forward
        // from the current month.
        return (mRepeatType == REPEATE_TYPE_MONTH) ? 1 : MAX_PAGE_NUM;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar calendar = getCalendar(position);
        // Formats the month with a pattern string resource taken from the dialog fragment's
        // activity. The fragment must therefore be attached when titles are requested.
        return new SimpleDateFormat(mMiniCalendarlDialogFragment.getActivity().getResources().getString(R.string.format_year_month_1)).format(calendar.getTime());
    }

    // position 에 해당하는 Fragment 를 리턴하는 메소드
    public MiniCalendarPageFragment findFragmentByPosition(ViewPager vp, int position) {
        // instantiateItem hands back the fragment the adapter holds for that position, creating it
        // through getItem when needed.
        return (MiniCalendarPageFragment)instantiateItem(vp, position);
    }

    public Calendar getCalendar(int position) {
        Calendar calendar = Calendar.getInstance();

        if (mRepeatType == REPEATE_TYPE_MONTH) {
            calendar.set(2021,7,1);
            return calendar;
        }

        // Moving to day 1 first stops a date such as the 31st from spilling into the following
        // month when the month changes. The MONTH value is then allowed to pass 11: for example,
        // month index 10 plus position 3 gives 13, which the lenient default Calendar normalizes
        // to the next year's month index 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + position);

        return calendar;
    }

    public int getPosition(Calendar cal) {
        if (cal == null) return 0;

        int position = 0;
        Calendar today = Calendar.getInstance();
        cal = (Calendar)cal.clone();

        // Time-of-day fields are cleared on both calendars and both are set to day 1. This way
        // before() compares only year and month.
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.HOUR);
        today.clear(Calendar.AM_PM);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        today.set(Calendar.DAY_OF_MONTH, 1);

        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // Counts months forward from the current month until it reaches cal. For example, today in
        // March and cal in May gives 2, matching getCalendar(2). A cal in the current or an
        // earlier month yields 0.
        while(today.before(cal)) {
            today.add(Calendar.MONTH, 1);
            position++;
        }

        return position;
    }
}
