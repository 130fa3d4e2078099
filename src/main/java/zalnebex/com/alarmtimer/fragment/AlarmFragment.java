/*
 * Shows the alarm list in a four-column grid and keeps it in step with the database. onCreateView
 * builds the adapter and span lookup from the saved display type, then setAlarmList loads alarms
 * on a worker thread and posts the result back to the main thread, expanding and scrolling to the
 * alarm id the activity supplied. changeSpanCount cycles the display type and saves it, and
 * insertAlarm takes a time from a picker, inserts the alarm, reloads the list and registers the
 * new alarm. Lifecycle methods stop GPS and the remaining-time monitor in onPause and
 * onDestroyView and restart the monitor in onResume.
 */
package zalnebex.com.alarmtimer.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.AlarmSet;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;
import zalnebex.com.alarmtimer.widget.AlarmAdapter;
import zalnebex.com.alarmtimer.widget.CustomSpanSize;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_SMALL;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_LIST;

public class AlarmFragment extends AlarmRootFragment {
    private static final String TAG = "zalnebex.com.alarmtimer.fragment.AlarmFragment";

    private static final boolean DBG = false;
    private static final boolean VDBG = false;

    private GridLayoutManager mGridLayoutManager;

    private CustomSpanSize mCustomSpanSize;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alarm, container, false);

        // The display type is read before the adapter and span lookup are built, because both
        // receive it below and must agree on it.
        mDisplayType = new AlarmSharedPreferences(getContext()).getDisplayType();

        int colorNumber = new AlarmSharedPreferences(getContext()).getColorNumber();

        mDataNothingView = view.findViewById(R.id.alarm_data_nothing);
        TypedArray mainColors = getResources().obtainTypedArray(R.array.colorAccent2);
        // The saved color number indexes the accent color array; if that entry holds no color,
        // colorAccent1 is used. The TypedArray is recycled right after the lookup.
        int color = mainColors.getColor(colorNumber, getActivity().getColor(R.color.colorAccent1));
        mainColors.recycle();
        mDataNothingView.setTextColor(color);

        mAdapter = new AlarmAdapter(getContext());
        mAdapter.setAlarmActivity((AlarmActivity)getActivity());

        // The clock size is 55% of half the screen width; on a 1080-pixel-wide screen that is 540
        // * 0.55 = 297 pixels.
        int size = getResources().getDisplayMetrics().widthPixels / 2;
        double clockSize = size * 0.55;
        mAdapter.setSimpleClockSize((int)clockSize);

        mRecyclerView = view.findViewById(R.id.alarm_recycler_view);

        mGridLayoutManager = new GridLayoutManager(getContext(), 4);

        // The span lookup needs the display type, the adapter and the RecyclerView, so it is set
        // up only after mRecyclerView has been found.
        mCustomSpanSize = new CustomSpanSize(1,2, 1);
        mCustomSpanSize.setDisplayType(mDisplayType);
        mCustomSpanSize.setAlarmAdapter(mAdapter);
        mCustomSpanSize.setRecyclerView(mRecyclerView);

        mGridLayoutManager.setSpanSizeLookup(mCustomSpanSize);

        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mAdapter.setDisplayType(mDisplayType);

        mRecyclerView.setItemViewCacheSize(20);

        // The touch helper is attached before the adapter is set; it reads the adapter's data only
        // when a swipe or draw happens.
        setItemTouchHelper();

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setRecyclerView(mRecyclerView);
        mAdapter.setAlarmRootFragment(this);

        // An id above 0 marks an alarm to open and scroll to once the list has loaded; -1 means
        // none.
        mAlarmId = ((AlarmActivity)getActivity()).getAlarmId();

        setAlarmList(mAlarmId, new AlarmActivity.OnSetListener() {
            @Override
            public void onSetComplete() {

                // When the activity was started with the alarm-list action, its stored id is reset
                // to -1 after the first scroll, so later list reloads do not open or scroll to
                // that alarm again.
                if (mAlarmId > 0) {
                    mAdapter.scrollPosition(mAlarmId, 300);
                    String action = ((AlarmActivity) getActivity()).getAction();
                    if (action != null && INTENT_ACTION_ALARM_LIST.equals(action)) {
                        ((AlarmActivity)getActivity()).setAlarmId(-1);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlarmActivity)getActivity()).setAlarmFragment(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The same calls are made in onPause; both are repeated here so that GPS and the monitor
        // are stopped whichever callback ends the view.
        if (mAdapter != null) {
            mAdapter.cancelGps();
            mAdapter.stopMonitorRemainingTime();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.cancelGps();
            mAdapter.stopMonitorRemainingTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the monitor that onPause stopped.
        if (mAdapter != null) {
            mAdapter.startMonitorRemainingTime();
        }

        ((AlarmActivity) getActivity()).setVisibilityFab(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The query runs on a new thread and every view and adapter change is posted to the main
     * looper, so the listener always runs on the main thread after notifyDataSetChanged.
     */
    public void setAlarmList(final long targetId, final AlarmActivity.OnSetListener listener) {

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<AlarmElement> list = AlarmDatabaseHelper.getInstance(getContext()).queryAlarmList(-1, ALARM_TYPE_ALARM, null);

                // The copy is taken before the divider is appended, so its size counts only real
                // alarms; with no alarms the list is hidden and the empty message is shown even
                // though the adapter still gets the divider.
                final ArrayList<AlarmElement> listClone = (ArrayList<AlarmElement>)list.clone();

                // A divider element is always appended last, so the adapter's list is never empty.
                AlarmElement element = new AlarmElement();
                element.mIsDivider = true;
                list.add(element);

                // handler でUIスレッドに表示させる
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (listClone.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mDataNothingView.setVisibility(View.INVISIBLE);
                        } else {
                            mRecyclerView.setVisibility(View.INVISIBLE);
                            mDataNothingView.setVisibility(View.VISIBLE);
                        }

                        mAdapter.setDataList(list);

                        // Only the alarm matching targetId is expanded, and only when its position
                        // lies inside the adapter's list.
                        if (targetId > 0) {
                            // 指定IDのアラーム情報のmoreLess状態を更新
                            int position = mAdapter.getPosition(targetId);
                            if (position >= 0 && position  < mAdapter.getDataList().size()) {
                                mAdapter.getDataList().get(position).mMoreLessFlg = true;
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                        if (listener != null) {
                            listener.onSetComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * action is added to the display type, and the result wraps between NORMAL and SMALL: a value
     * below 0 becomes SMALL and a value above SMALL becomes NORMAL. Adapter and span lookup get
     * the new value before the redraw, and it is then saved for the next onCreateView.
     */
    public void changeSpanCount(int action) {

        AlarmActivity activity = (AlarmActivity) getActivity();
        activity.showInterstitialAd(4);

        mDisplayType += action;

        if (mDisplayType < 0) {
            mDisplayType = DISPLAY_TYPE_SMALL;
        }
        if (mDisplayType > DISPLAY_TYPE_SMALL) {
            mDisplayType = DISPLAY_TYPE_NORMAL;
        }

        mAdapter.setDisplayType(mDisplayType);
        mCustomSpanSize.setDisplayType(mDisplayType);

        mAdapter.notifyDataSetChanged();

        AlarmSharedPreferences aPref = new AlarmSharedPreferences(getContext());
        aPref.setDisplayType(mDisplayType);
    }


    public void insertAlarm() {
        // The picker starts at the current hour and minute with seconds at 0.
        int[] pickVal = new int[3];
        Calendar calendar = Calendar.getInstance();

        pickVal[0] = calendar.get(Calendar.HOUR_OF_DAY);
        pickVal[1] = calendar.get(Calendar.MINUTE);
        pickVal[2] = 0;

        new CommUtil(getContext()).createNumberClockDialog(pickVal, new CommUtil.onTimePickerListener() {
            @Override
            public void onTimeSet(int hours, int minute, int sec) {

                ((AlarmActivity)getActivity()).unregisterContentObserver();

                // The activity's content observer stays unregistered through the insert, the list
                // reload and the alarm registration, and is registered again only in the delayed
                // step below.
                new ProviderUtil(getContext()).insertAlarmClock(hours, minute, sec, new ProviderUtil.onProviderListener() {
                    @Override
                    public void onComplete(final long id) {
                        setAlarmList(id, new AlarmActivity.OnSetListener() {
                            @Override
                            public void onSetComplete() {

                                // Scrolling waits 200 ms after the reload, and the repeat dialog
                                // waits a further 200 ms; both delays run on the main looper.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        mAdapter.scrollPosition(id, 300);

                                        int position = mAdapter.getPosition(id);
                                        AlarmElement element = mAdapter.getDataList().get(position);

                                        AlarmSet alarmSet = new AlarmSet(getContext());
                                        // The new alarm is registered, and the calendar it returns
                                        // feeds the on/off message shown to the user.
                                        Calendar calendar = alarmSet.registerAlarm(element, false);
                                        mAdapter.makeAlarmOnOffMessage(true, calendar);

                                        ((AlarmActivity)getActivity()).registerContentObserver(null);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mAdapter.createRepeatDialog(position);
                                            }
                                        }, 200);
                                    }
                                }, 200);
                            }
                        });
                    }
                });
            }
        });
    }
}
