/*
 * Shows a dialog with a paged month calendar for picking days, backed by a ViewPager and
 * MiniCalendarAdapter. The adapter receives this fragment, which exposes getRepeatType and
 * getSelectDays, and the same mSelectDays list is saved and restored across re-creation.
 * onCreateView opens the pager at the month of the first day flagged for display and keeps the
 * year and month labels in step with page changes. OK passes CommUtil.SortDayData of the list to
 * OnFixedListener and then dismisses. onDestroyView notifies OnDestoryListener, and the colours
 * come from the index stored in AlarmSharedPreferences.
 */
package zalnebex.com.alarmtimer.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.DayData;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.widget.MiniCalendarAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.REPEATE_TYPE_MONTH;

public class MiniCalendarlDialogFragment extends DialogFragment {
    private static final boolean DBG = false;
    private static final String TAG = MiniCalendarlDialogFragment.class.getName();

    /**
     * 繰り返し区分
     */
    private int mRepeatType;
    /**
     * 日付けVIEWのADVAPTER
     */
    private MiniCalendarAdapter mMiniCalendarAdapter;
    private ViewPager mViewPager;
    private TextView mYearText;
    private TextView mMonthText;
    private View mHeadView;
    private View mBtnRoot;
    private TextView mOkBtn;
    private TextView mCancelBtn;

    /**
     * Holds the object passed to the constructor, not a copy; it stays null until onCreateView
     * swaps in an empty list when none was given.
     */
    private ArrayList<DayData> mSelectDays;

    /**
     * 繰り返し区分を取得
     *
     * @return int:繰り返し区分
     */
    public int getRepeatType() {
        return mRepeatType;
    }

    /**
     * DIALOG破棄イベント用
     */
    private OnDestoryListener mOnDestoryListener;

    /**
     * Called from onDestroyView, so it fires whenever the view is torn down, not only after OK or
     * Cancel.
     */
    public interface OnDestoryListener {
        void onDestory();
    }

    public void setOnDestoryListener(OnDestoryListener onDestoryListener) {
        this.mOnDestoryListener = onDestoryListener;
    }

    /**
     * DIALOGＯＫ選択イベント用
     */
    private OnFixedListener mOnFixedListener;

    /**
     * Receives the result of CommUtil.SortDayData on the selected days, and only when OK is
     * pressed.
     */
    public interface OnFixedListener {
        void onFixed(ArrayList<DayData> days);
    }

    public void setOnFixedListener(OnFixedListener onFixedListener) {
        this.mOnFixedListener = onFixedListener;
    }

    public ArrayList<DayData> getSelectDays() {
        return mSelectDays;
    }

    /**
     * For the system, which re-creates the dialog after a configuration change. onCreate restores
     * the repeat type and the selected days; the listeners are not restored.
     */
    public MiniCalendarlDialogFragment() {
    }

    public MiniCalendarlDialogFragment(int repeatType, ArrayList<DayData> selectDays) {
        this.mRepeatType = repeatType;
        mSelectDays = selectDays;
    }

