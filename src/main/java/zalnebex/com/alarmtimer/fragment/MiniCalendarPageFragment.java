/*
 * One month page of the mini calendar dialog. It shows the page's month, marks the days of that
 * month found in the dialog's selection list, and adds or removes days in that list as the user
 * taps them. Because every page edits the same list owned by the dialog, selections made on one
 * page are seen by the others and by the dialog. The page's calendar is saved with its state;
 * after re-creation the dialog is taken from the parent fragment, so the page must be hosted as a
 * child of that dialog.
 */
package zalnebex.com.alarmtimer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.view.MiniCalendarView;

import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;

public class MiniCalendarPageFragment extends Fragment {
    public static final String ARG_CALENDAR_ID = "ARG_CALENDAR_ID";

    private static final String TAG = "zalnebex.com.alarmtimer.fragment.MiniCalendarPageFragment";

    private static final boolean DBG = false;

    private Calendar mCalendar;

    private MiniCalendarView mMiniCalendarView;

    // ミニカレンダーダイアログ
    private MiniCalendarlDialogFragment mMiniCalendarlDialogFragment;

    public MiniCalendarView getMiniCalendarView() { return mMiniCalendarView; }

    /** For the system, which re-creates a page after a configuration change; onCreate restores it. */
    public MiniCalendarPageFragment() {
    }

    /**
     * The calendar and dialog are held in fields, and every page reads the dialog for repeat type
     * and selections. The calendar is saved with the page's state.
     */
    public MiniCalendarPageFragment(Calendar calendar, MiniCalendarlDialogFragment dialogFragment) {
        mCalendar = calendar;
        mMiniCalendarlDialogFragment = dialogFragment;
    }

    /**
     * Any page built through this method keeps direct references to the given calendar and dialog.
     */
    public static MiniCalendarPageFragment newInstance(Calendar calendar, MiniCalendarlDialogFragment dialogFragment) {
        MiniCalendarPageFragment fragment = new MiniCalendarPageFragment(calendar, dialogFragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the no-argument constructor leaves both fields null, so both are restored
        // here before onCreateView reads them.
        if (savedInstanceState != null) {
            mCalendar = (Calendar) savedInstanceState.getSerializable(ARG_CALENDAR_ID);
            mMiniCalendarlDialogFragment = (MiniCalendarlDialogFragment) getParentFragment();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_CALENDAR_ID, mCalendar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_calendar, container, false);
        mMiniCalendarView = (MiniCalendarView)view.findViewById(R.id.mini_calendar);

        // Only year and month of the calendar are used; the view is always titled from day 1.
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);

        mMiniCalendarView.setTitle(year, month, 1, null);
        mMiniCalendarView.setRepeatType(mMiniCalendarlDialogFragment.getRepeatType());

        TextView currentMonthView = (TextView) view.findViewById(R.id.current_month);
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_year_month_1));
        String currentMonth = sdf.format(mCalendar.getTime());

        // 毎月に服の日は表示しない
        if (mMiniCalendarlDialogFragment.getRepeatType() == REPEATE_TYPE_MONTH) {
            currentMonthView.setVisibility(View.GONE);
        } else {
            currentMonthView.setText(currentMonth);
        }

        ArrayList<DayData> selectedDays = mMiniCalendarlDialogFragment.getSelectDays();

        // Only days whose year and month match this page are passed to the view; a null selection
        // list gives an empty one. This filtered list is a new list, so taps below update the
        // dialog's list, not this one.
        ArrayList<DayData> selectedThisMonthDays = new ArrayList<>();
        if (selectedDays != null) {
            for (int i = 0; i < selectedDays.size(); i++) {
                if (year == selectedDays.get(i).mCalendar.get(Calendar.YEAR) && month == selectedDays.get(i).mCalendar.get(Calendar.MONTH)) {
                    selectedThisMonthDays.add(selectedDays.get(i));
                }
            }
        }

        mMiniCalendarView.setSelectDays(selectedThisMonthDays);

        mMiniCalendarView.setOnClickListener(new MiniCalendarView.onClickListener() {
            @Override
            public void onClick(DayData dayData, boolean isSelected) {

                ArrayList<DayData> selectedDays = mMiniCalendarlDialogFragment.getSelectDays();
                if (isSelected) {
                    // The tapped day is appended to the dialog's list, with no check for a
                    // duplicate.
                    selectedDays.add(dayData);
                } else {
                    // Days are matched by date, month and year, ignoring time, and only the first
                    // match is removed.
                    for (int i = 0; i < selectedDays.size(); i++) {
                        if ((selectedDays.get(i).mCalendar.get(Calendar.DATE) == dayData.mCalendar.get(Calendar.DATE))
                                && (selectedDays.get(i).mCalendar.get(Calendar.MONTH) == dayData.mCalendar.get(Calendar.MONTH))
                                && (selectedDays.get(i).mCalendar.get(Calendar.YEAR) == dayData.mCalendar.get(Calendar.YEAR))) {

                            selectedDays.remove(i);
                            break;
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