    /**
     * Nothing goes into the arguments Bundle, so after re-creation the values come back only
     * through onSaveInstanceState.
     */
    public static MiniCalendarlDialogFragment newInstance(int repeatType, ArrayList<DayData> selectDays) {
        MiniCalendarlDialogFragment fragment = new MiniCalendarlDialogFragment(repeatType, selectDays);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only when the system re-creates the fragment; the keys must match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            mRepeatType = savedInstanceState.getInt("REPEAT_TYPE");
            mSelectDays = (ArrayList<DayData>) savedInstanceState.getSerializable("SELECT_DAYS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("REPEAT_TYPE", mRepeatType);
        // A null list is stored as null here, and onCreateView then replaces it with an empty
        // list.
        outState.putSerializable("SELECT_DAYS", mSelectDays);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar, container,false);
        mHeadView = view.findViewById(R.id.dialog_new_edit_calendar_head);
        mMonthText = (TextView) view.findViewById(R.id.daily_cal_month);
        mYearText = (TextView) view.findViewById(R.id.daily_cal_year);

        // 繰り返し区分：毎月
        if(mRepeatType == REPEATE_TYPE_MONTH) {
            mYearText.setVisibility(View.INVISIBLE);
            mMonthText.setText(R.string.repeat_type_month);
        }

        mViewPager = (ViewPager) view.findViewById(R.id.dialog_new_edit_calendar_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the labels in step when the user swipes; the explicit setYearMonth call
                // below covers the first page, even when no page change is reported.
                setYearMonth(position);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        mMiniCalendarAdapter = new MiniCalendarAdapter(getChildFragmentManager(), this);
        mMiniCalendarAdapter.setRepeatType(mRepeatType);
        mViewPager.setAdapter(mMiniCalendarAdapter);

        // The first day with mIsDateDisplay set decides the start page. Example: for [A false, B
        // true in March, C true in May], the pager opens on B's March page; with no such day it
        // opens at 0.
        int beginPosition = 0;
        DayData d = null;
        if(mSelectDays != null) {
            for(int i = 0; i < mSelectDays.size(); ++i) {
                if(mSelectDays.get(i).mIsDateDisplay) {
                    d = mSelectDays.get(i);
                    break;
                }
            }
        } else {
            mSelectDays = new ArrayList<>();
        }

        if(d != null)
            beginPosition = mMiniCalendarAdapter.getPosition(d.mCalendar);

        mViewPager.setCurrentItem(beginPosition);

        setYearMonth(beginPosition);

        // Drops the dialog title bar; this is done before the returned view is placed in the
        // dialog's window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, so the buttons are the intended way out.
        getDialog().setCanceledOnTouchOutside(false);

        mBtnRoot = view.findViewById(R.id.dialog_btn_root);

        mCancelBtn = (TextView) view.findViewById(R.id.dialog_btn_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without calling OnFixedListener.
                dismiss();
            }
        });
        mOkBtn = (TextView) view.findViewById(R.id.dialog_btn_ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, OK only dismisses and the sort is skipped.
                if(mOnFixedListener != null) {
                    ArrayList<DayData> sortArray = CommUtil.SortDayData(mSelectDays);
                    mOnFixedListener.onFixed(sortArray);
                }
                dismiss();
            }
        });


        setColor();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mOnDestoryListener != null)
            mOnDestoryListener.onDestory();
    }

    /**
     * Sizes the window to full screen width and 85% of its height. Example: 1080×2280 pixels gives
     * 1080×1938.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float widthSize = 1.0f;
        int dialogHeight = (int) (outMetrics.heightPixels * 0.85);
        int dialogWidth = (int) (outMetrics.widthPixels * widthSize);

        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.height = dialogHeight;
        layoutParams.width = dialogWidth;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * The stored colour number indexes both typed arrays: colorAccent2 for the header and
     * button-row backgrounds, colorAccent for the texts. Each has a fallback colour for an entry
     * with no value.
     */
    private void setColor() {
        AlarmSharedPreferences spref = new AlarmSharedPreferences(getContext());
        int colorNumber = spref.getColorNumber();

        TypedArray ta = getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray ta2 = getResources().obtainTypedArray(R.array.colorAccent);
        int color2 = ta.getColor(colorNumber, getContext().getColor(R.color.colorPrimary2));
        int color = ta2.getColor(colorNumber, getContext().getColor(R.color.colorPrimary1));
        ta.recycle(); ta2.recycle();
        mMonthText.setTextColor(color);
        mYearText.setTextColor(color);
        mHeadView.setBackgroundColor(color2);
        mOkBtn.setTextColor(color);
        mCancelBtn.setTextColor(color);
        mBtnRoot.setBackgroundColor(color2);
    }

    /**
     * 年、月ラベル設定
     *
     * @param position ADAPTERの表示位置
     */
    private void setYearMonth(int position)
    {
        // In monthly mode the position is ignored.
        if(mRepeatType == REPEATE_TYPE_MONTH) {
            mMonthText.setText(getString(R.string.repeat_type_month));
        } else {
            Calendar cal = mMiniCalendarAdapter.getCalendar(position);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so March is 2 here and is shown as 3 by adding 1
            // below.
            int month = cal.get(Calendar.MONTH);
            //年取得
            mYearText.setText(getString(R.string.format_year_1, year));
            //月取得
            mMonthText.setText(getString(R.string.format_month_1, month + 1));
        }
    }
}
